/*
 * Sends key 91 with one data byte encoding the active state, and accepts any reply without reading
 * it.
 */
package R;

import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;

/* Protocol command for writing a boolean value
 */
public class BoolPayloadCommand extends PairingRequest {
    public BoolPayloadCommand(boolean active) {
        int feature = 91;
        byte[] key_bits = new byte[]{(byte) feature};
        byte[] length_bits = new byte[]{0x01};
        // true is sent as 1 and false as 0, one byte to match the length byte of 1 above.
        byte[] data = new byte[]{(byte) (active ? 1 : 0)};
        setSpec(new FeatureSpec(key_bits, length_bits, data));
    }

    @Override
    public Boolean parse(
            PairingResponse response) {
        return true;
    }
}
