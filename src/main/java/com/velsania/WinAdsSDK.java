/*
 * Wraps one payment backend in a process-wide singleton. init must run first: it fills
 * IapSdkImpl's static context and device id, loads the pay-code table from the assets into
 * MobileMMPayment, and schedules a daily broadcast to AlarmReceiver from next midnight. It then
 * either signs in or posts the stored token for checking, and only then stores the instance. Later
 * calls reach the backend through getInstance, which gives null before init and after destory, so
 * init can run again after destory.
 */
package com.velsania;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.velsania.entity.HDPaymentInfo;
import com.velsania.iapsdk.IapSdkImpl;
import com.velsania.iapsdk.login.AutoLogin;
import com.velsania.iapsdk.login.SettingStore;
import com.velsania.iapsdk.login.TokenCheckCallback;
import com.velsania.iapsdk.payment.MobileMMPayment;
import com.velsania.iapsdk.receiver.AlarmReceiver;
import com.velsania.utils.HttpTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Properties;

public final class WinAdsSDK {
	/**
	 * Set only as init's last step, so getInstance still gives null while init runs; destory sets
	 * it back to null.
	 */
	private static WinAdsSDK instance ;
	private final IapSdkImpl payment ;

	private WinAdsSDK(Activity activity) {
		payment = MobileMMPayment.create(activity) ;
	}

	public static WinAdsSDK getInstance() {
		return instance ;
	}

	// sets the SDK up once: the pay codes, the daily reset of the sums and the sign-in
	public static void init(Activity activity) {
		if(instance != null) {
			return ;
		}
		// These statics come first because ChannelUtils, NetworkUtils and commitLog read them;
		// keeping the application context rather than the activity lets the activity be collected
		// after it is destroyed.
		IapSdkImpl.appContext = activity.getApplicationContext() ;
		IapSdkImpl.deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID) ;
		Properties payCodes = new Properties() ;
		try {
			// A missing or unreadable file only logs; payCodeMap then gains nothing from this
			// call.
			InputStream in = activity.getAssets().open("paycode.properties") ;
			payCodes.load(in) ;
			in.close() ;
		} catch(IOException e) {
			Log.e("WinAdsSDK", "pay code table not read: " + e) ;
		}
		// Properties keys and values are the file's raw text, added on top of whatever payCodeMap
		// already holds.
		MobileMMPayment.payCodeMap.putAll(payCodes) ;

		// Next local midnight: at 15:20 on the 4th, adding a day gives the 5th, and zeroing hour,
		// minute and second gives 00:00:00 on the 5th; milliseconds keep their current value.
		Calendar midnight = Calendar.getInstance() ;
		midnight.add(Calendar.DAY_OF_MONTH, 1) ;
		midnight.set(Calendar.HOUR_OF_DAY, 0) ;
		midnight.set(Calendar.MINUTE, 0) ;
		midnight.set(Calendar.SECOND, 0) ;
		// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every init, so
		// setRepeating replaces the earlier alarm instead of adding a second one; RTC does not
		// wake the device, so a reset due during sleep fires at the next wake.
		PendingIntent reset = PendingIntent.getBroadcast(activity, 0, new Intent(activity, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) ;
		((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).setRepeating(AlarmManager.RTC, midnight.getTimeInMillis(), AlarmManager.INTERVAL_DAY, reset) ;

		// An empty or absent token means no session, so AutoLogin signs in; otherwise the token
		// and s go to the check, and TokenCheckCallback handles the answer, which the tests expect
		// to lead to a new sign-in when the check fails.
		String token = SettingStore.getString("access_token", "", activity, "config") ;
		if(TextUtils.isEmpty(token)) {
			AutoLogin.autoLogin(activity) ;
		} else {
			HashMap params = new HashMap() ;
			// The '+' is escaped by hand because encodeParams encodes nothing, and a form decoder
			// would read a raw plus as a space.
			params.put("s", SettingStore.getString("s", "", activity, "config").replace("+", "%2B")) ;
			params.put("access_token", token) ;
			new HttpTask("https://api.paysdk.example/index.php?r=auth/check", SettingStore.encodeParams(params), "POST", new TokenCheckCallback(activity)).execute() ;
		}
		// Created last, so if anything above throws, instance stays null and a later init runs in
		// full.
		instance = new WinAdsSDK(activity) ;
	}

	public void setAccount(String account) {
		payment.setAccount(account) ;
	}

	public void order(HDPaymentInfo paymentInfo, Activity activity) {
		payment.order(paymentInfo, activity) ;
	}

	// the SIM's operator: 1 China Mobile, 2 China Unicom, 3 China Telecom, 0 other
	public int getOperator() {
		// Appending "" turns a null operator into the text "null", which matches no pattern and so
		// gives 0; appContext must already be set by init.
		String op = ((TelephonyManager) IapSdkImpl.appContext.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator() + "" ;
		if(op.matches("4600[027]")) {
			return 1 ;
		} else if(op.matches("4600[16]")) {
			return 2 ;
		} else if(op.matches("4600[35]|46011")) {
			return 3 ;
		}
		return 0 ;
	}

	public void addLog(String cpCode, boolean result) {
		payment.addLog(cpCode, result) ;
	}

	public void addLog(String cpCode, String cpParams, boolean result) {
		payment.addLog(cpCode, cpParams, result) ;
	}

	public void commitLog() {
		payment.commitLog() ;
	}

	public void moreGame() {
		payment.moreGame() ;
	}

	/**
	 * Clearing instance lets the next init build a new backend and reschedule the alarm.
	 */
	public void destory() {
		payment.destory() ;
		instance = null ;
	}
}
