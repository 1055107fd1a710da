/*
 * Horizontal bar view whose filled width shows a value between minValue and maxValue, above a thin
 * full-width line; both draw dimmer while input is off. Touch down and move set the value from the
 * finger's X, rounded up and clamped, and report it through onValueChanged; lifting the finger
 * reports onValueCommitted from a new thread. setSeekbarValue maps fan speeds to fixed fractions
 * of the range.
 */
package com.obtalor.olimpia.widget;

import app.model.ClimaDevice.FanSpeed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class OlimpiaSeekBar extends View {

    protected float value;

    protected float minValue = 0f;

    protected float maxValue = 100f;

    // value units per percent of the bar's width
    protected float scale = 1f;

    protected boolean inputEnabled = true;

    protected int activeColor = Color.argb(255, 255, 255, 255);
    protected int activeTrackColor = Color.argb(100, 255, 255, 255);
    protected int inactiveColor = Color.argb(100, 255, 255, 255);
    protected int inactiveTrackColor = Color.argb(50, 255, 255, 255);

    protected Paint paint;

    protected SeekBarListener listener;

    protected void updateScale() {
        // E.g. min 16 and max 30 give 0.14 units per percent; the default 0 to 100 gives 1.
        scale = (maxValue - minValue) / 100;
        postInvalidate();
    }

    public void disableInput() {
        inputEnabled = false;
        postInvalidate();
    }

    public void enableInput() {
        inputEnabled = true;
        postInvalidate();
    }

    protected void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void setSeekbarValue(FanSpeed mode) {
            switch (mode) {
                case AUTO:
                    value = maxValue;
                    break;
                case LOW:
                    // The fractions are of the span alone, not offset by minValue: with min 0, LOW
                    // is 15, MID 50 and MAX 85, while AUTO fills the bar.
                    value = (maxValue - minValue) * .15f;
                    break;
                case MID:
                    value = (maxValue - minValue) / 2;
                    break;
                case MAX:
                    value = (maxValue - minValue) * .85f;
                    break;
            }
        postInvalidate();
    }

    public OlimpiaSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public float getValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Value as a percent of the range: e.g. min 16, max 30, value 23 gives 7 / 0.14 = 50, so
        // the fill covers half the width.
        float percent = value - minValue;
        percent /= scale;

        paint.setColor(inputEnabled ? activeTrackColor : inactiveTrackColor);
        // The fill stops 12 px above the bottom, leaving a gap above the 3 px base line.
        canvas.drawRect(0, 0, (getWidth() / 100f) * percent, getHeight() - 12, paint);

        paint.setColor(inputEnabled ? activeColor : inactiveColor);
        canvas.drawRect(0, getHeight() - 3, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (inputEnabled) {
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {

                // Finger X as a percent of width; below 0 or above 100 when the finger leaves the
                // view, which setValue clamps.
                float percent = (100f / getWidth()) * event.getX();

                // scale is 1 only for the range 0 to 100, where the percent is the value itself;
                // e.g. range 16 to 30 at 50 percent gives 16 + 0.14 * 50 = 23.
                float newValue = (scale == 1f) ? percent : minValue + scale * percent;
                setValue(newValue);

                if (listener != null)
                    listener.onValueChanged(this.value);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // The commit callback runs on a new thread, not the UI thread, and reads value
                // when it runs.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null)
                            listener.onValueCommitted(value);
                    }
                }).start();
            }
            // Returns true for every action while input is on, so the view keeps receiving the
            // whole gesture.
            return true;
        }
        return false;
    }

    /**
     * Caps the maximum at 100 and recomputes scale.
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;

        if (this.maxValue > 100)
            this.maxValue = 100;

        updateScale();
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;

        if (this.minValue < 0)
            this.minValue = 0;

        updateScale();
    }

    public void setOnValueChangeListener(SeekBarListener listener) {
        this.listener = listener;
    }

    /**
     * Out-of-range values are ignored rather than clamped, fractions are kept, unlike setValue,
     * and the commit runs on the calling thread.
     */
    public void setTemperature(double temperature) {
        if (temperature > maxValue || temperature < minValue)
            return;

        value = (float) temperature;
        postInvalidate();

        if (listener != null)
            listener.onValueCommitted(value);
    }

    public void setValue(float newValue) {
        // Rounds up before clamping, e.g. 22.1 becomes 23.
        value = (float) Math.ceil(newValue);
        if (value < minValue)
            value = minValue;
        else if (value > maxValue)
            value = maxValue;

        postInvalidate();
    }

    public interface SeekBarListener {
        void onValueChanged(float value);
        void onValueCommitted(float value);

    }
}
