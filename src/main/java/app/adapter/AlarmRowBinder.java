/*
 * Wraps a MachineEvent as an alarm list row. createView inflates the alarm_row layout, and
 * bindView fills it from the event. A row counts as new when no reference date is set or the event
 * was created after that date. New rows get a stronger background and a visible status marker. The
 * alarm text is looked up by a resource name built from the alarm code.
 */
package app.adapter;

import com.obtalor.olimpia.R;

import app.bytes.TimeFormats;
import model.MachineEvent;
import androidx.core.content.ContextCompat;

import listing.AdapterItem;
import listing.ItemAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

public class AlarmRowBinder extends AdapterItem {

    /**
     * Reference time checked against each event's creation time; null marks every event as new.
     */
    private final Date date;

    public AlarmRowBinder(MachineEvent event, Date date) {
        super(event);
        this.date = date;
    }

    @Override
    public View createView(Context context, ItemAdapter adapter) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.alarm_row, null);
        return view;
    }

    @Override
    public void bindView(Context context, View view, ItemAdapter adapter) {
        View status = view.findViewById(R.id.status);
        TextView titleView = view.findViewById(R.id.text_name);
        TextView bodyView = view.findViewById(R.id.text_alarm);
        TextView dateView = view.findViewById(R.id.text_date);

        MachineEvent event = (MachineEvent) getData();
        // Example: with date 10:00, an event at 10:05 gives true and one at 09:55 gives false; an
        // event at exactly 10:00 gives false because before is strict.
        boolean readed = date == null || date.before(event.getCreatedAt()) ? true :  false;
        view.findViewById(R.id.container).setBackgroundColor(ContextCompat.getColor(context, readed ? R.color.colorPrimary30: R.color.colorPrimary5));
        status.setVisibility(readed ? View.VISIBLE : View.INVISIBLE);
        titleView.setText(context.getString(R.string.country_title, event.getName()));
        String code = Integer.toString(event.getAlarm());
        // Builds a name such as ac_alarm_12 for alarm 12; getIdentifier returns 0 when no such
        // string exists, which leaves the description empty.
        int resourceId = context.getResources().getIdentifier("ac_alarm_" + event.getAlarm(), "string", context.getPackageName());
        String alarm = resourceId != 0 ? context.getString(resourceId) : "";
        bodyView.setText(context.getString(R.string.country_name, code, alarm));
        dateView.setText(TimeFormats.formatDateTime(event.getCreatedAt()));
    }

    @Override
    public int getItemId() {
        // Returns 0 for every row, so ids do not tell rows apart.
        return 0;
    }
}
