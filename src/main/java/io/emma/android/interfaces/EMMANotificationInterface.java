/*
 * Receives the text of a push message and its tag as separate callbacks.
 */
package io.emma.android.interfaces;

public interface EMMANotificationInterface {
    void pushMessage(String message);
    void pushTag(String tag);
}
