/*
 * Checks that a received frame is a plain reply and splits its payload into request id, status and
 * data. The static parse wraps any frame, while fromCode and ack build the success reply to a
 * command.
 */
package protocol;

import java.util.Arrays;

/**
 * A plain reply: command 0x00, payload [request id][status][data...]. The request id is the
 * command byte of the request it answers.
 */
public class PairingResponse extends FeatureSpec {

    /**
     * Wire codes 0, 1 and 2, in this order.
     */
    public enum ResponseStatus {
        Success, Error, WrongCC;

        static ResponseStatus fromByte(byte code) {
            // Maps by position, so 0 is Success, 1 is Error and 2 is WrongCC; any other byte,
            // negative ones included, gives null.
            return code >= 0 && code < values().length ? values()[code] : null;
        }
    }

    public static class StatusException extends Exception {
    }

    private final ResponseStatus status;

    public PairingResponse(byte[] command, byte[] length, byte[] payload) throws StatusException {
        super(command, length, payload);
        // Rejects a frame that is not command 0x00 or whose payload lacks the id and status bytes;
        // payload {0x07, 0x01, 0xAA} passes with request id 0x07, status Error and data {0xAA}.
        if (command[0] != 0x00 || payload == null || payload.length < 2)
            throw new StatusException();
        status = ResponseStatus.fromByte(payload[1]);
        if (status == null)
            throw new StatusException();
    }

    public static PairingResponse parse(FeatureSpec featureSpec) throws StatusException {
        return new PairingResponse(featureSpec.getCommand(), featureSpec.getLength(), featureSpec.getPayload());
    }

    /**
     * A success reply to the command code.
     */
    public static PairingResponse fromCode(byte code) throws StatusException {
        // These bytes always pass the checks of the constructor, so the declared exception is
        // never thrown here.
        return new PairingResponse(new byte[]{0x00}, new byte[]{0x02}, new byte[]{code, 0x00});
    }

    /**
     * The frame that acknowledges one received fragment of the command code.
     */
    public static FeatureSpec ack(byte code) {
        // The same bytes as fromCode, but as a bare frame with no status check.
        return new FeatureSpec(new byte[]{0x00}, new byte[]{0x02}, new byte[]{code, 0x00});
    }

    public ResponseStatus getStatus() {
        return status;
    }

    public byte[] getRequestId() {
        return new byte[]{getPayload()[0]};
    }

    public byte[] getData() {
        // Everything after the two header bytes, which is an empty array when the payload holds
        // only those two.
        return Arrays.copyOfRange(getPayload(), 2, getPayload().length);
    }
}
