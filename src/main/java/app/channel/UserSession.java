/*
 * Keeps the stored pairing sessions and the key material of the active one, and encrypts and
 * decrypts payloads through SecurityHelper's GCM calls. init must run first. createSession or
 * restoreSession picks the current entry, setSeeds and setNonceBase supply the randoms and the
 * nonce prefix, and deriveKey turns them into the session key and zeroes the counter. encrypt and
 * decrypt build their nonce from nonceBase and that counter. All sessions persist as one list
 * under a single storage key.
 */
package app.channel;

import android.content.Context;
import android.util.Log;

import app.bytes.ByteUtils;
import app.crypto.SecurityHelper;
import persistence.KeyValueStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserSession {

    protected static final String TAG = "d";

    /**
     * hasSession and restoreSession reload this list from storage on every call.
     */
    protected List sessions;
    protected KeyValueStore storage;

    protected SessionEntry current;

    protected byte[] key;
    /**
     * Counter appended to every nonce; deriveKey and reset set it back to 0.
     */
    protected int cc;
    protected SecurityHelper security;

    protected byte[] appRandom;
    protected byte[] nonceBase;
    protected byte[] deviceRandom;

    /**
     * Neither method changes cc. The counter moves only through incrementCounter, setCounter,
     * reset and deriveKey.
     */
    public byte[] encrypt(byte[] header, byte[] payload) {
        byte[] nonce = getNonce();
        return security.encryptGcm(payload, key, current.modelIdHash, current.ck, current.modelId, header, nonce);
    }

    public byte[] decrypt(byte[] header, byte[] payload) {
        byte[] nonce = getNonce();
        return security.decryptGcm(payload, key, current.modelIdHash, current.ck, current.modelId, header, nonce);
    }

    public boolean deriveKey() {
        if (current.ds == null)
            return false;

        if(current.modelKey == null) {
            // The model key is derived from ds once and stored with the session, so later
            // derivations reuse it.
            current.modelKey = security.sha256Truncate16(current.ds);
            persist();
        }

        // The session key depends on both randoms, so setSeeds or createSession has to supply them
        // first.
        key = security.encryptSessionKey(current.modelKey, appRandom, deviceRandom);

        cc = 0;

        return true;
    }

    public int getCounter() {
        return cc;
    }


    public byte[] getCc() {
        return ByteUtils.intToBytesLE(cc, 4);
    }


    /**
     * The nonce is nonceBase followed by the counter as 4 little-endian bytes. With cc = 258 the
     * tail is 02 01 00 00, and an n-byte base gives n + 4 bytes.
     */
    protected byte[] getNonce() {
        byte[] data = getCc();
        byte[] nnc = new byte[nonceBase.length + data.length];
        System.arraycopy(nonceBase, 0, nnc, 0, nonceBase.length);

        System.arraycopy(data, 0, nnc, nonceBase.length, 4);
        return nnc;
    }

    /**
     * Restarts the counter; the session itself goes on (the PIN step keeps using it), and the unit's
     * WrongCC reply resynchronises the counter.
     */
    public void reset() {
        cc = 0;
    }

    public void incrementCounter() {
        cc += 1;
    }

    /**
     * Must run before any other method, since security, storage and sessions start out null.
     */
    public void init(Context ctx) {
        security = new SecurityHelper();
        storage = new KeyValueStore(ctx);
        load();
    }

    public boolean hasSession(byte[] id) {
        load();
        for (SessionEntry ku : (List<SessionEntry>) sessions) {
            if (Arrays.equals(ku.modelId, id))
                return true;
        }
        return false;
    }

    public boolean isReady() {
        if (current == null)
            return false;
        if (current.ds == null)
            return false;
        if (current.modelKey == null)
            return false;

        return true;
    }

    protected void load() {
        sessions = (ArrayList) storage.get("store_userdata_key", KeyValueStore.StorageLocation.Persistent);
        if (sessions == null)
            sessions = new ArrayList<>();
    }

    /**
     * The key is hashed to 8 bytes and matched, together with id and ck, against the stored
     * entries. On a match, the stored entry, which carries ds and modelKey, becomes current. With
     * no match, current stays the probe entry without ds, so isReady returns false.
     */
    public boolean restoreSession(byte[] id, byte[] key, int ck) {
        byte[] keyHash = security.sha256Truncate8(key);

        load();

        current = new SessionEntry(id, keyHash, ck, null, null);
        if (!sessions.contains(current))
            return false;
        current = (SessionEntry) sessions.get(sessions.indexOf(current));

        Log.d(TAG, "user data: " + current.toString());
        return true;
    }

    /**
     * Adds without checking for an equal entry, then writes the whole list.
     */
    public void storeSession() {
        if (current != null) {
            sessions.add(current);
            persist();
        }
    }


    public void setCounter(int cc) {
        this.cc = cc;
    }


    /**
     * An equal stored entry (same id, password hash and ck) is removed and the list is saved. The
     * new entry lives only in memory until storeSession.
     */
    public void createSession(byte[] sessionUUID, byte[] password, int ck, byte[] ds, byte[] modelKey, byte[] appRandom, byte[] deviceRandom) {
        byte[] keyHash = security.sha256Truncate8(password);
        this.appRandom = appRandom;
        this.deviceRandom = deviceRandom;
        current = new SessionEntry(sessionUUID, keyHash, ck, ds, modelKey);
        if (sessions.contains(current)) {
            sessions.remove(sessions.indexOf(current));
            persist();
        }
    }


    public void setNonceBase(byte[] nonceBase) {
        this.nonceBase = nonceBase;
    }


    public void setSeeds(byte[] appRandom, byte[] deviceRandom) {
        this.appRandom = appRandom;
        this.deviceRandom = deviceRandom;
    }


    protected void persist() {
        storage.put("store_userdata_key", sessions, KeyValueStore.StorageLocation.Persistent);
    }


    protected static class SessionEntry
            implements
            Serializable {
        protected byte[] modelId;
        protected byte[] modelIdHash;
        protected int ck;
        protected byte[] ds;
        protected byte[] modelKey;

        public SessionEntry(byte[] modelId, byte[] keyHash, int ck, byte[] ds, byte[] modelKey) {
            this.modelId = modelId;
            this.modelIdHash = keyHash;
            this.ck = ck;
            this.ds = ds;
            this.modelKey = modelKey;
        }

        /**
         * Equality uses modelId, the key hash and ck only. ds and modelKey are ignored, so a probe
         * without them still finds the stored entry.
         */
        public boolean equals(Object o) {
            if (!(o instanceof SessionEntry))
                return super.equals(o);

            SessionEntry other = (SessionEntry) o;
            if (!(other.ck == ck && Arrays.equals(modelIdHash, other.modelIdHash) && Arrays.equals(modelId, other.modelId)))
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // A constant hash stays consistent with equals, because equal entries always share it.
            return 0;
        }
    }


}
