/*
 * Sends key 0x25 with no data and turns the reply into a boolean.
 */
package R;

import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;

/* Protocol command for reading a boolean from the first response byte
 */
public class BoolResultCommand extends PairingRequest {
    public BoolResultCommand() {
        int feature = 0x25;
        byte[] key_bits = new byte[]{(byte) feature};
        byte[] length_bits = new byte[]{0x00};
        setSpec(new FeatureSpec(key_bits, length_bits, null));
    }

    @Override
    public Boolean parse(
            PairingResponse response) {
        // Only the first data byte is checked: 0x01 gives true, any other value such as 0x02 gives
        // false, and an empty data array throws ArrayIndexOutOfBoundsException.
        byte value_byte = response.getData()[0];
        return value_byte == 0x01;
    }
}
