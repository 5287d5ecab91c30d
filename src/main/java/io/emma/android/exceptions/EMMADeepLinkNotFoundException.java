/*
 * Checked exception extending the deep link exception, carrying only a message.
 */
package io.emma.android.exceptions;

public class EMMADeepLinkNotFoundException extends EMMADeepLinkException {
    public EMMADeepLinkNotFoundException(String message) {
        super(message);
    }
}
