/*
 * Two-method callback interface passing a push message string and a tag.
 */
package com.solvalio.android;

@Deprecated
public interface eMMaNotificationInterface {
    void pushMessage(String message);
    void pushTag(String tag);
}
