/*
 * Holds the three byte fields of a frame in final fields, keeping the arrays that were passed in
 * rather than copies. PairingResponse extends it, and toString prints each field in hex.
 */
package protocol;

import app.bytes.ByteUtils;

/**
 * One frame: [command:1][length:1][payload:length]. The payload may be null.
 */
public class FeatureSpec {

    private final byte[] command;
    private final byte[] length;
    private final byte[] payload;

    public FeatureSpec(byte[] command, byte[] length, byte[] payload) {
        this.command = command;
        this.length = length;
        this.payload = payload;
    }

    public byte[] getCommand() {
        return command;
    }

    public byte[] getLength() {
        return length;
    }

    public byte[] getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        // A null payload prints as an empty string, so a frame without a payload can still be
        // logged.
        return "FeatureSpec{" + ByteUtils.toHexString(command) + " " + ByteUtils.toHexString(length)
                + " " + (payload == null ? "" : ByteUtils.toHexString(payload)) + "}";
    }
}
