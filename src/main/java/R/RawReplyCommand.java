/*
 * Requests key 0x40 with no data and returns the reply data array as it comes.
 */
package R;

import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;
import exceptions.CommandException;

/* Protocol command for reading raw data
 */
public class RawReplyCommand extends PairingRequest {
    public RawReplyCommand() {
        int feature = 0x40;
        byte[] key_bits = new byte[]{(byte) feature};
        byte[] length_bits = new byte[]{0x00};
        setSpec(new FeatureSpec(key_bits, length_bits, null));
    }

    @Override
    public byte[] parse(
            PairingResponse response) throws CommandException {
        byte[] value_bits;
        try {
            // Only the getData call is guarded: an exception from it is printed and rethrown as a
            // new CommandException, while whatever array it returns, empty or not, goes straight
            // back.
            value_bits = response.getData();
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommandException();
        }
        return value_bits;
    }
}
