/*
 * Sends key 16 with an int encoded by ByteUtils.intToBytesLE into two bytes, and accepts any reply
 * unread.
 */
package R;

import app.bytes.ByteUtils;
import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;

/* Protocol command for writing a 16-bit integer value
 */
public class ShortPayloadCommand extends PairingRequest {
    public ShortPayloadCommand(int value) {
        int feature = 16;
        byte[] key_bits = new byte[]{(byte) feature};
        byte[] length_bits = new byte[]{0x02};
        // The length byte of 2 matches the byte count passed to intToBytesLE; change both
        // together.
        setSpec(new FeatureSpec(key_bits, length_bits, ByteUtils.intToBytesLE(value, 2)));
    }

    @Override
    public Boolean parse(
            PairingResponse response) {
        return true;
    }
}
