/*
 * Builds and posts a system notification for one push message. A caller sets the message with
 * withNotification, then calls show, which builds at once or first downloads the picture on a
 * background task and builds when it finishes. The layout is picked by API level, adding
 * big-picture or big-text style, an accent color and, from API 26, a channel. Tapping opens an
 * internal push activity that receives the marshalled message. The message id, parsed as an
 * integer, is both the notification id and the pending-intent request code.
 */
package io.emma.android.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import io.emma.android.Constants;
import io.emma.android.activities.EMMAInternalPushActivity;
import io.emma.android.model.EMMANotification;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAParcelableUtils;
import io.emma.android.utils.EMMAUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Auxiliary class used by the push service to display a notification.
 *
 */
class EMMANotificationService {

    private Context context;
    /**
     * Set by withNotification; while null, show does nothing.
     */
    private EMMANotification notificationData;
    /**
     * User-visible channel name; the channel id is built separately in openNotificationChannel.
     */
    private final String CHANNEL_NAME = "EMMA";

    EMMANotificationService(Context context) {
        this.context = context;
    }

    /**
     * The whole message is marshalled into an extra for the activity. NEW_TASK is needed because
     * the context may not be an activity, and NO_HISTORY keeps the activity off the back stack.
     */
    private Intent buildIntentToExecute() {
        Intent intent = new Intent(context.getApplicationContext(), EMMAInternalPushActivity.class);

        intent.putExtra(Constants.kEMMANotification, EMMAParcelableUtils.marshall(notificationData));
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Returns this so a call can chain straight into show.
     */
    EMMANotificationService withNotification(EMMANotification notificationData) {
        this.notificationData = notificationData;
        return this;
    }

    /**
     * Creates and shows the notification, fetching its picture first if there is one.
     */
    public void show() {

        if (notificationData != null) {
            // Cases: no picture and a positive icon build at once; a picture and a positive icon
            // fetch the picture first; an icon of zero or less only logs, with or without a
            // picture.
            if (notificationData.getPicture() == null && notificationData.getIconResource() > 0) {
                createNotification(null);
            } else if (notificationData.getIconResource() > 0) {
                new Fetcher(this).execute(notificationData.getPicture());
            } else {
                EMMALog.e("Error: Notification icon hasn't been added");
            }
        }
    }

    private void addDefaultsAndFlags(Notification notification) {
        // A resolvable custom sound is played directly through a ringtone rather than attached to
        // the notification; with no sound resolved, the default sound flag is used instead.
        Uri sound = EMMAUtils.getResourceSound(context, notificationData.getSound());
        if (sound == null) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        } else {
            try {
                //noinspection ConstantConditions
                Ringtone ringtone = RingtoneManager.getRingtone(context, sound);
                ringtone.play();
            } catch (Exception e) {
                EMMALog.d("Ring Tone Manager error");
            }
        }
        // Auto-cancel removes the notification when it is tapped; default vibration is added in
        // every case.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
    }

    private void showNotification(Notification notification) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Flags must be added before notify, because the notification is posted with whatever
        // flags it holds at that moment.
        addDefaultsAndFlags(notification);
        if (notificationManager != null) {
            // A non-numeric id throws NumberFormatException; a second message with the same id
            // replaces the earlier notification.
            notificationManager.notify(Integer.valueOf(notificationData.getId()), notification);
        }
    }

    /**
     * Stream and connection are closed in finally blocks even when decoding fails; decodeStream
     * yields null for data that is not an image, and I/O failures propagate to the caller.
     */
    private static Bitmap getBitmapFromURL(String src) throws IOException {
        URL url = new URL(src);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private void createNotification(Bitmap image) {
        Intent intentToExecute = buildIntentToExecute();
        // The id as request code keeps the pending intents of different messages apart;
        // FLAG_ONE_SHOT lets each one fire only once.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                Integer.valueOf(notificationData.getId()),
                intentToExecute,
                PendingIntent.FLAG_ONE_SHOT);

        Notification notification = makeNotification(contentIntent, image);

        showNotification(notification);
    }

    /**
     * A static nested class with an explicit service reference, so it holds no hidden outer
     * instance.
     */
    private static class Fetcher extends AsyncTask<String, Void, Bitmap> {
        private EMMANotificationService notificationService;

        Fetcher(EMMANotificationService notificationService) {
            this.notificationService = notificationService;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;

            try {
                // Any I/O failure leaves the bitmap null, and the notification is then built
                // without a picture.
                bitmap = getBitmapFromURL(params[0]);
            } catch (IOException e) {
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if(notificationService != null) {
                notificationService.createNotification(bitmap);
            }
        }
    }

    /**
     * Branches go from the highest API level down; for example, API 25 fails the O test (26) and
     * matches N (24). The accent color is passed only from API 21 upward.
     */
    private Notification makeNotification(@NonNull PendingIntent contentIntent, @Nullable Bitmap image) {
        Notification result;

        String contentTitle = EMMAUtils.getApplicationLabel(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = makeNotification26OrHigher(contentTitle, contentIntent, image, notificationData.getNotificationColor());

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            result = makeNotification24OrHigher(contentTitle, contentIntent, image, notificationData.getNotificationColor());

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            result = makeNotification21OrHigher(contentTitle, contentIntent, image, notificationData.getNotificationColor());

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            result = makeNotification16OrHigher(contentTitle, contentIntent, image);

        } else {
            result = makeNotification15OrHigher(contentTitle, contentIntent, image);
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private Notification makeNotification15OrHigher(@NonNull String contentTitle, @NonNull PendingIntent pendingIntent, @Nullable Bitmap image) {
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(contentTitle)
                .setContentText(notificationData.getMessage())
                .setTicker(notificationData.getMessage())
                .setSmallIcon(notificationData.getIconResource())
                .setContentIntent(pendingIntent);

        if (image != null) {
            builder.setLargeIcon(image);
        }

        // getNotification is the pre-API-16 builder call; the picture appears only as the large
        // icon.
        return builder.getNotification();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Notification makeNotification16OrHigher(@NonNull String contentTitle, @NonNull PendingIntent contentIntent, @Nullable Bitmap image) {
        Notification.Builder builder = new Notification.Builder(context)
                .setTicker(notificationData.getMessage())
                .setContentTitle(contentTitle)
                .setContentText(notificationData.getMessage())
                .setSmallIcon(notificationData.getIconResource())
                .setContentIntent(contentIntent);
        // With a picture, the expanded view shows it with the title and the message as summary;
        // without one, the full message text is shown.
        if (image != null) {
            builder.setStyle(new Notification.BigPictureStyle()
                    .setBigContentTitle(contentTitle)
                    .setSummaryText(notificationData.getMessage())
                    .bigLargeIcon(image)
                    .bigPicture(image));
        } else {
            builder.setStyle(new Notification.BigTextStyle()
                    .bigText(notificationData.getMessage()));
        }

        return builder.build();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private Notification makeNotification21OrHigher(@NonNull String contentTitle, @NonNull PendingIntent contentIntent, @Nullable Bitmap image, int color) {
        // The big-text style set here is always replaced by one of the setStyle calls below.
        Notification.Builder builder = new Notification.Builder(context)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(notificationData.getMessage()))
                .setTicker(notificationData.getMessage())
                .setContentTitle(contentTitle)
                .setContentText(notificationData.getMessage())
                .setSmallIcon(notificationData.getIconResource())
                .setContentIntent(contentIntent);

        if (image != null) {
            builder.setStyle(new Notification.BigPictureStyle()
                    .setBigContentTitle(contentTitle)
                    .setSummaryText(notificationData.getMessage())
                    .bigLargeIcon(image)
                    .bigPicture(image));
        } else {
            builder.setStyle(new Notification.BigTextStyle()
                    .bigText(notificationData.getMessage()));
        }

        // -1 means no color, and the platform default is kept.
        if(color != -1) {
            builder.setColor(color);
        }

        return builder.build();
    }

    @TargetApi(Build.VERSION_CODES.N)
    private Notification makeNotification24OrHigher(@NonNull String contentTitle, @NonNull PendingIntent contentIntent, @Nullable Bitmap image, int color) {
        // No content title is set on this path, unlike the API 21 and lower paths; with a picture
        // it also shows as the large icon in the collapsed view.
        Notification.Builder builder = new Notification.Builder(context)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(notificationData.getMessage()))
                .setTicker(notificationData.getMessage())
                .setContentText(notificationData.getMessage())
                .setSmallIcon(notificationData.getIconResource())
                .setContentIntent(contentIntent);

        if (image != null) {
            builder.setLargeIcon(image);
            builder.setStyle(new Notification.BigPictureStyle()
                    .setSummaryText(notificationData.getMessage())
                    .bigLargeIcon(image)
                    .bigPicture(image));
        } else {
            builder.setStyle(new Notification.BigTextStyle()
                    .bigText(notificationData.getMessage()));
        }

        if(color != -1) {
            builder.setColor(color);
        }

        return builder.build();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private Notification makeNotification26OrHigher(@NonNull String contentTitle, @NonNull PendingIntent contentIntent, @Nullable Bitmap image, int color) {
        Notification.Builder builder = new Notification.Builder(context)
                .setStyle(new Notification.BigTextStyle()
                        .bigText(notificationData.getMessage()))
                .setTicker(notificationData.getMessage())
                .setContentText(notificationData.getMessage())
                .setSmallIcon(notificationData.getIconResource())
                .setContentIntent(contentIntent);

        if (image != null) {
            builder.setLargeIcon(image);
            builder.setStyle(new Notification.BigPictureStyle()
                    .setSummaryText(notificationData.getMessage())
                    .bigLargeIcon(image)
                    .bigPicture(image));
        } else {
            builder.setStyle(new Notification.BigTextStyle()
                    .bigText(notificationData.getMessage()));
        }

        if(color != -1) {
            builder.setColor(color);
        }

        // From API 26 a notification needs a channel; the channel is created or updated on every
        // build.
        builder.setChannelId(openNotificationChannel());

        return builder.build();
    }

    @TargetApi(Build.VERSION_CODES.O)
    private String openNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The id comes from the app label; for example, a label of "Shop" gives
        // "emma_channel_Shop".
        String channelId = "emma_channel_" + EMMAUtils.getApplicationLabel(context);

        NotificationChannel channel = new NotificationChannel(channelId, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        channel.setShowBadge(true);

        if (notificationManager != null) {
            // Re-creating an existing channel id does not change the importance a user has already
            // set; only the name and description update.
            notificationManager.createNotificationChannel(channel);
        }

        return channelId;
    }
}
