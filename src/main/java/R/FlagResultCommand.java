/*
 * Sends key 0x51 with no data and reports whether the reply decodes to the integer 1.
 */
package R;

import app.bytes.ByteUtils;
import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;

/* Protocol command for reading a flag reported as an integer
 */
public class FlagResultCommand extends PairingRequest {
    public FlagResultCommand() {
        int cmd = 0x51;
        byte[] key_bits = new byte[]{(byte) cmd};
        byte[] length_bits = new byte[]{0x00};
        setSpec(new FeatureSpec(key_bits, length_bits, null));
    }

    @Override
    public Boolean parse(
            PairingResponse response) {
        try {
            byte[] bytes = response.getData();
            // A decoded 1 gives true; 0, 2 or any other value gives false, and a decoding
            // exception is printed and also gives false, so a failure and a zero reply look alike.
            int value = ByteUtils.bytesToIntLE(bytes);
            return (value == 1);
        } catch ( Exception e ) {
            e.printStackTrace();
            return false;
        }
    }
}
