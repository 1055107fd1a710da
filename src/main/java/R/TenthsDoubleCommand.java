/*
 * Requests key 0x11 with no data and reads a value given in tenths from the reply.
 */
package R;

import app.bytes.ByteUtils;
import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;

/* Protocol command for reading a double value into tenths decimal format
 */
public class TenthsDoubleCommand extends PairingRequest {
    public TenthsDoubleCommand() {
        int cmd = 0x11;
        byte[] key_bits = new byte[]{(byte) cmd};
        byte[] length_bits = new byte[]{0x00};
        setSpec(new FeatureSpec(key_bits, length_bits, null));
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
