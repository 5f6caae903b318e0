/*
 * Handles the server's check of a stored access token. Code "1" with a result carrying
 * access_token refreshes the stored token, while any other code, or a result without a token,
 * restarts login through AutoLogin.autoLogin.
 */
package com.velsania.iapsdk.login;

import android.app.Activity;
import android.util.Log;

import com.velsania.utils.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

public final class TokenCheckCallback implements ResponseCallback {
	
	final Activity activity ;
	
	public  TokenCheckCallback(Activity ctx){
		this.activity = ctx ;
	}

	@Override
	public void onResponse(Object obj) {
		if(obj != null) {
			String json = obj.toString() ;
			// Defaults to empty, so a reply with no code field takes the re-login branch.
			String code = "" ;
			JSONObject accessObject ;
			try {
				JSONObject response = new JSONObject(json);
				if(!response.isNull("code")) {
					code = response.getString("code") ;
				}
				if("1".equals(code)) {
					// With code 1 but a null result, nothing is stored and login is not restarted.
					if(!response.isNull("result")) {
						accessObject = new JSONObject(response.getString("result")) ;
						if(!accessObject.isNull("access_token")) {
							SettingStore.putString("access_token", accessObject.getString("access_token"), activity, "config");
						}else{
							AutoLogin.autoLogin(activity) ;
						}
					} 
				}else {
					AutoLogin.autoLogin(activity) ;
				}
			} catch (JSONException e) {
				Log.w("AutoLogin", "Check AccessToken Failed!") ;
			}
		}
		
	}	
}
