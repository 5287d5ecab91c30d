package io.emma.android.enums;

/**
 * Communication ids sent with in-app click and impression events.
 */
public enum CommunicationTypes {
    NATIVE_AD(7);

    private final int communicationId;

    CommunicationTypes(int communicationId) {
        this.communicationId = communicationId;
    }

    public int getCommunicationId() {
        return communicationId;
    }
}
