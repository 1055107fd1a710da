/*
 * Lets the user copy the selected day's schedule to other weekdays. The host activity, captured in
 * onAttach, supplies the selected day index and the map from day to schedule. onViewCreated reads
 * them to preselect the day in the widget, draw that day's graph and fill in the prompt text. The
 * days widget reports each toggle into selectedDays, and the copy button stores a copy of the
 * source schedule under every chosen day and then goes back.
 */
package app.scheduler.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtalor.olimpia.R;
import com.obtalor.olimpia.ui.scheduler.SchedulerActivity;
import com.obtalor.olimpia.widget.CopySchedulerDaysWidget;
import com.obtalor.olimpia.widget.SchedulerGraphWidget;

import base.BaseFragment;
import model.SchedulerDay;

import java.util.ArrayList;
import java.util.List;

public class CopySchedulerDaysFragment extends BaseFragment {

    private SchedulerActivity activity;
    /**
     * Days ticked in the widget, in the order they were selected; a deselect removes one matching
     * entry.
     */
    private List<Integer> selectedDays = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_copy_scheduler, container,
                false);

        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CopySchedulerDaysWidget daysWidget = view.findViewById(R.id.daysWidget);
        daysWidget.selectDay(activity.getSelectedDay());
        daysWidget.setListener(new CopySchedulerDaysWidget.DayListener() {
            @Override
            public void onDaySelected(int day) {
                selectedDays.add(day);
            }

            @Override
            public void onDayDeselected(int day) {
                // Integer.valueOf makes this call remove(Object), which drops the value;
                // remove(int) would treat day as a list index instead.
                selectedDays.remove(Integer.valueOf(day));
            }
        });

        view.findViewById(R.id.copySchedulerButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyToSelectedDays();
            }
        });

        SchedulerGraphWidget graphs = view.findViewById(R.id.schedulerGraph);

        // The graph shows the source day's entry from the activity's map, looked up by the
        // selected index.
        graphs.setSchedulerSlot(activity.getSlots().get(activity.getSelectedDay()));

        String dayName[] = getResources().getStringArray(R.array.weekdays);

        TextView copyDays = view.findViewById(R.id.copySchedulerText);
        // The selected day indexes the weekdays array, so it must be a valid position in that
        // resource.
        copyDays.setText(Html.fromHtml(getString(R.string.copy_scheduler_days, dayName[activity.getSelectedDay()])));
    }

    // Copies the current day's schedule to every selected day
    private void applyToSelectedDays() {
        SchedulerDay day = activity.getSlots().get(activity.getSelectedDay());

        for(Integer selectedDay : selectedDays) {
            // Each target day gets its own copy() result rather than the source object itself.
            SchedulerDay copied = day.copy();
            // put replaces whatever schedule the target day already had.
            activity.getSlots().put(selectedDay, copied);
        }

        // Leaves the screen through the activity's back handling once the map has been updated.
        getActivity().onBackPressed();
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onMessage(String message) { }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast means only a SchedulerActivity can host this fragment; any other host throws
        // ClassCastException here.
        activity = (SchedulerActivity) context;
    }
}
