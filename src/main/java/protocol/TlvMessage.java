/*
 * Reads one fragment of a reply split over several frames. The static parse turns away frames that
 * cannot be fragments, and the private constructor unpacks the header into count, index and
 * status, with the rest kept as data.
 */
package protocol;

import climate.StateSnapshot;

import java.util.Arrays;

/**
 * One fragment of a reply sent in parts: command = the request's command byte, payload
 * [count][index][status][data...].
 */
public class TlvMessage {

    public static class TlvException extends Exception {
    }

    private final byte command;
    private final int fragmentCount;
    private final int fragmentIndex;
    private final byte status;
    private final byte[] data;

    private TlvMessage(byte command, byte[] payload) {
        this.command = command;
        // Masked so counts and indexes above 127 read as 128 to 255, not as negatives.
        fragmentCount = payload[0] & 0xFF;
        fragmentIndex = payload[1] & 0xFF;
        status = payload[2];
        data = Arrays.copyOfRange(payload, 3, payload.length);
    }

    /**
     * Plain replies (command 0x00), state events and frames too short for the header are no
     * fragments.
     */
    public static TlvMessage parse(FeatureSpec featureSpec) throws TlvException {
        // Compared unsigned, then cast back to a byte for the stored command.
        int command = featureSpec.getCommand()[0] & 0xFF;
        byte[] payload = featureSpec.getPayload();
        // Also rejects a status byte outside 0 to 2, so getStatus never returns null; payload
        // {0x03, 0x01, 0x00, 0x11, 0x22} is index 1 of count 3, status Success, data {0x11, 0x22}.
        if (command == 0x00 || command == StateSnapshot.BASE_TEMP || payload == null || payload.length < 3
                || PairingResponse.ResponseStatus.fromByte(payload[2]) == null)
            throw new TlvException();
        return new TlvMessage((byte) command, payload);
    }

    public PairingResponse.ResponseStatus getStatus() {
        return PairingResponse.ResponseStatus.fromByte(status);
    }

    public byte[] getRequestId() {
        return new byte[]{command};
    }

    public byte[] getSequence() {
        // Returns the raw status byte.
        return new byte[]{status};
    }

    public int getFragmentIndex() {
        return fragmentIndex;
    }

    public int getFragmentCount() {
        return fragmentCount;
    }

    public byte[] getData() {
        return data;
    }
}
