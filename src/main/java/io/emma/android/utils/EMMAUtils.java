/*
 * Static helpers shared across the SDK: splitting a dashboard session or app key into API user and
 * key, screen and device queries, network checks, resource and sound lookup, image download, date
 * handling and the persisted enabled flag. State passes between calls only through the private
 * preferences file "kEMMAFilesName", where generateApiKeyAndApiUserFrom stores the API user and
 * key and isEnabledeMMa reads, and may reset, the active flag. The screen helpers take an
 * Activity, since they read its window, while the rest work from a plain Context or from arguments
 * alone.
 */
package io.emma.android.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import io.emma.android.controllers.EMMADataController;
import io.emma.android.exceptions.EMMASessionKeyException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class EMMAUtils {

    /**
     *
     * @param sessionKey {@link String} SessionKey on EMMA Dashboard.
     * @return String last 9 chars from sessionkey
     * @throws EMMASessionKeyException An exception will be thrown if the session key is too short.
     */
    public static String getApiKeyFromSessionKey(String sessionKey) throws EMMASessionKeyException {
        // isValidSessionKey either throws or returns true, so the key returned is never null; a
        // 12-character session key yields its last 9 characters here.
        String key = null;
        if (isValidSessionKey(sessionKey)) {
            key = sessionKey.substring(sessionKey.length()-9);
        }
        return key;
    }

    /**
     *
     * @param sessionKey {@link String} SessionKey on EMMA Dashboard.
     * @return String ( SessionKey without the last 9 chars )
     * @throws EMMASessionKeyException An exception will be thrown if the session key is too short.
     */
    public static String getApiUserFromSessionKey(String sessionKey) throws EMMASessionKeyException {
        // Complement of getApiKeyFromSessionKey: a 12-character session key yields its first 3
        // characters, and the two parts concatenated give back the original key.
        String user = null;
        if (isValidSessionKey(sessionKey)) {
            user = sessionKey.substring(0,sessionKey.length()-9);
        }
        return user;
    }

    /**
     *
     * @param sessionKey {@link String} SessionKey on EMMA Dashboard.
     * @return true if sessionKey is at least 10 chars long.
     * @throws EMMASessionKeyException An exception will be thrown if the session key is too short.
     */
    public static boolean isValidSessionKey(String sessionKey) throws EMMASessionKeyException {
        // The check is length < 10, so exactly 10 characters passes and leaves a one-character
        // user; the key must be non-null, as length() is called on it.
        if (sessionKey.length() < 10) {
            throw new EMMASessionKeyException("SessionKey must be more than 10 chars long");
        }
        return true;

    }

    /**
     *
     * @param context {@link Context} in we call the method.
     * @return true is the device is a tablet, false otherwise.
     */
    public static boolean isTabletDevice(Context context) {
        boolean isTablet = false;
        // Only the XLARGE size class counts, so a LARGE screen returns false before the density
        // check.
        isTablet = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==Configuration.SCREENLAYOUT_SIZE_XLARGE);
        if(isTablet) {
            // The context is cast to Activity to read display metrics, so an extra-large device
            // must be queried with an Activity; densities outside the listed constants return
            // false.
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            return metrics.densityDpi == DisplayMetrics.DENSITY_DEFAULT
                    || metrics.densityDpi == DisplayMetrics.DENSITY_HIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM
                    || metrics.densityDpi == DisplayMetrics.DENSITY_TV
                    || metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH
                    || metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH;
        }
        return false;
    }

    /**
     *
     * @param ctx {@link Activity} Activity that we use for the calculus.
     * @return Width of the screen used.
     */
    public static int getScreenWidth(Activity ctx) {
        Display display = ctx.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        // getSize fills the point with the display's width and height in pixels; the height helper
        // below repeats this and returns y instead of x.
        display.getSize(point);
        return point.x;
    }

    /**
     *
     * @param ctx {@link Activity} Activity that we use for the calculus.
     * @return Height of the screen used.
     */
    public static int getScreenHeight(Activity ctx) {
        Display display = ctx.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point.y;
    }

    public static String getTimeStamp() {
        Date date = new Date();
        // A new SimpleDateFormat per call avoids sharing one formatter between threads; the time
        // stamp is formatted in the device's default time zone using DATE_FORMAT.
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
        return df.format(date);
    }    

    public static boolean isOnline(Context context) {
        boolean isOnline = false;
        if (context != null) {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null) {
                NetworkInfo netInfo = connManager.getActiveNetworkInfo();

                // A network that is still connecting already counts as online; a null context or
                // missing ConnectivityManager gives false.
                if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                    isOnline = true;
                }
            }
        }
        return isOnline;
    }

    /**
     * @param context {@link Context} of the Application.
     * @param isNewSession boolean.
     *
     *
     * @return true if eMMa is running correctly, false otherwise.
     */
    @Deprecated
    public static boolean isEnabledeMMa(Context context, boolean isNewSession) {
        // The flag defaults to true when the context is null or the preference was never written.
        boolean isEnable = true;
        if (context != null)	{
            SharedPreferences sp = context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
            isEnable = sp.getBoolean("eMMa_Is_Active",true);
            if (!isEnable) {
                if (isNewSession) {
                    {
                        String lastDisabledApi = sp.getString("eMMa_Last_Disabled_API",null);
                        EMMADataController dataController = new EMMADataController(context);
                        // A new session re-enables the SDK when no disabled API was recorded or
                        // the recorded value differs from the current API user and key
                        // concatenated, so disabling applies only to the credentials that were
                        // active when it happened.
                        if (lastDisabledApi ==null || !lastDisabledApi.equals(dataController.getApiUser() + dataController.getApiKey())){
                            enableeMMa(context);
                            isEnable = true;
                        }
                    }
                }
            }
            // A sessions that is not new never re-enables, so the flag stays false until a new
            // session with different credentials.
            if (!isEnable) {
                EMMALog.d("EMMA is disabled!");
            }

        }
        return isEnable;
    }

    private static void enableeMMa(Context context)	{
        SharedPreferences sp = context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("eMMa_Is_Active", true);
        // Removing the recorded API along with setting the flag leaves no stale value for the
        // re-enable check in isEnabledeMMa.
        editor.remove("eMMa_Last_Disabled_API");
        editor.apply();
    }

    public static String getTimeZone(){
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }

    public static String resourceIdToString(Context context, int resource_id) {
        return context.getResources().getResourceEntryName(resource_id);
    }

    public static int resourceStringToId(Context context, String resource_name) {
        // Looks the name up among drawable resources only; getIdentifier returns 0 when no such
        // resource exists.
        return context.getResources().getIdentifier(resource_name, "drawable", context.getPackageName());
    }

    public static int resourceRawStringToId(Context context, String resource_name) {
        int sound_id=0;
        try {
            // Same lookup in the raw resource type; failure to find a resource or a thrown
            // exception both leave 0.
            sound_id = context.getResources().getIdentifier(resource_name, "raw", context.getPackageName());
        } catch (Exception ex) {
            EMMALog.d("Invalid sound resource name: " + resource_name);
        }
        return sound_id;
    }

    public static Uri resourceRawIntToUri(Context context, int sound_id) {
        Uri soundNotification=null;
        if (sound_id > 0) {
            try {
                String packageName = context.getPackageName();
                soundNotification = Uri.parse("android.resource://" + packageName + "/" + sound_id);
            } catch (Exception ex) {
                EMMALog.d("Invalid sound resource id:" + sound_id);
            }
        }
        return soundNotification;
    }

    public static Uri getResourceSound(Context context, String resource_name) {
        Uri sound = null;
        if (resource_name != null) {
            // Chains name to raw id to Uri, so a null name or an unknown sound name both give
            // null.
            int sound_id = resourceRawStringToId(context, resource_name);
            if (sound_id>0) {
                sound = resourceRawIntToUri(context, sound_id);
            }
        }
        return sound;
    }

    /**
     *
     * @param context {@link Context} of the application.
     * @param appKey {@link String} AppKey from EMMA Dashboard.
     */
    public static void generateApiKeyAndApiUserFrom(Context context, String appKey) {
        // Uses the same split as the session-key helpers but logs and stores nothing for keys
        // shorter than 10 characters instead of throwing.
        if (appKey.length() < 10) {
            EMMALog.d("AppKey is not valid");
        } else {
            // The two parts are stored under eMMa_Api_User and eMMa_Api_Key; a 12-character app
            // key stores 3 and 9 characters.
            String apiUser = appKey.substring(0, appKey.length() - 9);
            String apiKey = appKey.substring(appKey.length() - 9);
            SharedPreferences sp = context.getSharedPreferences("kEMMAFilesName",Context.MODE_PRIVATE);
            sp.edit()
                    .putString("eMMa_Api_User", apiUser)
                    .putString("eMMa_Api_Key", apiKey)
                    .apply();
        }
    }

    public static Drawable getDrawableFromURL(Context ctx, String src) {
        BitmapDrawable drawable = null;
        HttpURLConnection connection = null;
        // Network I/O runs on the calling thread; any failure, including a network call rejected
        // on the main thread, is swallowed and null is returned.
        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            // decodeStream returns null for data that is not a decodable image, in which case no
            // drawable is built.
            if (bitmap != null) {
                drawable = new BitmapDrawable(ctx.getResources(), bitmap);
            }
        } catch (Exception e) {
        } finally {
            // The finally block disconnects whether decoding succeeded or threw.
            if (connection != null) connection.disconnect();
        }
        return drawable;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Unlike isOnline, any active network counts here even if it is not connected or
        // connecting.
        return activeNetworkInfo != null;
    }

    public static String getApplicationLabel(Context context) {
        String label = "";
        try {
            Resources resources = context.getResources();
            // Reads the string resource named "app_name"; when it is absent the exception is
            // swallowed and the empty label is returned.
            CharSequence appName = resources.getText(resources.getIdentifier("app_name", "string", context.getPackageName()));
            label = appName.toString();
        } catch (Exception e) {
        }
        return label;
    }

    public static boolean isNumeric(String str) {
        // Examples: "12", "-3.5" and ".5" match; "5.", "1e3" and "" do not, since at least one
        // digit must follow any decimal point.
        return str != null && str.matches("[-+]?\\d*\\.?\\d+");
    }

    public static Date getDefaultDate() {
        return getDateWithTimeZone("UTC");
    }

    public static Date getDateWithTimeZone(String timeZone) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A null zone falls back to "UTC", and TimeZone.getTimeZone returns GMT for an unknown ID.
        dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone != null ? timeZone : "UTC"));
        Date currentDate = new Date();
        String currentDateString = dateFormat.format(currentDate);
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // The wall-clock text of the target zone is reparsed in the default zone, shifting the
            // instant: with the device at UTC+2 and 14:00 local, UTC gives "12:00:00", parsed as
            // 12:00 local.
            currentDate = formatter.parse(currentDateString);
        } catch (ParseException e) {
        }
        // Milliseconds are dropped by the round trip; if parsing fails the unshifted current time
        // is returned.
        return currentDate;
    }

    public static Date addHoursToDate(Date currentDate, int hours) {
        long currentTimeMilliseconds = currentDate.getTime();
        // Negative hours move the date back; 2 hours adds 7,200,000 ms.
        long hoursMilliseconds = TimeUnit.HOURS.toMillis(hours);
        long newDateMilliseconds = currentTimeMilliseconds + hoursMilliseconds;
        return new Date(newDateMilliseconds);
    }


    public static DisplayMetrics getScreenSize(Activity context) {
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static Date stringToDate(String date, String format) throws ParseException {
        DateFormat df = new SimpleDateFormat(format);
        // The pattern is applied in the default time zone, and unparseable input surfaces as
        // ParseException to the caller.
        return df.parse(date);
    }

    public static String dateToString(Date date, String format) {
        DateFormat df = new SimpleDateFormat(format);
        return df.format(date);
    }

    public static boolean isFullScreen(Activity activity) {
        // Only the FLAG_FULLSCREEN bit of the window's layout attributes is tested.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    public static float convertDpToPx(Context context, float dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Example: 16 dp at density 2.0 gives 32.0 px; the result is not rounded.
        return dp * displayMetrics.density;
    }

    public static boolean checkIfActivityIsDeclared(Context context, Class<?> activityClass) {
        boolean activityDeclared = false;
        PackageManager pm = context.getPackageManager();
        try {
            ComponentName cn = new ComponentName(context, activityClass);
            ActivityInfo ai = pm.getActivityInfo(cn, 0);
            // A declared activity returns the enabled attribute from its manifest entry rather
            // than plain true.
            activityDeclared = ai.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            // the activity is not declared in the manifest
        }
        return activityDeclared;
    }

    /**
     * Same pattern as the literal in getDateWithTimeZone; getTimeStamp reads it even though it is
     * declared last, since static constants are initialised before any method call.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
}
