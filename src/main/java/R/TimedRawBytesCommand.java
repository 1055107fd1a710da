/*
 * Requests key 0x41 with no data under a timeout of 45 * 1000 and returns the reply data array as
 * it comes.
 */
package R;

import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;
import exceptions.CommandException;

/* Protocol command for reading raw data with an extended timeout
 */
public class TimedRawBytesCommand extends PairingRequest {
    public TimedRawBytesCommand() {
        int feature = 0x41;
        byte[] feature_byte = new byte[]{(byte) feature};
        byte[] size_bits = new byte[]{0x00};
        setSpec(new FeatureSpec(feature_byte, size_bits, null));
        setTimeout((45 * 1000));
    }

    @Override
    public byte[] parse(
            PairingResponse response) throws CommandException {
        byte[] value_byte;
        try {
            // Only getData is guarded: its exception is printed and rethrown as a new
            // CommandException, while any array it returns, empty included, is passed back as is.
            value_byte = response.getData();
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommandException();
        }
        return value_byte;
    }
}
