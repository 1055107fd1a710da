/*
 * Presents seven day labels in an inflated row and keeps one marked as selected, with white text
 * for the selected label and black for the rest. A click on any label reaches onClick, which
 * rescans the row, restyles every label and reports the clicked day's zero-based index to the
 * listener. setSelectedDay applies the same styling from code but does not notify the listener.
 * Monday starts selected.
 */
package com.obtalor.olimpia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtalor.olimpia.R;

import androidx.core.content.ContextCompat;

public class SchedulerDaysWidget extends LinearLayout implements View.OnClickListener {

    private View dayView;

    public interface OnDaySelectedListener {
        void onDaySelected(int dayIndex);
    }

    private OnDaySelectedListener listener;

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        dayView = inflater.inflate(R.layout.widget_scheduler_days, this, false);

        // Monday is styled as selected before any click or setSelectedDay call, which matches day
        // index 0.
        dayView.findViewById(R.id.scheduleMondayText).setSelected(true);
        ((TextView) dayView.findViewById(R.id.scheduleMondayText)).setTextColor(ContextCompat.getColor(getContext(), R.color.palette_white));

        dayView.findViewById(R.id.scheduleMondayText).setOnClickListener(this);
        dayView.findViewById(R.id.scheduleTuesdayText).setOnClickListener(this);
        dayView.findViewById(R.id.scheduleWednesdayText).setOnClickListener(this);
        dayView.findViewById(R.id.scheduleThursdayText).setOnClickListener(this);
        dayView.findViewById(R.id.scheduleFridayText).setOnClickListener(this);
        dayView.findViewById(R.id.scheduleSaturdayText).setOnClickListener(this);
        dayView.findViewById(R.id.scheduleSundayText).setOnClickListener(this);

        addView(dayView);
    }

    public SchedulerDaysWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    @Override
    public void onClick(View v) {
        LinearLayout days = dayView.findViewById(R.id.scheduleDays);
        // Day labels sit at even positions, separators at odd ones
        for (int i = 0; i < days.getChildCount(); i++) {
            if (i % 2 == 0) {
                TextView day = (TextView) days.getChildAt(i);
                day.setSelected(v == day);
                day.setTextColor(ContextCompat.getColor(getContext(), v == day ? R.color.palette_white : R.color.palette_black));
                // Dividing the child position by two turns it into a day index; for example, the
                // label at child 4 reports day 2.
                if (v == day && listener != null)
                    listener.onDaySelected(i/2);
            }
        }
    }

    public void setListener(OnDaySelectedListener listener) {
        this.listener = listener;
    }

    /**
     * This only restyles the labels and makes no listener callback. An index that matches no label
     * leaves every label unselected and black.
     */
    public void setSelectedDay(int index) {
        LinearLayout days = dayView.findViewById(R.id.scheduleDays);
        for (int i = 0; i < days.getChildCount(); i++) {
            if (i % 2 == 0) {
                TextView day = (TextView) days.getChildAt(i);
                day.setSelected(index == i/2);
                day.setTextColor(ContextCompat.getColor(getContext(), index == i/2 ? R.color.palette_white : R.color.palette_black));
            }
        }
    }
}
