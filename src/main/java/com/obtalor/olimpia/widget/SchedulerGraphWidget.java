/*
 * Draws one day's schedule as a horizontal 24-hour timeline. onDraw fills the background and draws
 * nine ticks with time labels, then paints each configured zone of the day as a coloured bar
 * between its start and end times. drawAxis must run before drawSlots on every pass: it sets the
 * lazily initialised dimensions and recomputes pixelsPerMinute from the current width, and
 * drawSlots uses that value to place the bars. setSchedulerSlot swaps the zone array and requests
 * a redraw, while the Calendar and Rect are reused across draws.
 */
package com.obtalor.olimpia.widget;

import util.DisplayUtils;

import model.SchedulerDay;
import model.SchedulerZone;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.obtalor.olimpia.R;

import java.util.Calendar;

import androidx.core.content.ContextCompat;

public class SchedulerGraphWidget extends View {

    /**
     * tickLength, leftPadding and bottomMargin stay zero until the first drawAxis, which converts
     * their dp defaults to pixels once. tickLength is then used as a y coordinate measured from
     * the top, not as a length.
     */
    private float tickLength;
    private float leftPadding;
    private float bottomMargin;
    private float pixelsPerMinute;

    private SchedulerZone[] slots;
    private Calendar calendar;
    private Rect textBounds;

    private Paint tickPaint;
    private Paint slotPaint;
    private Paint slotBorderPaint;
    private Paint backgroundPaint;

    /**
     * Starts at 50 and steps down by one until the measured width fits. Because the decrement
     * happens after measuring, the returned size is one below the last size measured; if 38 fits,
     * it returns 37.
     */
    private float fitTextSize(String text, Paint paint, float widthBoundary) {
        float textSize = 50.0f;
        do {
            paint.setTextSize(textSize);
            paint.getTextBounds(text, 0, text.length(), textBounds);
            textSize -= 1.0f;
        } while (textBounds.width() > widthBoundary);
        return textSize;
    }

    private float measureLabelSize(float boundary) {
        // Measures with backgroundPaint, which only fills rectangles, so changing its text size
        // has no visible effect. The result is copied to tickPaint.
        return fitTextSize("00:00", backgroundPaint, boundary);
    }

    private void drawAxis(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);

        if (tickLength == 0.0f)
            tickLength = DisplayUtils.dpToPx(getContext(), 30.0f);

        if (leftPadding == 0.0f)
            leftPadding = DisplayUtils.dpToPx(getContext(), 30.0f);

        if (bottomMargin == 0.0f)
            bottomMargin = DisplayUtils.dpToPx(getContext(), 40.f);

        float y = getHeight() - bottomMargin/2.0f;
        // Worked example: a view 1080 px wide with 90 px leftPadding gives step (1080 - 180) / 8 =
        // 112.5 px, so pixelsPerMinute is 0.625.
        float step = (getWidth() - leftPadding*2.0f)/8.0f;
        // Each of the 8 steps spans three hours; worked out on each draw, as step follows the width.
        pixelsPerMinute = step / 180.0f;

        // Each label may take up to 60% of a step, which leaves a gap between neighbouring labels.
        float labelTextSize = measureLabelSize(step * 0.6f);
        tickPaint.setTextSize(labelTextSize);

        boolean is24 = android.text.format.DateFormat.is24HourFormat(getContext());
        // Nine labels are read, one per tick, so each array needs at least nine entries.
        String[] labels = getResources().getStringArray(is24 ? R.array.timeTicks24 : R.array.timeTicks12);

        for (int i = 0; i <= 8; i++) {
            float x = leftPadding + i*step;
            // Each tick runs from the top of the bottom margin up to y = tickLength.
            drawTick(canvas, x, getHeight() - bottomMargin, tickLength);
            drawLabel(canvas, labels[i], x, y);
        }
    }

    private void drawSlots(Canvas canvas) {
        for (SchedulerZone slot : slots) {
            if (slot == null)
                continue;
            // 255 marks a slot that is not configured
            if (slot.getMode() == 255) {
                continue;
            }
            calendar.setTime(slot.getStartDate());
            // Position is minutes since midnight times pixelsPerMinute, plus leftPadding. With the
            // numbers above, 06:30 is 390 minutes and lands at 390 * 0.625 + 90 = 333.75 px. Only
            // the hour and minute count; the date part is ignored.
            float startX = (calendar.get(Calendar.HOUR_OF_DAY)*60.0f + calendar.get(Calendar.MINUTE))*pixelsPerMinute + leftPadding;
            calendar.setTime(slot.getEndDate());
            float endX = (calendar.get(Calendar.HOUR_OF_DAY)*60.0f + calendar.get(Calendar.MINUTE))*pixelsPerMinute + leftPadding;
            float bottom = getHeight() - bottomMargin;
            // Bars fill the lower half of the space between the tops of the ticks and the
            // baseline.
            float height = (getHeight() - bottomMargin - tickLength) / 2.0f;
            float top = bottom - height;
            slotPaint.setColor(ContextCompat.getColor(getContext(), slotColor(slot.getMode())));
            canvas.drawRect(startX, top, endX, bottom, slotPaint);
            // A vertical line at the bar's end edge, drawn in the background colour, separates it
            // from a following bar that starts at the same time.
            canvas.drawLine(endX, bottom, endX, top, slotBorderPaint);
        }
    }

    private void drawTick(Canvas canvas, float x, float startY, float endY) {
        canvas.drawLine(x, startY, x, endY, tickPaint);
    }

    private void drawLabel(Canvas canvas, String label, float x, float y) {
        tickPaint.getTextBounds(label, 0, label.length(), textBounds);
        // Centres the label on x; halving the integer width drops any odd pixel.
        canvas.drawText(label, x - textBounds.width()/2, y, tickPaint);
    }

    /**
     * Mode codes 0 to 3 each map to their own colour, and any other code gets a fallback colour.
     */
    private int slotColor(int mode) {
        switch (mode) {
            case 0:
                return R.color.palette_blue_4;
            case 1:
                return R.color.palette_orange;
            case 2:
                return R.color.palette_red_1;
            case 3:
                return R.color.palette_grey_4;
            default:
                return R.color.palette_grey_3;
        }
    }

    private void initPaints() {
        calendar = Calendar.getInstance();
        textBounds = new Rect();

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.palette_grey_1));

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(ContextCompat.getColor(getContext(), R.color.palette_grey_5));

        slotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        slotPaint.setColor(ContextCompat.getColor(getContext(), android.R.color.holo_red_dark));

        slotBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        slotBorderPaint.setStyle(Paint.Style.STROKE);
        slotBorderPaint.setColor(ContextCompat.getColor(getContext(), R.color.palette_grey_1));
        slotBorderPaint.setStrokeWidth(1.0f);
    }

    public void setSchedulerSlot(SchedulerDay day) {
        if (day != null)
            this.slots = day.getZones();
        else
            this.slots = null;
        invalidate();
    }

    public SchedulerGraphWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawAxis(canvas);

        if (slots != null) {
            drawSlots(canvas);
        }
    }
}
