package io.emma.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import io.emma.android.model.EMMANotification;
import io.emma.android.utils.EMMALog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class EMMADataStoreController {
    private static final String TAG = EMMADataStoreController.class.getCanonicalName();
    private final String kEMMAFilesName = "kEMMAFilesName";
    private SharedPreferences privateSharedPreferences;
    private Context context;

    /**
     * Every instance reads and writes the same private preferences file, named "kEMMAFilesName".
     */
    public EMMADataStoreController(Context context) {
        this.context = context;
        this.privateSharedPreferences = context.getSharedPreferences(kEMMAFilesName, Context.MODE_PRIVATE);
    }

    //================================================================================
    // Getters
    //================================================================================

    /**
     * Used to get the value which was stored in the shared preferences
     * under the specified key and of type String. or empty string if nothing found.
     */
    public String getStringValueFromKey(String key) {
        // A missing key yields "" rather than null, because the two-argument overload replaces a
        // null default.
        return getStringValueFromKey(key, null);
    }

    /**
     * Used to get the value which was stored in the shared preferences
     * under the specified key and of type String. or default value if not found or null.
     */
    public String getStringValueFromKey(String key, String defaultValue) {
        // A null default becomes "", so this getter never falls back to null for a missing key.
        if (defaultValue == null) defaultValue = "";
        return privateSharedPreferences.getString(key, defaultValue);
    }

    /**
     * Used to get the value which was stored in the shared preferences
     * under the specified key and of type Integer. or default value if not found or null.
     */
    public int getIntValueFromKey(String key, Integer defaultValue) {
        // A null default becomes -1, which callers such as loadInternalID use as the "absent"
        // marker.
        if (defaultValue == null) defaultValue = -1;
        return privateSharedPreferences.getInt(key, defaultValue);
    }

    /**
     * Used to get the value which was stored in the shared preferences
     * under the specified key and of type long. or default value if not found or null.
     */
    public Long getLongValueFromKey(String key, Long defaultValue) {
        // A null default becomes 0L.
        if (defaultValue == null) defaultValue = 0L;
        return privateSharedPreferences.getLong(key, defaultValue);
    }

    //================================================================================
    // Setters - commits
    //================================================================================

    /**
     * Used to store a value under key in shares preferences of String type
     *
     * @param stringValue - The value to be stored.
     * @param key         - The key for the value.
     */
    public void commitValueToKey(String key, String stringValue) {
        // apply() updates memory at once and writes to disk asynchronously, the same as the apply
        // setters below.
        SharedPreferences.Editor editor = privateSharedPreferences.edit();
        editor.putString(key, stringValue);
        editor.apply();
    }

    //================================================================================
    // Setters - applies
    //================================================================================

    /**
     * Used to apply a value under key in shares preferences of String type
     *
     * @param stringValue - The value to be stored.
     * @param key         - The key for the value.
     */
    public void applyStringValueToKey(String key, String stringValue) {
        SharedPreferences.Editor editor = privateSharedPreferences.edit();
        editor.putString(key, stringValue);
        editor.apply();
    }

    /**
     * Used to apply a value under key in shares preferences of Integer type
     *
     * @param intValue - The value to be stored.
     * @param key      - The key for the value.
     */
    public void applyIntValueToKey(String key, int intValue) {
        SharedPreferences.Editor editor = privateSharedPreferences.edit();
        editor.putInt(key, intValue);
        editor.apply();
    }

    /**
     * Used to apply a value under key in shares preferences of Long type
     *
     * @param longValue - The value to be stored.
     * @param key       - The key for the value.
     */
    public void applyLongValueToKey(String key, Long longValue) {
        // longValue must not be null, because putLong unboxes it.
        SharedPreferences.Editor editor = privateSharedPreferences.edit();
        editor.putLong(key, longValue);
        editor.apply();
    }

    //================================================================================
    // Notifications status update
    //================================================================================

    public void saveNotificationData(EMMANotification notification) {
        // All fields and the pending flag go in one editor, so they are applied together.
        if (privateSharedPreferences == null)
            privateSharedPreferences = context.getSharedPreferences(kEMMAFilesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = privateSharedPreferences.edit();
        editor.putString("eMMaNotificationMessage", notification.getMessage());
        editor.putString("eMMaNotificationId", notification.getId());
        editor.putString("eMMaNotificationProductId", notification.getProductId());
        editor.putString("eMMaNotificationUrl", notification.getUrl());
        editor.putString("eMMaNotificationRichPictureUrl", notification.getPicture());
        editor.putBoolean("eMMaPushPending", true);
        editor.putString("eMMaPushSound", notification.getSound());
        editor.apply();
    }

    /**
     * Store object in a file.
     *
     * @param fileName name of the file in the app files directory.
     * @param object   the object to be serialized.
     */
    public void saveObject(String fileName, Object object) {
        try (FileOutputStream fos = new FileOutputStream(context.getFilesDir() + "/" + fileName);
             ObjectOutputStream os = new ObjectOutputStream(fos)) {
            // Writes to the app files directory, the same place removeFile and loadObject use.
            // Errors are only logged, and the caller is not told.
            os.writeObject(object);
        } catch (FileNotFoundException e) {
            EMMALog.e(e.getMessage());
        } catch (IOException e) {
            EMMALog.e(e.getMessage());
        }
    }


    /**
     * Remove file from directory.
     *
     * @param fileName name of the file to be removed.
     */
    public void removeFile(String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    public Object loadObject(String fileName) {
        Object object;
        try (FileInputStream fis = context.openFileInput(fileName);
             ObjectInputStream is = new ObjectInputStream(fis)) {
            // Any failure, including a missing file, a bad stream or an unknown class, returns
            // null and deletes the file.
            object = is.readObject();
        } catch (Exception e) {
            object = null;
            removeFile(fileName);
        }
        return object;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<String> getUserPushId() {
        // This is read-once: the list is deleted after loading, so a second call returns null. It
        // also returns null if the file was missing or unreadable.
        ArrayList<String> objectList = (ArrayList<String>) loadObject("eMMa_id_Push_Seen.list");
        removeFile("eMMa_id_Push_Seen.list");
        return objectList;
    }

    public void saveInternalData(JSONObject obj) {
        if (obj == null) {
            return;
        }
        // This merges into the stored JSON. Keys in obj overwrite stored ones, and the other
        // stored keys are kept.
        String jsonString = getStringValueFromKey("eMMa_Internal_Data");
        try {
            JSONObject jsonObject;
            if (jsonString == null || jsonString.isEmpty()) {
                jsonObject = new JSONObject();
            } else {
                jsonObject = new JSONObject(jsonString);
            }
            Iterator<String> keys = obj.keys();
            String keyItem;
            while (keys.hasNext()) {
                keyItem = keys.next();
                // putOpt ignores a null value, so a key is never removed through this path.
                jsonObject.putOpt(keyItem, obj.opt(keyItem));
            }
            applyStringValueToKey("eMMa_Internal_Data", jsonObject.toString());
        } catch (JSONException e) {
            EMMALog.e(e.getMessage());
        }
    }

    public boolean loadInternalUserInfo() {
        return !getStringValueFromKey("eMMa_Internal_Data").isEmpty();
    }

    public int getInternalID() {
        // Returns 0 when no ID has been saved.
        return getIntValueFromKey("eMMa_Internal_ID", 0);
    }

    public boolean loadInternalID() {
        // Uses -1 as the "absent" marker, so a stored ID of -1 counts as not saved.
        return getIntValueFromKey("eMMa_Internal_ID", -1) != -1;
    }

    public void saveInternalID(int eMMaId) {
        applyIntValueToKey("eMMa_Internal_ID", eMMaId);
    }

    public void savePushSystemData(int smallIconResId, int notificationColor, boolean showCustomNotification) {
        SharedPreferences.Editor editor = privateSharedPreferences.edit();
        // Only positive values are stored; otherwise any previously stored icon is kept.
        if (smallIconResId > 0) {
            editor.putInt("eMMaNotificationIdIconString", smallIconResId);
        }
        // -1 means no colour was given, so the stored colour is left unchanged.
        if (notificationColor != -1) {
            editor.putInt("EMMA_notification_color", notificationColor);
        }
        editor.putBoolean("eMMaShowCustomNotification", showCustomNotification);
        editor.apply();
    }
}
