/*
 * Callback pair: one method gets the operations response, the other takes no argument.
 */
package io.emma.android.interfaces;

import io.emma.android.model.EMMAOperationsResponse;

public interface EMMAOperationStatusInterface {
    public void onObjectsSent(EMMAOperationsResponse emmaOperationsResponse);

    public void onObjectsFailed();
}
