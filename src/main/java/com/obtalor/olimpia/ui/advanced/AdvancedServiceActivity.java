/*
 * Hosts an advanced service screen for the ClimaDevice passed in the launching intent. It opens on
 * a PIN entry fragment, which showServiceFragment can swap for a tabbed service fragment in the
 * same container. onResume connects when no link is open, and onPause disconnects unless the user
 * pressed back. The failure listener on the RequestManager singleton is set while the screen is in
 * use and cleared on pause. Link failures and request failures both end in an error dialog that
 * cancels the result and closes the activity.
 */
package com.obtalor.olimpia.ui.advanced;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import app.ui2.DialogUtils;
import app.ui2.ThreadUtils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obtalor.olimpia.R;
import com.obtalor.olimpia.ui.ConnectionActivity;

import app.bytes.DeviceManager;
import app.channel.RequestManager;
import app.model.ClimaDevice;
import app.ui.settings.PinEntryFragment;
import app.ui.settings.TabbedPagerFragment;

public class AdvancedServiceActivity extends ConnectionActivity {


    /**
     * Set true on every resume and cleared only by a back press, so leaving through back keeps the
     * link open instead of disconnecting in onPause.
     */
    private boolean disconnectOnPause;
    private ClimaDevice device;


    private void showHomeFragment() {
        replaceFragment(PinEntryFragment.newInstance());
    }

    private void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.screen, fragment);
        transaction.commit();
    }

    /**
     * Reads from the device taken out of the intent in onCreate.
     */
    public int getProtocolVersion() {
        return device.getProtocolVersion();
    }

    /**
     * Posts through ThreadUtils, so callers on any thread can use it. Dismissing the alert sets
     * RESULT_CANCELED with "back-key" true, disconnects and finishes.
     */
    public void showErrorDialog(final String msg) {

        ThreadUtils.runOnMainThread(this, new Runnable() {
            @Override
            public void run() {
                DialogUtils.showAlert(AdvancedServiceActivity.this, msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent dt = new Intent();
                        dt.putExtra("back-key", true);
                        setResult(RESULT_CANCELED, dt);
                        disconnect();
                        finish();
                    }
                });
            }
        });

    }

    public void showServiceFragment() {
        replaceFragment(TabbedPagerFragment.newInstance());
    }


    @Override
    public void onLinkFailed() {
        showErrorDialog(getString(R.string.connection_error));
    }

    @Override
    public void onLinkReady() {
        // The failure listener is only registered once the link is up; onPause sets it back to
        // null.
        RequestManager.getInstance().setFailureListener(this);
    }

    @Override
    public void onFailure(DeviceManager.ConnectionType connectionType) {
        showErrorDialog(getString(R.string.connection_error));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context here lets ViewPump give every inflated view the app font.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }


    @Override
    public void onBackPressed() {
        // Cleared before super, so the onPause that follows finishing leaves the connection open.
        disconnectOnPause = false;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_advanced_service);

        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();

            // device stays null when the extra is absent, and onResume then passes that null to
            // connectBluetoothWifi.
            if (bundle.containsKey("Extra-clima")) {
                device = (ClimaDevice) bundle.getSerializable("Extra-clima");
            }
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        showHomeFragment();
    }


    @Override
    protected void onPause() {
        // Cleared before any disconnect, so failures from here on no longer reach this activity's
        // dialog.
        RequestManager.getInstance().setFailureListener(null);
        if (disconnectOnPause) {
            disconnect();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        disconnectOnPause = true;
        // When a link already exists, only the listener is re-registered; otherwise connecting
        // starts and onLinkReady registers it once ready.
        if (!isConnected()) {
            connectBluetoothWifi(device);
        } else {
            RequestManager.getInstance().setFailureListener(this);
        }

    }

}
