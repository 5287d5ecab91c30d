/*
 * Receives the user's numeric id, or the user's info as a JSON object.
 */
package io.emma.android.interfaces;

import org.json.JSONObject;

public interface EMMAUserInfoInterface {
    public void OnGetUserID(int id);

    public void OnGetUserInfo(JSONObject userInfo);
}
