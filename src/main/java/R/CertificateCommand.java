/*
 * Requests key 53 with no data, waits with a timeout of 60 * 1000, and turns the reply bytes into
 * an X509Certificate through SecurityHelper.
 */
package R;

import app.crypto.SecurityHelper;
import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;
import exceptions.CommandException;

import java.security.cert.X509Certificate;

/* Protocol command for reading a certificate
 */
public class CertificateCommand extends PairingRequest {
    public CertificateCommand() {
        int feature = 53;
        byte[] key_bits = new byte[]{(byte) feature};
        byte[] length_bits = new byte[]{0x00};
        setSpec(new FeatureSpec(key_bits, length_bits, null));
        setTimeout((60 * 1000));
    }

    @Override
    public X509Certificate parse(
            PairingResponse response) throws CommandException {
        try {
            SecurityHelper helper = new SecurityHelper();
            // Any exception from creating the helper or parsing is printed and replaced by a new
            // CommandException built with no arguments, so the original exception is not passed on
            // to it.
            return helper.parseCertificate(response.getData());
        } catch (Exception e) {
            e.printStackTrace();
            throw new CommandException();
        }
    }
}
