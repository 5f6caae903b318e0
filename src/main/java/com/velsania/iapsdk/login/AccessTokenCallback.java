/*
 * Handles the server reply to an authorize request by parsing the JSON body and saving
 * access_token, plus gameuserid and user_id when present, to the "config" settings. A result
 * without access_token requests a generated account instead.
 */
package com.velsania.iapsdk.login;

import android.app.Activity;
import android.util.Log;

import com.velsania.utils.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

final class AccessTokenCallback implements ResponseCallback {
	final Activity activity;

	AccessTokenCallback(Activity ctx) {
		this.activity = ctx;
	}

	@Override
	public void onResponse(Object obj) {
		if (obj != null) {
			String json = obj.toString();
			JSONObject accessObject ;
			try {
				JSONObject response = new JSONObject(json);
				// A null or missing result field leaves stored values untouched and starts no
				// further request.
				if (!response.isNull("result")) {
					accessObject = new JSONObject(response.getString("result")) ;
					if (!accessObject.isNull("access_token")) {
						SettingStore.putString("access_token", accessObject.getString("access_token"), activity, "config");
						if (!accessObject.isNull("gameuserid")) {
							SettingStore.putString("gameuserid",accessObject.getString("gameuserid"),activity,"config");
						}
						if (!accessObject.isNull("user_id")) {
							SettingStore.putString("user_id",accessObject.getString("user_id"),activity,"config");
						}
					} else {
						// The reply to this request goes to UserInfoCallback, which calls
						// authorize again, so each reply without a token repeats the cycle.
						AutoLogin.requestRandomToken(activity);
					}
				}
			} catch (JSONException e) {
				Log.w("AutoLogin", "Get AccessToken Failed!");
			}
		}
	}
}
