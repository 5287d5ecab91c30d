/*
 * Builds one API client at construction from the controller's configuration (base URL, API user
 * and API key). Each operation, with its status callback, is then handed to that client.
 */
package io.emma.android.controllers;

import io.emma.android.interfaces.EMMAOperationStatusInterface;
import io.emma.android.model.EMMAOperation;
import io.emma.android.net.EMMAApiClient;

public class EMMAOperationController extends EMMABaseController {

    private final EMMAApiClient apiClient;

    public EMMAOperationController(EMMAController controller) {
        super(controller);
        this.apiClient = new EMMAApiClient(controller.getApplicationContext(),
                controller.getConfiguration().getUrlBase(),
                controller.getConfiguration().getApiUser(),
                controller.getConfiguration().getApiKey());
    }

    /**
     * Synchronized, so calls on one instance reach the shared client one at a time.
     */
    public synchronized void execute(EMMAOperation operation, EMMAOperationStatusInterface callback) {
        apiClient.sendOperation(operation, callback);
    }
}
