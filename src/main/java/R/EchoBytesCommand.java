package R;

import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;

/* Protocol command for writing an eight byte payload and reading raw data
 */
public class EchoBytesCommand extends PairingRequest {
    public EchoBytesCommand(byte[] payload) {
        int feature = 0x38;
        byte[] key_bits = new byte[]{(byte) feature};
        // The length byte is fixed at 8 whatever the payload size, so callers must pass exactly
        // eight bytes.
        byte[] length_bits = new byte[]{0x08};
        setSpec(new FeatureSpec(key_bits, length_bits, payload));
    }

    @Override
    public byte[] parse(
            PairingResponse response) {
        return response.getData();
    }
}
