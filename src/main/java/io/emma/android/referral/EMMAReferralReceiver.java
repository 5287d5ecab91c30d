/*
 * Receives the install-referrer broadcast, decodes and splits its query string, and stores the
 * campaign parameters in the private preferences file "kEMMAFilesName", from which the public
 * getters later read. onReceive hands the parsed pairs to storeReferralParams, which keeps only
 * the five utm_ keys. Two flags drive getReferrerId: enable_eat, which storeReferralParams and
 * enableAdTracker(true) set, and notfound_eat, which enableAdTracker(false) sets. From them it
 * returns the campaign once for an "emma" medium, "-1" when tracking is enabled for another medium
 * or when this receiver is declared but nothing has been stored, and null once lookup has been
 * given up.
 */
package io.emma.android.referral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import io.emma.android.utils.EMMALog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Map;

public class EMMAReferralReceiver extends BroadcastReceiver {

    /**
     * Only these keys survive storeReferralParams and come back from retrieveReferralParams; any
     * other key in the referrer is parsed but dropped.
     */
    private static final String[] EXPECTED_PARAMETERS = {
            "utm_source",
            "utm_medium",
            "utm_term",
            "utm_content",
            "utm_campaign"
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        EMMALog.d("Enter in EMMAReferralReceiver onReceiver()");

        // Reading the extras Bundle here means any exception raised while reading it ends the
        // broadcast handling before anything is parsed or stored.
        try {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                extras.containsKey(null);
            }
        } catch (Exception e) {
            return;
        }

        Map<String, String> referralParams = new HashMap<>();

        // Extract the referrer data from the Intent.
        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            String referrer = intent.getStringExtra("referrer");
            // An absent or empty referrer stores no parameters but sets enable_eat, so
            // getReferrerId then returns "-1" unless an "emma" medium was stored earlier.
            if (referrer == null || referrer.length() == 0) {
                enableAdTracker(context,true);
                return;
            }
            EMMALog.d("Referrer: " + referrer);
            try {
                // Decoding happens before splitting, so an encoded %26 or %3D in the raw referrer
                // becomes a separator in the steps below.
                referrer = URLDecoder.decode(referrer, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                EMMALog.d("Referrer unsupported encoding exception.");
                // Only this case abandons the referrer; the two cases below continue with the
                // undecoded string.
                return;
            } catch (UnsupportedCharsetException e) {
                EMMALog.d("Referrer unsupported charset exception.");
            } catch (IllegalArgumentException e) {
                EMMALog.d("Referrer malformed escape, kept as received.");
            }
            String[] parameters = referrer.split("&");
            for (String pairString : parameters) {
                // Example: "utm_medium=emma&utm_campaign=summer" gives the pairs
                // ["utm_medium","emma"] and ["utm_campaign","summer"]; "a=b=c" gives three parts,
                // of which only the first two are used.
                String[] pair = pairString.split("=");
                try {
                    // A part without "=" has no pair[1], so the index exception is caught and only
                    // that part is skipped; a repeated key keeps its last value.
                    referralParams.put(pair[0], pair[1]);
                } catch (Exception e) {
                    EMMALog.d("Referrer unsupported format.");
                }
            }

            storeReferralParams(context, referralParams);

        }
    }

    /**
     * Keys present in params overwrite stored values and absent keys keep whatever an earlier
     * referrer stored; the flags are reset so getReferrerId evaluates the new data on its next
     * call.
     */
    static void storeReferralParams(Context context, Map<String, String> params) {
        SharedPreferences sp = context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        for (String key : EXPECTED_PARAMETERS) {
            String value = params.get(key);
            if (value != null) {
                editor.putString(key, value);
            }
        }
        editor.putBoolean("enable_eat",true);
        editor.putBoolean("notfound_eat", false);
        editor.apply();

        // apply updates the in-memory preferences at once, so these reads already see the values
        // just written.
        String medium = sp.getString("utm_medium", null);
        String campaign = sp.getString("utm_campaign", null);

        if (medium != null && campaign != null ) {
            EMMALog.d("Referrer ID:" + campaign + " from Medium:" + medium);
        }
    }

    /**
     * Returns only the expected keys that have a stored value, so the map is empty when no
     * referrer was ever stored.
     */
    static Map<String, String> retrieveReferralParams(Context context) {
        HashMap<String, String> params = new HashMap<>();

        SharedPreferences sp = context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
        for (String key : EXPECTED_PARAMETERS) {
            String value = sp.getString(key, null);
            if (value != null) {
                params.put(key, value);
            }
        }

        return params;
    }

    /**
     * With true, tracking is enabled and the not-found mark cleared; with false, only notfound_eat
     * is set and enable_eat is left as it was, which is enough to make getReferrerId return null
     * from then on.
     */
    static void enableAdTracker(Context context,boolean enable) {
        SharedPreferences sp = context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (enable) {
            editor.putBoolean("enable_eat",true);
            editor.putBoolean("notfound_eat",false);
        } else {
            editor.putBoolean("notfound_eat",true);
        }
        editor.apply();
    }

    /**
     * Returns the Referrer ID.
     * @param context {@link Context} of the application.
     * @return String with the Referrer ID or null if is not defined.
     */
    public static String getReferrerId(Context context) {
        String referrerId = null;
        SharedPreferences sp = context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
        boolean notfound = sp.getBoolean("notfound_eat", false);
        if (!notfound) {
            String medium = sp.getString("utm_medium", null);
            boolean enable = sp.getBoolean("enable_eat", false);
            // The campaign is returned only once: enableAdTracker(false) sets notfound_eat, so
            // with campaign "summer" the first call returns "summer" and later calls return null
            // until a new referrer is stored.
            if (enable && "emma".equals(medium)) {
                referrerId = sp.getString("utm_campaign", null);
                enableAdTracker(context,false);
            } else {
                // Tracking enabled with any other medium, for example "cpc" or none, returns "-1"
                // on every call without changing state.
                if (enable) referrerId = "-1";
                else {
                    try {
                        // The manifest is searched by this exact class name string, so the
                        // receiver is recognised only when declared under that fully qualified
                        // name.
                        ActivityInfo[] ais = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
                        if (ais != null) {
                            for(ActivityInfo ai : ais) {
                                if ("io.emma.android.referral.EMMAReferralReceiver".equals(ai.name)) {
                                    enableAdTracker(context,true);
                                    return "-1";
                                }
                            }
                        }
                    } catch (Exception e) {
                        EMMALog.d(e.getMessage());
                    }
                    // Reached when no matching receiver is declared or the lookup threw;
                    // notfound_eat is set, so this call and all later ones return null.
                    enableAdTracker(context,false);
                }
            }
        }

        return referrerId;
    }

    /**
     * Returns the Referrer TERM.
     * @param context {@link Context} of the application.
     * @return String with the Referrer TERM or null if is not defined.
     */
    public static String getReferrerTerm(Context context) {
        SharedPreferences sp = context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
        return sp.getString("utm_term", null);
    }

    /**
     * Returns the Referrer CONTENT.
     * @param context {@link Context} of the application.
     * @return String with the Referrer CONTENT or null if is not defined.
     */
    public static String getReferrerContent(Context context) {
        SharedPreferences sp = context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
        return sp.getString("utm_content", null);
    }
}
