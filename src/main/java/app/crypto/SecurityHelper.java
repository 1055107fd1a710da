/*
 * Stateless crypto helpers: X.509 parsing and CA checking, SHA256withECDSA verification, secp256r1
 * keys, 64-byte X||Y public key encoding, ECDH, truncated SHA-256, AES wrapping of a 16-byte
 * session key, and AES-GCM with a 6-byte tag. encodeRawPublicKey and encodeFixed64 emit the
 * 64-byte form that decodePublicKey reads back, and ecdhSecret pairs such a peer key with a local
 * private key. encryptGcm and decryptGcm both build their associated data with buildAad, so both
 * ends must supply identical aad, ctr, modelId and header. Most methods catch every exception,
 * print it and return null or false. The EC, ECDH and AES paths need the "SC" provider registered.
 */
package app.crypto;

import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.bytes.ByteUtils;

public class SecurityHelper {

    /**
     * Log tag used by encryptSessionKey and runGcmSelfTest; the key-encoding methods log under
     * "SEC" instead.
     */
    protected static final String TAG = "a";

    public SecurityHelper()
    {}

    /**
     * Parses one DER or PEM X.509 certificate from cerData. On any parsing failure the exception
     * is printed and null is returned, so callers must null-check before passing the result to
     * verifyCertificate or certToPem.
     */
    public X509Certificate parseCertificate(byte[] cerData)
    {
        X509Certificate x509Certificate = null;

        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream stream = new ByteArrayInputStream(cerData);
            x509Certificate = (X509Certificate)factory.generateCertificate(stream);
            // Closing a ByteArrayInputStream has no effect, so skipping it on the failure path
            // leaks nothing.
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return x509Certificate;
    }

    /**
     * Checks an ECDSA signature over signedData using SHA-256. The JCA SHA256withECDSA algorithm
     * expects the DER-encoded (r,s) form, so a raw 64-byte r||s signature fails. Any exception,
     * such as a wrong key type or a malformed signature, yields false, the same as a mismatch.
     */
    public boolean verifySignature(byte[] signedData, byte[] signature, PublicKey puk)
    {
        try {
            // setup ecdsa for verification
            Signature ecdsa = Signature.getInstance("SHA256withECDSA");
            ecdsa.initVerify(puk);

            // verify signed data
            ecdsa.update(signedData);
            boolean isValid = ecdsa.verify(signature);
            return isValid;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Loads the CA certificate from a raw resource. It then requires both that cert was signed by
     * that CA's key and that the current time lies within cert's validity period; any failure
     * returns false.
     */
    public boolean verifyCertificate(Context ctx, X509Certificate cert)
    {
        // get cert information
        // by opening bytearray of resource certificate
        Resources res = ctx.getResources();
        // openRawResource sits outside the try, so a missing resource throws
        // Resources.NotFoundException to the caller instead of returning false.
        InputStream is = res.openRawResource(2131689472);
        boolean bVer = true;

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate ca_cert = (X509Certificate) cf.generateCertificate(is);

            // A signature that doesn't match the CA key throws here, and the catch turns that into
            // false before the date check runs.
            cert.verify(ca_cert.getPublicKey());

            // Uses the device clock, so an expired or not-yet-valid certificate fails even with a
            // good signature.
            cert.checkValidity();
            is.close();
        } catch (Exception e) {
            bVer = false;
            e.printStackTrace();
            // The stream is closed on the failure path too; an error from that close is ignored
            // because the result is already false.
            try {
                is.close();
            } catch (Exception e1) {
                ;
            }
        }

        return bVer;
    }


    /**
     * Wraps the DER encoding in PEM markers. Base64.DEFAULT breaks lines every 76 characters and
     * ends with a newline, so the END marker starts on its own line. Returns null if encoding
     * fails.
     */
    public String certToPem(X509Certificate x509certificate)
    {
        StringWriter writer = new StringWriter();

        try {
            String encoded = Base64.encodeToString(x509certificate.getEncoded(), Base64.DEFAULT);
            writer.write("-----BEGIN CERTIFICATE-----\n");
            writer.write(encoded);
            writer.write("-----END CERTIFICATE-----\n");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return writer.toString();
    }

    //---- EC

    public KeyPair generateEcKeyPair()
    {
        // Generates a fresh P-256 (secp256r1) key pair through the SC provider; kp stays null if
        // the provider or curve is unavailable.
        KeyPair kp = null;

        try {
            ECGenParameterSpec ecsp = new ECGenParameterSpec("secp256r1");
            KeyPairGenerator ecgen = KeyPairGenerator.getInstance("EC", "SC");

            ecgen.initialize(ecsp);
            kp = ecgen.generateKeyPair();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return kp;
    }

    /**
     * Turns a 64-byte X||Y public key, as encodeRawPublicKey produces, into an ECPublicKey on
     * secp256r1. Unlike most methods here it throws instead of returning null, and decodePoint
     * rejects input of the wrong length or not on the curve.
     */
    public PublicKey decodePublicKey(byte[] puk_b) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException
    {
        byte[] puk = new byte[puk_b.length + 1];

        // add uncompress flag
        puk[0] = 4;
        // Copies X||Y after the prefix, so 64 input bytes give a 65-byte puk: the 0x04 prefix,
        // then 32 bytes of X, then 32 bytes of Y.
        for (int i = 0; i < puk_b.length; i++) {
            puk[i + 1] = puk_b[i];
        }

        KeyFactory keyfact = KeyFactory.getInstance("EC", "SC");
        org.spongycastle.jce.spec.ECParameterSpec ecsp = org.spongycastle.jce.ECNamedCurveTable.getParameterSpec("secp256r1");
        org.spongycastle.math.ec.ECPoint point = ecsp.getCurve().decodePoint(puk);

        org.spongycastle.jce.spec.ECPublicKeySpec ecpubSpec = new org.spongycastle.jce.spec.ECPublicKeySpec(point, ecsp);
        ECPublicKey pubk = (ECPublicKey) keyfact.generatePublic(ecpubSpec);

        return pubk;
    }

    /**
     * Writes the key's affine X and Y as two big-endian 32-byte fields, 64 bytes in total, which
     * is the layout decodePublicKey reads.
     */
    public byte[] encodeRawPublicKey(ECPublicKey puk)
    {
        BigInteger pukX = puk.getW().getAffineX();
        BigInteger pukY = puk.getW().getAffineY();
        byte[] x, y, xy;

        x = pukX.toByteArray();
        y = pukY.toByteArray();

        int xLength = x.length;
        int yLength = y.length;
        int xStartIndex = 0;
        int yStartIndex = 0;

        // extract byte array if sign flag is set
        if (x[0] == 0)
        {
            // BigInteger.toByteArray adds a leading zero byte when the top bit is set. For
            // example, a 32-byte X starting with 0x9A becomes 33 bytes, and skipping that byte
            // leaves 32.
            xLength--;
            xStartIndex = 1;
        }
        if (y[0] == 0)
        {
            yLength--;
            yStartIndex = 1;
        }

        // each coordinate takes 32 bytes, a shorter one left-padded with zeros
        xy = new byte[ 64 ];
        // A 31-byte X gives xyWriteIndex 1, leaving xy[0] as a zero pad byte.
        int xyWriteIndex = 32 - xLength;
        for (int i = xStartIndex; i < xStartIndex + xLength; i++)
        {
            xy[ xyWriteIndex++ ] = x[i];
        }
        // Y is aligned to end at byte 63, so a 32-byte Y starts at index 32.
        xyWriteIndex = 64 - yLength;
        for (int i = yStartIndex; i < yStartIndex + yLength; i++)
        {
            xy[ xyWriteIndex++ ] = y[i];
        }
        Log.d("SEC", "X: " + ByteUtils.toIndexedString(x));
        Log.d("SEC", "Y: " + ByteUtils.toIndexedString(y));
        Log.d("SEC", "XY: " + ByteUtils.toIndexedString(xy));
        Log.d("SEC", "-----------");

        return xy;
    }

    /**
     * Produces the same 64-byte X||Y layout as encodeRawPublicKey but drops the first byte only
     * when a coordinate exceeds 32 bytes. P-256 coordinates are below 2^256, so that dropped byte
     * is always the sign byte and both methods give identical output.
     */
    public byte[] encodeFixed64(ECPublicKey puk)
    {
        BigInteger pukX = puk.getW().getAffineX();
        BigInteger pukY = puk.getW().getAffineY();
        byte[] x, y, xy;

        x = pukX.toByteArray();
        y = pukY.toByteArray();

        int xSrcStartIndex = 0;
        int ySrcStartIndex = 0;

        xy = new byte[64];
        int xyWriteIndex;

        if ( x.length > 32 ) {
            xSrcStartIndex = 1;
        }
        // left-pad a coordinate shorter than 32 bytes with zeros
        xyWriteIndex = 32 - (x.length - xSrcStartIndex);
        for (int i = xSrcStartIndex; i < x.length; i++)
        {
            xy[ xyWriteIndex++ ] = x[i];
        }

        if ( y.length > 32 ) {
            ySrcStartIndex = 1;
        }
        // Y is placed the same way, offset by 32: a 31-byte Y starts writing at index 33.
        xyWriteIndex = 64 - (y.length - ySrcStartIndex);
        for (int i= ySrcStartIndex; i < y.length; i++)
        {
            xy[ xyWriteIndex++ ] = y[i];
        }

        Log.d("SEC", "X: " + ByteUtils.toIndexedString(x));
        Log.d("SEC", "Y: " + ByteUtils.toIndexedString(y));
        Log.d("SEC", "XY: " + ByteUtils.toIndexedString(xy));
        Log.d("SEC", "-----------");

        return xy;
    }

    /**
     * Runs a single ECDH phase between the local private key and the peer public key; for P-256
     * the secret is the 32-byte shared X coordinate. Keys on different curves throw, leaving sec
     * null.
     */
    public byte[] ecdhSecret(PublicKey puk, PrivateKey prk)
    {
        byte[] sec = null;
        try {
            KeyAgreement ecdh = KeyAgreement.getInstance("ECDH", "SC");
            ecdh.init( prk );
            // true marks this as the last phase, which two-party ECDH needs before generateSecret.
            ecdh.doPhase(puk, true);
            sec = ecdh.generateSecret();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sec;
    }

    /**
     * Returns the first 8 of the 32 SHA-256 digest bytes, or null if an exception occurs.
     */
    public byte[] sha256Truncate8(byte[] in)
    {
        byte[] hash = null;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] sha256Hash = digest.digest(in);
            hash = new byte[8];
            System.arraycopy(sha256Hash, 0, hash, 0, hash.length);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return hash;
    }

    /**
     * Same as sha256Truncate8 but keeps the first 16 bytes, the size of an AES-128 key.
     */
    public byte[] sha256Truncate16(byte[] in)
    {
        byte[] out = null;

        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] hash = sha256.digest(in);

            out = new byte[16];
            System.arraycopy(hash, 0, out, 0, out.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Forms a 16-byte session key, salt[0..7] followed by nd[0..7], and encrypts it as one AES
     * block under lk, which must be 16, 24 or 32 bytes. salt and nd each need at least 8 bytes, or
     * arraycopy throws and null is returned.
     */
    public byte[] encryptSessionKey(byte[] lk, byte[] nd, byte[] salt)
    {
        byte[] sk = null;
        byte[] sk_crypted = null;
        SecretKeySpec key = null;
        Cipher cipher = null;

        try {

            sk = new byte[16];

            // build session key with sk=salt||nd
            System.arraycopy(salt, 0, sk, 0, 8);
            System.arraycopy(nd, 0, sk, 8, 8);

            // crypt session key
            key = new SecretKeySpec(lk, "AES" );
            cipher = Cipher.getInstance("AES/ECB/NoPadding", "SC");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            sk_crypted = cipher.update(sk);


            Log.d(TAG, "sessionKeyCrypted: " + ByteUtils.toHexString(sk_crypted));

        } catch (Exception e) {
            e.printStackTrace();
        }

        return sk_crypted;
    }

    /**
     * Returns 8 bytes from a new SecureRandom, the length encryptSessionKey reads from its salt
     * argument.
     */
    public byte[] generateRandomBytes()
    {
        SecureRandom sr = null;
        byte[] salt = null;

        try {
            sr = new SecureRandom();
            salt = new byte[8];
            sr.nextBytes(salt);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return salt;
    }

    /**
     * Behaves exactly like generateRandomBytes: 8 fresh SecureRandom bytes, or null if an
     * exception occurs.
     */
    public byte[] generateSessionSalt()
    {
        byte[] salt = null;
        SecureRandom sr = null;

        try {
            sr = new SecureRandom();
            salt = new byte[8];
            sr.nextBytes(salt);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return salt;
    }

    /**
     * Authenticates and decrypts ct, which must end with the 6-byte (48-bit) tag; the whole nd
     * array is the IV. For example, 22 bytes of ct yield 16 bytes of plaintext. A tag or AAD
     * mismatch makes doFinal throw, and null is returned instead of any plaintext.
     */
    public byte[] decryptGcm(byte[] ct, byte[] key, byte[] aad, int ctr, byte[] modelId, byte[] header, byte[] nd) {
        byte[] pt = null;
        int tagLen = 6; // gcm tag length in bytes
        byte[] adata;
        Cipher cipher = null;

        try {
            cipher = Cipher.getInstance("AES/GCM/NoPadding", "SC");
            GCMParameterSpec gcm = new GCMParameterSpec(tagLen * 8, nd, 0, nd.length);
            SecretKeySpec ks = new SecretKeySpec(key, "AES");

            cipher.init(Cipher.DECRYPT_MODE, ks, gcm);
            // The result must match the sender's buildAad bytes exactly, or authentication fails.
            adata = buildAad(aad, ctr, modelId, header);

            // GCM needs the AAD after init and before any ciphertext is processed.
            cipher.updateAAD(adata);

            byte[] cOut = cipher.doFinal(ct);
            pt = cOut;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return pt;
    }


    /**
     * Mirrors decryptGcm: the output is ciphertext followed by the 6-byte tag, so 16 bytes of pt
     * give 22 bytes. GCM requires that a key and nd pair never encrypt two different messages.
     */
    public byte[] encryptGcm(byte[] pt, byte[] key, byte[] aad, int ctr, byte[] modelId, byte[] header, byte[] nd) {
        byte[] ct = null;
        int tagLen = 6; // gcm tag length in bytes
        byte[] adata;
        Cipher cipher = null;

        try {
            cipher = Cipher.getInstance("AES/GCM/NoPadding", "SC");
            AlgorithmParameterSpec gcm = new GCMParameterSpec(tagLen * 8, nd, 0, nd.length);
            SecretKeySpec ks = new SecretKeySpec(key, "AES");

            cipher.init(Cipher.ENCRYPT_MODE, ks, gcm);
            adata = buildAad(aad, ctr, modelId, header);

            cipher.updateAAD(adata);
            byte[] cOut;

            // A null pt still authenticates the AAD and returns only the 6-byte tag.
            if (pt == null) {
                cOut = cipher.doFinal();
            } else {
                cOut = cipher.doFinal(pt);
            }

            ct = cOut;


        } catch (Exception e) {
            e.printStackTrace();
        }
        return ct;
    }

    /**
     * Runs a known-answer pass of the provider's GCM: it decrypts ct plus tag, then encrypts pt
     * under the same key, IV and AAD. Both results are only logged and never compared; a tag
     * failure shows up only as a printed exception.
     */
    public void runGcmSelfTest()
    {
        byte[] ct;
        byte[] cto;
        byte[] pt;
        byte[] nd;
        byte[] key;
        byte[] hai;

        try {
            key = ByteUtils.fromHexString("af2904e234458af8ce0d616866c981fc");
            nd = ByteUtils.fromHexString("ef6381fdeb7877845f46edcd");
            hai = ByteUtils.fromHexString("41946f4a8304875ab3db0dec08d6c990");
            cto = ByteUtils.fromHexString("ac8af4dc584da9a6");
            pt = ByteUtils.fromHexString("13836338abcfc03b89dd93f1dd691b01");
            ct = ByteUtils.fromHexString("b13b49e06b9e615a86d4c17ac10da212");

            SecretKeySpec ks = new SecretKeySpec(key, "AES");

            // ciphertext followed by the tag
            byte[] cOut = new byte[ct.length + cto.length];
            System.arraycopy(ct, 0, cOut, 0, ct.length);
            System.arraycopy(cto, 0, cOut, ct.length, cto.length);

            Log.d(TAG, "ptPlusTag: " + ByteUtils.toHexString(cOut));
            byte[] adataBei = hai;

            // Unlike encryptGcm and decryptGcm, this uses an 8-byte tag to match the 8-byte cto.
            int tagLen = 8;

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", "SC");

            AlgorithmParameterSpec gcmParamBei = new GCMParameterSpec(tagLen * 8, nd, 0, nd.length);
            cipher.init(Cipher.DECRYPT_MODE, ks, gcmParamBei);

            cipher.updateAAD(adataBei);

            cOut = cipher.doFinal(cOut);

            Log.d(TAG, "calculated Pt: " + ByteUtils.toHexString(cOut));

            cipher = Cipher.getInstance("AES/GCM/NoPadding", "SC");

            cipher.init(Cipher.ENCRYPT_MODE, ks, gcmParamBei);

            cipher.updateAAD(adataBei);

            byte[] pOut = cipher.doFinal(pt);

            Log.d(TAG, "calculated Ct: " + ByteUtils.toHexString(pOut));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lays out header[0], then all of aad, then the single byte from ByteUtils.intToBytesLE(ctr,
     * 1), then modelId. For example, a 4-byte aad and 2-byte modelId give 8 bytes: header at 0,
     * aad at 1..4, ctr at 5, modelId at 6..7. header needs at least one byte, and only its first
     * byte is used.
     */
    protected byte[] buildAad(byte[] aad, int ctr, byte[] modelId, byte[] header)
    {
        byte[] adata = new byte[aad.length + 2 + modelId.length];
        System.arraycopy(header, 0, adata, 0, 1);
        System.arraycopy(aad, 0, adata, 1, aad.length);
        System.arraycopy(ByteUtils.intToBytesLE(ctr, 1), 0, adata, aad.length + 1, 1);
        System.arraycopy(modelId, 0, adata, aad.length + 2, modelId.length);
        return adata;
    }

    public String getAndroidId(Context ctx)
    {
        String androidId = null;

        // Reads the value through ctx's content resolver on every call; nothing is cached.
        androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        return androidId;
    }
}
