/*
 * Sends key 71 with an int encoded by ByteUtils.intToBytesLE into four bytes, and accepts any
 * reply unread.
 */
package R;

import app.bytes.ByteUtils;
import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;

/* Protocol command for writing an integer value as four bytes
 */
public class IntPayloadCommand extends PairingRequest {
    public IntPayloadCommand(
            int value) {
        int feature = 71;
        byte[] key_bits = new byte[]{(byte) feature};
        byte[] data = ByteUtils.intToBytesLE(value, 4);
        // The length byte is taken from the returned array itself, so it tracks the payload size
        // for arrays up to 255 bytes.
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
