package com.obtalor.olimpia.widget;

import app.model.ClimaDevice;

import app.bytes.ModeResources;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

public class BgColorWidget extends LinearLayout {

    /**
     * Holds a color resource id, not a final ARGB color. It stays 0 until a mode is applied.
     */
    private int currentColorRes = 0;

    private void animateColor( int colorRes ) {
        try {

            // Before any mode is applied, this resolves 0. Any exception is printed and the
            // background is left unchanged.
            int colorFrom = ContextCompat.getColor( getContext(), currentColorRes );
            int colorTo = ContextCompat.getColor( getContext(), colorRes );
            ValueAnimator colorAnimation = ValueAnimator.ofObject( new ArgbEvaluator(), colorFrom, colorTo );
            colorAnimation.setDuration( 500 );
            colorAnimation.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate( ValueAnimator animator ) {
                    setBackgroundColor( (Integer) animator.getAnimatedValue() );
                }
            } );
            colorAnimation.start();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    /**
     * No animation here. The color is recorded so a later animateToMode starts from it.
     */
    public void applyModeImmediately( ClimaDevice.Mode mode ) {
        currentColorRes = ModeResources.getModeColor( mode );
        int primaryColor = ContextCompat.getColor( getContext(), currentColorRes );
        setBackgroundColor( primaryColor );
    }

    public void animateToMode( ClimaDevice.Mode mode ) {
        int newColorRes = ModeResources.getModeColor( mode );
        // currentColorRes is updated as soon as the animation starts. A second call during the
        // animation therefore compares against the target color, not the color on screen.
        if ( newColorRes != currentColorRes ) {
            animateColor( newColorRes );
            currentColorRes = newColorRes;
        }
    }

    public BgColorWidget( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }


}
