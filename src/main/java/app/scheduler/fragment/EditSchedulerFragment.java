/*
 * Edits the two time zones of the selected weekday's schedule. Each of the two EditSchedulerWidget
 * instances holds one zone. Touching a widget's start or end time opens a TimePickerFragment,
 * whose result is written back into that widget's start or end date. onResume loads the stored
 * day's zones into the widgets. The save button validates both zones and, if they pass, stores
 * them in the activity's map before going back; the activity reference comes from onAttach, before
 * the view callbacks run.
 */
package app.scheduler.fragment;

import app.bytes.DialogUtils;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.obtalor.olimpia.R;
import com.obtalor.olimpia.ui.scheduler.SchedulerActivity;
import com.obtalor.olimpia.widget.EditSchedulerWidget;

import base.BaseFragment;
import model.SchedulerDay;
import model.SchedulerZone;

import java.util.Calendar;
import java.util.Date;

public class EditSchedulerFragment extends BaseFragment {

    /**
     * Tells the picker callback which date of the widget to set; any value other than startTarget
     * sets the end date.
     */
    private final int startTarget = 1;
    private final int endTarget = 2;

    private SchedulerActivity activity;
    private EditSchedulerWidget startWidget;
    private EditSchedulerWidget endWidget;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_edit_scheduler, container,
                false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String dayName[] = getResources().getStringArray(R.array.weekdays);
        String text = dayName[activity.getSelectedDay()];

        setHeaderText(text);

        view.findViewById(R.id.saveSchedulerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSchedulerSlot();
            }
        });

        startWidget = view.findViewById(R.id.schedulerWidgetStart);
        startWidget.setTitle(getString(R.string.start));
        startWidget.setClima(activity.getClima());
        // Each widget passes itself to showTimePicker, so the picked time lands in the widget that
        // was touched.
        startWidget.setHourTouchListener(new EditSchedulerWidget.DateTouchListener() {
            @Override
            public void onStartTouched() {
                showTimePicker(startWidget, startTarget, startWidget.getStartDate());
            }

            @Override
            public void onEndTouched() {
                showTimePicker(startWidget, endTarget, startWidget.getEndDate());
            }
        });

        endWidget = view.findViewById(R.id.schedulerWidgetEnd);
        endWidget.setTitle(getString(R.string.end));
        endWidget.setClima(activity.getClima());
        endWidget.setHourTouchListener(new EditSchedulerWidget.DateTouchListener() {
            @Override
            public void onStartTouched() {
                showTimePicker(endWidget, startTarget, endWidget.getStartDate());
            }

            @Override
            public void onEndTouched() {
                showTimePicker(endWidget, endTarget, endWidget.getEndDate());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume and reloads the zones from the activity's map; when no day is
        // stored, the widgets keep what they already show.
        SchedulerDay day = activity.getSlots().get(activity.getSelectedDay());

        if(day != null) {

            startWidget.setSchedulerZonePreferences(day.getFirstZone());
            endWidget.setSchedulerZonePreferences(day.getSecondZone());
        }
    }

    private void saveSchedulerSlot() {

        // validateTimes shows its own error dialog, so a failed check just returns and leaves the
        // screen open.
        if(!validateTimes()) {
            return;
        }

        SchedulerDay slot = activity.getSlots().get(activity.getSelectedDay());

        // A weekday with no entry yet gets a new SchedulerDay; otherwise the existing object is
        // changed in place and put back under the same key.
        if(slot == null) {
            slot = new SchedulerDay();
        }

        slot.setFirstZone(startWidget.getSchedulerZonePreferences());
        slot.setSecondZone(endWidget.getSchedulerZonePreferences());

        activity.getSlots().put(activity.getSelectedDay(), slot);

        getActivity().onBackPressed();
    }

    // An unset zone is accepted; a set zone must end after it starts and the zones must not overlap
    private boolean validateTimes() {

        // The default message covers an empty or reversed zone; only the overlap check replaces
        // it.
        int message = R.string.schedule_time_error;

        SchedulerZone firstZone = startWidget.getSchedulerZonePreferences();

        // A zone whose start equals or follows its end is rejected, e.g. 10:00–10:00 or
        // 11:00–09:00.
        if(firstZone != null && (firstZone.getStartDate().equals(firstZone.getEndDate()) ||
                firstZone.getStartDate().after(firstZone.getEndDate()))) {

            DialogUtils.showMessageDialog(getActivity(), getString(message), null);
            return false;
        }

        SchedulerZone secondZone = endWidget.getSchedulerZonePreferences();

        if(secondZone != null && (secondZone.getStartDate().equals(secondZone.getEndDate()) ||
            secondZone.getStartDate().after(secondZone.getEndDate()))) {

            DialogUtils.showMessageDialog(getActivity(), getString(message), null);
            return false;
        }

        // Checked in both directions, because overlaps only tests whether the first zone's start
        // or end falls inside the second: 09:00–12:00 against 10:00–11:00 is caught only by
        // overlaps(second, first).
        if(firstZone != null && secondZone != null && (overlaps(firstZone, secondZone) || overlaps(secondZone, firstZone))) {
            message = R.string.schedule_overlap_error;
            DialogUtils.showMessageDialog(getActivity(), getString(message), null);
            return false;
        }

        return true;
    }

    // True if the start of the first zone lies at or after the second's start and before its end,
    // or the end of the first zone lies strictly inside the second zone
    private boolean overlaps(SchedulerZone firstZone, SchedulerZone secondZone) {

        // Ends are strict, so zones that only touch, such as 08:00–10:00 and 10:00–12:00, are
        // accepted; zones with the same start are not.
        if(!firstZone.getStartDate().before(secondZone.getStartDate()) && firstZone.getStartDate().before(secondZone.getEndDate())) {
            return true;
        }

        // Catches a first zone that starts before the second and ends inside it, e.g. 07:00–09:00
        // against 08:00–10:00. An end exactly at the second zone's start or end does not count.
        if(firstZone.getEndDate().after(secondZone.getStartDate()) && firstZone.getEndDate().before(secondZone.getEndDate())) {
            return true;
        }

        return false;
    }

    /**
     * target chooses which of the widget's two dates gets the chosen time. date seeds the picker
     * and may be null, in which case the picker starts at the current time.
     */
    private void showTimePicker(EditSchedulerWidget widget, int target, Date date) {

        DialogFragment fragment = TimePickerFragment.newInstance(date, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {

                // getInstance starts from the current moment and only the hour and minute are
                // replaced, so the date, seconds and milliseconds are those of the moment the time
                // was picked.
                Calendar now = Calendar.getInstance();
                now.set(Calendar.HOUR_OF_DAY, hourOfDay);
                now.set(Calendar.MINUTE, minute);

                if(target == startTarget) {
                    widget.setStartDate(now.getTime());
                } else {
                    widget.setEndDate(now.getTime());
                }
            }
        });
        fragment.show(getChildFragmentManager(), "timePicker");
    }

    private void setHeaderText(String text) {
        // requireView succeeds here because this is called from onViewCreated, after onCreateView
        // has returned the view.
        TextView title = requireView().findViewById(R.id.toolbarTitle);
        title.setText(text);
    }

    @Override
    public void onRefresh() { }

    @Override
    public void onMessage(String message) { }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast means only a SchedulerActivity can host this fragment; any other host throws
        // ClassCastException.
        activity = (SchedulerActivity) context;
    }
}
