/*
 * Requests key 0x21 with no data and returns the reply bytes decoded as a String, untrimmed.
 */
package R;

import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;
import exceptions.CommandException;

/* Protocol command for reading text data
 */
public class TextReplyCommand extends PairingRequest {
    public TextReplyCommand() {
        int feature = 0x21;
        byte[] key_bits = new byte[]{(byte) feature};
        byte[] length_bits = new byte[]{0x00};
        setSpec(new FeatureSpec(key_bits, length_bits, null));
    }

    @Override
    public String parse(
            PairingResponse response) throws CommandException {
        try {
            byte[] value_bits = response.getData();
            // Uses the platform default charset; any exception is printed and rethrown as a new
            // CommandException, unlike the key 0x04 read, which returns an empty String.
            return new String(value_bits);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommandException();
        }
    }
}
