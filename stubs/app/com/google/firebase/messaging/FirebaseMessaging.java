// Stand-in for Firebase Cloud Messaging. The served versions need AndroidX and a Firebase
// project, and there is no push server, so this plain stand-in only remembers the topics in
// memory.
package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;
    private final Set<String> topics = new HashSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null)
            instance = new FirebaseMessaging();
        return instance;
    }

    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }
}
