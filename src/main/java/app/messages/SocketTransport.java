/*
 * Carries protocol frames over the shared socket from SocketConnector. connect opens the socket,
 * takes its streams and starts one read thread. That thread feeds each chunk to onBytesReceived,
 * which joins chunks, cuts whole frames by their length byte and hands each parsed frame to the
 * TlvCallback on a new thread. send encodes a FeatureSpec with the encoder and writes it.
 * stopReading and disconnect end the read loop by closing the streams; a read error they did not
 * cause also disconnects the connector, which reports the loss to the listener given to
 * setStatusListener.
 */
package app.messages;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import app.bytes.ByteUtils;
import app.bytes.DeviceManager;
import app.channel.FrameReceiver;
import logging.Logger;
import protocol.ConnectResult;
import protocol.Endpoint;
import protocol.FeatureSpec;
import protocol.FrameParser;
import protocol.FrameCodec;
import protocol.StatusListener;
import protocol.TlvCallback;
import protocol.Transport;

public class SocketTransport implements Transport {
    protected static final String TAG = "a";
    protected FrameParser parser;
    protected Socket socket;
    protected InputStream input;
    protected OutputStream output;
    protected FrameCodec encoder;
    protected TlvCallback callback;
    /**
     * True while a read thread runs; startReading checks it so that only one loop reads the
     * stream.
     */
    protected AtomicBoolean reading = new AtomicBoolean();
    /**
     * Checked by the read loop on each pass; set by stopReading and cleared when a new loop
     * starts.
     */
    protected AtomicBoolean stopped = new AtomicBoolean();
    // Hex characters read but not yet parsed: the start of a frame whose rest is still to come.
    protected byte[] pending = new byte[0];

    private Context context;

    public SocketTransport(FrameParser parser, FrameCodec encoder) {
        this.parser = parser;
        this.encoder = encoder;
    }

    @Override
    public boolean isConnected() {
        return SocketConnector.getInstance().isConnected();
    }

    @Override
    public void connect(Context context, Endpoint endpoint, final ConnectResult result) {
        Logger.log(TAG, "connect");
        SocketConnector.getInstance().openSocket(endpoint.getHost(), endpoint.getPort(), new SocketConnector.ConnectCallback() {
            @Override
            public void onFailure() {
                result.onFailure();
            }

            @Override
            public void onConnected(Socket s) {
                Logger.log(TAG, "connection success");
                socket = s;
                try {
                    Logger.log(TAG, "opening streams");
                    input = socket.getInputStream();
                    output = socket.getOutputStream();
                    // Needs the streams above. It throws if the connector no longer sees a
                    // connection, which leads to the disconnect and failure below.
                    startReading();
                } catch (IOException e) {
                    e.printStackTrace();
                    SocketConnector.getInstance().disconnect();
                    result.onFailure();
                    return;
                }
                result.onSuccess();
            }
        });
    }

    @Override
    public void setStatusListener(final StatusListener listener) {
        // The connector drops its listener after one call, so this reports at most one loss per
        // call of setStatusListener, always with the Wi-Fi connection type.
        SocketConnector.getInstance().setDisconnectListener(new SocketConnector.DisconnectListener() {
            @Override
            public void onDisconnect() {
                if (listener != null)
                    listener.onStatus(DeviceManager.ConnectionType.WIFI);
            }
        });
    }

    @Override
    public void init(Context context) {
        this.context = context.getApplicationContext();

        // The connector registers its broadcast receiver only once, however often init runs.
        SocketConnector.getInstance().register(context);
    }

    @Override
    public void setEncoder(FrameCodec encoder) {
        this.encoder = encoder;
    }

    @Override
    public void setParser(FrameParser parser) {
        this.parser = parser;
    }

    @Override
    public void disconnect() {
        Logger.log(TAG, "disconnect");
        // Stopping first sets the stop flag, so the read loop treats the error from the closed
        // stream as requested and does not disconnect a second time.
        stopReading();
        SocketConnector.getInstance().disconnect();
    }

    @Override
    public void setCallback(TlvCallback callback) {
        this.callback = callback;
    }

    @Override
    public synchronized void send(FeatureSpec spec) throws IOException {
        try {
            Logger.log(TAG, "sending TLV: " + spec.toString());
            byte[] buffer = encoder.encode(spec);
            output.write(buffer);
            output.flush();
            Logger.log(TAG, "TLV sent: " + spec.toString());
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException();
        }
    }

    /**
     * Read chunks are joined, and each whole frame (header, length byte, payload, and on the
     * encrypted link a 6-byte tag and 4-byte counter) is parsed from a cleared parser; a frame's
     * start waits for the next chunk. Delivery runs on a new thread so the read loop never waits
     * on the callback.
     */
    protected void onBytesReceived(byte[] data) {
        Logger.log(TAG, "Data received: " + ByteUtils.toHexString(data));
        // Grows pending and places the new chunk after the characters already held.
        pending = Arrays.copyOf(pending, pending.length + data.length);
        System.arraycopy(data, 0, pending, pending.length - data.length, data.length);
        // Four characters are the fewest needed to read the length byte; a shorter remainder waits
        // for the next chunk.
        while (pending.length >= 4) {
            // The first four hex characters decode to two bytes; the second, masked to 0–255, is
            // the payload length.
            int len = ByteUtils.fromHexChars(pending, 4)[1] & 0xff;
            // Size counts hex characters, two per byte. For length 3 on a plain parser: 2 × (2 +
            // 3) = 10; with a FrameReceiver: 2 × (2 + 3 + 10) = 30. Length 0 gives 4 either way,
            // with no tag or counter.
            int size = 2 * (2 + len + (len != 0 && parser instanceof FrameReceiver ? 6 + 4 : 0));
            if (pending.length < size)
                return;
            // Cleared before each frame so that leftovers from a failed parse do not run into this
            // one.
            parser.clear();
            for (int i = 0; i < size; i++) {
                parser.append(pending[i]);
            }
            // The frame's characters are removed before parsing, so a frame that parse rejects is
            // dropped and the loop goes on with the rest.
            pending = Arrays.copyOfRange(pending, size, pending.length);
            final FeatureSpec spec = parser.parse();
            if (spec != null) {
                Logger.log(TAG, "TLV received: " + spec.toString());
                parser.clear();
                // Each frame gets its own thread, so frames from one chunk may reach the callback
                // in any order.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onReceived(spec);
                    }
                }).start();
            }
        }
    }

    protected void startReading() throws IOException {
        Logger.log(TAG, "startReading");
        if (reading.get()) {
            Logger.log(TAG, "already reading");
            return;
        }
        // connect calls this only after the connector reports the socket; throwing here makes
        // connect fail.
        if (!SocketConnector.getInstance().isConnected())
            throw new IOException();
        reading.set(true);
        stopped.set(false);
        // Characters left over from an earlier connection are discarded.
        pending = new byte[0];
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stopped.get()) {
                    try {
                        // At most 40 bytes are read at a time; a longer frame arrives over several
                        // chunks and onBytesReceived joins them.
                        byte[] buffer = new byte[40];
                        int size = input.read(buffer, 0, buffer.length);
                        // A read of 0 bytes just sleeps and tries again; -1 means end of stream
                        // and takes the error path.
                        if (size > 0)
                            onBytesReceived(Arrays.copyOf(buffer, size));
                        else if (size < 0)
                            throw new IOException("closed by the peer");
                        Thread.sleep(10);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any read error ends the loop by setting the stop flag and closing the
                        // streams. One not caused by disconnect (the peer closed or the link
                        // dropped) also closes the connector's socket, which reports the loss.
                        boolean lost = !stopped.get();
                        stopReading();
                        if (lost)
                            SocketConnector.getInstance().disconnect();
                    }
                }
                Logger.log(TAG, "exiting read thread");
                // Cleared only after the loop ends, so a startReading call made during shutdown
                // returns as already reading.
                reading.set(false);
            }
        }).start();
    }

    protected void stopReading() {
        Logger.log(TAG, "stopReading");
        stopped.set(true);
        // Closing a socket's stream closes the socket, which makes a read blocked in the read
        // thread throw and so ends the loop.
        if (socket != null && !socket.isClosed()) {
            try {
                if (socket.getInputStream() != null) {
                    socket.getInputStream().close();
                    input = null;
                }
            } catch (Exception e) {
            }
            try {
                if (socket.getOutputStream() != null) {
                    socket.getOutputStream().close();
                    output = null;
                }
            } catch (Exception e) {
            }
        }
    }
}
