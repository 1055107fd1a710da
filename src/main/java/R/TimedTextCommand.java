/*
 * Requests key 8 with no data under a timeout of 30 * 1000 and returns the reply decoded as a
 * trimmed String.
 */
package R;

import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;
import exceptions.CommandException;

/* Protocol command for reading trimmed text with an extended timeout
 */
public class TimedTextCommand extends PairingRequest {
    public TimedTextCommand() {
        int feature = 8;
        byte[] key_bits = new byte[]{(byte) feature};
        byte[] length_bits = new byte[]{0x00};
        setSpec(new FeatureSpec(key_bits, length_bits, null));
        setTimeout((30 * 1000));
    }

    @Override
    public String parse(
            PairingResponse response) throws CommandException {
        String value_bits;
        try {
            // trim drops leading and trailing characters up to U+0020, so padding spaces and zero
            // bytes go; any exception becomes a new CommandException.
            value_bits = new String(response.getData()).trim();
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommandException();
        }
        return value_bits;
    }
}
