/*
 * Shows Wi-Fi signal strength as five bars, selecting as many bars from the left as the given
 * level.
 */
package com.obtalor.olimpia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.obtalor.olimpia.R;

public class WiFiStrengthWidget extends LinearLayout {

    private View barsView;

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        barsView = inflater.inflate(R.layout.widget_wifi, this, false);
        addView(barsView);
    }

    public WiFiStrengthWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    /**
     * Levels are clamped to the range 0 to 5. For example, 3 selects bars 0, 1 and 2 and deselects
     * bars 3 and 4, while 9 selects all five. The bar row needs at least five children.
     */
    public void setSignalStrength(int signalLevel) {
        if (signalLevel < 0)
            signalLevel = 0;
        if (signalLevel > 5)
            signalLevel = 5;

        LinearLayout signalBars = barsView.findViewById(R.id.wifiSignalBars);
        for (int i = 0; i < 5; i++) {
            if (signalLevel > i)
                signalBars.getChildAt(i).setSelected(true);
            else
                signalBars.getChildAt(i).setSelected(false);
        }
    }
}
