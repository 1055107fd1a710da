/*
 * Edits the weekly schedule of one device, which arrives as a serializable intent extra, through
 * fragments shown in a single frame. The inherited connection support links to the device over
 * Bluetooth, Wi-Fi or cloud. Once linked, the activity registers itself as failure listener and
 * shows SchedulerFragment. loadSchedule fetches the schedule on demand and keeps it twice: as
 * loaded, and as the editable copy that fragments read through getSlots and compare through
 * hasChanges. Back presses ask the current BaseFragment first. Link or request failures end in a
 * message dialog that closes the activity.
 */
package com.obtalor.olimpia.ui.scheduler;

import R.TimedRecordCommand;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import protocol.PairingRequest;
import protocol.PairingResponse;

import failures.Failure;

import app.bytes.DeviceManager.ConnectionType;
import app.bytes.DialogUtils;
import app.bytes.ScheduleUtils;

import app.channel.RequestManager;

import app.model.ClimaDevice;
import model.SchedulerDay;

import app.scheduler.fragment.CopySchedulerDaysFragment;
import app.scheduler.fragment.EditSchedulerFragment;

import app.ui2.ThreadUtils;

import com.obtalor.olimpia.R;
import com.obtalor.olimpia.ui.ConnectionActivity;

import base.BaseFragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SchedulerActivity extends ConnectionActivity {

    private FragmentManager fragmentManager;
    /**
     * Set to true on every onResume and cleared only by onBackPressed just before finishing, so
     * every other pause disconnects.
     */
    private boolean disconnectOnPause;
    /**
     * Read from the "extra-clima" extra; it is the target of setTarget and of connectAll on
     * resume.
     */
    private ClimaDevice climate;
    /**
     * Both maps stay null until the first load. A null slots is how onResume and onLinkReady tell
     * that the first screen still has to be shown.
     */
    private Map originalSlots = null;
    private Map slots = null;
    /**
     * Index of the day being viewed, used as key into slots and into the fragment's day name
     * array. It lives here so it survives fragment replacement.
     */
    private int selectedDay = 0;

    public void showEntryEditor() {

        EditSchedulerFragment fragment = new EditSchedulerFragment();

        showFragment(fragment);

    }
    public int getSelectedDay() {
        return this.selectedDay;
    }
    public ClimaDevice getClima() {
        return this.climate;
    }
    public Map<Integer, SchedulerDay> getSlots() {
        return this.slots;
    }
    public boolean hasChanges() {
        return !ScheduleUtils.sameSchedule(this.originalSlots, this.slots);
    }
    public interface OnLoadedListener {

        void onLoaded();
    }
    /**
     * Returns at once; the result arrives later through the request listeners, so callers must
     * wait for onLoaded before reading getSlots.
     */
    public void loadSchedule(OnLoadedListener listener) {

        // The progress dialog blocks the screen until a response arrives or the user acknowledges
        // an error.
        final ProgressDialog progress = ProgressDialog.show(this,
                null,
                getString(R.string.scheduler_load));
        PairingRequest request = new TimedRecordCommand();

        // Error and timeout end the same way: the progress dialog stays up until the user taps the
        // message, then both it and the activity close.
        request.setErrorListener(new PairingRequest.ErrorListener() {

            @Override
            public void onError(PairingRequest request, PairingResponse response, Failure error) {

                DialogUtils.showMessageDialog(
                        SchedulerActivity.this,
                        getString(R.string.scheduler_sync_error),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                progress.dismiss();
                                finish();
                            }
                        });
            }

            @Override
            public void onTimeout(PairingRequest request) {

                DialogUtils.showMessageDialog(
                        SchedulerActivity.this,
                        getString(R.string.scheduler_sync_error),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                progress.dismiss();
                                finish();
                            }
                        });
            }
        });
        request.setResponseListener(new PairingRequest.ResponseListener<byte[]>() {

            @Override
            public void onResponse(byte[] data) {

                progress.dismiss();
                originalSlots = ScheduleUtils.parseSchedule(data);
                // Edits go to a copy so hasChanges() can compare against the loaded schedule
                slots = ScheduleUtils.copySchedule(originalSlots);

                // A null listener is allowed; the maps are still filled.
                if (listener != null)
                    listener.onLoaded();
            }
        });
        RequestManager.getInstance().enqueue(request);
    }
    public void setSelectedDay(int selectedDay) {
        this.selectedDay = selectedDay;
    }
    public void showSchedulerFragment() {

        SchedulerFragment fragment = new SchedulerFragment();

        showFragment(fragment);

    }
    /**
     * A link failure takes the same path as a request failure, with no connection type.
     */
    @Override
    public void onLinkFailed() {
        onFailure(null);
    }
    public void showCopyDaysFragment() {

        CopySchedulerDaysFragment fragment = new CopySchedulerDaysFragment();

        showFragment(fragment);

    }
    @Override
    public void onLinkReady() {

        RequestManager.getInstance().setFailureListener(this);
        registerListeners();

        // While nothing is loaded, each call adds a SchedulerFragment; after the first load, the
        // current fragment stays in place.
        if (slots == null) {
            showSchedulerFragment();
        }
    }
    /**
     * Each non-null fragment replaces the frame's content and adds one back stack entry, named by
     * its toString, which onBackPressed counts.
     */
    public void showFragment(Fragment fragment) {

        if (fragment == null)
            return;

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.replace(R.id.settings_details_frame, fragment);
        fragmentTransaction.addToBackStack(fragment.toString());
        fragmentTransaction.commit();

    }
    @Override
    public void onFailure(ConnectionType type) {

        // The dialog is posted through ThreadUtils.runOnMainThread, so this callback can be
        // reported from any thread.
        ThreadUtils.runOnMainThread(SchedulerActivity.this, new Runnable() {

            @Override
            public void run() {

                DialogUtils.showMessageDialog(
                        SchedulerActivity.this,
                        getString(R.string.target_not_found_error),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
            }
        });
    }
    @Override
    protected void attachBaseContext(Context base) {

        // Wrapping happens before super.attachBaseContext so that views inflated by this activity
        // go through ViewPump.
        Context context = ViewPumpContextWrapper.wrap(base);

        super.attachBaseContext(context);
    }

    @Override
    public void onBackPressed() {

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.settings_details_frame);

        // Fragments that are not BaseFragment never block back. canGoBack may open a dialog and
        // return false, as SchedulerFragment does when there are unsaved edits.
        if (fragment instanceof BaseFragment) {

            BaseFragment baseFragment = (BaseFragment) fragment;

            if (!baseFragment.canGoBack()) {
                return;
            }
        }
        // With one entry left, popping would empty the frame, so the activity finishes instead.
        // Clearing disconnectOnPause stops onPause from disconnecting on this exit.
        if (fragmentManager.getBackStackEntryCount() == 1) {
            disconnectOnPause = false;
            finish();
        }
        else {
            fragmentManager.popBackStack();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(com.obtalor.olimpia.R.layout.activity_scheduler);

        // Without extras there is no device to connect to, so the activity closes and its fields
        // stay unset.
        if (getIntent() == null || getIntent().getExtras() == null) {
            finish();
        }
        else {

            fragmentManager = getSupportFragmentManager();
            climate = (ClimaDevice) getIntent().getExtras().getSerializable("extra-clima");

            setTarget(climate);

            // All three connection types are offered to ConnectionActivity.
            List<ConnectionType> types = new ArrayList<>();

            types.add(ConnectionType.BLUETOOTH);
            types.add(ConnectionType.WIFI);
            types.add(ConnectionType.CLOUD);

            setConnectionTypes(types);
        }
    }
    @Override
    protected void onPause() {

        // Listeners are detached before disconnecting. onResume or onLinkReady attaches them again.
        RequestManager.getInstance().setFailureListener(null);
        clearListeners();

        if (disconnectOnPause) {
            disconnect();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Resetting here means an earlier back exit that cleared the flag does not carry over into
        // this session.
        disconnectOnPause = true;

        // onLinkReady repeats this connected branch.
        if (isConnected()) {

            RequestManager.getInstance().setFailureListener(this);
            registerListeners();

            if (slots == null) {
                showSchedulerFragment();
            }

        }
        else {
            // Not connected: a connection to the stored device is started, and registration is
            // left to onLinkReady.
            connectAll(climate);
        }
    }
}
