/*
 * Shows a PIN of up to eight characters as a row of eight inflated text cells, one character per
 * cell, and lets the user switch between masked and plain display. setPassword fills cells in
 * order and marks each filled cell as selected. The toggle's listener alternates between
 * hideDigits, which makes the text transparent and restores the selector background, and
 * showDigits, which colours the text and replaces that background with a transparent one.
 * passwordVisible holds the current state and starts false, so the first tap reveals the digits.
 */
package com.obtalor.olimpia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtalor.olimpia.R;

import java.util.ArrayList;
import java.util.List;

public class PinField extends LinearLayout {
    /**
     * Filled by initViews in pinDot1 to pinDot8 order, and setPassword indexes it by character
     * position, so this order decides which cell shows which character.
     */
    private final List<TextView> dotViews = new ArrayList<TextView>();
    private final int maxLength = 8;
    private boolean passwordVisible;

    private void hideDigits(Context context) {
        for (TextView dot : dotViews) {
            dot.setTextColor(context.getResources().getColor(android.R.color.transparent));
            dot.setBackgroundResource(R.drawable.password_field_selector);
            // A cell counts as filled when its text is non-empty, so only filled cells take the
            // selected state of the selector drawable.
            dot.setSelected(!dot.getText().toString().equalsIgnoreCase(""));
        }
    }

    private void initViews() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.widget_pin_field, this, false);
        addView(rootView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        TextView dot = rootView.findViewById(R.id.pinDot1);
        dotViews.add(dot);

        dot = rootView.findViewById(R.id.pinDot2);
        dotViews.add(dot);

        dot = rootView.findViewById(R.id.pinDot3);
        dotViews.add(dot);

        dot = rootView.findViewById(R.id.pinDot4);
        dotViews.add(dot);

        dot = rootView.findViewById(R.id.pinDot5);
        dotViews.add(dot);

        dot = rootView.findViewById(R.id.pinDot6);
        dotViews.add(dot);

        dot = rootView.findViewById(R.id.pinDot7);
        dotViews.add(dot);

        dot = rootView.findViewById(R.id.pinDot8);
        dotViews.add(dot);

        final TextView toggle = rootView.findViewById(R.id.pinFieldPasswordToggle);
        toggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag still holds the old state here. It is flipped only after the redraw,
                // and the button text then offers the opposite action.
                if (passwordVisible)
                    hideDigits(getContext());
                else
                    showDigits(getContext());
                passwordVisible = !passwordVisible;
                toggle.setText(passwordVisible ? getContext().getString(R.string.hide) : getContext().getString(R.string.show));
            }
        });
    }

    private void showDigits(Context context) {
        for (TextView dot : dotViews) {
            dot.setTextColor(context.getResources().getColor(R.color.pin_text));
            dot.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
        }
    }

    public void clear() {
        for (TextView dot : dotViews) {
            dot.setText("");
            dot.setSelected(false);
        }
    }

    public PinField(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public void setPassword(String password) {
        clear();

        int length = password.length();

        // A longer input leaves every cell empty, because clear has already run. Exactly eight
        // characters still fits.
        if (length > maxLength)
            return;

        for (int i = 0; i < length; i++) {
            char c = password.charAt(i);
            dotViews.get(i).setText("" + c);
            dotViews.get(i).setSelected(true);
        }
    }
}
