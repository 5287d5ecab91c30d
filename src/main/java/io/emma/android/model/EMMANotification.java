/*
 * Push notification data that is built once through Builder and read only through getters. Builder
 * takes the six string fields in its constructor, and the icon, colour and activity to open
 * through chained setters. build copies all of them into a new instance. As a Parcelable, the
 * class writes its fields to a Parcel in a fixed order, and CREATOR rebuilds it by reading them
 * back in that same order.
 */
package io.emma.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class EMMANotification implements Parcelable {

    private String id;
    private String url;
    private String message;
    private String productId;
    private String picture;
    private String sound;
    private int iconResource;
    private int notificationColor;
    private Class<?> activityForOpen;

    /**
     * Private, so the only ways to create an instance are build and the Parcel constructor.
     */
    private EMMANotification(Builder builder) {
        id = builder.id;
        url = builder.url;
        message = builder.message;
        productId = builder.productId;
        picture = builder.picture;
        sound = builder.sound;
        iconResource = builder.iconResource;
        notificationColor = builder.notificationColor;
        activityForOpen = builder.activityForOpen;
    }

    /**
     * Reads must follow writeToParcel's order exactly: six strings, two ints, then the class.
     * Reordering either side shifts every later field.
     */
    private EMMANotification(Parcel in) {
        id = in.readString();
        url = in.readString();
        message = in.readString();
        productId = in.readString();
        picture = in.readString();
        sound = in.readString();
        iconResource = in.readInt();
        notificationColor = in.readInt();
        // Class is Serializable, so the activity class travels through writeSerializable; a null
        // class is written and read back as null.
        activityForOpen = (Class<?>) in.readSerializable();
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getMessage() {
        return message;
    }

    public String getProductId() {
        return productId;
    }

    public String getPicture() {
        return picture;
    }

    public String getSound() {
        return sound;
    }

    public int getIconResource() {
        return iconResource;
    }

    public int getNotificationColor() {
        return notificationColor;
    }

    public Class<?> getActivityForOpen() {
        return activityForOpen;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(url);
        dest.writeString(message);
        dest.writeString(productId);
        dest.writeString(picture);
        dest.writeString(sound);
        dest.writeInt(iconResource);
        dest.writeInt(notificationColor);
        dest.writeSerializable(activityForOpen);
    }

    /**
     * CREATOR is the static field Android looks up to unparcel this class; newArray serves typed
     * arrays.
     */
    public static final Creator<EMMANotification> CREATOR = new Creator<EMMANotification>() {
        @Override
        public EMMANotification createFromParcel(Parcel in) {
            return new EMMANotification(in);
        }

        @Override
        public EMMANotification[] newArray(int size) {
            return new EMMANotification[size];
        }
    };

    public static class Builder {
        private String id;
        private String url;
        private String message;
        private String productId;
        private String picture;
        private String sound;
        /**
         * Stays at 0 when iconResource or notificationColor is not called.
         */
        private int iconResource;
        private int notificationColor;
        private Class<?> activityForOpen;

        /**
         * Any of these strings may be null, since Parcel.writeString accepts null.
         */
        public Builder(String id, String url, String message, String productId, String picture, String sound) {
            this.id = id;
            this.url = url;
            this.message = message;
            this.productId = productId;
            this.picture = picture;
            this.sound = sound;
        }

        public Builder iconResource(int iconResource) {
            this.iconResource = iconResource;
            return this;
        }

        public Builder notificationColor(int notificationColor) {
            this.notificationColor = notificationColor;
            return this;
        }

        public Builder activityForOpen(Class<?> activityForOpen) {
            this.activityForOpen = activityForOpen;
            return this;
        }

        public EMMANotification build() {
            // Each call makes a new notification from the builder's current values, so one builder
            // can produce several.
            return new EMMANotification(this);
        }
    }
}
