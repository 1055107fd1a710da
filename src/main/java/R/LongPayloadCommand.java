/*
 * Sends key 86 with a long encoded by ByteUtils.longToBytes, and accepts any reply without reading
 * it.
 */
package R;

import app.bytes.ByteUtils;
import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;

/* Protocol command for writing an 8-byte value
 */
public class LongPayloadCommand extends PairingRequest {
    public LongPayloadCommand(long value) {
        int feature = 86;
        byte[] key_bits = new byte[]{(byte) feature};
        byte[] length_bits = new byte[]{0x08};
        // The length byte is fixed at 8, the byte count of a Java long.
        setSpec(new FeatureSpec(key_bits, length_bits, ByteUtils.longToBytes(value)));
    }

    @Override
    public Boolean parse(
            PairingResponse response) {
        return true;
    }
}
