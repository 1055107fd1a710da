/*
 * Requests key 0x06 with no data and returns the reply decoded with the platform charset as a
 * trimmed String.
 */
package R;

import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;
import exceptions.CommandException;

/* Protocol command for reading trimmed text
 */
public class TrimmedAsciiCommand extends PairingRequest {
    public TrimmedAsciiCommand() {
        int feature = 0x06;
        byte[] key_bits = new byte[]{(byte) feature};
        byte[] length_bits = new byte[]{0x00};
        setSpec(new FeatureSpec(key_bits, length_bits, null));
    }

    @Override
    public String parse(
            PairingResponse response) throws CommandException {
        String value_bits;
        try {
            // trim drops leading and trailing characters up to U+0020, so padding spaces and zero
            // bytes go; any exception is printed and becomes a CommandException.
            value_bits = new String(response.getData()).trim();
        } catch ( Exception e ) {
            e.printStackTrace();
            throw new CommandException();
        }
        return value_bits;
    }
}
