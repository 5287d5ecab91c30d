package io.emma.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ManifestInfo {

    /**
     * The application's meta-data from the manifest, or null when it cannot be read.
     */
    public static Bundle getApplicationMetadata(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            EMMALog.e(e);
            return null;
        }
    }
}
