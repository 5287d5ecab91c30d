/*
 * Turns an incoming push Intent into a shown notification: handleNotification passes the Intent to
 * prepareNotification, which reads the message fields from the Intent's string extras and joins
 * them with the icon, color and activity class held by EMMADataController. A notification object
 * is handed to a new EMMANotificationService and shown only when prepareNotification returns one;
 * otherwise the push is dropped without further action.
 */
package io.emma.android.push;

import android.content.Context;
import android.content.Intent;

import io.emma.android.controllers.EMMADataController;
import io.emma.android.model.EMMANotification;
import io.emma.android.utils.EMMALog;

class PushNotificationsManager {
    final static String RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";

    /**
     * This method is called when the notification is received.<br>
     * The class to open is taken from <i>DataController</i>.
     *
     * @param context {@link Context} of the application.
     * @param intent {@link Intent} with PUSH data.
     */
    static void handleNotification(Context context, Intent intent) {
        EMMANotification notification = prepareNotification(context,intent);
        if (notification != null) {
            EMMANotificationService notificationService = new EMMANotificationService(context);
            notificationService.withNotification(notification).show();
        }
    }
    private static EMMANotification prepareNotification(final Context context, final Intent intent) {
        EMMADataController dataController = new EMMADataController(context);
        EMMANotification notification=null;
        // The "eMMa" extra only marks the message as one to handle; its value is never read, and a
        // push without it makes this method return null.
        String eMMa = intent.getStringExtra("eMMa");
        if (eMMa == null) {
            EMMALog.d("GCM Message Received and Discarded...");
        } else {

            String tickerText = intent.getStringExtra("message");
            String productId = intent.getStringExtra("productId");
            String notificationId = intent.getStringExtra("id");
            String url = intent.getStringExtra("url");
            String richPictureUrl = intent.getStringExtra("richPicture");
            String pushSound = intent.getStringExtra("sound");
            // String concatenation renders absent extras as "null", so the log line lists all six
            // fields even when some are missing.
            String receivedMessage = "M:" + tickerText + " PID:" + productId  + " ID:" + notificationId + " URL:" + url + " PICTURE:" + richPictureUrl + " SOUND:"+ pushSound;

            EMMALog.d("GCM Message Received (" + receivedMessage + ")");

            // Without an activity class configured in the data controller, no notification is
            // built and null is returned even for a well-formed message.
            Class<?> activityClass = dataController.getNotificationClassToOpen();
            if (activityClass != null) {
                // The builder takes its six String fields by position (id, url, message, product
                // id, picture, sound), so swapped arguments would still compile.
                notification = new EMMANotification.Builder(notificationId,url,tickerText,productId,richPictureUrl,pushSound)
                        .iconResource(dataController.getNotificationIconId())
                        .notificationColor(dataController.getNotificationColor())
                        .activityForOpen(activityClass)
                        .build();
            }
        }
        return notification;
    }
}
