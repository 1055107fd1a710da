/*
 * Sends key 57 with the caller's array as payload, announced by a one-byte length, and accepts any
 * reply unread.
 */
package R;

import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;

/* Protocol command for writing an array of bytes
 */
public class BytesPayloadAckCommand extends PairingRequest {
    public BytesPayloadAckCommand(byte[] data) {
        int feature = 57;
        byte[] key_bits = new byte[]{(byte) feature};
        // Only the low eight bits of data.length survive the cast, so a 300-byte array is
        // announced as 44; a null array throws here.
        byte size = (byte) data.length;
        byte[] length_bits = new byte[]{size};
        setSpec(new FeatureSpec(key_bits, length_bits, data));
    }

    @Override
    public Boolean parse(
            PairingResponse response) {
        return true;
    }
}
