/*
 * One-method callback interface that hands a push token string onward.
 */
package com.solvalio.android;

@Deprecated
public interface eMMaGCMRegistrationInterface {
    void onGCMRegister(String token);
}
