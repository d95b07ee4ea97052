/*
 * Handles Firebase Cloud Messaging callbacks: a refreshed token is stored in LoginSession and
 * passed to DeviceAlivePresenter, and data messages are turned into an intent for BleService.
 * onMessageReceived first asks LoginSession.isServiceEnabled, which may itself rewrite autoupdate
 * flags, and drops every message except DEVICE_ON_OFF while the service is off. The "Type" field
 * then selects which payload fields are copied as extras; some types start no service, and type
 * "N" posts a local notification that opens LandingView instead.
 */
package com.synetia.Utility;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.synetia.Enum.Constant;
import com.synetia.Presenter.DeviceAlivePresenter;
import com.synetia.Services.BleService;
import com.synetia.Ui.LandingView;
import com.synetia.Ui.R;

public class MyFireBaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = MyFireBaseMessagingService.class.getSimpleName();

      @Override
      public void onNewToken(String s){
        super.onNewToken(s);
        //send token to your apps server
        Log.d(TAG, "Refreshed token: " + s);
          sendRegistrationToServer(s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent start_service_intent = null;

        // Only data payloads are handled; a message whose data map is empty does nothing here,
        // even if it has a notification part.
        if (remoteMessage.getData().size() > 0) {
            Log.i("ONOFF", this.getClass().getSimpleName() + " Payload " + remoteMessage.getData());
            Log.i(TAG, "From: " + remoteMessage.getFrom() + " Payload: " + remoteMessage.getData());
            // A data payload without "Type" gets "", which no case below takes, so it is dropped.
            String message_type = remoteMessage.getData().getOrDefault("Type", "");

            LoginSession ls = new LoginSession(this);
            boolean serviceEnabled = ls.isServiceEnabled();
            // DEVICE_ON_OFF passes even when the service is off, so a switch message still reaches
            // BleService.
            if ((!serviceEnabled) && (!message_type.equalsIgnoreCase("DEVICE_ON_OFF"))){
                Log.i("ONOFF", this.getClass().getSimpleName() + "App should be OFF: no push processing...");
                Log.i(TAG, "App should be OFF: no push processing...");
                return;
            }

            start_service_intent = new Intent(this, BleService.class);
            // Every forwarded intent carries the PUSH_NOTIFICATION action and the raw type for
            // BleService to branch on; PING, FR and FLASH carry nothing else.
            start_service_intent.setAction(Constant.PUSH_NOTIFICATION);
            start_service_intent.putExtra("type", message_type);

            switch (message_type) {
                case "ESL":
                    // Missing payload keys come through as null extras; only esl_data_version is
                    // skipped when absent.
                    start_service_intent.putExtra("user_id", remoteMessage.getData().get("user_id"));
                    start_service_intent.putExtra("esl_id", remoteMessage.getData().get("esl_id"));
                    start_service_intent.putExtra("mac", remoteMessage.getData().get("mac"));
                    start_service_intent.putExtra("ack_callback_url", remoteMessage.getData().get("ack_callback_url"));
                    String esl_data_version = remoteMessage.getData().get("esl_data_version");
                    if (esl_data_version != null) {
                        start_service_intent.putExtra("esl_data_version", esl_data_version);
                    }
                    start_service_intent.putExtra("esl_data", remoteMessage.getData().get("esl_data"));
                    break;
                case "DH":
                    start_service_intent.putExtra("email", remoteMessage.getData().get("Email"));
                    start_service_intent.putExtra("duration", remoteMessage.getData().get("Duration"));
                    start_service_intent.putExtra("battery_status", remoteMessage.getData().get("Battery_status"));
                    break;
                case "HC":
                    // HC, N, BG and any unknown type clear the intent, so no service is started
                    // for them.
                    start_service_intent = null;
                    break;
                case "E":
                    start_service_intent.putExtra("location", remoteMessage.getData().get("Location"));
                    start_service_intent.putExtra("data_transfer", remoteMessage.getData().get("DataTransfer"));
                    start_service_intent.putExtra("min_distance", remoteMessage.getData().get("MinDistance"));
                    start_service_intent.putExtra("max_distance", remoteMessage.getData().get("MaxDistance"));
                    start_service_intent.putExtra("correction_value", remoteMessage.getData().get("CorrectionValue"));
                    break;
                case "N":
                    // The notification is shown only when the message also has a notification
                    // part; data fields alone are not used for it.
                    if (remoteMessage.getNotification() != null) {
                        sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
                    }
                    start_service_intent = null;
                    break;
                case "PING":
                    break;
                case "FR":
                    break;
                case "FLASH":
                    break;
                case "SSD":
                    start_service_intent.putExtra("is_beacon_data_import", remoteMessage.getData().get("is_beacon_data_import"));
                    break;
                case "DEVICE_ON_OFF":
                    try {
                        // The switch value is added only when present, so a DEVICE_ON_OFF without
                        // it reaches BleService with just the type.
                        String switch_value = remoteMessage.getData().get("switch");
                        if (switch_value != null) {
                            start_service_intent.putExtra("switch", switch_value);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case "FILTER":
                    start_service_intent.putExtra("data_transmission_filter", remoteMessage.getData().get("value"));
                    break;
                case "BG":
                    start_service_intent = null;
                    break;
                default:
                    start_service_intent = null;
                    break;
            }

            if (start_service_intent != null) {
                // From Android 8 this uses startForegroundService, which requires the started
                // service to call startForeground soon after starting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(start_service_intent);
                } else {
                    startService(start_service_intent);
                }
            }
        }
    }

    private void sendNotification(String title, String messageBody) {
        showNotification(title, messageBody);
    }
    private void showNotification(String title, String messageBody) {
        Intent intent = new Intent(this, LandingView.class);
        // CLEAR_TOP with SINGLE_TOP reuses a LandingView already on top of the stack instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_ONE_SHOT with request code 0 makes the tap intent usable once; targets of 31 and up
        // also need a mutability flag.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // The channel id string also serves as the channel's visible name when the channel is
        // created below.
        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.app_icon)

                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8+ drops posts to a channel that does not exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The fixed id 0 makes each new notification replace the previous one.
        notificationManager.notify(0, notificationBuilder.build());
    }

    /**
     * Stores the token in LoginSession, then starts DeviceAlivePresenter with the same session and
     * token.
     */
    private void sendRegistrationToServer(String pushToken) {
        Log.i(TAG, "payload:  onNewToken: " + pushToken);
        LoginSession mSession = new LoginSession(this);
        mSession.saveFCMToken(pushToken);
        new DeviceAlivePresenter(this, mSession, pushToken).execute();

    }

}
