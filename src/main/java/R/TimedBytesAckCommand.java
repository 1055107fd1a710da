/*
 * Sends key 52 with the caller's array as payload and a timeout of 15 * 1000, and accepts any
 * reply unread.
 */
package R;

import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;

/* Protocol command for writing an array of bytes with an extended timeout
 */
public class TimedBytesAckCommand extends PairingRequest {
    public TimedBytesAckCommand(byte[] data) {
        int feature = 52;
        byte[] key_bits = new byte[]{(byte) feature};
        // Only the low eight bits of data.length survive the cast, so a 300-byte array is
        // announced as 44.
        byte size = (byte) data.length;
        byte[] length_bits = new byte[]{size};
        setSpec(new FeatureSpec(key_bits, length_bits, data));
        setTimeout((15 * 1000));
    }

    @Override
    public Boolean parse(
            PairingResponse response) {
        return true;
    }
}
