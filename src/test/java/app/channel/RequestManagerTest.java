/*
 * Exercises RequestManager's TCP worker and the frame codecs beneath it. Most tests call connect,
 * which resets the singleton and waits for onConnected, then send commands and await their results
 * and any state events, both collected in copy-on-write lists. Peer takes the unit's place on port
 * 2000 when a test needs replies the unit never gives: silence, empty acks, a split read or a
 * refused first fragment. connectPastTheLimit fills a listening socket's backlog to hold a connect
 * attempt open. tearDown closes whichever of manager, front, peer and full the test created.
 */
package app.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static testing.Helpers.await;
import static testing.Helpers.send;

import android.app.Application;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import R.BoolResultCommand;
import R.ByteArgCommand;
import R.MappedRecordCommand;
import R.PlainTextCommand;
import R.ShortPayloadCommand;
import R.TimedRecordCommand;
import app.bytes.ScheduleUtils;
import app.crypto.SecurityHelper;
import app.messages.TcpEndpoint;
import app.model.ClimaDevice;
import climate.StateSnapshot;
import failures.ErrorFailure;
import failures.ResponseFailure;
import protocol.FeatureSpec;
import protocol.FrameCodec;
import protocol.FrameParser;
import protocol.PairingRequest;
import stubs.unit.ClimateUnit;
import stubs.unit.TcpFront;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Requests through RequestManager on the TCP transport, as DeviceManager drives it, to the unit
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestManagerTest {

    private final ClimateUnit unit = new ClimateUnit("100234", "Salotto");
    private final List<Object> results = new CopyOnWriteArrayList<>();
    /**
     * State events delivered through the event listener that connect installs.
     */
    private final List<StateSnapshot> events = new CopyOnWriteArrayList<>();
    private TcpFront front;
    private Peer peer;
    private ServerSocket full;
    private RequestManager manager;

    @After
    public void tearDown() throws Exception {
        // Each field may be null, since each test creates only what it needs.
        if (manager != null)
            manager.disconnect();
        if (front != null)
            front.stop();
        if (peer != null)
            peer.server.close();
        if (full != null)
            full.close();
    }

    @Test
    public void modeIsSetAndTheStateEventFollows() throws Exception {
        connectToUnit();

        send(new ByteArgCommand((byte) 2), results);
        // The reply and the state event are awaited together, since either may come first.
        await(() -> results.size() == 1 && events.size() == 1);

        assertEquals(Boolean.TRUE, results.get(0));
        // The unit stores mode 2 in state[5], and the event reports it as DEHUMY.
        assertEquals(2, unit.state[5]);
        assertEquals(ClimaDevice.Mode.DEHUMY, events.get(0).getMode());
    }

    @Test
    public void nameIsRead() throws Exception {
        connectToUnit();

        send(new PlainTextCommand(), results);
        await(() -> results.size() == 1);

        assertEquals("Salotto", results.get(0));
    }

    @Test
    public void scheduleArrivesInParts() throws Exception {
        // Loads the week into the unit before connecting, so the read returns it.
        System.arraycopy(week(), 0, unit.schedule, 0, 98);
        connectToUnit();

        send(new TimedRecordCommand(), results);
        await(() -> results.size() == 1);

        // The parts must be reassembled into the full 98 bytes.
        assertArrayEquals(week(), (byte[]) results.get(0));
    }

    @Test
    public void scheduleGoesOutInFragments() throws Exception {
        connectToUnit();

        // send returns the request, so the exact payload sent can be compared with what the unit
        // stored.
        PairingRequest request = send(new MappedRecordCommand(ScheduleUtils.parseSchedule(week())), results);
        await(() -> results.size() == 1);

        assertEquals(Boolean.TRUE, results.get(0));
        assertArrayEquals(request.getFeatureSpec().getPayload(), unit.schedule);
    }

    @Test
    public void refusedSetpointReachesTheErrorListener() throws Exception {
        connectToUnit();

        // 5.0 degrees, below the unit's range
        send(new ShortPayloadCommand(50), results);
        // The refusal reaches results as an ErrorFailure instead of a value.
        await(() -> results.size() == 1);

        assertTrue(results.get(0) instanceof ErrorFailure);
    }

    @Test
    public void unreadableReplyReachesTheErrorListener() throws Exception {
        // the unit never answers a boolean read with no data
        peer = new Peer(true);
        // Connects to Peer, which acks every frame with success and no data.
        connect();

        send(new BoolResultCommand(), results);
        send(new PlainTextCommand(), results);
        await(() -> results.size() == 2);

        // The first reply cannot be read as a boolean; the second, with no data, reads as an empty
        // name.
        assertTrue(results.get(0) instanceof ResponseFailure);
        // the queue goes on after a reply that could not be read
        assertEquals("", results.get(1));
    }

    @Test
    public void silentUnitTimesOutAfterOneRetry() throws Exception {
        peer = new Peer(false);
        connect();

        send(new PlainTextCommand(), results);
        // Waits for one result and two frames received by the silent peer.
        await(Duration.ofSeconds(1), () -> results.size() == 1 && peer.received.size() == 2);

        assertEquals("timeout", results.get(0));
        // The same frame arrived twice: the first send and one retry.
        assertEquals(Arrays.asList("0400", "0400"), peer.received);
    }

    @Test
    public void fragmentsResentAfterWrongCounterStartAgainFromTheFirst() throws Exception {
        // the first part is refused with WrongCC, the unit's counter 0
        peer = new Peer(true, "0006590200000000");
        // The first reply refuses the first fragment; the peer then acks every later frame.
        connect();

        send(new MappedRecordCommand(ScheduleUtils.parseSchedule(week())), results);
        await(() -> peer.received.size() >= 2);

        // The frame sent after the refusal equals the first fragment, so sending restarted from
        // the start.
        assertEquals(peer.received.get(0), peer.received.get(1));
    }

    @Test
    public void disconnectEndsTheWorker() throws Exception {
        // Threads that exist before connecting are ignored in the search below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        connectToUnit();
        List<Thread> workers = new ArrayList<>();
        // A worker is a new thread whose stack holds run of an anonymous class nested in
        // RequestManager.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            if (!before.contains(thread.getKey()) && Arrays.stream(thread.getValue()).anyMatch(f ->
                    f.getClassName().matches("app\\.channel\\.RequestManager\\$\\d+") && f.getMethodName().equals("run")))
                workers.add(thread.getKey());
        // Exactly one such worker per connection.
        assertEquals(1, workers.size());

        manager.disconnect();
        // The worker thread must end once disconnect is called.
        await(() -> !workers.get(0).isAlive());
    }

    @Test
    public void encryptedFramesPassOnlyWhole() {
        Security.addProvider(new BouncyCastleProvider());
        FeatureSpec reply = new FeatureSpec(new byte[]{0}, new byte[]{2}, new byte[]{4, 0});
        // The same checks run on the binary codecs, then on the hex ones.
        for (boolean hex : new boolean[]{false, true}) {
            // session(0) gives the parser and the unit's encoder the same key; the stranger's key
            // differs in its first byte.
            UserSession app = session(0);
            FrameParser parser = hex ? new FrameReceiver(app) : new CcFrameBuffer(app);
            FrameCodec unit = hex ? new HexPacketEncoder(session(0)) : new CcPacketEncoder(session(0));
            FrameCodec stranger = hex ? new HexPacketEncoder(session(1)) : new CcPacketEncoder(session(1));
            byte[] first = unit.encode(reply);
            // A second frame with a 130-byte payload, encoded after the first.
            byte[] second = unit.encode(new FeatureSpec(new byte[]{0}, new byte[]{(byte) 130}, new byte[130]));

            // one under another key, then a replay: each is refused and costs the next frame nothing
            assertNull(parse(parser, stranger.encode(reply)));
            // The stranger's frame is refused, the unit's first frame parses, and sending it again
            // is refused as a replay.
            assertNotNull(parse(parser, first));
            assertNull(parse(parser, first));
            // The next valid frame still parses in full after the refusals.
            assertEquals(130, parse(parser, second).getPayload().length);
            // no tag, no counter
            assertNull(parse(parser, hex ? "e100".getBytes() : new byte[]{(byte) 0xE1, 0}));
        }
    }

    @Test
    public void plainFramesOfOver127BytesAreReadAndALoneCommandByteWaits() {
        FeatureSpec reply = new FeatureSpec(new byte[]{0}, new byte[]{(byte) 130}, new byte[130]);
        // A 130-byte payload makes the round trip through both plain codecs, binary and hex.
        assertEquals(130, parse(new FrameBuffer(), new PacketEncoder().encode(reply)).getPayload().length);
        assertEquals(130, parse(new PlainFrameReceiver(), new PlainPacketEncoder().encode(reply)).getPayload().length);
        // A frame of one lone byte yields null: the parser waits for more.
        assertNull(parse(new FrameBuffer(), new byte[]{0x61}));
    }

    private static FeatureSpec parse(FrameParser parser, byte[] frame) {
        // clear drops leftovers from an earlier frame; the bytes are then fed one at a time as a
        // stream delivers them.
        parser.clear();
        for (byte b : frame)
            parser.append(b);
        return parser.parse();
    }

    /** A session as pairing leaves it, its key's first byte given. */
    private static UserSession session(int key) {
        UserSession session = new UserSession();
        session.security = new SecurityHelper();
        session.key = new byte[16];
        // All 16 key bytes but the first are left at their default, so sessions built with the
        // same argument share a key.
        session.key[0] = (byte) key;
        session.nonceBase = new byte[8];
        session.current = new UserSession.SessionEntry(new byte[]{1}, new byte[8], 0, null, null);
        return session;
    }

    @Test
    public void replySplitOverTwoReadsAndAnEventInTheSameReadBothArrive() throws Exception {
        peer = new Peer(true);
        // Set after the thread has started, which is why split is volatile.
        peer.split = true;
        connect();

        send(new PlainTextCommand(), results);
        // Both the reply split over two reads and the event after it must arrive.
        await(() -> results.size() == 1 && events.size() == 1);

        assertEquals("", results.get(0));
    }

    @Test
    public void unitClosingTheLinkIsReported() throws Exception {
        connectToUnit();
        List<Object> lost = new CopyOnWriteArrayList<>();
        manager.setFailureListener(lost::add);

        // Stopping the front closes the unit's end of the link.
        front.stop();
        // The failure listener must be called once, and the manager must then report no
        // connection.
        await(() -> lost.size() == 1);

        assertFalse(manager.isConnected());
    }

    @Test
    public void linkFailingAfterTheLimitIsReportedOnce() throws Exception {
        List<String> outcomes = connectPastTheLimit();

        // the port refuses the attempt still under way
        full.close();
        // Three seconds give a late second report time to arrive before the check.
        Thread.sleep(3000);

        assertEquals(Arrays.asList("failed"), outcomes);
    }

    @Test
    public void socketOpeningAfterTheLimitIsNotKept() throws Exception {
        List<String> outcomes = connectPastTheLimit();

        // The first two accepts take the client sockets queued by connectPastTheLimit, so the
        // third is the app's late attempt.
        full.accept().close();
        full.accept().close();
        // The app must close this late socket itself: read gives -1, end of stream.
        try (Socket late = full.accept()) {
            // the app closes it
            assertEquals(-1, late.getInputStream().read());
        }
        // The late socket must not leave the manager connected, and only the one failure counts.
        await(() -> !manager.isConnected());

        assertEquals(Arrays.asList("failed"), outcomes);
    }

    /**
     * Connects while the unit's port has its backlog full, so that the attempt waits until the
     * test accepts or refuses it, and lets the 8 s limit pass.
     */
    private List<String> connectPastTheLimit() throws Exception {
        full = new ServerSocket();
        full.setReuseAddress(true);
        // A backlog of 1 on the unit's port.
        full.bind(new InetSocketAddress("127.0.0.1", 2000), 1);
        new Socket("127.0.0.1", 2000);
        // These two client sockets fill that backlog, so the app's attempt stays pending.
        new Socket("127.0.0.1", 2000);
        List<String> outcomes = new CopyOnWriteArrayList<>();
        // A fresh singleton, so no earlier link or listener is carried over.
        RequestManager.instance = null;
        manager = RequestManager.getInstance();
        manager.initSocketTransport();
        manager.connect(RuntimeEnvironment.getApplication(), new TcpEndpoint("127.0.0.1", 2000), new RequestManager.ConnectCallback() {
            @Override
            public void onConnectFailed() {
                outcomes.add("failed");
            }

            @Override
            public void onConnected() {
                outcomes.add("linked");
            }
        });
        // Waits up to 8 s for the first outcome; the tests then expect it to be "failed".
        await(Duration.ofSeconds(8), () -> outcomes.size() == 1);
        return outcomes;
    }

    private static byte[] week() {
        byte[] week = new byte[98];
        for (int i = 0; i < 14; i++)
            System.arraycopy(ScheduleUtils.emptyBytes7(), 0, week, i * 7, 7);
        // day 2, first zone: 06:30-08:15, mode 1, 21.5 degrees
        byte[] zone = {(byte) 0x86, 0x01, (byte) 0xEF, 0x01, 0x01, (byte) 0xD7, 0x00};
        // Day 2 starts at 2 × 14 = 28, as in ScheduleUtilsTest.
        System.arraycopy(zone, 0, week, 28, 7);
        return week;
    }

    private void connectToUnit() throws Exception {
        front = new TcpFront(unit).start();
        connect();
    }

    private void connect() throws Exception {
        RequestManager.instance = null;
        manager = RequestManager.getInstance();
        manager.initSocketTransport();
        // The event listener is set before connect, so no event that arrives on the link is lost.
        manager.setEventListener(events::add);
        final AtomicBoolean linked = new AtomicBoolean();
        manager.connect(RuntimeEnvironment.getApplication(), new TcpEndpoint("127.0.0.1", 2000), new RequestManager.ConnectCallback() {
            @Override
            public void onConnectFailed() {
                // the wait below fails
            }

            @Override
            public void onConnected() {
                linked.set(true);
            }
        });
        await(linked::get);
    }

    /**
     * A TCP peer on 127.0.0.1:2000 for what the unit never does: it records each hex frame it
     * reads and, if it acks, answers each with success and no data (the first with the reply given);
     * split, it writes the answer in two parts, the second with a state event behind it.
     */
    private static class Peer extends Thread {
        /**
         * Bound in the constructor, so the port is taken before connect runs.
         */
        final ServerSocket server = new ServerSocket();
        final List<String> received = new CopyOnWriteArrayList<>();
        final boolean acks;
        final String first;
        volatile boolean split;

        Peer(boolean acks) throws Exception {
            this(acks, null);
        }

        Peer(boolean acks, String first) throws Exception {
            this.acks = acks;
            this.first = first;
            // Reuse lets a new Peer bind 2000 right after an earlier test closed it.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", 2000));
            // Starting in the constructor means the peer is already accepting when the test
            // connects.
            start();
        }

        @Override
        public void run() {
            try (Socket socket = server.accept()) {
                // Each read is recorded as one frame, assuming a frame arrives in a single read of
                // up to 64 bytes.
                byte[] buffer = new byte[64];
                // The loop ends at end of stream, when the app closes the link.
                for (int size; (size = socket.getInputStream().read(buffer)) > 0; ) {
                    String frame = new String(buffer, 0, size);
                    received.add(frame);
                    if (split) {
                        socket.getOutputStream().write("0002".getBytes());
                        Thread.sleep(200);
                        // After a 200 ms pause, the rest of the answer is written, made from the
                        // frame's first two characters and a fixed event.
                        socket.getOutputStream().write((frame.substring(0, 2) + "00" + "61080000d200eb010300").getBytes());
                    } else if (acks)
                        socket.getOutputStream().write((first != null && received.size() == 1 ? first : "0002" + frame.substring(0, 2) + "00").getBytes());
                }
            } catch (Exception e) {
                // the test closed the server or the app the link
            }
        }
    }
}
