/*
 * Stand-in for the climate unit itself: one device model that its fronts (TcpFront, BleFront and
 * the cloud's CloudServer) answer from. State, schedule, name, settings and parameters change only
 * through the commands it receives (command()); it also keeps its identity key, makes its
 * certificate (CN = serial, signed by the project's test CA) and remembers the users paired with it.
 */
package stubs.unit;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.util.encoders.Hex;

public class ClimateUnit {

    /** Private key of the test CA whose certificate the app ships as raw/ca_certificate.der. */
    private static final String CA_KEY = "MIGHAgEAMBMGByqGSM49AgEGCCqGSM49AwEHBG0wawIBAQQgkobFXGm1mc/ntxP7BWAtNruziu7dIrzIA/RCbDTp4aWhRANCAAQdvWOp4hw2D6+V5lYDg3BpXpn4IbtXFFpYgPqNrwfuzwBY0XOh4CgpH2iVKdY6dlkfqQLnlzeHb2xKTW1HFyeo";
    private static final int MAX_SETPOINT = 300;

    public final String serial;
    public String name;
    public int firmware = 1;
    public int protocolVersion = 1;
    /** As StateSnapshot reads it: power/timer/lock bits, target and room (BE tenths), mode, fan, swing. */
    public final byte[] state = {0, 0, (byte) 210, 0, (byte) 235, 1, 3, 0};
    /** 14 zones of 7 bytes, as ScheduleUtils reads them; 0xFF = unset. */
    public final byte[] schedule = new byte[98];
    /** Name and value of each setting, sent as SettingListFactory reads them: [n][name][m][value]... */
    public final Map<String, String> settings = new LinkedHashMap<>();
    public final byte[] parameters = new byte[48];
    public boolean mute;
    public long clock;
    public String pin = "12345678";
    public String ssid = "";
    public String password = "";
    public String address = "127.0.0.1";
    public int signal = 4;
    /** CN of the certificate it presents, and whether the test CA signed it (else it signs itself). */
    public String certificateName;
    public boolean certifiedByCa = true;

    private final KeyPair identity;
    private final List<String> users = new ArrayList<>();
    private final Map<String, byte[]> userKeys = new HashMap<>();

    public ClimateUnit(String serial, String name) {
        this.serial = serial;
        this.name = name;
        certificateName = serial;
        Arrays.fill(schedule, (byte) -1);
        identity = newKey();
    }

    /** A fresh P-256 key pair. */
    static KeyPair newKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    byte[] certificate() throws Exception {
        X500Name subject = new X500Name("CN=" + certificateName);
        PrivateKey signer = certifiedByCa
                ? KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(CA_KEY)))
                : identity.getPrivate();
        long now = System.currentTimeMillis();
        return new JcaX509v3CertificateBuilder(certifiedByCa ? new X500Name("CN=Test CA") : subject, BigInteger.valueOf(now),
                new Date(now - 86400000L), new Date(now + 3650 * 86400000L), subject, identity.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(signer)).getEncoded();
    }

    byte[] sign(byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(identity.getPrivate());
        signature.update(data);
        return signature.sign();
    }

    /** The user's slot, 1 up, or -1 if unknown; a key from a new exchange (re)pairs the user. */
    synchronized int user(byte[] userHash, byte[] newKey) {
        String id = Hex.toHexString(userHash);
        if (newKey != null) {
            if (!users.contains(id))
                users.add(id);
            userKeys.put(id, newKey);
        }
        int index = users.indexOf(id);
        return index < 0 ? -1 : index + 1;
    }

    synchronized byte[] userKey(byte[] userHash) {
        return userKeys.get(Hex.toHexString(userHash));
    }

    /** Runs one command of package R on the model; the answer is [status][data...]. */
    public synchronized byte[] command(int cmd, byte[] in) {
        try {
            switch (cmd) {
                case 0x01: return reply(serial.getBytes());
                case 0x03: name = new String(in); return reply();
                case 0x04: return reply(name.getBytes());
                case 0x05: ssid = new String(in); return reply();
                case 0x06: return ssid.isEmpty() ? error(1) : reply(ssid.getBytes());
                case 0x07: password = new String(in); return reply();
                case 0x08: return reply((ssid.isEmpty() ? "" : address).getBytes());
                case 0x09: case 0x26: case 0x27: case 0x28: case 0x31: return reply();
                case 0x10:
                    int target = intLE(in, 0, 2);
                    if (target < minSetpoint(state[5]) || target > MAX_SETPOINT)
                        return error(0);
                    state[1] = (byte) (target >> 8);
                    state[2] = (byte) target;
                    return reply();
                case 0x11: return reply(state[1], state[2]);
                case 0x12: state[5] = in[0]; return reply();
                case 0x14: state[6] = in[0]; return reply();
                case 0x16: state[7] ^= 1; return reply();
                case 0x17: return reply(state[3], state[4]);
                case 0x18: return ssid.isEmpty() ? error(1) : reply(address.getBytes());
                case 0x19: return reply((byte) (minSetpoint(in[0]) >> 8), (byte) minSetpoint(in[0]));
                case 0x20: return reply((byte) (MAX_SETPOINT >> 8), (byte) MAX_SETPOINT);
                case 0x25: return reply((byte) (ssid.isEmpty() ? 0 : 1));
                case 0x32: state[0] ^= 1; return reply();
                case 0x49: return reply(le(protocolVersion));
                case 0x50: return reply(le(ssid.isEmpty() ? 0 : signal));
                case 0x51: return reply((byte) (mute ? 1 : 0));
                case 0x52: mute = in[0] == 1; return reply();
                case 0x53:
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    for (Map.Entry<String, String> setting : settings.entrySet())
                        for (String part : new String[]{setting.getKey(), setting.getValue()}) {
                            byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
                            text.write(bytes.length);
                            text.write(bytes, 0, bytes.length);
                        }
                    return reply(text.toByteArray());
                case 0x54: return reply(parameters);
                case 0x55: parameters[in[0] - 1] = in[1]; return reply();
                case 0x56: clock = new BigInteger(in).longValue(); return reply();
                case 0x58: return reply(schedule);
                case 0x59: System.arraycopy(in, 0, schedule, 0, 98); return reply();
                case 0x5B: state[0] = (byte) (in[0] == 1 ? state[0] | 0x80 : state[0] & 0x7F); return reply();
                case 0x5C: return reply(le(firmware));
                case 0x5D: firmware = intLE(in, 0, 4); return reply();
                default:
                    // 0x13, 0x15, 0x21, 0x23, 0x24, 0x29, 0x30, 0xAA: only TestActivity sends them,
                    // with nothing that tells what they mean
                    return error(0);
            }
        } catch (RuntimeException e) {
            // a payload too short or out of range
            return error(0);
        }
    }

    /** Heating starts at 18.0, the other modes at 16.0, as the app's seek bar does. */
    private static int minSetpoint(byte mode) {
        return mode == 0 ? 180 : 160;
    }

    static byte[] reply(byte... data) {
        byte[] out = new byte[data.length + 1];
        System.arraycopy(data, 0, out, 1, data.length);
        return out;
    }

    static byte[] error(int code) {
        return new byte[]{1, (byte) code};
    }

    static byte[] le(int value) {
        return new byte[]{(byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24)};
    }

    static int intLE(byte[] in, int offset, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--)
            value = value << 8 | in[offset + i] & 0xFF;
        return value;
    }
}
