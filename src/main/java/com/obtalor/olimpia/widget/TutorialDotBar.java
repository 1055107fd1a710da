/*
 * Shows a row of page-indicator dots in which one dot uses the active image and the rest use the
 * inactive one. setup must be called with a non-zero count before setCurrentDot, which otherwise
 * throws. setup itself ends by marking the first dot as current.
 */
package com.obtalor.olimpia.widget;

import util.DisplayUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obtalor.olimpia.R;

public class TutorialDotBar extends LinearLayout {
    private int inactiveDotRes = 0;
    private int activeDotRes = 0;
    private final int maxDots = 8;
    private int dotCount = 0;

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        addView(inflater.inflate(R.layout.widget_tutorial_dot_bar, TutorialDotBar.this, false));
    }

    public TutorialDotBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    /**
     * Each call appends dotsNumber new ImageViews without removing earlier ones, and all of them
     * share one LayoutParams with 8 dp side margins. A count of zero makes the closing
     * setCurrentDot(0) call throw.
     */
    public void setup(int dotsNumber, int inactiveDotRes, int activeDotRes) {
        dotCount = dotsNumber;
        this.inactiveDotRes = inactiveDotRes;
        this.activeDotRes = activeDotRes;

        LinearLayout dotViewsHolder = findViewById(R.id.dotViewsHolder);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins((int) DisplayUtils.dpToPx(getContext(), 8.0f), 0, (int) DisplayUtils.dpToPx(getContext(), 8.0f), 0);

        for (int i = 0; i < dotsNumber; i++) {
            ImageView view = new ImageView(getContext());
            view.setLayoutParams(params);
            view.setImageResource(inactiveDotRes);
            dotViewsHolder.addView(view);
        }

        setCurrentDot(0);
    }

    public void setCurrentDot(int currentDot) {
        if (dotCount == 0)
            throw new RuntimeException("Must call setup with dotsNumber different from 0");

        LinearLayout dotViewsHolder = findViewById(R.id.dotViewsHolder);
        // Only the first dotCount children are restyled. A currentDot outside that range leaves
        // all of them inactive.
        for (int i = 0; i < dotCount; i++) {
            ImageView dotView = (ImageView) dotViewsHolder.getChildAt(i);
            dotView.setImageResource(i == currentDot ? activeDotRes : inactiveDotRes);
        }
    }
}
