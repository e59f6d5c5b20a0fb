// Stand-in for a Firebase Cloud Messaging message (not served here): a run or a test makes one.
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

    private final Notification notification;
    private final Map<String, String> data;

    // A null body means no notification part; a null data map reads back as an empty one.
    public RemoteMessage(String notificationBody, Map<String, String> data) {
        this.notification = notificationBody == null ? null : new Notification(notificationBody);
        this.data = data == null ? new HashMap<String, String>() : data;
    }

    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        return data;
    }
}
