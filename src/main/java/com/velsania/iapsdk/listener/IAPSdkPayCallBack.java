/*
 * One method per order outcome, each given a numeric code and a result map; the tests read the
 * message under "result".
 */
package com.velsania.iapsdk.listener;

import java.util.HashMap;

public interface IAPSdkPayCallBack {
	void onPaySuccess(int code, HashMap result) ;

	void onPayFailed(int code, HashMap result) ;

	void onPayCancel(int code, HashMap result) ;
}
