/*
 * Requests key 0x42 with no data under a timeout of 10 * 1000 and returns the reply data array as
 * it comes.
 */
package R;

import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;
import exceptions.CommandException;

/* Protocol command for reading raw data with an extended timeout
 */
public class TimedEchoCommand extends PairingRequest {
    public TimedEchoCommand() {
        int feature = 0x42;
        byte[] key_bits = new byte[]{(byte) feature};
        byte[] length_bits = new byte[]{0x00};
        setSpec(new FeatureSpec(key_bits, length_bits, null));
        setTimeout((10 * 1000));
    }

    @Override
    public byte[] parse(
            PairingResponse response) throws CommandException {
        byte[] data_bits;
        try {
            // Only getData is guarded: its exception is printed and rethrown as a new
            // CommandException, while any array it returns, empty included, is passed back as is.
            data_bits = response.getData();
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommandException();
        }
        return data_bits;
    }
}
