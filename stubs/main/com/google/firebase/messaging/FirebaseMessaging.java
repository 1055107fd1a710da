/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging: keeps the topics this app is
 * subscribed to, which FirebaseMessagingService checks before it hands on a topic message.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public final Set<String> topics = Collections.synchronizedSet(new HashSet<String>());

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /**
     * This only records the topic locally, whereas the library also subscribes with the messaging
     * server.
     */
    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }
}
