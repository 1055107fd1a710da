/*
 * Edits one scheduler zone: a mode picked from modeContainer, a start and an end time, and a
 * temperature. Times are set from outside through setStartDate and setEndDate, and tapping the
 * time labels fires the DateTouchListener callbacks. The temperature moves in steps of 1, within
 * bounds that updateTemperature reads from the ClimaDevice passed to setClima.
 * setSchedulerZonePreferences loads a zone into these fields, getSchedulerZonePreferences builds
 * one back, and resetFields clears them all.
 */
package com.obtalor.olimpia.widget;

import app.model.ClimaDevice;

import app.bytes.TimeFormats;
import app.bytes.LevelTable;

import model.SchedulerZone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class EditSchedulerWidget extends LinearLayout implements View.OnClickListener {

    private LinearLayout modeContainer;
    private TextView titleText, startDateText, temperatureText, endDateText;
    private ImageButton increaseButton, decreaseButton;
    private View contentView;
    private ClimaDevice climateProvider;
    /**
     * selectedIndex is -1 while no mode is chosen, and getSchedulerZonePreferences treats that as
     * incomplete.
     */
    private int selectedIndex, minTemp, maxTemp;
    private double temperature;
    private Date startDate, endDate;
    private DateTouchListener hourTouchListener;


    /**
     * Clears the mode, the times and the temperature. It runs from initView and from the view
     * wired to it in initView. With both bounds at 20, temperature becomes 20, and the step
     * buttons stay disabled until a mode is picked.
     */
    private void resetFields() {
        contentView.findViewById( 2131296493 ).setOnClickListener( null );
        contentView.findViewById( 2131296375 ).setOnClickListener( null );
        contentView.findViewById( 2131296405 ).setOnClickListener( null );
        contentView.findViewById( 2131296444 ).setOnClickListener( null );
        contentView.findViewById( 2131296340 ).setOnClickListener( null );

        increaseButton.setEnabled( false );
        decreaseButton.setEnabled( false );

        for ( int idx = 0; idx < modeContainer.getChildCount(); idx++ )
            modeContainer.getChildAt( idx ).setSelected( false );

        selectedIndex = -1;
        minTemp = maxTemp = 20;
        // Integer division: (20 + 20) / 2 gives 20 before widening to double.
        temperature = (minTemp + maxTemp) / 2;

        startDate = endDate = null;

        temperatureText.setText( getContext().getString( 2131755297 ) );
        startDateText.setText( getContext().getString( 2131755297 ) );
        endDateText.setText( getContext().getString( 2131755297 ) );

        contentView.findViewById( 2131296493 ).setOnClickListener( this );
        contentView.findViewById( 2131296375 ).setOnClickListener( this );
        contentView.findViewById( 2131296405 ).setOnClickListener( this );
        contentView.findViewById( 2131296444 ).setOnClickListener( this );
        contentView.findViewById( 2131296340 ).setOnClickListener( this );
    }

    /**
     * Seconds and milliseconds are cleared and the date set to one fixed day, so times picked at
     * different moments, or on different days, compare by minute.
     */
    private Date truncateSeconds( Date date ) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime( date );
        calendar.set( 1970, Calendar.JANUARY, 1 );
        calendar.set( Calendar.SECOND, 0 );
        calendar.set( Calendar.MILLISECOND, 0 );
        return calendar.getTime();
    }

    private void selectMode( View modeView ) {
        // Selectable views sit at the even child indexes
        for ( int idx = 0; idx < modeContainer.getChildCount(); idx++ ) {
            View entry = modeContainer.getChildAt( idx );
            if ( idx % 2 != 0 ) continue;
            entry.setSelected( modeView == entry );
            if ( modeView == entry ) {
                // The child index halved gives the mode number, so child 4 is mode 2.
                // getSchedulerZonePreferences returns this number, and setSchedulerZonePreferences
                // matches it against zone.getMode().
                selectedIndex = idx / 2;
                updateTemperature();
            }
        }
    }

    private void updateTemperature() {
        // climateProvider must be set through setClima before a mode is selected, or this
        // dereference throws. temperature itself is not clamped here; the bounds only limit the
        // step buttons.
        maxTemp = climateProvider.getMaxSetpoint();
        minTemp = climateProvider.getMinSetpoint( selectedIndex );

        // The temperature is only adjustable for the first two entries
        increaseButton.setEnabled( selectedIndex <= 1 );
        decreaseButton.setEnabled( selectedIndex <= 1 );

        // The stored temperature goes through LevelTable.resolveLevel for display only and is
        // shown with no decimals in the default locale; the stored value is unchanged.
        double level = LevelTable.resolveLevel( getContext(), temperature );
        String temperatureString = String.format( Locale.getDefault(), "%.0f", level ) + "°";
        temperatureText.setText( selectedIndex > 1 ? getContext().getString( 2131755297 ) : temperatureString );
    }

    public SchedulerZone getSchedulerZonePreferences() {
        // Returns null until a mode and both times are set. The truncated times are written back
        // to the fields, so getStartDate and getEndDate return the truncated values afterwards.
        if ( selectedIndex != -1 && startDate != null && endDate != null ) {
            startDate = truncateSeconds( startDate );
            endDate = truncateSeconds( endDate );
            return new SchedulerZone( selectedIndex, startDate, endDate, temperature );
        }
        return null;
    }

    public void initView() {
        LayoutInflater inflater = LayoutInflater.from( getContext() );
        contentView = inflater.inflate( 2131492924, this, false );
        modeContainer = contentView.findViewById( 2131296530 );
        titleText = contentView.findViewById( 2131296747 );
        startDateText = contentView.findViewById( 2131296704 );
        startDateText.setOnClickListener( new View.OnClickListener() {
            @Override public void onClick( View view ) {
                if ( hourTouchListener != null ) hourTouchListener.onStartTouched();
            }
        } );
        endDateText = contentView.findViewById( 2131296707 );
        endDateText.setOnClickListener( new View.OnClickListener() {
            @Override public void onClick( View view ) {
                if ( hourTouchListener != null ) hourTouchListener.onEndTouched();
            }
        } );
        temperatureText = contentView.findViewById( 2131296657 );
        increaseButton = contentView.findViewById( 2131296499 );
        increaseButton.setOnClickListener( new View.OnClickListener() {
            @Override public void onClick( View v ) {
                // A step that would pass maxTemp is skipped, but the label is still redrawn.
                // Example: with maxTemp 30, a press takes 29 to 30, and a second press leaves it
                // at 30.
                if ( temperature + 1 <= maxTemp ) temperature++;
                double level = LevelTable.resolveLevel( getContext(), temperature );
                temperatureText.setText( String.format( Locale.getDefault(), "%.0f", level ) + "°" );
            }
        } );
        decreaseButton = contentView.findViewById( 2131296403 );
        decreaseButton.setOnClickListener( new View.OnClickListener() {
            @Override public void onClick( View v ) {
                // The same rule applies against minTemp.
                if ( temperature - 1 >= minTemp ) temperature--;
                double level = LevelTable.resolveLevel( getContext(), temperature );
                temperatureText.setText( String.format( Locale.getDefault(), "%.0f", level ) + "°" );
            }
        } );

        contentView.findViewById( 2131296406 ).setOnClickListener( new OnClickListener() {
            @Override public void onClick( View v ) {
                resetFields();
            }
        } );

        addView( contentView );
        // resetFields also attaches the mode click handlers, so no mode can be picked before it
        // runs.
        resetFields();
    }

    public void setClima( ClimaDevice climateProvider ) {
        this.climateProvider = climateProvider;
    }

    public void setSchedulerZonePreferences( SchedulerZone zone ) {
        // Returns before touching any field for a null zone or for mode 255, so the current values
        // stay.
        if ( zone == null || zone.getMode() == 255 ) return;
        // The temperature is set before selectMode so updateTemperature displays the loaded value.
        temperature = zone.getTemperature();
        setStartDate( zone.getStartDate() );
        setEndDate( zone.getEndDate() );
        // Selecting through selectMode also sets selectedIndex and refreshes the bounds and the
        // label. A mode with no matching even child leaves selectedIndex as it was.
        for ( int idx = 0; idx < modeContainer.getChildCount(); idx++ ) {
            View entry = modeContainer.getChildAt( idx );
            if ( idx % 2 != 0 ) continue;
            if ( zone.getMode() == idx / 2 ) selectMode( entry );
        }
    }

    public EditSchedulerWidget( Context context, AttributeSet attrs ) {
        super( context, attrs );
        initView();
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    /**
     * Only one of modeContainer's even children becomes selected. Any other clicked view clears the
     * highlight but leaves selectedIndex unchanged.
     */
    @Override public void onClick( View view ) {
        selectMode( view );
    }

    public void setEndDate( Date endDate ) {
        this.endDate = endDate;
        // The Date is stored as given; the seconds and the date are stripped only when
        // getSchedulerZonePreferences runs.
        endDateText.setText( TimeFormats.formatTime( getContext(), this.endDate ) );
    }

    public void setHourTouchListener( DateTouchListener hourTouchListener ) {
        this.hourTouchListener = hourTouchListener;
    }

    public void setStartDate( Date startDate ) {
        this.startDate = startDate;
        startDateText.setText( TimeFormats.formatTime( getContext(), this.startDate ) );
    }

    public void setTitle( String title ) {
        titleText.setText( title );
    }

    public interface DateTouchListener {
        void onStartTouched();
        void onEndTouched();
    }
}
