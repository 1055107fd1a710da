package app.model;

import java.security.PublicKey;

// this class holds a payload together with a public key
public class KeyedPayload {

    protected byte[] payload;
    protected PublicKey publicKey;

    /**
     * Stores the caller's array and key as given; getPayload returns that same array, so later
     * changes to it show through.
     */
    public KeyedPayload(byte[] payload, PublicKey publicKey) {
        this.payload = payload;
        this.publicKey = publicKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public byte[] getPayload() {
        return payload;
    }
}
