/*
 * An Endpoint with port 0 and a null host, for transports whose connect ignores the endpoint.
 */
package connectivity;

import protocol.Endpoint;

public class EmptyEndpoint implements Endpoint {
    @Override
    public int getPort() {
        return 0;
    }

    @Override
    public String getHost() {
        return null;
    }
}
