/*
 * Sends key 3 with the text bytes in the platform default charset, a length byte from
 * text.length(), and no flag.
 */
package R;

import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;

/* Protocol command for writing text data
 */
public class TextPayloadCommand extends PairingRequest {
    public TextPayloadCommand(String text) {
        int feature = 3;
        byte[] key_bits = new byte[]{(byte) feature};
        // A five-character text gives a length byte of 5; only the low eight bits of the length
        // are kept.
        byte size = (byte) text.length();
        byte[] length_bits = new byte[]{size};
        byte[] data = text.getBytes();
        setSpec(new FeatureSpec(key_bits, length_bits, data));
    }

    @Override
    public Boolean parse(
            PairingResponse response) {
        return true;
    }
}
