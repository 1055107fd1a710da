/*
 * Exercises TestActivity, a console whose buttons each send one command to the unit and show the
 * parsed reply as a toast or a dialog message. openConsole starts a Bluetooth front, opens the
 * console with the device in the intent and waits for the connected toast. The unit subclass
 * records each command code, so tests can check which command a button sent and in what order.
 * Tests go on to switch to TCP, turn on the commit switch, or walk the pairing steps before
 * enabling encryption; tearDown turns encryption off and drops the shared link.
 */
package com.obtalor.olimpia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Helpers.bound;
import static testing.Helpers.idle;
import static testing.Helpers.waitFor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.SwitchCompat;

import app.channel.RequestManager;
import app.model.ClimaDevice;

import com.obtalor.olimpia.R;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.unit.BleFront;
import stubs.unit.ClimateUnit;
import stubs.unit.TcpFront;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    /**
     * The Bluetooth address used by both the front and the ClimaDevice in the intent.
     */
    private static final String ADDRESS = "00:11:22:AA:BB:CE";

    /** The commands the unit ran, in order (the pairing steps are run by its link, not here). */
    private final List<Integer> commands = new CopyOnWriteArrayList<>();
    /**
     * A copy-on-write list, so the test thread can read the codes while the unit is still adding
     * them.
     */
    private final ClimateUnit unit = new ClimateUnit("10023458", "Studio") {
        @Override
        public synchronized byte[] command(int cmd, byte[] in) {
            // Recorded before the unit handles it, so a command whose handling fails is still
            // listed.
            commands.add(cmd);
            return super.command(cmd, in);
        }
    };
    private TestActivity activity;

    private void openConsole() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1a2b3c4d5e6f71");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new BleFront(unit, ADDRESS).start();
        // The console takes its device from the "Extra-device" extra.
        Intent intent = new Intent(context, TestActivity.class).putExtra("Extra-device", new ClimaDevice(ADDRESS, unit.serial, unit.name, -60));
        // Counted before the activity is built, so only a new toast ends the wait, and it must
        // read connected via BT.
        int toasts = ShadowToast.shownToastCount();
        activity = Robolectric.buildActivity(TestActivity.class, intent).setup().get();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("connected via BT", ShadowToast.getTextOfLatestToast());
    }

    @After
    public void tearDown() {
        // Encryption is a setting on the RequestManager singleton, so it is reset with the link
        // before the next test.
        RequestManager.getInstance().setEncryptionEnabled(false);
        RequestManager.getInstance().disconnect();
    }

    @Test
    public void eachButtonSendsItsCommandAndShowsTheParsedReply() throws Exception {
        openConsole();
        // Each row holds the button id, the command code the unit must see last, and the text the
        // screen must show.
        Object[][] buttons = {
                {R.id.button_ack_true, 0x27, "true"}, {R.id.button_ack_one, 0x26, "true"}, {R.id.button_plain_ack, 0x28, "true"},
                {R.id.button_simple_ack, 0x09, "true"}, {R.id.button_plain_status, 0x16, "true"}, {R.id.button_result_code, 0x5C, "1"},
                {R.id.button_plain_text, 0x04, "Studio"}, {R.id.button_trimmed_string, 0x01, "10023458"},
                {R.id.button_tenths_double, 0x11, "21.0"}, {R.id.button_timed_tenths, 0x17, "23.5"},
                {R.id.button_tenths_arg, 0x19, "18.0"}, {R.id.button_tenths_byte, 0x20, "30.0"}, {R.id.button_bool_result, 0x25, "false"},
                // the unit answers these with an error: nothing tells what they mean
                {R.id.button_int_status, 0x30, "Error"}, {R.id.button_result_number, 0x15, "Error"}, {R.id.button_text_result, 0x23, "Error"},
                {R.id.button_code_result, 0x13, "Error"}, {R.id.button_text_reply, 0x21, "Error"}, {R.id.button_trimmed_reply, 0x24, "Error"},
                {R.id.button_trimmed_text, 0xAA, "Error"}, {R.id.button_flag_byte, 0x29, "Error"}, {R.id.button_trimmed_result, 0x18, "Error"},
        };
        for (Object[] button : buttons) {
            // click returns the reply text; the last recorded code shows which command the button
            // sent.
            assertEquals(button[2], click((int) button[0]));
            assertEquals(button[1], commands.get(commands.size() - 1));
        }

        EditText input = activity.findViewById(R.id.text_input);
        input.setText("home");
        assertEquals("true", click(R.id.button_text_ack));
        input.setText("secret");
        assertEquals("true", click(R.id.button_text_byte));
        input.setText("Cucina");
        assertEquals("true", click(R.id.button_text_payload));
        input.setText("190");
        assertEquals("true", click(R.id.button_short_payload));
        // The four setters changed the unit itself: ssid, password, name and state[2]; 190 sits in
        // a signed byte as -66, so it is masked with 0xFF to read 190 again.
        assertEquals(Arrays.asList("home", "secret", "Cucina", 190), Arrays.asList(unit.ssid, unit.password, unit.name, unit.state[2] & 0xFF));
        assertEquals("home", click(R.id.button_trimmed_ascii));
        // The ssid just set is read back, and the timed test returns the TCP address 127.0.0.1.
        assertEquals("127.0.0.1", click(R.id.button_timed_test));

        // the fan spinner goes with the fan command, the mode spinner with the mode command
        ((Spinner) activity.findViewById(R.id.byte_param_spinner)).setSelection(2);
        ((Spinner) activity.findViewById(R.id.byte_arg_spinner)).setSelection(3);
        assertEquals("true", click(R.id.button_byte_param));
        assertEquals("true", click(R.id.button_byte_arg));
        // Spinner position 2 lands in the fan byte state[6], and position 3 in the mode byte
        // state[5].
        assertEquals(2, unit.state[6]);
        assertEquals(3, unit.state[5]);
    }

    @Test
    public void commitSwitchSendsACommitAfterTheListedCodesOnly() throws Exception {
        openConsole();
        ((SwitchCompat) activity.findViewById(R.id.commit_switch)).setChecked(true);
        // With commit on, the byte-arg button sends 0x12 and then a 0x28 commit.
        click(R.id.button_byte_arg);
        waitFor(() -> commands.size() == 2);
        // 0x09 gets no commit, 0x16 does, so five codes in all.
        click(R.id.button_simple_ack);
        click(R.id.button_plain_status);
        waitFor(() -> commands.size() == 5);
        // The final idle lets any extra commit arrive before the list is compared as a whole.
        idle();
        assertEquals(Arrays.asList(0x12, 0x28, 0x09, 0x16, 0x28), commands);
    }

    @Test
    public void wifiSwitchReadsTheUnitsAddressAndReconnectsOverTcp() throws Exception {
        // The TCP front runs alongside the Bluetooth one, so the console can switch links.
        TcpFront tcp = bound(() -> new TcpFront(unit).start());
        try {
            openConsole();
            EditText input = activity.findViewById(R.id.text_input);
            input.setText("home");
            click(R.id.button_text_ack);

            int toasts = ShadowToast.shownToastCount();
            ((SwitchCompat) activity.findViewById(R.id.wifi_switch)).setChecked(true);
            waitFor(() -> ShadowToast.shownToastCount() > toasts);
            assertEquals("connected via WiFi", ShadowToast.getTextOfLatestToast());
            assertTrue(RequestManager.getInstance().isSocketTransport());
            // After switching, the last command the unit saw is 0x18, the same code the
            // trimmed-result button sends.
            assertEquals(0x18, (int) commands.get(commands.size() - 1));
            assertEquals("Studio", click(R.id.button_plain_text));

            int again = ShadowToast.shownToastCount();
            ((SwitchCompat) activity.findViewById(R.id.wifi_switch)).setChecked(false);
            waitFor(() -> ShadowToast.shownToastCount() > again);
            assertEquals("connected via BT", ShadowToast.getTextOfLatestToast());
            assertTrue(RequestManager.getInstance().isBleTransport());
        } finally {
            tcp.stop();
        }
    }

    @Test
    public void pairingStepsByButtonThenEncryption() throws Exception {
        unit.pin = "123456";
        openConsole();
        // Before any pairing step, enabling encryption is refused.
        assertEquals("Dati insufficienti", click(R.id.button_enable_encryption));
        assertEquals("Certificato valido!", click(R.id.button_certificate));
        assertEquals("fatto", click(R.id.button_start_dh));
        // Their replies are not checked, only that each shows something.
        click(R.id.button_dh_key);
        click(R.id.button_to_be_signed);
        assertEquals("Firma verificata!", click(R.id.button_signature));
        assertEquals("Shared secret valida!", click(R.id.button_shared_secret));
        assertEquals("fatto", click(R.id.button_text_echo));
        assertEquals("userCounter: 1", click(R.id.button_send_counter));
        assertEquals("LTK valida!", click(R.id.button_ltk));
        // The random value is shown as hex digits, and the echo reply starts with its label.
        assertTrue(click(R.id.button_send_random).matches("[0-9a-fA-F]+"));
        assertTrue(click(R.id.button_echo).startsWith("rndSessionDevice: "));
        assertEquals("fatto", click(R.id.button_send_iv_head));
        // After every step, encryption turns on and a plain command still reads the name over the
        // encrypted link.
        assertEquals("Sicurezza abilitata", click(R.id.button_enable_encryption));
        assertEquals("Studio", click(R.id.button_plain_text));

        // The int-byte button asks for a value in a dialog's EditText; confirming sends it and
        // shows a toast, and the link still answers afterwards.
        click(R.id.button_int_byte);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(prompt).getView()).setText("50");
        int toasts = ShadowToast.shownToastCount();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("CC inviato", ShadowToast.getTextOfLatestToast());
        assertEquals("Studio", click(R.id.button_plain_text));
    }

    @Test
    public void signatureBeforeTheCertificateSaysSoInsteadOfCrashing() throws Exception {
        openConsole();
        assertEquals("fatto", click(R.id.button_start_dh));
        click(R.id.button_dh_key);
        // With the certificate step skipped, signature shows the missing certificate as a message,
        // and the console keeps working.
        assertEquals("Certificate not found", click(R.id.button_signature));
    }

    @Test
    public void fullPairingSequenceThenEncryption() throws Exception {
        openConsole();
        // One button runs the whole sequence; its final "fatto" toast marks the end, and then
        // encryption turns on as in the step-by-step test.
        click(R.id.button_start_pairing);
        waitFor(() -> "fatto".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Sicurezza abilitata", click(R.id.button_enable_encryption));
        assertEquals("Studio", click(R.id.button_plain_text));
    }

    /** Clicks the view and returns what the screen shows next: a toast, or a dialog's message. */
    private String click(int id) throws Exception {
        // Both counters are taken before the click, so only what this click produces ends the
        // wait; a new dialog wins over a toast.
        int toasts = ShadowToast.shownToastCount();
        Dialog dialog = ShadowDialog.getLatestDialog();
        activity.findViewById(id).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > toasts || ShadowDialog.getLatestDialog() != dialog);
        if (ShadowDialog.getLatestDialog() != dialog)
            return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        return ShadowToast.getTextOfLatestToast();
    }
}
