/*
 * Checked exception that passes its message straight to Exception.
 */
package io.emma.android.exceptions;

public class EMMASessionKeyException extends Exception {
    public EMMASessionKeyException(String message) {
        super(message);
    }
}
