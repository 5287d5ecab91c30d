package io.emma.android.push;

/**
 * Deprecated GCM service; it does no work.
 */
@Deprecated
public class EMMAGCMService extends GCMBaseService {

    public EMMAGCMService() {
        // IntentService uses this name for its worker thread.
        super("senderIdGCM");
    }

}
