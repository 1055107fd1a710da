/*
 * Sends key 0x07 with the message bytes in the platform default charset, a length byte from
 * message.length(), and the request flag set.
 */
package R;

import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;

/* Protocol command for writing text data with the flag set
 */
public class TextCommandWithFlag extends PairingRequest {
    public TextCommandWithFlag(String message) {
        int feature = 0x07;
        byte[] key_bits = new byte[]{(byte) feature};
        byte size = (byte) message.length();
        byte[] length_bits = new byte[]{size};
        setSpec(new FeatureSpec(key_bits, length_bits, message.getBytes()));
        // Setting the flag is what sets this apart from the unflagged key 3 text write.
        setFlagged(true);
    }

    @Override
    public Boolean parse(
            PairingResponse response) {
        return true;
    }
}
