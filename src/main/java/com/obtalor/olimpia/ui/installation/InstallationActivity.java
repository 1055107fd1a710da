/*
 * Drives a step-by-step installation wizard for one ClimaDevice. Each InstallStep is turned into a
 * fragment, placed in the screen container and pushed on the back stack, so back walks the steps
 * in reverse. Connection callbacks inherited from ConnectionActivity are forwarded to whichever
 * BaseFragment is showing, which decides the reaction. Fragments share the chosen device through
 * setDevice and getDevice, and move the wizard with showStep, restartInstallation or
 * finishInstallation. The device and step survive recreation through the saved state, and
 * finishing either returns the device to the caller or opens the detail screen.
 */
package com.obtalor.olimpia.ui.installation;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import app.bytes.DeviceManager;
import app.channel.RequestManager;
import app.model.ClimaDevice;
import app.ui2.DialogUtils;
import app.ui2.ThreadUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obtalor.olimpia.R;
import com.obtalor.olimpia.ui.ConnectionActivity;
import com.obtalor.olimpia.ui.DetailActivity;

import base.BaseFragment;

public class InstallationActivity extends ConnectionActivity {

    /**
     * The last step passed to showStep; onBackPressed reads it to drop the exit confirmation
     * during SET_WIFI.
     */
    private InstallStep step;
    /**
     * Taken from "Extra-from-settings"; it picks between returning a result and opening
     * DetailActivity when installation ends.
     */
    private boolean fromSettings;

    /**
     * Each value maps to one fragment in createFragment. The fragments shown here move
     * SELECT_DEVICE to CHECK_PIN and CHECK_PIN to SET_NAME.
     */
    public enum InstallStep {
        SELECT_DEVICE,
        CHECK_PIN,
        SET_NAME,
        OPT_WIFI,
        SET_WIFI,
    }

    private FragmentManager fragmentManager;
    private ClimaDevice device;

    /**
     * OPT_WIFI and SET_WIFI use two classes with the same simple name from different packages. A
     * null result makes showStep do nothing.
     */
    private Fragment createFragment(InstallStep step) {
        switch (step) {
            case SELECT_DEVICE:
                return new SelectDeviceFragment();
            case CHECK_PIN:
                return new PinCheckFragment();
            case SET_NAME:
                return new CodeEntryFragment();
            case OPT_WIFI:
                return new WifiSetupFragment();
            case SET_WIFI:
                return new wifisetup.WifiSetupFragment();
        }

        return null;
    }

    /**
     * Finishing right after starting DetailActivity keeps back from returning into the wizard.
     */
    private void openDetail() {
        Intent intent = new Intent(this, DetailActivity.class);
        intent.putExtra("Extra-device", device);
        startActivity(intent);
        finish();
    }

    /**
     * Hands the device back under "Extra-device" with RESULT_OK.
     */
    private void returnDeviceResult() {
        Intent intent = new Intent();
        intent.putExtra("Extra-device", device);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * popBackStack only queues each pop, so the count stays fixed during the loop. With three
     * entries, three pops are queued and the stack empties.
     */
    private void popAllFragments() {
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }
    }

    public ClimaDevice getDevice() {
        return device;
    }

    /**
     * The failure listener is cleared first, so the disconnect at the end is not reported to
     * fragments as a failure. That disconnect runs before the two-second delay ends.
     */
    public void finishInstallation() {
        RequestManager.getInstance().setFailureListener(null);
        ThreadUtils.runOnMainThread(this, new Runnable() {
            @Override
            public void run() {

                final ProgressDialog dialog = ProgressDialog.show(InstallationActivity.this, null, getString(R.string.please_wait));

                // Created inside the main-thread runnable, so this Handler posts to the main
                // looper. After 2000 ms the dialog closes and the result path runs.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();

                        if (fromSettings) {
                            returnDeviceResult();
                        } else {
                            openDetail();
                        }

                    }
                }, 2000);
            }
        });
        disconnect();
    }

    /**
     * The pops are queued ahead of the new transaction, so the fresh SELECT_DEVICE entry ends up
     * as the only one on the stack.
     */
    public void restartInstallation() {
        popAllFragments();
        showStep(InstallStep.SELECT_DEVICE);
    }

    /**
     * The connection failed for good; the current fragment is told.
     */
    @Override
    public void onLinkFailed() {
        // Nothing happens when the container is empty or holds a fragment that is not a
        // BaseFragment.
        Fragment fragment = fragmentManager.findFragmentById(R.id.screen);
        if (null != fragment && fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onLinkFailed();
        }
    }

    public void setDevice(ClimaDevice device) {
        this.device = device;
    }

    /**
     * The unit is connected and paired; the current fragment is told.
     */
    @Override
    public void onLinkReady() {
        Fragment fragment = fragmentManager.findFragmentById(R.id.screen);
        if (null != fragment && fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onLinkReady();
        }
    }

    /**
     * commitAllowingStateLoss lets network callbacks advance the wizard even after state is saved,
     * at the cost of that transaction being lost on recreation. Each back stack entry is named
     * after its step.
     */
    public void showStep(InstallStep step) {

        this.step = step;

        Fragment fragment = createFragment(step);

        if (fragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.screen, fragment);
            transaction.addToBackStack(step.toString());
            transaction.commitAllowingStateLoss();
        }

    }

    @Override
    public void onFailure(DeviceManager.ConnectionType connectionType) {
        // Passes the connection type on to the fragment's onDisconnected.
        Fragment fragment = fragmentManager.findFragmentById(R.id.screen);
        if (null != fragment && fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onDisconnected(connectionType);
        }
    }

    @Override
    protected void showBluetoothEnableDialog() {
        // No dialog is shown here; the current fragment gets onReconnect, which
        // SelectDeviceFragment handles as a link failure.
        Fragment fragment = fragmentManager.findFragmentById(R.id.screen);
        if (null != fragment && fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onReconnect();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {


        // A BaseFragment returning false from onInstallationBackPressed swallows the back press. It gets an
        // exit confirmation, or nothing at all during SET_WIFI. Only a true result falls through
        // to back-stack navigation.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.screen);
        if (fragment instanceof BaseFragment) {
            BaseFragment base = (BaseFragment) fragment;
            if (!base.onInstallationBackPressed()) {
                if (step != InstallStep.SET_WIFI) {
                    DialogUtils.showDialog(InstallationActivity.this,
                            getString(R.string.confirm),
                            getString(R.string.install_exit_message),
                            getString(R.string.exit),
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the exit button disconnects and finishes; cancel just
                                    // closes the dialog.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        disconnect();
                                        finish();
                                    }
                                }
                            });
                }
                return;
            }
        }


        // With one entry left, popping would leave the container empty, so the activity finishes
        // instead.
        if (fragmentManager.getBackStackEntryCount() == 1) {

            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_installation);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Must be assigned before showStep runs below, since showStep uses it.
        fragmentManager = getSupportFragmentManager();

        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("Extra-from-settings")) {
                // Defaults to false, so without the extra the wizard ends by opening
                // DetailActivity.
                fromSettings = getIntent().getBooleanExtra("Extra-from-settings", false);
            }
        }
        // After a recreation the fragment manager brings back the steps; the device and the step
        // come from the saved state.
        if (savedInstanceState == null) {
            showStep(InstallStep.SELECT_DEVICE);
        } else {
            device = (ClimaDevice) savedInstanceState.getSerializable("Extra-device");
            step = (InstallStep) savedInstanceState.getSerializable("Extra-step");
        }
    }

    /**
     * Uses the same keys onCreate reads when savedInstanceState is not null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("Extra-device", device);
        outState.putSerializable("Extra-step", step);
    }

}
