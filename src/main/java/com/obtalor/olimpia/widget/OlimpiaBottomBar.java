/*
 * Bar hosting the flap, mode and fan buttons, forwarding their changes to one BottomBarListener
 * and keeping their visibility in step. When the fan or center button expands, the other two are
 * hidden and the bar counts as disabled; when it collapses, refreshButtons shows them again, with
 * the fan hidden in AUTO. Device state comes in through applyState and changeOperatingMode; the
 * latter can make the fan widget force a speed, which does reach the listener.
 */
package com.obtalor.olimpia.widget;

import com.obtalor.olimpia.R;

import app.model.ClimaDevice;
import climate.StateSnapshot;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class OlimpiaBottomBar extends LinearLayout {

    /**
     * False while a button is expanded; changeOperatingMode then skips refreshButtons so hidden
     * buttons aren't shown in the middle of an expansion.
     */
    private boolean enabled = true;

    private BottomBarListener listener;

    private FanButtonWidget fanButton;

    private FlapButtonWidget flapButton;

    private CenterButtonWidget modeButton;

    private void initViews() {

        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.olimpia_view_pager, OlimpiaBottomBar.this, false);

        flapButton = rootView.findViewById(R.id.widget_flap);
        modeButton = rootView.findViewById(R.id.widget_center);
        fanButton = rootView.findViewById(R.id.widget_fan);


        flapButton.setFlapButtonListener(new FlapButtonWidget.FlapModeListener() {
            @Override
            public void onFlapModeChanged(ClimaDevice.SwingMode mode) {
                if (listener != null)
                    listener.onFlapModeChanged(mode);

            }
        });

        modeButton.setModeListener(new CenterButtonWidget.OnModeChangeListener() {
            @Override
            public void onModeChanged(ClimaDevice.Mode newMode) {
                if (listener != null)
                    listener.onOperatingModeChanged(newMode);

            }
        });

        // The center button's expand changes drive the same hide and show logic as the fan's.
        modeButton.setStatuListener(new CenterButtonWidget.OnExpandListener() {
            @Override
            public void onExpandedChanged(boolean expanded) {
                updateForCenterState(expanded);

            }
        });

        fanButton.setOnValueChangeListener(new FanButtonWidget.ValueChangeListener() {
            @Override
            public void onFanStopped() {
                if (listener != null)
                    listener.onFanStopped();
            }

            @Override
            public void onFanSpeedChanged(ClimaDevice.FanSpeed newSpeed) {
                if (listener != null)
                    listener.onFanSpeedChanged(newSpeed);

            }
        });


        fanButton.setStatuListener(new FanButtonWidget.StatusListener() {
            @Override
            public void onStatusChanged(boolean expanded) {
                updateForFanState(expanded);
            }
        });

        addView(rootView);
    }

    private void updateForFanState(boolean expanded) {
        if (expanded ) {
            enabled = false;
            flapButton.setVisibility(GONE);
            modeButton.setVisibility(GONE);

        } else {
            enabled = true;
            refreshButtons();
        }
    }

    private void updateForCenterState(boolean expanded) {
        if (expanded) {
            enabled = false;
            flapButton.setVisibility(GONE);
            fanButton.setVisibility(GONE);
        } else {
            enabled = true;
            refreshButtons();
        }
    }

    private void refreshButtons() {
        flapButton.setVisibility(VISIBLE);
        modeButton.setVisibility(VISIBLE);
        // The fan button is hidden while the center button's current mode is AUTO.
        boolean modeAuto = modeButton.getCurrentMode() == ClimaDevice.Mode.AUTO;
        fanButton.setVisibility(modeAuto ? GONE : VISIBLE);
    }

    private void applyFanSpeed(ClimaDevice.FanSpeed newSpeed) {
        fanButton.setFanMode(newSpeed);
    }

    private void applyFlapMode(ClimaDevice.SwingMode mode) {
        flapButton.setFlapMode(mode);
    }

    private void applyRunningMode(ClimaDevice.Mode runningMode) {
        modeButton.setRunningMode(runningMode);
    }

    /**
     * Collapses both expandable buttons and marks the bar enabled at once; the fan's false status
     * arrives later, when its slide ends, and then calls refreshButtons.
     */
    public void resetState() {
        modeButton.collapseIfExpanded();
        fanButton.collapseFan();
        enabled = true;
    }

    public boolean isBarEnabled() {
        return enabled;
    }

    /**
     * The flap and fan setters used here don't call their listeners, so those two values aren't
     * echoed back.
     */
    public void applyState(StateSnapshot state) {
        applyFlapMode(state.getSwingMode());
        applyRunningMode(state.getMode());
        applyFanSpeed(state.getFanSpeed());
    }

    public void changeOperatingMode(ClimaDevice.Mode newMode) {
        fanButton.setOperatingMode(newMode);

        // Switching to AUTO with the fan row open closes it, as the fan button is hidden in AUTO.
        if (newMode == ClimaDevice.Mode.AUTO && fanButton.isExpanded()) {
            resetState();
        }

        if (isBarEnabled())
            refreshButtons();

    }

    public OlimpiaBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Disabling first collapses any open button so nothing stays expanded while input is off;
     * enabling doesn't reopen it.
     */
    public void setBottomBarEnabled(boolean enabled) {
        if(!enabled)
            resetState();
        flapButton.setFlapButtonEnabled(enabled);
        modeButton.setModeButtonEnabled(enabled);
        fanButton.setFanButtonEnabled(enabled);
    }

    public void setListener(BottomBarListener listener) {
        this.listener = listener;
    }

    public interface BottomBarListener {
        void onOperatingModeChanged(ClimaDevice.Mode newMode);
        void onFanSpeedChanged(ClimaDevice.FanSpeed newSpeed);
        void onFlapModeChanged(ClimaDevice.SwingMode newMovement);
        void onFanStopped();
    }
}
