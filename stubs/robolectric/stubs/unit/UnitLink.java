/*
 * Stand-in for the climate unit's end of one link, whatever carries it: binary frames
 * [cmd][len][payload] in, the frames to send back out. It acks and joins request fragments, answers
 * [00][len][cmd][status][data] or in parts [cmd][len][count][index][status][data] (each part after
 * the app's ack), pushes [61][08][state] when a command changed the state or read it (0x28, 0x31),
 * runs the pairing (0x34-0x39, 0x44, 0x45) and then AES-GCM frames
 * [cmd|80][len][ciphertext][6-byte tag][counter LE], answering a stale counter with WrongCC.
 */
package stubs.unit;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.engines.AESEngine;
import org.spongycastle.crypto.modes.GCMBlockCipher;
import org.spongycastle.crypto.params.AEADParameters;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.util.BigIntegers;

class UnitLink {

    private static final int WRONG_CC = 2;
    /** Requests that RequestManager always sends in fragments: flagged ones, or longer than a frame. */
    private static final List<Integer> FRAGMENTED = Arrays.asList(0x05, 0x07, 0x34, 0x59);

    private final ClimateUnit unit;
    private final LinkedList<byte[]> replyParts = new LinkedList<>();
    private ByteArrayOutputStream requestParts;
    private boolean encrypted;
    private byte[] appKey, secret, signed, userHash, longTermKey, appRandom, unitRandom, ivHead, key, nextKey;
    private int slot, counter;

    UnitLink(ClimateUnit unit) {
        this.unit = unit;
    }

    /** Size of the frame whose first two bytes these are. */
    synchronized int frameSize(int head, int length) {
        return (key != null && (head & 0x80) != 0 ? 12 : 2) + (length & 0xFF);
    }

    synchronized List<byte[]> receive(byte[] frame) {
        List<byte[]> out = new ArrayList<>();
        encrypted = key != null && (frame[0] & 0x80) != 0;
        int cmd = frame[0] & (encrypted ? 0x7F : 0xFF);
        int length = frame[1] & 0xFF;
        byte[] in = Arrays.copyOfRange(frame, 2, 2 + length + (encrypted ? 6 : 0));
        if (encrypted) {
            int frameCounter = ClimateUnit.intLE(frame, length + 8, 4);
            in = gcm(false, cmd, in, frameCounter);
            if (in == null)
                return out;
            if (frameCounter <= counter) {
                requestParts = null;
                if (cmd != 0)
                    answer(out, cmd, concat(new byte[]{WRONG_CC}, ClimateUnit.le(counter)));
                return out;
            }
            counter = frameCounter;
        }
        if (cmd == 0) {
            // the app's ack of a reply part
            if (!replyParts.isEmpty())
                out.add(encode(replyParts.remove()));
            return out;
        }
        if (FRAGMENTED.contains(cmd)) {
            if (in[1] == 0)
                requestParts = new ByteArrayOutputStream();
            requestParts.write(in, 2, in.length - 2);
            if (in[1] < in[0] - 1) {
                out.add(encode(new byte[]{0, 2, (byte) cmd, 0}));
                return out;
            }
            in = requestParts.toByteArray();
        }
        byte[] reply;
        synchronized (unit) {
            byte[] before = unit.state.clone();
            reply = pairing(cmd, in);
            if (reply == null)
                reply = unit.command(cmd, in);
            // the event goes before the reply, so that no request of the app crosses it
            if (!Arrays.equals(before, unit.state) || cmd == 0x28 || cmd == 0x31) {
                byte[] event = {0x61, 8, 0, 0, 0, 0, 0, 0, 0, 0};
                System.arraycopy(unit.state, 0, event, 2, 8);
                out.add(encode(event));
            }
        }
        answer(out, cmd, reply);
        if (nextKey != null) {
            key = nextKey;
            nextKey = null;
            counter = 0;
        }
        return out;
    }

    /** Commands that belong to this link's pairing and session; null for the others. */
    private byte[] pairing(int cmd, byte[] in) {
        try {
            switch (cmd) {
                case 0x34: appKey = in; return ClimateUnit.reply();
                case 0x35: return ClimateUnit.reply(unit.certificate());
                case 0x36: return ClimateUnit.reply(unit.sign(signed));
                case 0x37:
                    KeyPair pair = ClimateUnit.newKey();
                    ECPublicKey own = (ECPublicKey) pair.getPublic();
                    ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOf(appKey, 32)), new BigInteger(1, Arrays.copyOfRange(appKey, 32, 64)));
                    KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
                    agreement.init(pair.getPrivate());
                    agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, own.getParams())), true);
                    secret = agreement.generateSecret();
                    // what the app verifies: both keys as SecurityHelper.encodeRawPublicKey writes them
                    signed = concat(raw(own.getW().getAffineX()), raw(own.getW().getAffineY()), raw(point.getAffineX()), raw(point.getAffineY()));
                    return ClimateUnit.reply(concat(BigIntegers.asUnsignedByteArray(32, own.getW().getAffineX()), BigIntegers.asUnsignedByteArray(32, own.getW().getAffineY())));
                case 0x38:
                    appRandom = in;
                    unitRandom = new byte[8];
                    new SecureRandom().nextBytes(unitRandom);
                    return ClimateUnit.reply(unitRandom);
                case 0x39:
                    ivHead = in;
                    Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
                    aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(longTermKey, "AES"));
                    nextKey = aes.doFinal(concat(unitRandom, appRandom));
                    return ClimateUnit.reply();
                case 0x40: return ClimateUnit.reply(secret);
                case 0x41: return ClimateUnit.reply(signed);
                case 0x42: return ClimateUnit.reply(longTermKey);
                case 0x44: userHash = in; return ClimateUnit.reply();
                case 0x45:
                    slot = unit.user(userHash, secret == null ? null : Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret), 16));
                    if (slot < 0)
                        return ClimateUnit.error(0);
                    longTermKey = unit.userKey(userHash);
                    return ClimateUnit.reply(ClimateUnit.le(slot));
                case 0x46:
                    if (new BigInteger(in).intValue() != Integer.parseInt(unit.pin))
                        return ClimateUnit.error(0);
                    return ClimateUnit.reply(unit.sign(concat(userHash, unit.serial.getBytes())));
                case 0x47: counter = Math.max(counter, ClimateUnit.intLE(in, 0, 4)); return ClimateUnit.reply();
                default: return null;
            }
        } catch (Exception e) {
            // a step out of order, or a payload that is not a key
            return ClimateUnit.error(0);
        }
    }

    /** [00][len][cmd][status][data] if it fits one frame, else parts sent one per ack. */
    private void answer(List<byte[]> out, int cmd, byte[] reply) {
        int max = encrypted ? 8 : 18;
        replyParts.clear();
        if (reply.length + 1 <= max) {
            out.add(encode(concat(new byte[]{0, (byte) (reply.length + 1), (byte) cmd}, reply)));
            return;
        }
        int chunk = max - 3;
        int count = (reply.length - 1 + chunk - 1) / chunk;
        for (int index = 0; index < count; index++) {
            byte[] data = Arrays.copyOfRange(reply, 1 + index * chunk, Math.min(reply.length, 1 + (index + 1) * chunk));
            replyParts.add(concat(new byte[]{(byte) cmd, (byte) (data.length + 3), (byte) count, (byte) index, reply[0]}, data));
        }
        out.add(encode(replyParts.remove()));
    }

    private byte[] encode(byte[] frame) {
        if (!encrypted)
            return frame;
        counter++;
        byte[] sealed = gcm(true, frame[0], Arrays.copyOfRange(frame, 2, frame.length), counter);
        return concat(new byte[]{(byte) (frame[0] | 0x80), frame[1]}, sealed, ClimateUnit.le(counter));
    }

    /** AES-GCM, 48-bit tag, nonce = IV head + counter LE, AAD = cmd, user hash, slot, serial. */
    private byte[] gcm(boolean seal, int cmd, byte[] in, int frameCounter) {
        try {
            GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
            cipher.init(seal, new AEADParameters(new KeyParameter(key), 48, concat(ivHead, ClimateUnit.le(frameCounter)),
                    concat(new byte[]{(byte) (cmd & 0x7F)}, userHash, new byte[]{(byte) slot}, unit.serial.getBytes())));
            byte[] out = new byte[cipher.getOutputSize(in.length)];
            cipher.doFinal(out, cipher.processBytes(in, 0, in.length, out, 0));
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] raw(BigInteger coordinate) {
        return BigIntegers.asUnsignedByteArray(32, coordinate);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.write(part, 0, part.length);
        return out.toByteArray();
    }
}
