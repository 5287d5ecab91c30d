package io.emma.android.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import io.emma.android.utils.EMMALog;

import java.util.Date;

/**
 * This class maintains the session info between initSessionTime and endSessionTime.
 */
public class EMMASessionController extends EMMABaseController {

    private final String kNumSessionsKey = "kNumSessions_1";
    private final String kAverageSessionTimeKey = "kAverageSessionTime_1";
    private final String kStoreSessionsKey = "StoreSessions_1";
    private final String DATE_FORMAT = "dd-MM-yyyy HH:mm:ss";
    private final int MINIMUM_SESSION_DURATION = 1000;
    private Date startSessionTime;

    public EMMASessionController(EMMAController emmaController) {
        super(emmaController);
    }

    /**
     * Sets the session beginning time
     */
    public void initSessionTime() {
        startSessionTime = new Date();
    }

    /**
     * Sets the ending session time, calculates and saves all the required information
     *
     * @param context Current activity context
     */
    public void endSessionTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();


        long endSessionTime = new Date().getTime();
        long currentSessionTime = endSessionTime - startSessionTime.getTime();

        float averageTime = sp.getFloat(kAverageSessionTimeKey, 0);
        int numSessions = sp.getInt(kNumSessionsKey, 0);

        if (currentSessionTime > MINIMUM_SESSION_DURATION) {
            float totalSessionsTime = numSessions * averageTime + currentSessionTime;
            numSessions++;

            EMMALog.d("Num total sessions: " + String.valueOf(numSessions));
            editor.putFloat(kAverageSessionTimeKey, totalSessionsTime / numSessions);
            editor.putInt(kNumSessionsKey, numSessions);
            editor.apply();

            getEMMAController().getEventController().trackEvent("emma_end_session", null, false);
            getEMMAController().getUserController().updateUser(false);
        }
    }

    /**
     * Retrieves the saved session time
     *
     * @param context Current application context
     * @return User session time
     */
    public Double getUserSessionTime(Context context) {
        return (double) context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE).getFloat(kAverageSessionTimeKey, 0);
    }
}
