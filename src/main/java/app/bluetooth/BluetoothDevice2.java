package app.bluetooth;

import protocol.Endpoint;

/**
 * Endpoint that carries only a name; getType always returns 0.
 */
public class BluetoothDevice2 implements Endpoint {

    protected String name;

    public BluetoothDevice2(String name){
        this.name = name;
    }

    @Override
    public int getPort() {
        return 0;
    }

    @Override
    public String getHost() {
        return name;
    }
}
