/*
 * Requests key 0x5C with no data and decodes the reply into an Integer with
 * ByteUtils.bytesToIntLE.
 */
package R;

import app.bytes.ByteUtils;
import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;

/* Protocol command for reading an integer
 */
public class ResultCodeCommand extends PairingRequest {
    public ResultCodeCommand() {
        int feature = 0x5C;
        byte[] feature_byte = new byte[]{(byte) feature};
        byte[] data_bits = new byte[]{0x00};
        setSpec(new FeatureSpec(feature_byte, data_bits, null));
    }

    @Override
    public Integer parse(
            PairingResponse response) {
        byte[] value_byte = response.getData();
        // Nothing is caught here, so a decoding exception reaches the caller instead of becoming
        // -1.
        return ByteUtils.bytesToIntLE(value_byte);
    }
}
