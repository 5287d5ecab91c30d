/*
 * Callback pair delivering a numeric user ID and a user-info JSONObject.
 */
package com.solvalio.android;

import org.json.JSONObject;

@Deprecated
public interface eMMaUserInfoInterface {
	void OnGetUserID(int id);
	void OnGetUserInfo(JSONObject userInfo);
}
