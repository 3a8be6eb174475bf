// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage: a push
// message's data and optional notification body; the real library needs a FirebaseApp and a
// reachable Firebase server.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    public static class Notification {

        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    private final Map<String, String> data;
    private final Notification notification;

    /** Stand-in constructor: data is kept as given (a null one becomes empty); a null body means no notification. */
    public RemoteMessage(Map<String, String> data, String notificationBody) {
        this.data = data == null ? new HashMap<>() : data;
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
    }

    /** The message's data map itself, not a copy. */
    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }
}
