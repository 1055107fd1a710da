/*
 * Wraps a Bluetooth device address so it can be passed wherever an Endpoint is expected.
 */
package app.bluetooth;

import protocol.Endpoint;

/**
 * Bluetooth LE endpoint: the host is the device address, and getPort always returns 0.
 */
public class BleEndpoint implements Endpoint {

    /**
     * Stored as given; no format check is made.
     */
    protected String address;

    public BleEndpoint(String address){
        this.address = address;
    }

    @Override
    public int getPort() {
        return 0;
    }

    @Override
    public String getHost() {
        return address;
    }
}
