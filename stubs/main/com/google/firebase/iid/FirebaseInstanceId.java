/*
 * Stand-in for Firebase's FirebaseInstanceId: reports the registration token that the last
 * NEW_TOKEN intent brought to the messaging service (null before any).
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private volatile String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }

    /** Called by the stand-in FirebaseMessagingService with a new token. */
    public void setToken(String token) {
        this.token = token;
    }
}
