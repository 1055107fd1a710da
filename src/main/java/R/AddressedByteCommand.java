/*
 * Builds a two-byte payload under key 0x55: first the type field of the given ProtocolCode, then
 * the caller's byte, with a length byte of 2 that matches it.
 */
package R;

import model.ProtocolCode;
import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;

/* Protocol command for writing a protocol code type followed by a byte
 */
public class AddressedByteCommand extends PairingRequest {

    public AddressedByteCommand(ProtocolCode pcode, byte b) {
        int feature = 0x55;
        byte[] key_bits = new byte[]{(byte) feature};
        byte[] length_bits = new byte[]{(byte) 2};
        byte[] data = new byte[2];
        // The cast keeps only the low eight bits of pcode.type, so a type of 258 would be sent as
        // 2.
        data[0] = (byte) (pcode.type);
        data[1] = b;
        setSpec(new FeatureSpec(key_bits, length_bits, data));
    }

    @Override
    public Boolean parse(
            PairingResponse response) {
        return true;
    }
}
