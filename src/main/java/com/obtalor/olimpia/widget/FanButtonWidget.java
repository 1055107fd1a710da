/*
 * Android compound view with a fan icon that, when tapped, slides left with a full spin and
 * reveals a row of LOW/MID/MAX speed choices; tapping the open icon slides it back, reports a stop
 * and sets AUTO. The click handlers, the animation callbacks and the public setters all share the
 * expanded flag, operatingMode and fanMode. Picking a speed reports it through ValueChangeListener
 * only when it differs from the stored one, swaps the icon drawable, then collapses the row on a
 * later message-loop pass. While operatingMode is still null the widget behaves as in any mode
 * other than FAN or DEHUMY.
 */
package com.obtalor.olimpia.widget;

import com.obtalor.olimpia.R;

import app.model.ClimaDevice;
import app.model.ClimaDevice.FanSpeed;
import app.model.ClimaDevice.Mode;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Fan button that expands into LOW/MID/MAX choices. expanded tracks whether those choices are
 * shown. StatusListener gets true when expanding starts and false when the collapse slide ends.
 */
public class FanButtonWidget extends LinearLayout {
    protected FanButtonWidget.ValueChangeListener valueListener;

    protected View rootView;

    /**
     * Null until setOperatingMode is called; DEHUMY blocks expanding, and FAN hides the icon while
     * expanded and lengthens the collapse fade.
     */
    private ClimaDevice.Mode operatingMode;

    /**
     * Gates every click handler; setFanButtonEnabled changes it together with the icon alpha.
     */
    private boolean enabled = true;

    protected ImageView fanImage;

    /**
     * Replaced by setFanMode with a two-layer drawable for each speed; expand runs its cross-fade
     * forward and collapse runs it back.
     */
    protected TransitionDrawable fanDrawable;

    /**
     * Set right after showFanControls and cleared right after hideFanControls, so it flips when an
     * animation starts, not when it ends.
     */
    protected boolean expanded;

    private LinearLayout controlsLayout;
    private FanButtonWidget.StatusListener statusListener;
    /**
     * Last speed given to setFanMode; null until first set, and setOperatingMode treats null like
     * AUTO.
     */
    private ClimaDevice.FanSpeed fanMode;

    /**
     * Inflates the layout without attaching, adds it, and wires the icon toggle and the three
     * speed choices; every other method dereferences the views found here, so this must run first.
     */
    private void initViews() {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.fan_button_widget, FanButtonWidget.this, false);
        addView(rootView);

        fanImage = rootView.findViewById(R.id.fan_button);
        controlsLayout = rootView.findViewById(R.id.ll_fan_images_container);
        // The cast throws ClassCastException unless this resource yields a TransitionDrawable.
        fanDrawable = (TransitionDrawable) getResources().getDrawable(R.drawable.fan_mode_transition_all);
        fanDrawable.setCrossFadeEnabled(true);
        fanImage.setImageDrawable(fanDrawable);
        fanImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!enabled)
                    return;

                // Collapsing by tap reports a stop and then forces AUTO, but only when a value
                // listener is set; without one the stored speed stays as it was.
                if (expanded) {
                    hideFanControls();
                    expanded = false;

                    if (valueListener != null) {
                        valueListener.onFanStopped();
                        applyFanSpeed(FanSpeed.AUTO);
                    }
                } else if (operatingMode != Mode.DEHUMY) {
                    showFanControls();

                    expanded = true;
                }
            }
        });


        // Each speed choice applies its speed, and applyFanSpeed then collapses the row.
        rootView.findViewById(R.id.low_mode).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!enabled)
                    return;

                applyFanSpeed(FanSpeed.LOW);
            }
        });

        rootView.findViewById(R.id.mid_mode).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!enabled)
                    return;

                applyFanSpeed(FanSpeed.MID);
            }
        });

        rootView.findViewById(R.id.max_mode).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!enabled)
                    return;

                applyFanSpeed(FanSpeed.MAX);
            }
        });
    }

    /**
     * fanMode is compared before setFanMode overwrites it, so tapping MID twice notifies once. The
     * collapse is posted to run after this call returns and does nothing if the row is already
     * closed, as after the icon-tap path, which clears expanded first.
     */
    private void applyFanSpeed(FanSpeed newSpeed) {
        if (fanMode != newSpeed && valueListener != null)
            valueListener.onFanSpeedChanged(newSpeed);

        setFanMode(newSpeed);

        post(new Runnable() {
            @Override
            public void run() {
                collapseFan();
            }
        });
    }

    /**
     * Fades the choice row out (350 ms in FAN mode, 150 ms otherwise), slides the icon back and
     * unwinds its spin over 500 ms, and reverses the drawable cross-fade. The status listener
     * hears false when the slide ends, not when the fade ends.
     */
    protected void hideFanControls() {
        ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(controlsLayout, "alpha", controlsLayout.getAlpha(), 0f);

        fadeOutAnimator.setDuration(isFanOperatingMode() ? 350 : 150);
        fadeOutAnimator.setInterpolator(new DecelerateInterpolator());

        fadeOutAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // After the fade the row is hidden and the icon shown again, in case FAN mode had
                // hidden it.
                controlsLayout.setAlpha(0);
                controlsLayout.setVisibility(INVISIBLE);
                fanImage.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        fadeOutAnimator.start();


        // Made visible before the slide starts so the return movement is seen even if FAN mode had
        // hidden the icon.
        fanImage.setVisibility(VISIBLE);

        // Absolute X target, with X being left plus translation: e.g. left 40 px and right padding
        // 8 px give X 32, a translation of -8.
        float targetXEnd = fanImage.getLeft() - fanImage.getPaddingRight();

        ObjectAnimator fanImageMoveAnimation = ObjectAnimator.ofFloat(fanImage, View.X, targetXEnd);
        // Rotation returns to 0 from the -360 set on expand.
        ObjectAnimator fanImageRotateAnimation = ObjectAnimator.ofFloat(fanImage,"rotation", 0);


        AnimatorSet animatorSet = new AnimatorSet();

        // An expand in FAN mode faded the icon to 0, so it is faded back to 1 here, whatever the
        // mode is now.
        if (fanImage.getAlpha() < 1f)

            animatorSet.playTogether(fanImageMoveAnimation, fanImageRotateAnimation, ObjectAnimator.ofFloat(fanImage,"alpha", fanImage.getAlpha(), 1f));
        else animatorSet.playTogether(fanImageMoveAnimation, fanImageRotateAnimation);

        animatorSet.setDuration(500);
        fanImageMoveAnimation.setInterpolator(new DecelerateInterpolator());
        fanImageMoveAnimation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (statusListener != null)
                    statusListener.onStatusChanged(false);

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();

        // Runs the cross-fade back toward the first layer over the same 500 ms as the slide.
        fanDrawable.reverseTransition(500);
    }

    public void collapseFan() {
        if (expanded) {
            hideFanControls();
            expanded = false;
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Notifies the status listener first, then moves and spins the icon over 500 ms, runs the
     * drawable cross-fade forward, and fades the choice row in after a 350 ms delay.
     */
    protected void showFanControls() {

        if (statusListener != null)
            statusListener.onStatusChanged(true);

        // Translation that brings X to 0: since X is left plus translation, -X + translation
        // equals -left. E.g. left 120 px with translation 0 gives -120.
        float targetXLeft = -fanImage.getX() + fanImage.getTranslationX();

        ObjectAnimator fanImageMoveAnimation = ObjectAnimator.ofFloat(fanImage, View.TRANSLATION_X, targetXLeft);
        ObjectAnimator fanImageRotateAnimation = ObjectAnimator.ofFloat(fanImage, View.ROTATION, -360);


        AnimatorSet animatorSet = new AnimatorSet();

        if (isFanOperatingMode()) {
            // In FAN mode the icon also fades to transparent; hideFanControls fades it back.
            animatorSet.playTogether(fanImageMoveAnimation, fanImageRotateAnimation, ObjectAnimator.ofFloat(fanImage, "alpha", fanImage.getAlpha(), 0f));

        } else {
            animatorSet.playTogether(fanImageMoveAnimation, fanImageRotateAnimation);

        }
        animatorSet.setDuration(500);
        fanImageMoveAnimation.setInterpolator(new DecelerateInterpolator());
        animatorSet.start();
        fanDrawable.startTransition(500);

        // Alpha is reset to 0 before the row is shown so it doesn't appear at an earlier run's
        // alpha; the fade-in then reads this 0 as its start value.
        controlsLayout.setAlpha(0);
        controlsLayout.setVisibility(VISIBLE);

        ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(controlsLayout, "alpha", controlsLayout.getAlpha(), 1f);
        fadeInAnimator.setStartDelay(350);
        fadeInAnimator.setDuration(250);
        fadeInAnimator.setInterpolator(new AccelerateInterpolator());

        fadeInAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The mode is read when the fade ends, so a mode change during the 600 ms of delay
                // and fade decides whether the icon is hidden.
                if (operatingMode == Mode.FAN)
                    fanImage.setVisibility(INVISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        fadeInAnimator.start();
    }

    protected boolean isFanOperatingMode() {
        return operatingMode == Mode.FAN;
    }

    /**
     * Entering FAN with no speed or AUTO forces LOW; DEHUMY collapses any open row and forces LOW;
     * any other mode makes the icon visible. Both forced paths go through applyFanSpeed, so the
     * value listener hears the new speed once.
     */
    public void setOperatingMode(Mode newMode) {
        operatingMode = newMode;

        if (operatingMode == Mode.FAN && (fanMode == null || fanMode == FanSpeed.AUTO)){
            applyFanSpeed(FanSpeed.LOW);
        }

        switch (newMode) {
            default:
                fanImage.setVisibility(VISIBLE);
                break;
            case FAN:
                if (expanded)
                    fanImage.setVisibility(INVISIBLE);
                break;
            case DEHUMY:
                if (expanded)
                    collapseFan();
                applyFanSpeed(FanSpeed.LOW);
                break;
        }
    }


    /**
     * fanMode is stored at once but the drawable is built on a later pass: its first layer shows
     * the speed and its second the shared end icon, while AUTO uses the end icon for both. When
     * expanded, a 100 ms forward transition brings the new drawable to the second layer, as the
     * expand cross-fade did.
     */
    public void setFanMode(final FanSpeed newMode) {
        fanMode = newMode;
        post(new Runnable() {
            @Override
            public void run() {
                switch (newMode) {
                    case LOW:
                        fanDrawable = new TransitionDrawable(new Drawable[] {getResources().getDrawable(R.drawable.ic_fan_offset_end), getResources().getDrawable(R.drawable.ic_fan_end)});
                        break;
                    case MID:
                        fanDrawable = new TransitionDrawable(new Drawable[] {getResources().getDrawable(R.drawable.ic_fan_offset_mid), getResources().getDrawable(R.drawable.ic_fan_end)});
                        break;
                    case MAX:
                        fanDrawable = new TransitionDrawable(new Drawable[] {getResources().getDrawable(R.drawable.ic_fan_offset_max), getResources().getDrawable(R.drawable.ic_fan_end)});

                        break;
                    case AUTO:
                        fanDrawable = new TransitionDrawable(new Drawable[] {getResources().getDrawable(R.drawable.ic_fan_end), getResources().getDrawable(R.drawable.ic_fan_end)});
                        break;
                }
                fanDrawable.setCrossFadeEnabled(true);
                fanImage.setImageDrawable(fanDrawable);
                if (expanded)
                    fanDrawable.startTransition(100);
            }
        });

    }

    public FanButtonWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Dims the icon to half alpha when disabled; an open row stays open.
     */
    public void setFanButtonEnabled(boolean enabled) {

        fanImage.setAlpha(enabled ? 1f : .5f);
        this.enabled = enabled;
    }

    public void setOnValueChangeListener(ValueChangeListener listener) {
        this.valueListener = listener;
    }

    public void setStatuListener(StatusListener listener) {
        this.statusListener = listener;
    }

    /**
     * onFanStopped comes only from tapping the open icon; onFanSpeedChanged comes only when the
     * speed differs from the stored one.
     */
    public interface ValueChangeListener {
        void onFanSpeedChanged(FanSpeed newSpeed);
        void onFanStopped();
    }

    public interface StatusListener {
        void onStatusChanged(boolean expanded);
    }
}
