/*
 * Shared by the app's activities: it colours the status and navigation bars, and decides from the
 * stored device list and the privacy flag whether the privacy note must be shown on first run.
 */
package com.obtalor.olimpia.ui;

import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.List;

/**
 * Base of the app's activities: the window colours and the first-run test.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected void applyWindowColor(int color) {
        Window window = getWindow();
        // A translucent navigation bar does not show the colour set below, so the flag is cleared
        // first.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.setNavigationBarColor(color);
        window.setStatusBarColor(color);
    }

    /**
     * Takes a color resource id, not a color value.
     */
    protected void applyWindowColorRes(int color) {
        applyWindowColor(ContextCompat.getColor(this, color));
    }

    /**
     * True only when the device list is null or empty and the privacy note is not accepted.
     */
    protected boolean needsPrivacyNote() {
        com.obtalor.olimpia.service.DeviceRepository service = com.obtalor.olimpia.service.DeviceRepository.getInstance();
        List list = service.getDeviceList();
        boolean hasDevices = list != null && !list.isEmpty();
        boolean privacyAccepted = service.isPrivacyNoteAccepted();

        // For example, no devices and no acceptance give true; one stored device, or an accepted
        // note, gives false.
        return !hasDevices && !privacyAccepted;
    }
}
