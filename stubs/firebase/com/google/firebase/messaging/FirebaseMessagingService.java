/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which is not served here. It
 * holds only what MyFireBaseMessagingService uses. A push is delivered by starting the service: the
 * start intent's extras become the RemoteMessage's data (keys starting with "gcm.notification."
 * fill its notification), and onMessageReceived is called. An intent with the action
 * NEW_TOKEN_ACTION and the extra "token" calls onNewToken instead.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public static final String NEW_TOKEN_ACTION = "com.google.firebase.messaging.NEW_TOKEN";

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
            if (NEW_TOKEN_ACTION.equals(intent.getAction())) {
                onNewToken(extras.getString("token"));
            } else {
                Map<String, String> data = new HashMap<>();
                Map<String, String> notification = new HashMap<>();
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    if (key.startsWith(RemoteMessage.NOTIFICATION_PREFIX)) {
                        notification.put(key.substring(RemoteMessage.NOTIFICATION_PREFIX.length()), String.valueOf(value));
                    } else if (!"from".equals(key)) {
                        data.put(key, String.valueOf(value));
                    }
                }
                onMessageReceived(new RemoteMessage(extras.getString("from"), data, notification));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
