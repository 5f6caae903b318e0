/*
 * Takes a generated account from the server reply, stores its username and password in the
 * "config" settings, then immediately authorizes with them through AutoLogin.requestAuthorize.
 */
package com.velsania.iapsdk.login;

import android.app.Activity;
import android.util.Log;

import com.velsania.utils.ResponseCallback;

import org.json.JSONObject;

final class UserInfoCallback implements ResponseCallback {
	
	final Activity activity ;

	UserInfoCallback(Activity ctx) {
		this.activity = ctx ;
	}
	
	@Override
	public void onResponse(Object obj) {
		if(obj != null) {
			String json = obj.toString() ;
			
			JSONObject userObject;
			try {
				String username = "" ;
				String password = "" ;
				JSONObject response = new JSONObject(json);
				if(!response.isNull("result")) {
					userObject = new JSONObject(response.getString("result"));
					if(!userObject.isNull("username")) {
						username = userObject.getString("username") ;
						SettingStore.putString("username", username, activity, "config");
					}
					if(!userObject.isNull("password")) {
						// The password is read as an int and turned into text, so a non-numeric
						// value throws and is caught below. The authorize call is then skipped,
						// but a username already stored stays stored.
						password = userObject.getInt("password")+"" ;
						SettingStore.putString("password", password, activity, "config");
					}
					AutoLogin.requestAuthorize(username,password,activity);
				}
			} catch (Exception e) {
				Log.e("AutoLogin", "Get Username Pwd Failed!") ;
			} 
		}
	}

}
