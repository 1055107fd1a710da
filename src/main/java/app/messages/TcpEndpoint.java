/*
 * Holds a fixed host and port, which SocketTransport.connect passes to SocketConnector.openSocket.
 */
package app.messages;

import protocol.Endpoint;

public class TcpEndpoint implements Endpoint {
    protected String host;
    protected int port;

    public TcpEndpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getHost() {
        return host;
    }
}
