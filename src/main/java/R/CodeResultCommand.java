/*
 * Sends key 0x13 with no data and decodes the reply data into an Integer with
 * ByteUtils.bytesToIntLE.
 */
package R;

import app.bytes.ByteUtils;
import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;

/* Protocol command for reading an integer
 */
public class CodeResultCommand extends PairingRequest {
    public CodeResultCommand() {
        int feature = 0x13;
        byte[] key_bits = new byte[]{(byte) feature};
        byte[] length_bits = new byte[]{0x00};
        setSpec(new FeatureSpec(key_bits, length_bits, null));
    }

    @Override
    public Integer parse(
            PairingResponse response) {
        try {
            byte[] value_bits = response.getData();
            // An exception while reading or decoding is printed and -1 is returned in its place,
            // so no Exception leaves parse.
            return ByteUtils.bytesToIntLE(value_bits);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
