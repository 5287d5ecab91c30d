package io.emma.android.model;

import java.util.List;

/**
 * Body of the tracker call, serialised as {"operations":[...]}.
 */
public class EMMAOperation {
    public List<EMMATransmitObject> operations;

    public void setOperations(List<EMMATransmitObject> operations) {
        this.operations = operations;
    }
}
