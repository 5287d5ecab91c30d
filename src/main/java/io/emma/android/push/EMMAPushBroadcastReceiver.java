package io.emma.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Deprecated push receiver; it ignores every broadcast.
 */
@Deprecated
public class EMMAPushBroadcastReceiver extends BroadcastReceiver {

    /**
     * Empty body: every broadcast this receiver gets is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {}
}
