/*
 * Sends key 0x5D with an int encoded by ByteUtils.intToBytesLE into four bytes, and accepts any
 * reply unread.
 */
package R;

import app.bytes.ByteUtils;
import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;

/* Protocol command for writing an integer value as four bytes
 */
public class IntDataCommand extends PairingRequest {
    public IntDataCommand(int val) {
        int cmd = 0x5D;
        byte[] key_bits = new byte[]{(byte) cmd};
        byte[] length_bits = new byte[]{0x04};
        // The length byte above is fixed at 4, the same count passed here, so both must change
        // together.
        byte[] data = ByteUtils.intToBytesLE(val, 4);
        setSpec(new FeatureSpec(key_bits, length_bits, data));
    }

    @Override
    public Boolean parse(
            PairingResponse response) {
        return true;
    }
}
