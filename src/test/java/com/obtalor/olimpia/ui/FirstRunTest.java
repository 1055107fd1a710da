/*
 * Covers the first screens. SplashActivity, after 1500 ms of looper time, either asks for the
 * notification permission, opens the privacy note, or opens the control screen once the note is
 * accepted. PrivacyNoteActivity pages through three pages and needs its box ticked before Continue
 * stores acceptance in DeviceRepository. Tests run the main looper by hand and check started
 * intents and isFinishing.
 */
package com.obtalor.olimpia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obtalor.olimpia.R;
import com.obtalor.olimpia.service.DeviceRepository;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    private PrivacyNoteActivity showPrivacyNote() {
        // Built through setup, then the main looper is drained so posted work is done before views
        // are read.
        PrivacyNoteActivity activity = Robolectric.buildActivity(PrivacyNoteActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String pageLabel(PrivacyNoteActivity activity) {
        return ((TextView) activity.findViewById(R.id.page_label)).getText().toString();
    }

    @Test
    public void splashOpensThePrivacyNoteOnFirstRunAndTheControlScreenOnceAccepted() {
        // Granted first so the splash goes straight on to the next screen instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(PrivacyNoteActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        // Once acceptance is stored, a new splash opens DetailActivity instead.
        DeviceRepository.getInstance().setPrivacyNoteAccepted(true);
        SplashActivity later = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(DetailActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashGoesOnOnceThePermissionIsAnswered() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Without the permission the splash asks with request code 101 and stays open.
        assertEquals(101, shadowOf(splash).getLastRequestedPermission().requestCode);
        assertFalse(splash.isFinishing());

        // -1 is PackageManager.PERMISSION_DENIED; a denial still lets the splash finish after its
        // delay.
        splash.onRequestPermissionsResult(101, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{-1});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void privacyNotePagesBackAndForth() {
        PrivacyNoteActivity activity = showPrivacyNote();
        Button previous = activity.findViewById(R.id.prev_button);
        Button next = activity.findViewById(R.id.next_button);
        // Three pages: previous is disabled on the first, next on the last, and both are enabled
        // in between.
        assertEquals("1/3", pageLabel(activity));
        assertFalse(previous.isEnabled());

        next.performClick();
        next.performClick();
        assertEquals("3/3", pageLabel(activity));
        assertFalse(next.isEnabled());

        previous.performClick();
        assertEquals("2/3", pageLabel(activity));
        assertTrue(previous.isEnabled() && next.isEnabled());
    }

    @Test
    public void continueWithoutTheBoxTickedAsksToRetryOrExit() {
        PrivacyNoteActivity activity = showPrivacyNote();
        activity.findViewById(R.id.btn_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // With the box unticked, Continue shows the need_privacy message with Retry on the
        // negative button and Exit on the positive one.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.need_privacy), shadowOf(dialog).getMessage().toString());
        Button retry = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.retry), retry.getText().toString());
        retry.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Retry only closes the dialog: the note stays open and nothing is accepted.
        assertFalse(activity.isFinishing());
        assertFalse(DeviceRepository.getInstance().isPrivacyNoteAccepted());

        activity.findViewById(R.id.btn_continue).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Button exit = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.exit), exit.getText().toString());
        exit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void continueWithTheBoxTickedAcceptsAndOpensTheControlScreen() {
        PrivacyNoteActivity activity = showPrivacyNote();
        ((CheckBox) activity.findViewById(R.id.privacy_check)).setChecked(true);
        // With the box ticked, Continue stores acceptance and starts DetailActivity without the
        // looper being idled.
        activity.findViewById(R.id.btn_continue).performClick();

        assertTrue(DeviceRepository.getInstance().isPrivacyNoteAccepted());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
