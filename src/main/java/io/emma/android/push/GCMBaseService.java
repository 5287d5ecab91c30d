package io.emma.android.push;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.Nullable;

/**
 * Deprecated GCM base service; it ignores every intent.
 */
@Deprecated
public class GCMBaseService extends IntentService {

    public GCMBaseService(String name) {
        super(name);
    }

    /**
     * Each intent arrives on the worker thread and is dropped without any work.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) { }
}
