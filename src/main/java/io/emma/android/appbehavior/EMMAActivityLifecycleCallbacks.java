package io.emma.android.appbehavior;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.emma.android.controllers.EMMAController;

import java.util.HashSet;
import java.util.Set;

/**
 * Follows the app's activities: the last created or resumed one that the SDK does not show itself
 * becomes the current activity, and the session runs while any activity is started. An activity
 * whose start was missed (callbacks registered late) is counted when it resumes.
 */
public class EMMAActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private final EMMAController emmaController;
    private final Set<Activity> startedActivities = new HashSet<>();

    public EMMAActivityLifecycleCallbacks(EMMAController emmaController) {
        this.emmaController = emmaController;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (!emmaController.getSystemActivities().contains(activity.getClass())) {
            emmaController.setCurrentActivity(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedActivities.add(activity) && startedActivities.size() == 1) {
            emmaController.getSessionController().initSessionTime();
            emmaController.getEventController().sendStartSessionEventIfNeeded();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        onActivityStarted(activity);
        if (!emmaController.getSystemActivities().contains(activity.getClass())) {
            emmaController.setCurrentActivity(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities.remove(activity) && startedActivities.isEmpty()) {
            emmaController.getSessionController().endSessionTime(emmaController.getApplicationContext());
            emmaController.getOperationQueue().sendOperationsWhenAppCouldBeKilled();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (emmaController.getCurrentActivity() == activity) {
            emmaController.setCurrentActivity(null);
        }
    }
}
