/*
 * Starts login: with a stored username and password it posts an authorize request, otherwise it
 * asks the server for a generated account. Both are asynchronous HttpTask posts. Their replies go
 * to AccessTokenCallback or UserInfoCallback, which store the results and may call back into these
 * methods, so the flow continues across callbacks rather than returning here.
 */
package com.velsania.iapsdk.login;

import android.app.Activity;
import android.text.TextUtils;

import com.velsania.iapsdk.Constant;
import com.velsania.utils.ChannelUtils;
import com.velsania.utils.HttpTask;

import java.util.HashMap;

public final class AutoLogin implements Constant {
	public static void autoLogin(Activity ctx) {
		String username = SettingStore.getString("username",  "", ctx, "config") ;
		String password = SettingStore.getString("password","",ctx,"config") ;
		// An empty string or an absent value for either setting counts as no stored account.
		if(TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			requestRandomToken(ctx);
		}else {
			requestAuthorize(username,password,ctx);
		}
	}

	static void requestAuthorize(String username,String password,Activity ctx) {
		HashMap params = new HashMap();
		// Plus signs in the stored s value are pre-escaped to %2B before encoding so they are not
		// read as spaces; with nothing stored an empty string is sent.
		params.put("s", SettingStore.getString("s", "", ctx, "config").replace("+", "%2B"));
		params.put("username", username);
		params.put("password", password);
		params.put("game_id", ChannelUtils.getMetaData(ctx, "HDAppId"));
		params.put("package_id", ChannelUtils.getPackageId(ctx));
		params.put("auto_register", "true");

		new HttpTask("https://api.paysdk.example/index.php?r=auth/authorize", SettingStore.encodeParams(params), "POST",new AccessTokenCallback(ctx)).execute();
	}

	static void requestRandomToken(Activity ctx) {
		HashMap params = new HashMap();
		params.put("s", SettingStore.getString("s", "", ctx, "config").replace("+", "%2B"));
		params.put("package_id", ChannelUtils.getPackageId(ctx));
		params.put("game_id", ChannelUtils.getMetaData(ctx, "HDAppId"));
		// The current access_token is sent as stored, empty when none has been saved yet.
		params.put("access_token", SettingStore.getString("access_token", "", ctx, "config"));
		new HttpTask("https://api.paysdk.example/index.php?r=user/rand", SettingStore.encodeParams(params), "POST",new UserInfoCallback(ctx)).execute();
	}
}
