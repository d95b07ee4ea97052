/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage, which is not served here: the sender,
 * the data map and the notification (title, body) of a push delivered by the stand-in
 * FirebaseMessagingService.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    RemoteMessage(String from, Map<String, String> data, Map<String, String> notification) {
        this.from = from;
        this.data = data;
        this.notification = notification.isEmpty() ? null : new Notification(notification.get("title"), notification.get("body"));
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    /**
     * This holds only title and body, unlike the library's Notification, which also has icon, tag
     * and more.
     */
    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
