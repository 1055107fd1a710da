/*
 * Sends key 41 with the caller's code as its one data byte, and accepts any reply without reading
 * it.
 */
package R;

import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;

/* Protocol command for writing a byte value
 */
public class FlagByteCommand extends PairingRequest {
    /**
     * off and on are per-instance constants 0x00 and 0x01 that callers may pass as code; the
     * constructor does not check code against them.
     */
    public final byte off = 0x00;
    public final byte on = 0x01;

    public FlagByteCommand(byte code) {
        int feature = 41;
        byte[] key_bits = new byte[]{(byte) feature};
        byte[] length_bits = new byte[]{0x01};
        setSpec(new FeatureSpec(key_bits, length_bits, new byte[]{code}));
    }

    @Override
    public Boolean parse(
            PairingResponse response) {
        return true;
    }
}
