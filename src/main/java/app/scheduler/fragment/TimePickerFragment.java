/*
 * Shows the platform time picker seeded from a given Date and passes the chosen hour and minute to
 * the supplied listener.
 */
package app.scheduler.fragment;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

public class TimePickerFragment extends DialogFragment {

    private Date initialTime;
    private TimePickerDialog.OnTimeSetListener timeSetListener;

    public static TimePickerFragment newInstance(Date initialDate, TimePickerDialog.OnTimeSetListener listener) {
        TimePickerFragment timePickerFragment = new TimePickerFragment();
        // Both values are kept as plain fields rather than fragment arguments, so newInstance is
        // the only place they are set.
        timePickerFragment.initialTime = initialDate;
        timePickerFragment.timeSetListener = listener;

        return timePickerFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();

        // Without an initial time the picker opens at the current hour and minute.
        if(initialTime != null) {
            calendar.setTime(initialTime);
        }

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        // The clock uses 24-hour mode only when the device setting asks for it.
        return new TimePickerDialog(getActivity(), timeSetListener, hour, minute,
                DateFormat.is24HourFormat(getContext()));
    }
}
