/*
 * Transport.connect takes one of these to know where to connect.
 */
package protocol;

/**
 * Where a transport connects: a host and port for TCP, a device address for BLE.
 */
public interface Endpoint {
    String getHost();

    int getPort();
}
