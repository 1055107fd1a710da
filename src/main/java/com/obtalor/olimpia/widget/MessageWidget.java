/*
 * Shows a transient text message: setMessage fades the icon out and the text in over 400 ms, and
 * 4000 ms later fades the text out and the icon back in. The four animators are built once in
 * initViews and reused, so each new message cancels the running ones and resets both alphas before
 * starting them again.
 */
package com.obtalor.olimpia.widget;

import com.obtalor.olimpia.R;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MessageWidget extends LinearLayout {

    protected TextView messageText;
    protected View messageIcon;
    protected ObjectAnimator textFadeIn;
    protected ObjectAnimator textFadeOut;
    protected ObjectAnimator iconFadeIn;
    protected ObjectAnimator iconFadeOut;

    protected void initViews() {

        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.message_widget, MessageWidget.this, false);

        messageText = rootView.findViewById(R.id.message_text);
        messageIcon = rootView.findViewById(R.id.message_icon);
        addView(rootView);

        textFadeIn = ObjectAnimator.ofFloat(messageText, "alpha", 0f, 1f);
        textFadeIn.setDuration(400);

        textFadeOut = ObjectAnimator.ofFloat(messageText, "alpha", 1f, 0f);
        textFadeOut.setDuration(400);
        textFadeOut.setStartDelay(4000);

        iconFadeOut = ObjectAnimator.ofFloat(messageIcon, "alpha", 1f, 0f);
        iconFadeOut.setDuration(400);
        iconFadeIn = ObjectAnimator.ofFloat(messageIcon, "alpha", 0f, 1f);
        iconFadeIn.setDuration(400);
        iconFadeIn.setStartDelay(4000);
    }

    public MessageWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * All four start together and their delays order them: text in and icon out run from 0 to 400
     * ms, text out and icon in from 4000 to 4400 ms.
     */
    public void setMessage(String text) {
        textFadeIn.cancel();
        textFadeOut.cancel();
        iconFadeOut.cancel();
        iconFadeIn.cancel();
        // Alphas are reset by hand because cancel leaves each view at whatever alpha its animation
        // had reached.
        messageIcon.setAlpha(1f);
        messageText.setAlpha(0f);
        messageText.setVisibility(VISIBLE);
        messageText.setText(text);

        iconFadeOut.start();
        iconFadeIn.start();
        textFadeIn.start();
        textFadeOut.start();
    }
}
