/*
 * Stand-in for the climate unit's local Wi-Fi link: a TCP server on loopback (port
 * 2000 unless given) that carries UnitLink frames as lowercase hex ASCII, one link per connection.
 * Each frame goes in its own write with a pause after it.
 */
package stubs.unit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.spongycastle.util.encoders.Hex;

/**
 * start binds the listener and hands every accepted connection to its own daemon thread with a
 * fresh UnitLink, which gathers hex text until the size read from a frame's first two bytes has
 * arrived; stop, which needs start first, closes the listener and open sockets.
 */
public class TcpFront {

    private final ClimateUnit unit;
    private final int port;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private ServerSocket server;

    public TcpFront(ClimateUnit unit) {
        this(unit, 2000);
    }

    public TcpFront(ClimateUnit unit, int port) {
        this.unit = unit;
        this.port = port;
    }

    public TcpFront start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        Thread accept = new Thread(this::accept, "unit-tcp");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
        for (Socket socket : sockets)
            socket.close();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                sockets.add(socket);
                Thread serve = new Thread(() -> serve(socket), "unit-tcp-link");
                serve.setDaemon(true);
                serve.start();
            }
        } catch (IOException closed) {
            // stopped
        }
    }

    private void serve(Socket socket) {
        UnitLink link = new UnitLink(unit);
        StringBuilder hex = new StringBuilder();
        byte[] buffer = new byte[256];
        try (InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
            for (int read; (read = in.read(buffer)) > 0; ) {
                hex.append(new String(buffer, 0, read, StandardCharsets.US_ASCII));
                while (hex.length() >= 4) {
                    byte[] head = Hex.decode(hex.substring(0, 4));
                    int size = 2 * link.frameSize(head[0], head[1]);
                    if (hex.length() < size)
                        break;
                    byte[] frame = Hex.decode(hex.substring(0, size));
                    hex.delete(0, size);
                    for (byte[] reply : link.receive(frame)) {
                        out.write(Hex.toHexString(reply).getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                        Thread.sleep(40);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // the app or stop() closed the connection
        } finally {
            sockets.remove(socket);
        }
    }
}
