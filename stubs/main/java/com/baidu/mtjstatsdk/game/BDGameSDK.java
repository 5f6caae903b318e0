// Stand-in for the Baidu game statistics SDK: nothing is sent; each call is kept in StatSDKService.calls.
package com.baidu.mtjstatsdk.game;

import android.content.Context;

import com.baidu.mtjstatsdk.StatSDKService;

public class BDGameSDK {
	public static void setOn(Context context, int flags, String appKey) {
		StatSDKService.calls.add("BDGameSDK.setOn " + flags);
	}

	public static void initGame(Context context, String appKey) {
		StatSDKService.calls.add("BDGameSDK.initGame");
	}
}
