/*
 * Opened from a notification and shows no screen of its own. It unpacks the notification from the
 * intent bytes, saves it and marks it as seen. It then starts the activity the notification names
 * and finishes in every case.
 */
package io.emma.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import io.emma.android.Constants;
import io.emma.android.controllers.EMMADataController;
import io.emma.android.controllers.EMMAPushController;
import io.emma.android.model.EMMANotification;
import io.emma.android.utils.EMMAParcelableUtils;

/**
 * Opened from a push notification: stores the push, marks it as seen and opens the app's activity.
 */
public class EMMAInternalPushActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        byte[] data = getIntent().getByteArrayExtra(Constants.kEMMANotification);
        // Without the extra nothing is opened, but finish still runs, so this activity does not
        // stay on screen.
        if (data != null) {
            EMMANotification notification = EMMAParcelableUtils.unmarshall(data, EMMANotification.CREATOR);
            new EMMADataController(getApplicationContext()).saveNotification(notification);
            EMMAPushController.markPushAsSeen(getApplicationContext(), notification.getId());
            Intent intent = new Intent(this, notification.getActivityForOpen());
            // The extra is set to true so the started activity can tell that a notification
            // launched it.
            intent.putExtra(Constants.kEMMAStartFromNotification, true);
            startActivity(intent);
        }
        finish();
    }
}
