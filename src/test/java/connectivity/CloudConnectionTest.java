/*
 * Each test starts from a linked DeviceManager. Setup initialises the repository and API client,
 * starts a CloudServer holding one ClimateUnit, registers this phone's user for it and saves the
 * returned slot. It then configures the device with that slot, connects, and waits for
 * onLinkReady. A command sent through DeviceManager reports its outcome to a Listener, while state
 * changes arrive separately through onDeviceChanged. Teardown disconnects and stops the server, so
 * the next test's setup starts a fresh one.
 */
package connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testing.Helpers.await;
import static testing.Helpers.register;

import android.app.Application;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.bytes.DeviceManager;
import app.model.ClimaDevice;
import com.obtalor.olimpia.service.DeviceRepository;
import com.obtalor.olimpia.service.MachineApiClient;
import failures.ErrorFailure;
import failures.Failure;
import model.MachineSlot;
import protocol.PairingRequest;
import stubs.cloud.CloudServer;
import stubs.unit.ClimateUnit;

/** Device commands through DeviceManager and RequestManager on the cloud transport. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CloudConnectionTest {

    private final ClimateUnit unit = new ClimateUnit("100234", "Living room");
    private CloudServer cloud;
    /**
     * These fields are volatile because callbacks set them while the test thread polls them in
     * await.
     */
    private volatile boolean connected;
    private volatile ClimaDevice changed;

    @Before
    public void connectThroughTheCloud() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Both singletons are initialised before register, which calls
        // MachineApiClient.getInstance().
        DeviceRepository.init(context);
        MachineApiClient.init(context);
        cloud = new CloudServer().start(context);
        cloud.addMachine(unit);
        MachineSlot slot = register(unit);
        DeviceRepository.getInstance().saveUser(slot);

        ClimaDevice device = new ClimaDevice(unit.serial, "00:11:22:33:44:55", unit.name, 0);
        // The device carries the slot number the cloud handed out on registration.
        device.setMachineId(slot.getSlot());
        DeviceManager.getInstance().setConfig(device);
        DeviceManager.getInstance().setListener(new DeviceManager.StateListener() {
            public void onLinkFailed() {
            }

            public void onLinkReady() {
                connected = true; // the app's name for "connected"
            }

            public void onDeviceChanged(ClimaDevice climaDevice) {
                changed = climaDevice;
            }
        });
        DeviceManager.getInstance().connect(context, new EmptyEndpoint());
        // Blocks, running the main looper, until onLinkReady fires; it fails with "timed out" once
        // await's limit passes.
        await(() -> connected);
    }

    @After
    public void disconnect() {
        DeviceManager.getInstance().disconnect();
        cloud.stop();
    }

    @Test
    public void modeSetThroughTheCloudComesBackAsStateEvent() throws Exception {
        Listener listener = new Listener();
        DeviceManager.getInstance().setMode(ClimaDevice.Mode.DEHUMY, listener);

        // The command's result and the resulting state event arrive separately, so the test waits
        // for both.
        await(() -> listener.result != null && changed != null);
        assertEquals(Boolean.TRUE, listener.result);
        assertEquals(ClimaDevice.Mode.DEHUMY, changed.getStatusSnapshot().getMode());
        assertEquals(2, unit.state[5]);
    }

    @Test
    public void refusedCommandFailsAtOnce() throws Exception {
        Listener listener = new Listener();
        // 5 degrees is below the unit's range, so the cloud answers 422
        DeviceManager.getInstance().setTemperature(5f, listener);

        await(() -> listener.failure != null);
        assertTrue(listener.failure instanceof ErrorFailure);
    }

    /**
     * Records whichever outcome arrives; the request passed to onError is ignored.
     */
    private static class Listener implements DeviceManager.ResultListener {
        volatile Object result;
        volatile Failure failure;

        public void onResult(Object val) {
            result = val;
        }

        public void onError(PairingRequest request, Failure f) {
            failure = f;
        }
    }
}
