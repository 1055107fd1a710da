package com.obtalor.olimpia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlarmWidget extends LinearLayout {

    private TextView alarmText;
    private TextView descriptionText;

    private void initViews() {
        View view = LayoutInflater.from( getContext() ).inflate( 2131492900, this, false );
        alarmText = view.findViewById( 2131296333 );
        descriptionText = view.findViewById( 2131296330 );
        addView( view );
    }

    public AlarmWidget( Context context, AttributeSet attrs ) {
        super( context, attrs );
        initViews();
    }

    /**
     * If no string is named ac_alarm_<code>, the lookup returns 0 and getString throws. The
     * exception is swallowed and the description cleared, so no earlier alarm's text stays.
     */
    public void setAlarm( int alarm ) {
        try {
            alarmText.setText( getContext().getString( 2131755063, alarm ) );
            // The description string is looked up by name from the alarm code
            int resId = getContext().getResources().getIdentifier( "ac_alarm_" + alarm, "string", getContext().getPackageName() );
            descriptionText.setText( getContext().getString( resId ) );
        } catch ( Exception e ) {
            descriptionText.setText( "" );
        }
    }


}
