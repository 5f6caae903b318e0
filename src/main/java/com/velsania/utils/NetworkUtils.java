/*
 * Reports whether an active network is connected, using IapSdkImpl.appContext, which must be set
 * first; having no active network gives false.
 */
package com.velsania.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velsania.iapsdk.IapSdkImpl;

public final class NetworkUtils {
	public static boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) IapSdkImpl.appContext.getSystemService(Context.CONNECTIVITY_SERVICE) ;
		NetworkInfo info = cm.getActiveNetworkInfo() ;
		return info != null && info.isConnected() ;
	}
}
