/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: a push message built from the extras of
 * the intent that delivered it.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    /** The message's data: the string extras less the ones the transport adds ("from", google.*, gcm.*). */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            // Unlike the library's getData, this keeps "message_type" and "collapse_key" in the
            // data.
            if (!key.equals("from") && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && extras.get(key) instanceof String) {
                data.put(key, extras.getString(key));
            }
        }
        return data;
    }
}
