/*
 * Lets Unity game code start an in-app purchase by a numeric index and get the outcome back as a
 * Unity message. The constructor initialises the WinAdsSDK singleton with the activity and sets
 * the account. Buy then turns the index into a pay code, wraps it with a result callback and
 * places the order. Each outcome is sent as "index,0" on success or "index,1" otherwise to
 * RechargeResult on the object named by UnityPlayerNativeActivity.GAME_OBJECT_NAME.
 */
package com.elremex.doraemon_mm;

import android.app.Activity;

import com.velsania.WinAdsSDK;
import com.velsania.entity.HDPaymentInfo;
import com.velsania.iapsdk.listener.IAPSdkPayCallBack;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class Pay {

	/**
	 * Static and overwritten by every new Pay, so all instances share the last activity passed in.
	 */
	public static Activity mid;
	private WinAdsSDK sdk;

	public Pay(Activity activity, String account) {
		mid = activity;
		WinAdsSDK.init(mid);
		sdk = WinAdsSDK.getInstance();
		sdk.setAccount(account);
	}

	public void Buy(final int index) {
		// Buy returns at once; the order is built and placed later on the activity's UI thread.
		mid.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String payCode = GetPayIndex(index);
				String cpCustomSKU = "";
				String cpParams = "";
				HDPaymentInfo paymentInfo = new HDPaymentInfo(cpCustomSKU,
						payCode, cpParams, new IAPSdkPayCallBack() {
							@Override
							public void onPaySuccess(int code, HashMap result) {
								UnityPlayer.UnitySendMessage(
										UnityPlayerNativeActivity.GAME_OBJECT_NAME,
										"RechargeResult", Integer
												.toString(index)
												+ ",0");
							}

							@Override
							public void onPayFailed(int code, HashMap result) {
								UnityPlayer.UnitySendMessage(
										UnityPlayerNativeActivity.GAME_OBJECT_NAME,
										"RechargeResult", Integer
												.toString(index)
												+ ",1");
							}

							// A cancel reports the same ",1" as a failure, so the Unity side
							// cannot tell the two apart.
							@Override
							public void onPayCancel(int code, HashMap result) {
								UnityPlayer.UnitySendMessage(
										UnityPlayerNativeActivity.GAME_OBJECT_NAME,
										"RechargeResult", Integer
												.toString(index)
												+ ",1");
							}
						});
				sdk.order(paymentInfo, mid);
			}
		});
	}

	public int getOperator() {
		return sdk.getOperator();
	}

	public String GetPayIndex(int index) {
		String[] payCodeSuffixes = { "01", "02", "03", "04", "05", "06", "07", "08", "09",
				"10", "11", "12", "13", "14", "15" };
		// The index is offset by 1000000 to pick a suffix, e.g. 1000002 gives "02" and the pay
		// code "41502"; only indices 1000000 to 1000014 map, others throw
		// ArrayIndexOutOfBoundsException.
		return "415" + payCodeSuffixes[index - 1000000];
	}

	public void destory() {
		sdk.destory();
	}
}
