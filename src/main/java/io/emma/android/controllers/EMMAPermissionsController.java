/*
 * Checks runtime permissions against the application context and can prompt the current activity
 * for the first missing one. Each request uses the permission's index in the argument list as its
 * request code, and the map records code to permission. When a result arrives without permission
 * names, onRequestPermissionsResult falls back on that map. Outcomes go to one optional listener;
 * with none set, they are dropped.
 */
package io.emma.android.controllers;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import io.emma.android.utils.EMMALog;

import java.util.HashMap;
import java.util.Map;

public class EMMAPermissionsController extends EMMABaseController {

    public EMMAPermissionsController(EMMAController controller) {
        super(controller);
    }

    /**
     * Keys are argument indices, so a later request reusing an index overwrites the earlier entry.
     * Entries are never removed.
     */
    private Map<Integer, String> permissionRequestCodes = new HashMap<>();
    private EMMAPermissionsCallback permissionsListener;


    /**
     * Walks the permissions in order, skips granted ones and returns false at the first missing
     * one, so a call prompts for at most one. It returns true only when all are granted, which
     * includes an empty list. For example, ("A","B") with A granted requests B with code 1 and
     * returns false. Without an activity it returns false even when promptOnMissing is false.
     */
    public boolean checkPermission(boolean promptOnMissing, String... permissions) {
        Activity activity = getEMMAController().getCurrentActivity();

        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int permissionCheck = ActivityCompat.checkSelfPermission(getEMMAController().getApplicationContext(), permission);

            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                continue;
            } else if (getEMMAController().getCurrentActivity() == null) {
                EMMALog.e("Cannot start location: you need a context of activity");
                return false;
            } else if (promptOnMissing) {

                if (getPermissionsListener() != null)
                    getPermissionsListener().onPermissionWaitingForAction(permission);

                // When a rationale should be shown, no request is made, yet the listener has
                // already been told it is waiting.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, i);
                    permissionRequestCodes.put(i, permission);
                }
            }

            return false;
        }

        return true;
    }

    /**
     * The label is the permission the result names, else it is looked up by request code and can
     * be null for codes this controller never issued. Only the first grant result is read, because
     * each request here carries a single permission.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        String permissionLabel = permissions.length > 0 ? permissions[0] : permissionRequestCodes.get(requestCode);

        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            //permission was granted
            notifyPermissionStatus(permissionLabel, true);
        } else {
            notifyPermissionStatus(permissionLabel, false);
        }
    }

    private void notifyPermissionStatus(String permission, boolean granted) {
        if (getPermissionsListener() == null)
            return;
        if (granted)
            getPermissionsListener().onPermissionGranted(permission);
        else
            getPermissionsListener().onPermissionDenied(permission);
    }

    public EMMAPermissionsCallback getPermissionsListener() {
        return permissionsListener;
    }

    public void setPermissionsListener(EMMAPermissionsCallback receiver) {
        this.permissionsListener = receiver;
    }

    /**
     * onPermissionWaitingForAction fires before each prompt attempt; granted and denied come only
     * from request results.
     */
    public interface EMMAPermissionsCallback {
        void onPermissionDenied(String permission);

        void onPermissionGranted(String permission);

        void onPermissionWaitingForAction(String permission);
    }

}
