/*
 * Sends the single key byte 0x28 with a length byte of zero and null data, so the request carries
 * no payload at all.
 */
package R;

import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;

/* Protocol command without payload; the response is always accepted
 */
public class PlainAckCommand extends PairingRequest {
    public PlainAckCommand() {
        int feature = 0x28;
        byte[] key_bits = new byte[]{(byte) feature};
        byte[] length_bits = new byte[]{0x00};
        setSpec(new FeatureSpec(key_bits, length_bits, null));
    }

    @Override
    public Boolean parse(
            PairingResponse response) {
        // The reply is never read, so even empty response data yields true.
        return true;
    }
}
