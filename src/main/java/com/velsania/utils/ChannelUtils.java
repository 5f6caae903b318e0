/*
 * Reads facts about the app from the package manager: manifest meta-data, package name and version
 * name. The forms without a context use IapSdkImpl.appContext, so they work only after
 * WinAdsSDK.init has set it.
 */
package com.velsania.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.velsania.iapsdk.IapSdkImpl;

public final class ChannelUtils {
	// the manifest's meta-data value as text, "" when it is missing
	public static String getMetaData(Context ctx, String key) {
		try {
			Bundle data = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData ;
			// Bundle.get returns the stored type, and toString turns a numeric meta-data value
			// into its decimal text; a null Bundle (no meta-data at all) or an absent key gives
			// "".
			if(data != null && data.get(key) != null) {
				return data.get(key).toString() ;
			}
		} catch(PackageManager.NameNotFoundException e) {
			// no meta-data
		}
		return "" ;
	}

	public static String getChannelId() {
		return getMetaData(IapSdkImpl.appContext, "HDChannelId") ;
	}

	public static String getPackageId() {
		return getPackageId(IapSdkImpl.appContext) ;
	}

	public static String getPackageId(Context ctx) {
		return ctx.getPackageName() ;
	}

	public static String getVersionName(Context ctx) {
		try {
			// Failing to find the app's own package gives "" as well; versionName itself is null
			// when the manifest sets none.
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName ;
		} catch(PackageManager.NameNotFoundException e) {
			return "" ;
		}
	}
}
