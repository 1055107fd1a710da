/*
 * Inflates one view holding a current-mode icon and five mode buttons, all routed to onClick. A
 * click on any of them flips the expanded flag through toggleExpanded, which plays the matching
 * 600 ms animation and reports the new state to the OnExpandListener. A click on a mode button
 * also sets currentMode, refreshes the icon and informs the OnModeChangeListener, but only when
 * the mode actually changes. setRunningMode changes the mode from outside without notifying
 * anyone, and setModeButtonEnabled blocks every click while dimming the icon.
 */
package com.obtalor.olimpia.widget;

import app.model.ClimaDevice;

import app.bytes.ModeResources;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class CenterButtonWidget extends LinearLayout implements View.OnClickListener {

    /**
     * Starts as AUTO from initView and changes only through a mode-button click or setRunningMode.
     */
    private ClimaDevice.Mode currentMode;
    private View centerView;
    private OnModeChangeListener modeListener;
    private OnExpandListener statusListener;
    /**
     * modeButtonEnabled starts true, so clicks work until setModeButtonEnabled(false). expanded
     * starts false, matching a collapsed start. The animation end listeners read expanded when
     * they fire, not when they were created.
     */
    private boolean modeButtonEnabled = true, expanded;

    public interface OnModeChangeListener {
        void onModeChanged( ClimaDevice.Mode mode );
    }
    
    public interface OnExpandListener {
        void onExpandedChanged( boolean expanded );
    }

    /**
     * The reverse of expandButtons. The mode buttons slide from their layout positions to the
     * center, spin and fade out, while the collapsed layout fades back in.
     */
    protected void collapseButtons() {
        LinearLayout expandedLayout = centerView.findViewById( 2131296583 );
        final LinearLayout collapsedLayout = centerView.findViewById( 2131296374 );

        expandedLayout.clearAnimation();
        collapsedLayout.clearAnimation();

        // Both layouts are made visible so the fading layout and the moving buttons can be seen at
        // once; the end listener hides whichever one the final expanded state does not need.
        expandedLayout.setVisibility( VISIBLE );
        collapsedLayout.setVisibility( VISIBLE );

        ObjectAnimator collapsedAlphaAnimation = ObjectAnimator.ofFloat( collapsedLayout, "alpha", 0.0f, 1.0f );

        View view1 = findViewById( 2131296784 );
        View view2 = findViewById( 2131296429 );
        View view3 = findViewById( 2131296712 );
        View view4 = findViewById( 2131296692 );
        View view5 = findViewById( 2131296340 );

        // Horizontal position at which a mode button sits centered in the expanded layout
        float targetCenterModeLeft = (expandedLayout.getWidth() / 2f) + expandedLayout.getLeft() - view1.getWidth() / 2f;

        // getLeft ignores translation, so these are the resting positions even if an earlier
        // animation left the buttons moved. View.X is left plus translationX, so animating X to
        // targetCenterModeLeft sets a translation. Example: expandedLayout left 40, width 600 and
        // view1 width 100 give 300 + 40 - 50 = 290, so a button with left 60 is translated by 230.
        // view1's width is used for all four buttons.
        float mode1Left = view1.getLeft();
        float mode2Left = view2.getLeft();
        float mode4Left = view4.getLeft();
        float mode5Left = view5.getLeft();

        // Each moving button spins a full or half turn in the opposite sense to its spin in
        // expandButtons, so the two animations mirror each other.
        ObjectAnimator mode1TransitionAnimation = ObjectAnimator.ofFloat( view1, View.X, mode1Left, targetCenterModeLeft );
        ObjectAnimator mode1Animation = ObjectAnimator.ofFloat( view1, "rotation", -360.0f, 0f );
        ObjectAnimator mode1AlphaAnimation = ObjectAnimator.ofFloat( view1, "alpha", 1.0f, 0f );

        ObjectAnimator mode2TransitionAnimation = ObjectAnimator.ofFloat( view2, View.X, mode2Left, targetCenterModeLeft );
        ObjectAnimator mode2Animation = ObjectAnimator.ofFloat( view2, "rotation", 0f, 180f );
        ObjectAnimator mode2AlphaAnimation = ObjectAnimator.ofFloat( view2, "alpha", 1.0f, 0f );

        // view3 only fades; unlike the other four it is not moved or rotated.
        ObjectAnimator mode3Animation = ObjectAnimator.ofFloat( view3, "alpha", 1.0f, 0f );

        ObjectAnimator mode4TransitionAnimation = ObjectAnimator.ofFloat( view4, View.X, mode4Left, targetCenterModeLeft );
        ObjectAnimator mode4Animation = ObjectAnimator.ofFloat( view4, "rotation", 0f, -180f );
        ObjectAnimator mode4AlphaAnimation = ObjectAnimator.ofFloat( view4, "alpha", 1.0f, 0f );

        ObjectAnimator mode5TransitionAnimation = ObjectAnimator.ofFloat( view5, View.X, mode5Left, targetCenterModeLeft );
        ObjectAnimator mode5Animation = ObjectAnimator.ofFloat( view5, "rotation", 360f, 0f );
        ObjectAnimator mode5AlphaAnimation = ObjectAnimator.ofFloat( view5, "alpha", 1.0f, 0f );

        AnimatorSet centerBtnAnimation = new AnimatorSet();
        centerBtnAnimation.playTogether( collapsedAlphaAnimation, mode1TransitionAnimation, mode2TransitionAnimation, mode4TransitionAnimation
                , mode5TransitionAnimation, mode1AlphaAnimation, mode2AlphaAnimation, mode3Animation
                , mode4AlphaAnimation, mode5AlphaAnimation, mode1Animation, mode2Animation, mode4Animation
                , mode5Animation );
        // Set on the AnimatorSet, the interpolator and the 600 ms duration replace those of every
        // child animator, so all fourteen run in step.
        centerBtnAnimation.setInterpolator( new DecelerateInterpolator() );
        centerBtnAnimation.setDuration( 600 );
        centerBtnAnimation.addListener( new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart( Animator animation ) {
            }

            @Override
            public void onAnimationEnd( Animator animation ) {
                // toggleExpanded has already flipped expanded before this set starts, so at its
                // end expanded is normally false and only the collapsed layout stays visible. If
                // the widget was toggled again meanwhile, the latest value wins.
                expandedLayout.setVisibility( expanded ? VISIBLE : INVISIBLE );
                collapsedLayout.setVisibility( !expanded ? VISIBLE : INVISIBLE );
            }

            @Override
            public void onAnimationCancel( Animator animation ) {

            }

            @Override
            public void onAnimationRepeat( Animator animation ) {

            }
        } );
        centerBtnAnimation.start();
    }

    /**
     * Goes through toggleExpanded, so the collapse animation runs and the OnExpandListener is
     * told; when the widget is already collapsed, nothing happens.
     */
    public void collapseIfExpanded() {
        if ( expanded ) toggleExpanded();
    }

    protected void initView() {
        // Inflated with attachToRoot false and added once below, and the icon and the five buttons
        // all share this widget's onClick. currentMode is set to AUTO, but updateModeIcon is not
        // called here, so the icon stays as the layout defines it until setRunningMode or a click.
        centerView = LayoutInflater.from( getContext() ).inflate( 2131493015, this, false );
        centerView.findViewById( 2131296391 ).setOnClickListener( this );
        centerView.findViewById( 2131296784 ).setOnClickListener( this );
        centerView.findViewById( 2131296429 ).setOnClickListener( this );
        centerView.findViewById( 2131296712 ).setOnClickListener( this );
        centerView.findViewById( 2131296340 ).setOnClickListener( this );
        centerView.findViewById( 2131296692 ).setOnClickListener( this );
        addView( centerView );
        currentMode = ClimaDevice.Mode.AUTO;
    }

    /**
     * The collapsed layout fades out while the mode buttons slide from the center to their layout
     * positions, spinning back and fading in.
     */
    protected void expandButtons() {
        LinearLayout expandedLayout = centerView.findViewById( 2131296583 );
        final LinearLayout collapsedLayout = centerView.findViewById( 2131296374 );

        expandedLayout.clearAnimation();
        collapsedLayout.clearAnimation();

        expandedLayout.setVisibility( VISIBLE );
        collapsedLayout.setVisibility( VISIBLE );

        // Mirrors collapseButtons: the collapsed layout fades out and each button travels from
        // targetCenterModeLeft back to its layout position. Each ends with no translation, full
        // alpha and a rotation of 0, -360 or 360 degrees, which all look upright.
        ObjectAnimator collapsedAlphaAnimation = ObjectAnimator.ofFloat( collapsedLayout, "alpha", 1.0f, 0.0f );
        collapsedAlphaAnimation.setInterpolator( new DecelerateInterpolator() );
        collapsedAlphaAnimation.setDuration( 600 );
        // The visibility update is attached to collapsedAlphaAnimation rather than the set. It ends
        // together with the set because the set gives it the same duration.
        collapsedAlphaAnimation.addListener( new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart( Animator animation ) {
            }

            @Override
            public void onAnimationEnd( Animator animation ) {
                expandedLayout.setVisibility( expanded ? VISIBLE : INVISIBLE );
                collapsedLayout.setVisibility( !expanded ? VISIBLE : INVISIBLE );
            }

            @Override
            public void onAnimationCancel( Animator animation ) {

            }

            @Override
            public void onAnimationRepeat( Animator animation ) {

            }
        } );

        View view1 = findViewById( 2131296784 );
        View view2 = findViewById( 2131296429 );
        View view3 = findViewById( 2131296712 );
        View view4 = findViewById( 2131296692 );
        View view5 = findViewById( 2131296340 );

        // Horizontal position at which a mode button sits centered in the expanded layout
        float targetCenterModeLeft = (expandedLayout.getWidth() / 2f) + expandedLayout.getLeft() - view1.getWidth() / 2f;

        float mode1Left = view1.getLeft();
        float mode2Left = view2.getLeft();
        float mode4Left = view4.getLeft();
        float mode5Left = view5.getLeft();

        ObjectAnimator mode1TransitionAnimation = ObjectAnimator.ofFloat( view1, View.X, targetCenterModeLeft, mode1Left );
        ObjectAnimator mode1Animation = ObjectAnimator.ofFloat( view1, "rotation", 0.0f, -360f );
        ObjectAnimator mode1AlphaAnimation = ObjectAnimator.ofFloat( view1, "alpha", 0f, 1.0f );

        ObjectAnimator mode2TransitionAnimation = ObjectAnimator.ofFloat( view2, View.X, targetCenterModeLeft, mode2Left );
        ObjectAnimator mode2Animation = ObjectAnimator.ofFloat( view2, "rotation", 180f, 0f );
        ObjectAnimator mode2AlphaAnimation = ObjectAnimator.ofFloat( view2, "alpha", 0f, 1.0f );

        ObjectAnimator mode3Animation = ObjectAnimator.ofFloat( view3, "alpha", 0f, 1.0f );

        ObjectAnimator mode4TransitionAnimation = ObjectAnimator.ofFloat( view4, View.X, targetCenterModeLeft, mode4Left );
        ObjectAnimator mode4Animation = ObjectAnimator.ofFloat( view4, "rotation", -180f, 0f );
        ObjectAnimator mode4AlphaAnimation = ObjectAnimator.ofFloat( view4, "alpha", 0f, 1.0f );

        ObjectAnimator mode5TransitionAnimation = ObjectAnimator.ofFloat( view5, View.X, targetCenterModeLeft, mode5Left );
        ObjectAnimator mode5Animation = ObjectAnimator.ofFloat( view5, "rotation", 0f, 360f );
        ObjectAnimator mode5AlphaAnimation = ObjectAnimator.ofFloat( view5, "alpha", 0f, 1.0f );

        AnimatorSet centerBtnAnimation = new AnimatorSet();
        centerBtnAnimation.playTogether( collapsedAlphaAnimation, mode1TransitionAnimation, mode2TransitionAnimation, mode4TransitionAnimation
                , mode5TransitionAnimation, mode1AlphaAnimation, mode2AlphaAnimation, mode3Animation
                , mode4AlphaAnimation, mode5AlphaAnimation, mode1Animation, mode2Animation, mode4Animation
                , mode5Animation );
        centerBtnAnimation.setInterpolator( new DecelerateInterpolator() );
        centerBtnAnimation.setDuration( 600 );
        centerBtnAnimation.start();
    }

    protected void toggleExpanded() {
        // The flag is flipped before the animation starts, so the end listeners and the
        // OnExpandListener both see the new state.
        expanded = !expanded;
        if ( expanded ) expandButtons();
        else collapseButtons();
        if ( statusListener != null ) statusListener.onExpandedChanged( expanded );
    }

    protected void updateModeIcon() {
        ImageView currentModeImage = centerView.findViewById( 2131296391 );
        // ModeResources maps the mode to a drawable; this changes only the picture, not the
        // expanded state or any listener.
        currentModeImage.setImageResource( ModeResources.getModeIcon( currentMode ) );
    }

    public ClimaDevice.Mode getCurrentMode() {
        return currentMode;
    }

    /**
     * Unlike a click, this neither calls the OnModeChangeListener nor changes the expanded state,
     * so setting the mode here never triggers onModeChanged.
     */
    public void setRunningMode( ClimaDevice.Mode currentMode ) {
        this.currentMode = currentMode;
        updateModeIcon();
    }

    public CenterButtonWidget( Context context, AttributeSet attrs ) {
        super( context, attrs );
        initView();
    }

    @Override
    public void onClick( View v ) {
        // When disabled, every click is ignored, including one on the current-mode icon, so touch
        // can neither expand nor collapse the widget; collapseIfExpanded still works.
        if ( !modeButtonEnabled ) return;
        // Starts from the current mode, so the current-mode icon, which falls to the default
        // branch, only toggles the expansion. Example: in COOLING, a click on the COOLING button
        // leaves the mode and the listener alone but still collapses the buttons.
        ClimaDevice.Mode newMode = this.currentMode;
        switch ( v.getId() ) {
            case 2131296784:
                newMode = ClimaDevice.Mode.FAN;
                break;
            case 2131296429:
                newMode = ClimaDevice.Mode.DEHUMY;
                break;
            case 2131296712:
                newMode = ClimaDevice.Mode.HEATING;
                break;
            case 2131296692:
                newMode = ClimaDevice.Mode.COOLING;
                break;
            case 2131296340:
                newMode = ClimaDevice.Mode.AUTO;
                break;
            default:
                break;
        }
        if ( newMode != currentMode ) {
            currentMode = newMode;
            updateModeIcon();
            if ( modeListener != null ) modeListener.onModeChanged( currentMode );
        }
        // Runs for every enabled click, so choosing a mode while expanded also collapses the
        // buttons.
        toggleExpanded();
    }

    public void setModeButtonEnabled( boolean enabled ) {
        // Half alpha marks the icon as disabled; the mode buttons keep their alpha.
        centerView.findViewById( 2131296391 ).setAlpha( enabled ? 1.0f : 0.5f );
        modeButtonEnabled = enabled;
    }

    public void setModeListener( OnModeChangeListener modeListener ) {
        this.modeListener = modeListener;
    }

    /**
     * Replaces any earlier listener; null stops expansion notifications.
     */
    public void setStatuListener( OnExpandListener statuListener ) {
        this.statusListener = statuListener;
    }
}
