/*
 * Receives MM purchase results for MobileMMPayment's current order. onBillingFinish maps the SDK
 * status to a success, cancel or failure callback and updates owner.payInfo and the stored spend
 * total. It then uploads the order log, or caches it when offline. The one-argument constructor,
 * used at SDK init, leaves payCallback null, so results are reported by the listener created for
 * each purchase with a callback. The other SDK events are ignored.
 */
package com.velsania.iapsdk.payment;

import android.util.Log;

import com.velsania.iapsdk.IapSdkImpl;
import com.velsania.iapsdk.ResultCodeHandler;
import com.velsania.iapsdk.listener.IAPSdkPayCallBack;
import com.velsania.iapsdk.login.SettingStore;
import com.velsania.iapsdk.order.OrderRequest;
import com.velsania.utils.ChannelUtils;
import com.velsania.utils.HttpTask;
import com.velsania.utils.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

final class PurchaseListener implements OnPurchaseListener {
	private IAPSdkPayCallBack payCallback ;
	final MobileMMPayment owner ;
	public PurchaseListener(MobileMMPayment owner) {
		this.owner = owner ;
	}
	public PurchaseListener(MobileMMPayment owner,IAPSdkPayCallBack payCallback) {
		this.owner = owner ;
		this.payCallback = payCallback ;
	}

	// 订购结果
	@Override
	public void onBillingFinish(int code, HashMap map) {
		Log.d("MobileMMIAPSdk", "billing finish, status code = " + code);
		String paycode = null ;
		HashMap m = new HashMap() ;
		// Every outcome carries the SDK reason text and the order's cpCode and cpParams.
		m.put("result", Purchase.getReason(code)) ;
		m.put("cpCode", owner.payInfo.cpCode) ;
		m.put("cpParams", owner.payInfo.cpParams) ;
		// Statuses 102, 104 and 1001 count as success and 401 as cancel. Any other status is a
		// failure reported with code 202 and the raw status in operatorResultCode.
		if(code == 102 || code == 104 || code == 1001) {
			if (map != null) {
				paycode = (String)map.get("Paycode");

				// A blank Paycode is still kept for the result log but is left out of the callback
				// map.
				if (paycode != null && paycode.trim().length() != 0 )
				{
					m.put("payCode", paycode) ;
				}
			}
			Log.i("MobileMMIAPSdk", "MobileMM paySuccess------->") ;
			owner.payInfo.paySuccess = "1" ;
			owner.payInfo.status = "1" ;
			// The total is read again from settings rather than from limitSum. Example: a stored
			// "10.0" and a price of "6.00" give 16.0, saved as "16.0".
			MobileMMPayment.limitSum = Double.parseDouble(SettingStore.getString("MOBILEMM_LIMIT_ACCOUNT_SUM", "0", owner.activity2, "config")) + Double.parseDouble(owner.payInfo.price) ;
			SettingStore.putString("MOBILEMM_LIMIT_ACCOUNT_SUM", MobileMMPayment.limitSum+"", owner.activity2, "config") ;
			payCallback.onPaySuccess(200, m) ;
		} else if (code == 401)
		{
			Log.i("MobileMMIAPSdk", "MobileMM payCancel------->") ;
			owner.payInfo.status = "0" ;
			owner.payInfo.paySuccess = "0" ;
			payCallback.onPayCancel(201, m) ;
		}else
		{
			Log.i("MobileMMIAPSdk", "MobileMM payFailed------->") ;
			owner.payInfo.paySuccess = "0" ;
			owner.payInfo.status = "0" ;
			m.put("operatorResultCode", String.valueOf(code)) ;
			payCallback.onPayFailed(202, m) ;
		}
		
		HashMap resultLog = new HashMap();
		resultLog.put("code", String.valueOf(code));
		// payCode stays null unless the status was a success and map held a Paycode entry.
		resultLog.put("payCode", paycode) ;
		resultLog.put("result", Purchase.getReason(code));
		resultLog.put("APK_VERSION", ChannelUtils.getVersionName(owner.activity2));
		// The log is HashMap.toString text, so its key order is not fixed.
		owner.payInfo.resultLog = resultLog.toString() ;
		OrderRequest order = owner.payInfo ;
		if(NetworkUtils.isNetworkAvailable()) {
			HashMap params = new HashMap();
			String s = SettingStore.getString("s", "", IapSdkImpl.appContext, "config") ;
			String logs = order.toLogString() ;
			try {
				// Plus signs become %2B before URL encoding, and the encoder then escapes that
				// percent sign too: "a+b" is sent as "a%252Bb".
				logs = URLEncoder.encode(logs.replace("+", "%2B"), "UTF-8") ;
			} catch (UnsupportedEncodingException e) {
				// keeps the unencoded logs
			}
			params.put("s", s.replace("+", "%2B")) ;
			params.put("logs", logs) ;
			// ResultCodeHandler receives the owner and this order to act on the upload reply.
			new HttpTask("https://api.paysdk.example/index.php?r=order/batchadd&nogame=1", SettingStore.encodeParams(params), "POST", new ResultCodeHandler(owner, order)).execute() ;
		} else {
			// Offline, the unencoded log line is handed to cacheLogs instead of being sent.
			owner.cacheLogs(new String[]{order.toLogString()}) ;
		}
	}

	@Override
	public void onAfterApply() {
	}

	@Override
	public void onAfterDownload() {
	}

	@Override
	public void onBeforeApply() {
	}

	@Override
	public void onBeforeDownload() {
	}

	@Override
	public void onInitFinish(int code) {
	}

	@Override
	public void onQueryFinish(int code, HashMap map) {
	}

	@Override
	public void onUnsubscribeFinish(int code) {
	}

}
