/*
 * Callback contract with one method that receives a token string.
 */
package io.emma.android.push;

public interface EMMAGCMRegistrationInterface {
    void onGCMRegister(String token);
}
