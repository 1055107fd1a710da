/*
 * Runs the settings screens in one frame, tracking its own ordered map from page to fragment
 * instead of the FragmentManager back stack. pushPage creates and shows a page; popFragment and
 * navigateBackTo show an earlier page again and drop the later ones. Connection callbacks go to
 * the newest page when it is a BaseFragment. Resuming on a page that needs the device while
 * disconnected sets suppressCallbacks and reconnects: success just clears the flag, and failure or
 * a Bluetooth prompt ends in confirmExit.
 */
package com.obtalor.olimpia.ui.settings;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import app.bytes.DeviceManager.ConnectionType;
import app.bytes.DialogUtils;

import app.channel.RequestManager;

import com.obtalor.olimpia.R;
import com.obtalor.olimpia.ui.ConnectionActivity;

import base.BaseFragment;

import preferences.ChangeNameFragment;
import preferences.HelpFragment;
import preferences.MeasurementFragment;
import preferences.WifiFragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SettingsActivity extends ConnectionActivity {

    public enum SettingsPage {

        SETTINGS_VOICES,
        SETTINGS_MEASUREMENT_SYSTEM,
        SELECT_DEVICE,
        MANAGE_DEVICES,
        HELP,
        CHANGE_NAME,
        CONFIGURE_WIFI,
        ADVANCED_OPTIONS
    }

    private FragmentManager fragmentManager;
    /**
     * LinkedHashMap keeps insertion order, so the last key is the page on screen. Pushing a page
     * already present replaces its fragment but keeps its earlier position in the order.
     */
    private Map<SettingsPage, Fragment> fragmentStack = new LinkedHashMap<>();
    /**
     * Defaults to false and changes only through setDisconnectOnPause.
     */
    private boolean disconnectOnPause;
    /**
     * Set while reconnecting from onResume. Meanwhile onLinkFailed and the Bluetooth prompt go to
     * confirmExit, onFailure is dropped, and onLinkReady only clears the flag.
     */
    private boolean suppressCallbacks;

    /**
     * Each enum constant maps to a fresh fragment instance, so pushing a page twice never reuses
     * the old fragment.
     */
    private Fragment createFragment(SettingsPage page) {

        Fragment fragment = null;

        switch (page) {

            case SETTINGS_VOICES:
                fragment = new MainSettingsFragment();
                break;
            case SETTINGS_MEASUREMENT_SYSTEM:
                fragment = new MeasurementFragment();
                break;
            case SELECT_DEVICE:
                fragment = new DeviceListFragment();
                break;
            case MANAGE_DEVICES:
                fragment = new SettingsMenuFragment();
                break;
            case HELP:
                fragment = new HelpFragment();
                break;
            case CHANGE_NAME:
                fragment = new ChangeNameFragment();
                break;
            case CONFIGURE_WIFI:
                fragment = new WifiFragment();
                break;
            case ADVANCED_OPTIONS:
                fragment = new DeviceOptionsFragment();
                break;
        }
        return fragment;
    }
    /**
     * Whichever way the message is dismissed, the link is dropped and the activity closes.
     */
    private void confirmExit() {

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {

                disconnect();
                finish();
            }
        };
        DialogUtils.showMessageDialog(this,
                getString(R.string.settings_reboot),
                listener);
    }
    /**
     * Takes a key snapshot holding at least two pages. It shows the stored fragment of the
     * second-to-last page again and removes the last page; no FragmentManager back stack is
     * involved.
     */
    private void popFragment(List<SettingsPage> pages) {

        Fragment fragment = fragmentStack.get(pages.get(pages.size() - 2));
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.settings_details_frame, fragment);
        fragmentTransaction.commit();

        fragmentStack.remove(pages.get(pages.size() - 1));
    }
    /**
     * Example: with pages [SETTINGS_VOICES, MANAGE_DEVICES, CHANGE_NAME] and target MANAGE_DEVICES
     * at index 1, the loop removes only CHANGE_NAME. A page not in the map is ignored.
     */
    public void navigateBackTo(SettingsPage page) {

        if (!fragmentStack.containsKey(page))
            return;

        Fragment fragment = fragmentStack.get(page);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.settings_details_frame, fragment);
        fragmentTransaction.commit();

        // Removing keys by index from a copied list avoids modifying keySet while walking it.
        List<SettingsPage> pages = new ArrayList<>(fragmentStack.keySet());
        int index = pages.indexOf(page);

        for (int i = fragmentStack.size() - 1; i > index; i--) {
            fragmentStack.remove(pages.get(i));
        }
    }
    public void setTitle(String title) {
        ((TextView) findViewById(R.id.settings_title)).setText(title);
    }
    public void setDisconnectOnPause(boolean disconnectOnPause) {
        this.disconnectOnPause = disconnectOnPause;
    }
    public void pushPage(SettingsPage page) {

        Fragment fragment = createFragment(page);

        if (fragment != null) {

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            fragmentTransaction.replace(R.id.settings_details_frame, fragment);
            // The page is recorded before commit, so the top of fragmentStack already names it
            // when callbacks arrive.
            fragmentStack.put(page, fragment);
            fragmentTransaction.commit();
        }
    }
    @Override
    public void onLinkFailed() {

        if (suppressCallbacks) {
            confirmExit();
        }
        else {

            // The newest page receives the failure; if it is not a BaseFragment, the callback is
            // dropped.
            List<SettingsPage> pages = new ArrayList<>(fragmentStack.keySet());
            Fragment fragment = fragmentStack.get(pages.get(pages.size() - 1));

            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).onLinkFailed();
            }
        }
    }
    @Override
    public void onLinkReady() {

        if (suppressCallbacks) {
            suppressCallbacks = false;
        }
        else {

            List<SettingsPage> pages = new ArrayList<>(fragmentStack.keySet());
            Fragment fragment = fragmentStack.get(pages.get(pages.size() - 1));

            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).onLinkReady();
            }
        }
    }
    @Override
    public void onFailure(ConnectionType type) {

        if (suppressCallbacks)
            return;

        List<SettingsPage> pages = new ArrayList<>(fragmentStack.keySet());
        Fragment fragment = fragmentStack.get(pages.get(pages.size() - 1));

        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).onFailure(type);
        }
    }
    /**
     * During a suppressed reconnect, a request to enable Bluetooth is treated as failure and
     * offers only the exit message.
     */
    @Override
    protected void showBluetoothEnableDialog() {

        if (suppressCallbacks) {
            confirmExit();
        }
        else {
            super.showBluetoothEnableDialog();
        }
    }
    @Override
    protected void attachBaseContext(Context base) {

        Context context = ViewPumpContextWrapper.wrap(base);

        super.attachBaseContext(context);
    }

    @Override
    public void onBackPressed() {

        List<SettingsPage> pages = new ArrayList<>(fragmentStack.keySet());
        // The newest page can consume back by returning false from its own onBackPressed.
        Fragment fragment = fragmentStack.get(pages.get(pages.size() - 1));

        if (fragment instanceof BaseFragment) {

            BaseFragment baseFragment = (BaseFragment) fragment;

            if (!baseFragment.onBackPressed()) {
                return;
            }
        }
        // On the last remaining page, back clears the failure listener and returns RESULT_OK to
        // the caller as the activity finishes.
        if (fragmentStack.size() == 1) {
            RequestManager.getInstance().setFailureListener(null);
            setResult(RESULT_OK);
            finish();
        }
        else {
            popFragment(pages);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.settings_toolbar);

        setSupportActionBar(toolbar);

        fragmentManager = getSupportFragmentManager();

        // This first push gives fragmentStack its bottom entry, which the top-of-map lookups rely
        // on and onBackPressed treats as the exit point.
        pushPage(SettingsPage.SETTINGS_VOICES);
        disconnect();
    }
    @Override
    protected void onPause() {

        // Disconnects only when a fragment has asked for it through setDisconnectOnPause.
        if (disconnectOnPause) {
            disconnect();
        }
        super.onPause();
    }

    /**
     * Only CHANGE_NAME, ADVANCED_OPTIONS and CONFIGURE_WIFI trigger a reconnect; other pages
     * resume as they are.
     */
    @Override
    protected void onResume() {

        super.onResume();

        List<SettingsPage> pages = new ArrayList<>(fragmentStack.keySet());
        SettingsPage page = pages.get(pages.size() - 1);

        // Pages that talk to the device need a live connection; reconnect while ignoring callbacks
        if (!isConnected() && (page == SettingsPage.CHANGE_NAME ||
                page == SettingsPage.ADVANCED_OPTIONS || page == SettingsPage.CONFIGURE_WIFI)) {

            // The flag is set before restartConnection so that any callback it causes is already
            // redirected.
            suppressCallbacks = true;

            restartConnection();
        }

    }
}
