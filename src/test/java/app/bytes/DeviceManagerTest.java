/*
 * Drives the DeviceManager singleton against a ClimateUnit served over local TCP by TcpFront.
 * setUp stores the device in DeviceRepository and hands it to the manager; pair connects and waits
 * for the listener to report ready or refused. Each test then sends commands through Result and
 * checks both the unit's raw state bytes and the device's status snapshot. Further tests cover
 * session resumption, certificate checks, counter resync, EC key encoding, an error message and
 * the API 22 permission path.
 */
package app.bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static testing.Helpers.waitFor;

import java.net.ServerSocket;
import java.security.Security;
import java.security.interfaces.ECPublicKey;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.math.ec.ECPoint;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import app.channel.RequestManager;
import app.crypto.SecurityHelper;
import app.messages.TcpEndpoint;
import app.model.ClimaDevice;
import com.obtalor.olimpia.R;
import com.obtalor.olimpia.service.DeviceRepository;
import failures.ErrorFailure;
import failures.Failure;
import protocol.PairingRequest;
import stubs.unit.ClimateUnit;
import stubs.unit.TcpFront;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceManagerTest {

    private static final String SERIAL = "1234567";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ClimateUnit unit = new ClimateUnit(SERIAL, "Living");
    private final DeviceManager manager = DeviceManager.getInstance();
    /**
     * Atomic counters, because the listener is called off the test thread while waitFor reads
     * them.
     */
    private final AtomicInteger paired = new AtomicInteger();
    private final AtomicInteger refused = new AtomicInteger();
    private final AtomicInteger events = new AtomicInteger();
    private TcpFront front;
    private int port;
    private ClimaDevice device;

    @Before
    public void setUp() throws Exception {
        // Position 1 puts BouncyCastle ahead of every other provider, so crypto lookups during
        // pairing resolve to it first.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        // Stores a fixed ANDROID_ID in secure settings so that any read of it finds a value.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1a2b3c4d5e6f70");
        try (ServerSocket free = new ServerSocket(0)) {
            // Port 0 makes the OS choose a free port; the probe socket closes at once so TcpFront
            // can bind that port.
            port = free.getLocalPort();
        }
        front = new TcpFront(unit, port).start();
        // the device as the installation stores it: BLE address, then the serial read from the QR code
        DeviceRepository.init(context);
        ClimaDevice installed = new ClimaDevice("C4:7F:51:00:12:34", SERIAL, "Living", -60);
        // The loopback address reaches the TcpFront; connect joins it with the chosen port.
        installed.setIpAddress("127.0.0.1");
        installed.setSsid("home");
        DeviceRepository.getInstance().addDevice(installed);
        DeviceRepository.getInstance().selectDevice(installed);
        // The repository's selected object is kept, so onDeviceChanged can assertSame against the
        // exact instance the manager was configured with.
        device = DeviceRepository.getInstance().getSelectedDevice();
        manager.setConfig(device);
    }

    @After
    public void tearDown() throws Exception {
        // The manager is a singleton, so disconnecting here keeps this link out of the next test.
        manager.disconnect();
        front.stop();
    }

    private void connect() {
        manager.setListener(new DeviceManager.StateListener() {
            // onLinkReady means "connected and paired", onLinkFailed "failed for good"
            @Override
            public void onLinkReady() {
                paired.incrementAndGet();
            }

            @Override
            public void onLinkFailed() {
                refused.incrementAndGet();
            }

            @Override
            public void onDeviceChanged(ClimaDevice climaDevice) {
                // Changes must be applied to the stored device object itself, not to another copy.
                assertSame(device, climaDevice);
                events.incrementAndGet();
            }
        });
        manager.connect(context, new TcpEndpoint(device.getIpAddress(), port));
    }

    private void pair() {
        // Comparing with the earlier count lets pair run twice in one test, as a resumed session
        // needs.
        int before = paired.get();
        connect();
        // Waiting for either outcome ends a refusal quickly instead of running out the wait, and
        // the assertion below then fails it.
        waitFor(() -> paired.get() > before || refused.get() > 0);
        assertEquals(0, refused.get());
    }

    /** Records what one command reports and waits for it. */
    private static class Result implements DeviceManager.ResultListener<Object> {
        /**
         * volatile, because the callbacks run on another thread while waitFor polls done from the
         * test thread.
         */
        volatile Object value;
        volatile Failure failure;
        volatile boolean done;

        @Override
        public void onResult(Object val) {
            value = val;
            // done is written after value, so a thread that sees done also sees value.
            done = true;
        }

        @Override
        public void onError(PairingRequest request, Failure f) {
            failure = f;
            // The same order holds for failure: it is written before done.
            done = true;
        }

        /** Sends the command with this listener and returns its result. */
        Object runs(Consumer<Result> command) {
            command.accept(this);
            // Returns only after a callback has run; a reported failure fails the test before
            // value is returned.
            waitFor(() -> done);
            assertEquals(null, failure);
            return value;
        }
    }

    @Test
    public void pairsThenRunsAnEncryptedCommandAndItsStateEvent() {
        pair();
        assertNotNull(device.getCertificate());

        // setMode must report true; state[5] is the byte where the unit stores the mode, and
        // COOLING reaches it as 1.
        assertEquals(true, new Result().runs(r -> manager.setMode(ClimaDevice.Mode.COOLING, r)));
        assertEquals(1, unit.state[5]);
        // The command also caused at least one device-change event, which updated the snapshot
        // checked next.
        assertTrue(events.get() > 0);
        assertEquals(ClimaDevice.Mode.COOLING, device.getStatusSnapshot().getMode());
    }

    @Test
    public void secondConnectResumesTheStoredSession() {
        pair();
        manager.disconnect();
        // a full exchange would now be refused: only the resumed session can pass
        unit.certifiedByCa = false;

        // With the full exchange now refused, this pairing succeeds only by resuming the stored
        // session.
        pair();
        // A command must also work over the resumed session.
        assertEquals("Living", new Result().runs(r -> manager.getName(r)));
    }

    @Test
    public void refusesUnitsNotCertifiedForTheirSerial() {
        unit.certifiedByCa = false;
        connect();
        // A unit with no CA certificate is refused once.
        waitFor(() -> refused.get() == 1);
        manager.disconnect();

        unit.certifiedByCa = true;
        // Certified, but under another serial, the unit must still be refused, a second time.
        unit.certificateName = "7654321";
        connect();
        waitFor(() -> refused.get() == 2);
        // Neither attempt may count as paired.
        assertEquals(0, paired.get());
    }

    @Test
    public void signedKeysKeepBothCoordinatesAt32Bytes() throws Exception {
        // the first multiple of the curve's generator whose x begins with a zero byte
        ECParameterSpec curve = ECNamedCurveTable.getParameterSpec("secp256r1");
        ECPoint point = curve.getG();
        // bitLength at most 248 means the top byte of the 256-bit x is zero, so a minimal
        // BigInteger encoding would give 31 bytes; normalize keeps the sum in affine form so its x
        // can be read.
        while (point.getAffineXCoord().toBigInteger().bitLength() > 248)
            point = point.add(curve.getG()).normalize();
        SecurityHelper helper = new SecurityHelper();
        // Dropping the 0x04 prefix of the uncompressed point leaves 64 bytes, x then y at 32 each;
        // both encoders must then give the same bytes, leading zero of x included.
        ECPublicKey key = (ECPublicKey) helper.decodePublicKey(Arrays.copyOfRange(point.getEncoded(false), 1, 65));

        // as the key travels
        assertArrayEquals(helper.encodeFixed64(key), helper.encodeRawPublicKey(key));
    }

    @Test
    public void staleCounterIsResynced() {
        pair();
        // the app falls behind the unit's counter: the next frame is refused with WrongCC
        RequestManager.getInstance().getUserData().setCounter(0);
        // The read succeeds only if the manager resyncs its counter and resends.
        assertEquals("Living", new Result().runs(r -> manager.getName(r)));
    }

    @Test
    public void writesChangeTheUnitAndReachTheListener() {
        pair();
        // rounded up to a whole degree, sent in tenths
        new Result().runs(r -> manager.setTemperature(21.3f, r));
        // 21.3 rounds up to 22 degrees, sent as 220 tenths; 220 fits in the low byte, so state[1]
        // is 0 and state[2] is 220.
        assertArrayEquals(new byte[]{0, (byte) 220}, new byte[]{unit.state[1], unit.state[2]});
        assertEquals(22.0, device.getStatusSnapshot().getTargetTemp(), 0.001);

        new Result().runs(r -> manager.setPower(true, r));
        assertTrue(device.getStatusSnapshot().isPowerOn());
        new Result().runs(r -> manager.setLocked(r));
        assertTrue(device.getStatusSnapshot().isLocked());
        new Result().runs(r -> manager.setMute(true, r));
        // mute is read from the unit itself, not from the snapshot.
        assertTrue(unit.mute);
    }

    @Test
    public void readsReturnTheUnitsValues() {
        // Set before pairing, so the unit's values are in place from the first read.
        unit.ssid = "home";
        pair();
        assertEquals(23.5, (Double) new Result().runs(r -> manager.getTemperature(r)), 0.001);
        // getSetpoint's result must equal the unit's signal field.
        assertEquals(unit.signal, new Result().runs(r -> manager.getSetpoint(r)));

        int before = events.get();
        // keepAlive has to bring at least one more device event.
        manager.keepAlive();
        waitFor(() -> events.get() > before);
    }

    @Test
    public void refusedValueReachesTheCallback() {
        pair();
        Result result = new Result();
        // 5 degrees is outside what the unit takes, so it refuses the value; the test waits on
        // done itself because runs would fail on the failure it expects.
        manager.setTemperature(5f, result);

        waitFor(() -> result.done);
        assertTrue(result.failure instanceof ErrorFailure);
        // The mask turns the signed byte back into 0 to 255; the low byte still reads 210, so the
        // refused value was never written.
        assertEquals(210, unit.state[2] & 0xFF);
    }

    @Test
    public void versionZeroErrorOfBitFourHasItsOwnMessage() {
        // Compares with the resource string itself, so the test holds whatever that text says.
        assertEquals(context.getString(R.string.num_7f1000d2), ModeResources.getErrorMessage(context, 0, 0x10));
    }

    @Test
    public void scanNeedsNoRuntimePermissionOnApi22() {
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to 22 for this check; finally restores it, so later tests keep
        // Robolectric's level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            assertEquals(PermissionUtils.PermissionLevel.NONE, PermissionUtils.getLocationPermissionLevel());
            assertTrue(PermissionUtils.hasScanPermission(context));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
