/*
 * Resets four per-operator limit-sum settings to "0" in the "config" store whenever a broadcast
 * reaches this receiver. It never checks the intent's action, so any delivered intent triggers the
 * reset.
 */
package com.velsania.iapsdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velsania.iapsdk.login.SettingStore;

public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("AlarmReceiver", "onReceive modify limit_account_sum");
		//重置各运营商的限额计数
		SettingStore.putString("MOBILEMM_LIMIT_ACCOUNT_SUM", "0",	context, "config");
		SettingStore.putString("CMGAME_LIMIT_ACCOUNT_SUM", "0",	context, "config");
		SettingStore.putString("WOSTORE_LIMIT_ACCOUNT_SUM", "0", context, "config");
		SettingStore.putString("EGAME_LIMIT_ACCOUNT_SUM", "0",	context, "config");
	}
}
