package io.emma.android.push;

import com.google.android.gms.iid.InstanceIDListenerService;

import io.emma.android.EMMA;
import io.emma.android.controllers.EMMAController;

/**
 * Registers again for GCM when the instance ID token is refreshed.
 */

public class EMMAInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        // Builds a new controller from a configuration made only from this service's context, then
        // registers for GCM again.
        new EMMAController(new EMMA.Configuration.Builder(this).build()).getPushController().registerGCM();
    }
}
