/*
 * Base of the payment backends. It holds process-wide statics (application context, device id,
 * date format) that WinAdsSDK sets and the utils read, plus, per instance, the account and a
 * buffer of log lines. addLog turns each event into one JSON line through OrderRequest. commitLog
 * puts the lines cached in shared preferences ahead of the buffered ones, empties both and posts
 * them in one request; ResultCodeHandler writes them back to the cache unless the server accepts
 * them. Subclasses supply isHavedPayCode and may override order, which here only logs.
 */
package com.velsania.iapsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.velsania.entity.HDPaymentInfo;
import com.velsania.iapsdk.listener.IAPSdkExitCallBack;
import com.velsania.iapsdk.login.SettingStore;
import com.velsania.iapsdk.order.OrderRequest;
import com.velsania.utils.ChannelUtils;
import com.velsania.utils.HttpTask;
import com.velsania.utils.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class IapSdkImpl {
	public static Context appContext ;
	public static String deviceId ;
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss") ;
	// the day's cap on the payments' sum
	protected static double limitAccount = 300 ;

	private String account ;
	/**
	 * Holds the JSON log lines as Strings in the order they were added; commitLog casts toArray to
	 * String[], so nothing else may be added.
	 */
	private final List logs = new ArrayList() ;

	public void setAccount(String account) {
		this.account = account ;
	}

	public void order(HDPaymentInfo paymentInfo, Activity activity) {
		Log.i("IapSdkImpl", account + " orders " + paymentInfo) ;
	}

	public void addLog(String cpCode, boolean result) {
		// The short form passes "" rather than null, so cpParams still appears in the line,
		// because OrderRequest drops null fields.
		addLog(cpCode, "", result) ;
	}

	public void addLog(String cpCode, String cpParams, boolean result) {
		OrderRequest log = new OrderRequest() ;
		log.cpCode = cpCode ;
		log.cpParams = cpParams ;
		log.status = result ? "1" : "0" ;
		// This is whatever setAccount last stored; before that it is null, and the username key is
		// then left out of the line.
		log.username = account ;
		log.channelId = ChannelUtils.getChannelId() ;
		log.packageId = ChannelUtils.getPackageId() ;
		// The time is stamped when the event is added, not when it is uploaded.
		log.createTime = dateFormat.format(new Date()) ;
		logs.add(log.toLogString()) ;
	}

	// sends the logs with the cached ones, which are cached again when the upload fails
	public void commitLog() {
		String cached = SettingStore.getString("cached_logs", "", appContext, "config") ;
		if(cached.length() > 0) {
			// Cached lines go first so the upload stays oldest first. Splitting on \n is sound
			// because org.json escapes newlines inside values, so each JSON line holds none. The
			// cache is emptied at once because every line now sits in logs.
			logs.addAll(0, Arrays.asList(cached.split("\n"))) ;
			SettingStore.putString("cached_logs", "", appContext, "config") ;
		}
		if(logs.isEmpty()) {
			return ;
		}
		// The lines are copied out and the buffer cleared before any request, so lines added while
		// the request is in flight wait for the next commit.
		String[] sent = (String[]) logs.toArray(new String[0]) ;
		clearLog() ;
		// When offline, the lines go straight back to the cache and no request is made.
		if(!NetworkUtils.isNetworkAvailable()) {
			cacheLogs(sent) ;
			return ;
		}
		HashMap params = new HashMap() ;
		params.put("s", SettingStore.getString("s", "", appContext, "config").replace("+", "%2B")) ;
		// Uri.encode percent-escapes the joined text, newlines included, so that it can sit in a
		// form body, since encodeParams adds no encoding.
		params.put("logs", Uri.encode(TextUtils.join("\n", sent).replace("+", "%2B"))) ;
		// The handler gets the same array, so a failure re-caches exactly what this call sent.
		new HttpTask("https://api.paysdk.example/index.php?r=order/batchadd", SettingStore.encodeParams(params), "POST", new ResultCodeHandler(this, sent)).execute() ;
	}

	public void clearLog() {
		logs.clear() ;
	}

	// keeps logs, a line each, for the next commitLog
	public void cacheLogs(String[] logs) {
		String cached = SettingStore.getString("cached_logs", "", appContext, "config") ;
		String added = TextUtils.join("\n", logs) ;
		// The new lines are appended after the stored ones with a single \n: cached "a" plus
		// ["b","c"] gives "a\nb\nc". An empty cache gets no leading separator, so commitLog's
		// split yields no empty line.
		SettingStore.putString("cached_logs", cached.length() > 0 ? cached + "\n" + added : added, appContext, "config") ;
	}

	public boolean getBoolSetting(String key, Activity activity) {
		// Only the exact text "true" counts; a missing key reads as "false".
		return "true".equals(SettingStore.getString(key, "false", activity, "config")) ;
	}

	public String getHdChannelId(Context context) {
		return ChannelUtils.getMetaData(context, "HDChannelId") ;
	}

	public void moreGame() {
		// A missing HDAppId meta-data leaves game_id empty.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://api.paysdk.example/index.php?r=game/more&game_id=" + ChannelUtils.getMetaData(appContext, "HDAppId"))) ;
		// appContext is not an activity, so starting an activity from it requires
		// FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
		appContext.startActivity(intent) ;
	}

	public void exit(IAPSdkExitCallBack exitCallBack) {
		destory() ;
	}

	/**
	 * Lines still in the buffer are dropped here, not cached.
	 */
	public void destory() {
		clearLog() ;
	}

	public abstract boolean isHavedPayCode(String payCode) ;
}
