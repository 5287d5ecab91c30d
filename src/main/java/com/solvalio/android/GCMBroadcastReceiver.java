package com.solvalio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.emma.android.push.EMMAGCMBroadcastReceiver;

/**
 * This BroadcastReceiver is to be used to receive Push Notifications.
 * <p>Every received intent is handed over to {@link EMMAGCMBroadcastReceiver}.</p>
 *
 */

@Deprecated
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A new EMMAGCMBroadcastReceiver is built for every broadcast, so no state carries over
        // from one received intent to the next.
        EMMAGCMBroadcastReceiver broadcastReceiver = new EMMAGCMBroadcastReceiver();
        broadcastReceiver.onReceive(context, intent);
    }
}
