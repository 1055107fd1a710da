/*
 * Sends key 0x45 with one byte cut from an int code and decodes the reply into an Integer;
 * updateByte rebuilds the same spec with a new code so one instance can be sent again with a
 * different byte.
 */
package R;

import app.bytes.ByteUtils;
import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;
import exceptions.CommandException;

/* Protocol command for writing a byte and reading an integer
 */
public class IntByteCommand extends PairingRequest {
    public IntByteCommand(int code) {
        int feature = 0x45;
        byte[] key_bits = new byte[]{(byte) feature};
        byte[] length_bits = new byte[]{0x01};
        // The cast keeps only the low eight bits: code 300 is sent as 44 and -1 as 0xFF.
        setSpec(new FeatureSpec(key_bits, length_bits, new byte[]{(byte) code}));
    }

    @Override
    public Integer parse(
            PairingResponse response) throws CommandException {
        try {
            // Any exception becomes a CommandException with no stack trace printed, rather than
            // the -1 fallback used by the plain integer reads.
            return ByteUtils.bytesToIntLE(response.getData());
        } catch (Exception e) {
            throw new CommandException();
        }
    }

    public void updateByte(
            int code) {
        int feature = 0x45;
        byte[] key_bits = new byte[]{(byte) feature};
        byte[] length_bits = new byte[]{0x01};
        setSpec(new FeatureSpec(key_bits, length_bits, new byte[]{(byte) code}));
    }
}
