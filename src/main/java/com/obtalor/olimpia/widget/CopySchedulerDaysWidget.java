/*
 * Draws a row of day labels: selectDay fixes one day, and clicks toggle the other days on and off
 * and report each change to a DayListener. A day number is its child index halved, so day 3 is
 * child 6, and odd children are skipped.
 */
package com.obtalor.olimpia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class CopySchedulerDaysWidget extends LinearLayout implements View.OnClickListener {

    private View contentView;
    private DayListener listener;
    private int selectedDay;

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from( getContext() );
        contentView = inflater.inflate( 2131492982, this, false );
        addView( contentView );
    }

    /**
     * Must run before clicks have any effect, since it is the only place click listeners are
     * attached. The selected day gets its own background and color and is not given a listener
     * here.
     */
    public void selectDay( int day ) {
        selectedDay = day;
        ViewGroup daysContainer = contentView.findViewById( 2131296400 );
        // Day views sit at the even child indexes
        for ( int idx = 0; idx < daysContainer.getChildCount(); idx++ ) {
            if ( idx % 2 != 0 ) continue;
            TextView dayText = (TextView) daysContainer.getChildAt( idx );
            int d = idx / 2;
            dayText.setBackgroundResource( selectedDay == d ? 2131230970 : 2131230844 );
            dayText.setTextColor( ContextCompat.getColor( getContext(), selectedDay == d ? 2131099870 : 2131099699 ) );
            if ( selectedDay != d ) dayText.setOnClickListener( this );
        }
    }

    public CopySchedulerDaysWidget( Context context, AttributeSet attrs ) {
        super( context, attrs );
        initView();
    }

    @Override
    public void onClick( View view ) {
        ViewGroup daysContainer = contentView.findViewById( 2131296400 );
        for ( int idx = 0; idx < daysContainer.getChildCount(); idx++ ) {
            if ( idx % 2 != 0 ) continue;
            TextView dayText = (TextView) daysContainer.getChildAt( idx );
            if ( dayText == view ) {
                // The listener sees the state before the flip, so a day that was selected reports
                // onDayDeselected. listener must already be set through setListener.
                if ( view.isSelected() ) listener.onDayDeselected( idx / 2 );
                else listener.onDaySelected( idx / 2 );
                dayText.setSelected( !view.isSelected() );
                // Read after setSelected, so the color follows the new state.
                dayText.setTextColor( ContextCompat.getColor( getContext(), view.isSelected() ? 2131099698 : 2131099699 ) );
            }
        }
    }

    public void setListener( DayListener listener ) {
        this.listener = listener;
    }

    public interface DayListener {
        void onDaySelected( int day );
        void onDayDeselected( int day );
    }
}
