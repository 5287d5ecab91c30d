package io.emma.android.exceptions;

/**
 * Main deep link exception.
 */
public class EMMADeepLinkException extends Exception {
    /**
     * The message is passed unchanged to Exception.
     */
    public EMMADeepLinkException(String message) {
        super(message);
    }
}
