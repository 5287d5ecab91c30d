package io.emma.android.model;

import java.util.List;

/**
 * Answer of the tracker call: a status of 500 or above fails the whole batch, otherwise one entry per
 * object sent.
 */
public class EMMAOperationsResponse {
    public int status;
    public List<EMMAOperationStatusResponse> operations;
}
