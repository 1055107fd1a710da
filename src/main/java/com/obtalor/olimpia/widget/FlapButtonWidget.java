/*
 * Single toggle button that flips swing between SWING and FIXED on each tap, draws SWING as its
 * selected state and reports taps through FlapModeListener. After a tap the button ignores taps
 * for two seconds, and barEnabled decides whether it unlocks. setFlapMode changes the shown state
 * without notifying the listener.
 */
package com.obtalor.olimpia.widget;

import com.obtalor.olimpia.R;

import app.model.ClimaDevice.SwingMode;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class FlapButtonWidget extends LinearLayout {
    private FlapModeListener listener;

    /**
     * Starts as SWING, which is also how initView draws the button.
     */
    private SwingMode flapMode = SwingMode.SWING;

    private ImageView flapImage;

    private boolean enabled = true;

    /**
     * The enable state set from outside, kept apart from enabled so the two-second lock ends in
     * that state.
     */
    private boolean barEnabled = true;

    private void initView() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.flap_button_widget, FlapButtonWidget.this, false);

        flapImage = rootView.findViewById(R.id.flap_button);
        flapImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!enabled)
                    return;

                // ignore further taps for two seconds
                enabled = false;
                // The Handler is created on the thread handling the click, so the re-enable runs
                // there after 2000 ms, unless the button was disabled from outside meanwhile.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        enabled = barEnabled;
                    }
                },2000);




                // Any value other than SWING, including one set through setFlapMode, flips to
                // SWING.
                flapMode = flapMode == SwingMode.SWING ? SwingMode.FIXED : SwingMode.SWING;

                if (listener != null)
                    listener.onFlapModeChanged(flapMode);
                updateSelected();
                // Hook for subclasses, called after the listener and the selected state are
                // updated.
                onModeChanged();
            }
        });

        addView(rootView);

        updateSelected();
    }

    private void updateSelected() {
        boolean selected = flapMode == SwingMode.SWING;
        flapImage.setSelected(selected);
    }

    public SwingMode getFlapMode() {
        return flapMode;
    }

    protected void onModeChanged() {

    }

    public void setFlapMode(SwingMode mode) {

        // Redraws only when the mode changes; a null argument is stored and drawn as not selected.
        if (flapMode == null || flapMode != mode) {
            flapMode = mode;
            updateSelected();
        }

    }

    public FlapButtonWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Sets both flags, so disabling keeps a running lock from reopening the button, and enabling
     * during the lock lifts it at once.
     */
    public void setFlapButtonEnabled(boolean enabled) {

        flapImage.setAlpha(enabled ? 1f : .5f);

        this.enabled = enabled;
        barEnabled = enabled;
    }

    public void setFlapButtonListener(FlapModeListener listener) {
        this.listener = listener;
    }

    public interface FlapModeListener {
        void onFlapModeChanged(SwingMode mode);
    }
}
