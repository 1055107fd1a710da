/*
 * Sends key 0x20 with the caller's byte as its one data byte and reads a value given in tenths
 * from the reply.
 */
package R;

import app.bytes.ByteUtils;
import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;

/* Protocol command for writing a byte and reading a value in tenths
 */
public class TenthsByteCommand extends PairingRequest {
    public TenthsByteCommand(byte code) {
        int feature = 0x20;
        byte[] key_bits = new byte[]{(byte) feature};
        byte[] length_bits = new byte[]{0x01};
        setSpec(new FeatureSpec(key_bits, length_bits, new byte[]{code}));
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
