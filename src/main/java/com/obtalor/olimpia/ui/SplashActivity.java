/*
 * Shows the splash layout on a white window and, on Android 13 and later, asks for the
 * notification permission if it is not granted yet. Once the permission is granted or the request
 * ends, and after a 1.5 s delay, it opens either the privacy note or DetailActivity and finishes.
 */
package com.obtalor.olimpia.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;

import com.obtalor.olimpia.R;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        applyWindowColor(Color.WHITE);

        // Android 13+ (API 33) needs the POST_NOTIFICATIONS runtime permission.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // The request code 101 is not checked in the result callback; any permission result
            // continues startup.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                    101);
        } else {
            scheduleContinue();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Continue regardless of whether the user granted.
        scheduleContinue();
    }

    private void scheduleContinue() {
        // The handler is created on the main thread, so startup continues there after 1.5 s.
        new Handler().postDelayed(this::continueStartup, 1500);
    }


    private void continueStartup() {
        openNextScreen();
    }

    private void openNextScreen() {
        Intent i;

        // When needsPrivacyNote() is true the privacy note opens first. Otherwise DetailActivity opens
        // directly.
        i = (needsPrivacyNote()) ? new Intent(this, PrivacyNoteActivity.class) : new Intent(this, DetailActivity.class);

        startActivity(i);
        // Finishing removes the splash from the back stack.
        finish();
    }


}
