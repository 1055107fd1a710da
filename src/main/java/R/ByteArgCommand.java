/*
 * Sends key 0x12 with the caller's byte as its only data byte, declared by a length byte of 1, and
 * accepts any reply unread.
 */
package R;

import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;

/* Protocol command for writing a byte value
 */
public class ByteArgCommand extends PairingRequest {
    public ByteArgCommand(byte value) {
        int cmd = 0x12;
        byte[] key_bits = new byte[]{(byte) cmd};
        byte[] length_bits = new byte[]{0x01};
        setSpec(new FeatureSpec(key_bits, length_bits, new byte[]{value}));
    }

    @Override
    public Boolean parse(
            PairingResponse response) {
        return true;
    }
}
