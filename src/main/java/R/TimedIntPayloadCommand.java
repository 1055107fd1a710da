/*
 * Sends key 0x46 with an int encoded by ByteUtils.intToBigIntegerBytes, waits with a timeout of 35
 * * 1000, and returns the reply data array as it comes.
 */
package R;

import app.bytes.ByteUtils;
import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;
import exceptions.CommandException;

/* Protocol command for writing an integer value and reading raw data with an extended timeout
 */
public class TimedIntPayloadCommand extends PairingRequest {
    public TimedIntPayloadCommand(int value) {
        int feature = 0x46;
        byte[] key_bits = new byte[]{(byte) feature};
        byte[] data = ByteUtils.intToBigIntegerBytes(value);
        // The payload length is not fixed; the length byte is taken from whatever array
        // intToBigIntegerBytes returns, keeping its low eight bits.
        byte size = (byte) data.length;
        byte[] length_bits = new byte[]{size};
        setSpec(new FeatureSpec(key_bits, length_bits, data));
        setTimeout((35 * 1000));
    }

    @Override
    public byte[] parse(
            PairingResponse response) throws CommandException {
        byte[] value_bits;
        try {
            // An exception from getData is printed and rethrown as a new CommandException.
            value_bits = response.getData();
        } catch ( Exception e ) {
            e.printStackTrace();
            throw new CommandException();
        }
        return value_bits;
    }
}
