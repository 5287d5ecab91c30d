/*
 * Hands broadcasts to PushNotificationsManager.handleNotification with the receiving context,
 * filtered by intent action.
 */
package io.emma.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives GCM messages and shows them as notifications.
 */
public class EMMAGCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the action PushNotificationsManager.RECEIVE_ACTION is handled; any other broadcast
        // is ignored.
        if (PushNotificationsManager.RECEIVE_ACTION.equals(intent.getAction())) {
            PushNotificationsManager.handleNotification(context, intent);
        }
    }
}
