/*
 * Requests key 0x17 with no data under a timeout of 40 * 1000 and reads a value given in tenths
 * from the reply.
 */
package R;

import app.bytes.ByteUtils;
import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;

/* Protocol command for reading a value in tenths with an extended timeout
 */
public class TimedTenthsCommand extends PairingRequest {
    public TimedTenthsCommand() {
        int feature = 0x17;
        byte[] key_bits = new byte[]{(byte) feature};
        byte[] length_bits = new byte[]{0x00};
        setSpec(new FeatureSpec(key_bits, length_bits, null));
        setTimeout((40 * 1000));
    }

    @Override
    public Double parse(
            PairingResponse response) {
        int integer = ByteUtils.bytesToShort(response.getData());
        // Casting to double before dividing keeps the fraction: a raw 215 gives 21.5, where
        // integer division would give 21.
        return ((double) integer / 10);
    }
}
