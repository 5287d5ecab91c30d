/*
 * Headless activity that receives a VIEW intent, records attribution for its URI, then passes the
 * URI to the deep-link controller to open the target activity. Attribution is tracked before the
 * link is opened. finish() is always called in onCreate, so the activity never stays on screen,
 * whether or not a link was handled.
 */
package io.emma.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;

import io.emma.android.EMMA;
import io.emma.android.controllers.EMMAAttributionController;
import io.emma.android.controllers.EMMAController;
import io.emma.android.controllers.EMMADeepLinkController;
import io.emma.android.exceptions.EMMADeepLinkException;
import io.emma.android.utils.EMMALog;

/**
 * Since this Anddroid has a feature allowing having many apps that uses different activities,
 * only one Activity need to have
 * <intent-filter>
 * <action android:name="android.intent.action.VIEW"/>
 * <p/>
 * <category android:name="android.intent.category.DEFAULT"/>
 * <category android:name="android.intent.category.BROWSABLE"/>
 * <p/>
 * <data android:scheme="emmasdk" />
 * </intent-filter>
 */
public class EMMADeepLinkActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each null check guards the next call; an intent with no action or another action is
        // ignored.
        if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
            treatDeepLink(getIntent().getData());
        }
        finish();
    }

    private void treatDeepLink(Uri uri) {
        if (uri != null) {
            trackAttributionIfNeeded(uri);
            EMMADeepLinkController deepLinkController = new EMMADeepLinkController(getApplicationContext());
            try {
                deepLinkController.openDefinedActivity(uri.toString());
            } catch (EMMADeepLinkException e) {
                EMMALog.e("Error trying open deeplink " + e.getMessage());
            }
        }
    }

    private void trackAttributionIfNeeded(Uri uri) {
        // A fresh controller is built from a default configuration for the application context,
        // separate from the EMMA singleton.
        EMMAController controller = new EMMAController(new EMMA.Configuration.Builder(getApplicationContext()).build());
        EMMAAttributionController attributionController = new EMMAAttributionController(controller);
        // Powlink domains are copied from the EMMA singleton before either URL test runs.
        attributionController.setPowlinkDomains(EMMA.getInstance().getPowlinkDomains());
        // Retargeting is tested first, so a URI matching both tests is handled only as
        // retargeting, using "ecid" and "aw"; the basic case reads "entw".
        if (attributionController.isReTargetingUrl(uri)) {
            String hashSource = uri.getQueryParameter("ecid");
            String attributionWindow = uri.getQueryParameter("aw");
            attributionController.treatReTargetingAttr(hashSource, attributionWindow);
        } else if (attributionController.isBasicUrl(uri)) {
            String hashSource = uri.getQueryParameter("entw");
            attributionController.treatBasicAttr(hashSource);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
