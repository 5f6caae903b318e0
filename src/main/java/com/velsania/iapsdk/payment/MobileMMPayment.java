/*
 * Wraps the MM Purchase SDK as a singleton payment channel. create reads the app id, key and skin
 * from manifest metadata into static fields before the private constructor initializes the shared
 * Purchase, so create must run before order. order checks the disable flag and the spend total,
 * then posts the payment to PurchaseHandler. The handler resolves the pay code through payCodeMap,
 * builds the OrderRequest in payInfo and starts the purchase, and PurchaseListener reports the
 * outcome. Most other overrides only delegate to IapSdkImpl.
 */
package com.velsania.iapsdk.payment;

import android.app.Activity;
import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.velsania.entity.HDPaymentInfo;
import com.velsania.iapsdk.IapSdkImpl;
import com.velsania.iapsdk.listener.IAPSdkExitCallBack;
import com.velsania.iapsdk.login.SettingStore;
import com.velsania.iapsdk.order.OrderRequest;
import com.velsania.utils.ChannelUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import mm.purchasesdk.Purchase;

public final class MobileMMPayment extends IapSdkImpl {
	
	private PurchaseHandler handler;
	
	private static String appId ;
	private static String appKey ;
	
	/**
	 * Reset to 1 by create whenever MMSDKSkin is missing, non-numeric or not listed in skinIds.
	 */
	private static int skinId = 1 ;
	
	public static  List skinIds = new ArrayList();
	
	static{
		skinIds.add(1);
		skinIds.add(2);
		skinIds.add(3);
	}
	
	static Purchase purchase ;
	
	/**
	 * The order of the purchase in progress. PurchaseHandler writes it and PurchaseListener
	 * updates it, so a second order overwrites the first.
	 */
	OrderRequest payInfo ;
	
	private static MobileMMPayment instance ;
	
	/**
	 * Running total of successful purchase prices, persisted as MOBILEMM_LIMIT_ACCOUNT_SUM and
	 * compared with limitAccount by order.
	 */
	public static double limitSum = 0 ;
	
	/**
	 * Maps a game pay code to a comma-separated string of MM pay code, price and optional extra,
	 * as split by PurchaseHandler.
	 */
	public static HashMap payCodeMap = new HashMap() ;
	
	Activity activity2 ;
	
	private  MobileMMPayment(Activity ctx) {
		Log.i("MobileMMIAPSdk", "activity ====================>"+ctx) ;
		try {
			this.activity2 = ctx ;
			purchase = Purchase.getInstance();
			// Uses the static appId, appKey and skinId, which create sets before calling this
			// constructor.
			purchase.setAppInfo(appId,appKey,skinId);
			purchase.init(ctx, new PurchaseListener(this));
			Log.i("MobileMMIAPSdk", "purchase========================>"+purchase) ;
			
			System.out.println("初始化结果  ======================== " + Purchase.getReason(skinId));
			
			handler = new PurchaseHandler(this);
		}catch(Exception e) {
			Log.e("MobileMMIAPSdk", "初始化失败!") ;
		}
	}
	
	// fields: MM pay code, price, optional extra
	static OrderRequest createOrder(String[] fields, HDPaymentInfo paymentInfo, String channelName, Activity activity) {
		// Example: fields {"30000", "6.00", "x"} give price and payAmount "6.00" and extra "x";
		// with only one field, price, payAmount and extra stay unset. A missing gameuserid,
		// user_id or username falls back to deviceId.
		OrderRequest order = new OrderRequest() ;
		if(fields.length >= 2) {
			order.price = fields[1] ;
			order.payAmount = fields[1] ;
		}
		order.createTime = dateFormat.format(new Date()) ;
		order.cpParams = paymentInfo.getCpParams() ;
		order.channelId = ChannelUtils.getChannelId() ;
		order.cpCode = paymentInfo.getCode() ;
		order.packageId = ChannelUtils.getPackageId() ;
		order.gameUserId = SettingStore.getString("gameuserid", deviceId, activity, "config") ;
		order.userId = SettingStore.getString("user_id", deviceId, activity, "config") ;
		order.username = SettingStore.getString("username", deviceId, activity, "config") ;
		order.packageId = ChannelUtils.getPackageId() ;
		if(fields.length >= 3) {
			order.extra = fields[2] ;
		}
		order.updateTime = dateFormat.format(new Date()) ;
		order.channelName = channelName ;
		order.payType = "1" ;
		return order ;
	}
	
	public static MobileMMPayment create(Activity activity) {
		if(instance == null) {
			try {
				// substring(3) drops the first three characters of each metadata value; a shorter
				// value throws, which is logged and leaves that field as it was.
				appId = ChannelUtils.getMetaData(activity, "mm_appId").substring(3) ;
				appKey = ChannelUtils.getMetaData(activity, "mm_appKey").substring(3) ;
			} catch (Exception e) {
				Log.e("MobileMMIAPSdk", "MMappId or MMappKey 配置错误") ;
			}	
			
			// Example: MMSDKSkin "2" gives skinId 2, while "5" or "abc" gives 1.
			if(!TextUtils.isEmpty(ChannelUtils.getMetaData(activity,"MMSDKSkin"))) {
				try {
					skinId = Integer.parseInt(ChannelUtils.getMetaData(activity,"MMSDKSkin")) ;
				} catch(Exception e) {
					skinId = 1 ;
				}
				if(!skinIds.contains(skinId)) {
					skinId = 1 ;
				}
			}else {
				skinId = 1 ;
			}
			
			// Later calls return this instance unchanged and ignore their activity argument.
			instance=new MobileMMPayment(activity);
		} 
		return instance ;
	}
	
	@Override
	public void exit(IAPSdkExitCallBack exitCallBack) {
		super.exit(exitCallBack);
	}

	@Override
	public void setAccount(String account) {
		super.setAccount(account);
	}

	@Override
	public void moreGame() {
		super.moreGame();
	}

	@Override
	public void order(HDPaymentInfo paymentInfo,Activity activity) {
		super.order(paymentInfo,activity);
		
		this.activity2 = activity ;
		
		// Failure codes: 205 means payment is disabled, 204 means the total is at or above
		// limitAccount, and 203 (from PurchaseHandler) means an unknown pay code.
		HashMap m = new HashMap();
		if(getBoolSetting("m_DisablePayment", activity)) {
			m.put("result", "您的SIM卡运营商支付已经关停!");
			paymentInfo.getPaymentListener().onPayFailed(205, m) ;
		}else {
			try {
				// The total is reread from settings on every order, and an unparsable value counts
				// as 0.
				MobileMMPayment.limitSum = Double.parseDouble(SettingStore.getString("MOBILEMM_LIMIT_ACCOUNT_SUM", "0", activity, "config")) ;
			} catch(NumberFormatException e) {
				MobileMMPayment.limitSum = 0 ;
			}
			
			Log.i("MobileMMIAPSdk", "MOBILEMM_LIMITACCOUNTSUM------------------>"+MobileMMPayment.limitSum);
			if (MobileMMPayment.limitSum >= limitAccount) {
				m.put("result", "超过日支付限额!");
				paymentInfo.getPaymentListener().onPayFailed(204,m) ;
			}else {
				// The purchase starts later in handleMessage, on the looper thread the handler was
				// created on, not inside this call.
				Message msg = new Message() ;
				msg.what = 1 ;
				msg.obj = paymentInfo ;
				handler.sendMessage(msg) ;
			}
		}
	}
	
	@Override
	public String getHdChannelId(Context context) {
		return super.getHdChannelId(context);
	}
	
	@Override
	public void commitLog(){
		super.commitLog() ;
	}
	
	@Override
	public void addLog(String paycode, boolean result) {
		super.addLog(paycode, result);
	}

	@Override
	public void addLog(String cpCode, String cpParams, boolean result) {
		super.addLog(cpCode, cpParams, result);
	}
	
	@Override
	public void clearLog() {
		super.clearLog();
	}
	
	@Override
	public void destory() {
		super.destory();
	}

	@Override
	public boolean isHavedPayCode(String payCode) {
		// Only the key is checked; the content of its value is not.
		return payCodeMap.containsKey(payCode) ;
	}
}
