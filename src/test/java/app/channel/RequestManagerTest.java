package app.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import R.BoolResultCommand;
import R.ByteArgCommand;
import R.MappedRecordCommand;
import R.PlainStatusCommand;
import R.PlainTextCommand;
import R.TimedRecordCommand;
import app.bytes.ByteUtils;
import app.bytes.ScheduleUtils;
import app.messages.TcpEndpoint;
import app.model.ClimaDevice;
import climate.StateSnapshot;
import failures.ErrorFailure;
import failures.Failure;
import failures.ResponseFailure;
import protocol.PairingRequest;
import protocol.PairingResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Requests through RequestManager on the TCP transport, as DeviceManager drives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestManagerTest {

    private static final String NAME = "Salotto";

    private final List<Object> results = new CopyOnWriteArrayList<>();
    private final List<StateSnapshot> events = new CopyOnWriteArrayList<>();
    private Peer peer;
    private RequestManager manager;

    @After
    public void tearDown() throws Exception {
        if (manager != null)
            manager.disconnect();
        if (peer != null)
            peer.server.close();
    }

    @Test
    public void commandIsAnsweredAndTheStateEventFollows() throws Exception {
        byte[] state = {(byte) 0x80, 0x00, (byte) 0xd7, 0x00, (byte) 0xc8, 0x01, 0x02, 0x00};
        connect(frame -> frame.equals("120101")
                ? new String[]{"00021200", "6108" + hex(state)} : new String[0]);

        send(new ByteArgCommand((byte) 1));
        waitFor(() -> results.size() == 1 && events.size() == 1);

        assertEquals(Boolean.TRUE, results.get(0));
        assertEquals(ClimaDevice.Mode.COOLING, events.get(0).getMode());
        assertEquals(21.5, events.get(0).getTargetTemp(), 0.001);
    }

    @Test
    public void textIsRead() throws Exception {
        connect(frame -> frame.equals("0400") ? new String[]{reply(0x04, 0, NAME.getBytes())} : new String[0]);

        send(new PlainTextCommand());
        waitFor(() -> results.size() == 1);

        assertEquals(NAME, results.get(0));
    }

    @Test
    public void scheduleArrivesInPartsEachAcknowledged() throws Exception {
        final byte[] week = week();
        final int[] next = {0};
        // 15 data bytes per part: 7 parts for 98 bytes, each sent after the ack of the one before
        connect(frame -> {
            if (!frame.equals("5800") && !frame.equals("00025800") || next[0] == 7)
                return new String[0];
            int from = next[0] * 15;
            byte[] part = new byte[3 + Math.min(15, week.length - from)];
            part[0] = 7;
            part[1] = (byte) next[0]++;
            System.arraycopy(week, from, part, 3, part.length - 3);
            return new String[]{"58" + String.format("%02x", part.length) + hex(part)};
        });

        send(new TimedRecordCommand());
        waitFor(() -> results.size() == 1 && peer.received.size() == 8);

        assertArrayEquals(week, (byte[]) results.get(0));
        assertEquals(7, peer.received.stream().filter("00025800"::equals).count());
    }

    @Test
    public void longRequestGoesOutInFragments() throws Exception {
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        connect(frame -> {
            byte[] bytes = ByteUtils.fromHexString(frame);
            received.write(bytes, 4, bytes.length - 4);
            return new String[]{"00025900"};
        });

        PairingRequest request = send(new MappedRecordCommand(ScheduleUtils.parseSchedule(week())));
        waitFor(() -> results.size() == 1);

        assertEquals(Boolean.TRUE, results.get(0));
        // 98 bytes in parts of 16: [59][len][count 7][index][data]
        assertEquals(7, peer.received.size());
        assertTrue(peer.received.get(6).startsWith("5904" + "0706"));
        assertArrayEquals(request.getFeatureSpec().getPayload(), received.toByteArray());
    }

    @Test
    public void errorStatusAndUnreadableReplyReachTheErrorListener() throws Exception {
        connect(frame -> {
            switch (frame) {
                case "1600": return new String[]{"00021601"};
                case "2500": return new String[]{"00022500"};
                case "0400": return new String[]{reply(0x04, 0, NAME.getBytes())};
                default: return new String[0];
            }
        });

        send(new PlainStatusCommand());
        // a boolean read answered with no data
        send(new BoolResultCommand());
        send(new PlainTextCommand());
        waitFor(() -> results.size() == 3);

        assertTrue(results.get(0) instanceof ErrorFailure);
        assertTrue(results.get(1) instanceof ResponseFailure);
        // the queue goes on after a reply that could not be read
        assertEquals(NAME, results.get(2));
    }

    @Test
    public void silentUnitTimesOutAfterOneRetry() throws Exception {
        connect(frame -> new String[0]);

        send(new PlainTextCommand());
        waitFor(Duration.ofSeconds(1), () -> results.size() == 1 && peer.received.size() == 2);

        assertEquals("timeout", results.get(0));
        assertEquals(Arrays.asList("0400", "0400"), peer.received);
    }

    private static byte[] week() {
        byte[] week = new byte[98];
        for (int i = 0; i < 14; i++)
            System.arraycopy(ScheduleUtils.emptyBytes7(), 0, week, i * 7, 7);
        // day 2, first zone: 06:30-08:15, mode 1, 21.5 degrees
        byte[] zone = {(byte) 0x86, 0x01, (byte) 0xEF, 0x01, 0x01, (byte) 0xD7, 0x00};
        System.arraycopy(zone, 0, week, 28, 7);
        return week;
    }

    private static String reply(int command, int status, byte[] data) {
        return String.format("00%02x%02x%02x", data.length + 2, command, status) + hex(data);
    }

    private static String hex(byte[] bytes) {
        return ByteUtils.toHexString(bytes).toLowerCase();
    }

    private void connect(Function<String, String[]> script) throws Exception {
        peer = new Peer(script);
        RequestManager.instance = null;
        manager = RequestManager.getInstance();
        manager.initSecureTransport();
        manager.setEventListener(events::add);
        final AtomicBoolean linked = new AtomicBoolean();
        manager.connect(RuntimeEnvironment.getApplication(), new TcpEndpoint("127.0.0.1", 2000), new RequestManager.ConnectCallback() {
            @Override
            public void onConnected() {
                // the app's callers read this one as a failed link
            }

            @Override
            public void onDisconnected() {
                linked.set(true);
            }
        });
        waitFor(linked::get);
    }

    private PairingRequest send(PairingRequest request) {
        request.setResponseListener(results::add);
        request.setErrorListener(new PairingRequest.ErrorListener() {
            @Override
            public void onError(PairingRequest r, PairingResponse response, Failure failure) {
                results.add(failure);
            }

            @Override
            public void onTimeout(PairingRequest r) {
                results.add("timeout");
            }
        });
        manager.enqueue(request);
        return request;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(Duration.ofMillis(10), condition);
    }

    /**
     * Runs the main looper, moving its clock by step every 10 ms, until the condition holds.
     */
    private static void waitFor(Duration step, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(step);
            Thread.sleep(10);
        }
    }

    /**
     * A scripted TCP peer on 127.0.0.1:2000, standing in for the unit in these tests only: it
     * records each hex frame it reads and writes the frames the script returns, one per write.
     */
    private static class Peer extends Thread {
        final ServerSocket server = new ServerSocket();
        final List<String> received = new CopyOnWriteArrayList<>();
        final Function<String, String[]> script;

        Peer(Function<String, String[]> script) throws Exception {
            this.script = script;
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", 2000));
            start();
        }

        @Override
        public void run() {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                byte[] buffer = new byte[64];
                int size;
                while ((size = in.read(buffer)) > 0) {
                    String frame = new String(buffer, 0, size);
                    received.add(frame);
                    for (String reply : script.apply(frame)) {
                        Thread.sleep(100);
                        out.write(reply.getBytes());
                    }
                }
            } catch (Exception e) {
                // the test closed the server or the app the link
            }
        }
    }
}
