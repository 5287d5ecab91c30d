package io.emma.android.model;

/**
 * Result for one transmit object, matched by its id.
 */
public class EMMAOperationStatusResponse {
    public String id;
    public int status;
    public EMMAResponse response;

    public boolean isTransmittedOk() {
        return status >= 200 && status < 300;
    }

    public boolean isServerError() {
        return status >= 500;
    }
}
