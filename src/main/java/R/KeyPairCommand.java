/*
 * Requests key 0x37 with no data under a timeout of 10 * 1000, decodes the reply as a PublicKey
 * and returns it together with the reply bytes in a KeyedPayload.
 */
package R;

import app.model.KeyedPayload;
import app.crypto.SecurityHelper;
import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;
import exceptions.CommandException;

import java.security.PublicKey;

/* Protocol command for reading public key data
 */
public class KeyPairCommand extends PairingRequest {
    public KeyPairCommand() {
        int feature = 0x37;
        byte[] key_bits = new byte[]{(byte) feature};
        byte[] length_bits = new byte[]{0x00};
        setSpec(new FeatureSpec(key_bits, length_bits, null));
        setTimeout((10 * 1000));
    }

    @Override
    public KeyedPayload parse(
            PairingResponse response) throws CommandException {
        try {
            SecurityHelper helper = new SecurityHelper();
            // A decode failure, like any other exception in this block, is printed and turned into
            // a CommandException, so no KeyedPayload is built from bytes that did not decode.
            PublicKey pkey = helper.decodePublicKey(response.getData());
            return new KeyedPayload(response.getData(), pkey);
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommandException();
        }
    }
}
