// Stand-in for the Baidu statistics SDK: nothing is sent; each call is kept in calls.
package com.baidu.mtjstatsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Each method only appends one line to calls, ignoring its context and appKey.
 */
public class StatSDKService {
	public static final List<String> calls = new ArrayList<>();

	public static void setAppChannel(Context context, String channel, boolean withSave, String appKey) {
		calls.add("setAppChannel " + channel);
	}

	public static void setAppVersionName(String versionName, String appKey) {
		calls.add("setAppVersionName " + versionName);
	}

	public static void setDebugOn(boolean debugOn, String appKey) {
		calls.add("setDebugOn " + debugOn);
	}

	public static void onPause(Context context, String appKey) {
		calls.add("onPause");
	}

	public static void onResume(Context context, String appKey) {
		calls.add("onResume");
	}
}
