/*
 * Runs a queued purchase for MobileMMPayment. Message 1 carries an HDPaymentInfo whose pay code is
 * looked up in payCodeMap. The first comma-separated part of the value is the MM pay code passed
 * to Purchase.order, together with a listener bound to the caller's payment callback.
 */
package com.velsania.iapsdk.payment;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velsania.entity.HDPaymentInfo;

import java.util.HashMap;

final class PurchaseHandler extends Handler {
	final MobileMMPayment owner ;
	PurchaseHandler(MobileMMPayment owner) {
		this.owner = owner ;
	}
	@Override
	public void handleMessage(Message msg) {
		// The cast runs before the switch, and messages other than 1 are otherwise ignored.
		HDPaymentInfo paymentInfo = (HDPaymentInfo)msg.obj ;
		switch(msg.what) {
			case 1:
				Log.i("MobileMMIAPSdk", "MobileMM pay---->") ;
				System.out.println("HDPaymentInfo---------------------->"+paymentInfo.toString()) ;
				boolean success = false ;
				try {
					if(MobileMMPayment.payCodeMap != null && MobileMMPayment.payCodeMap.containsKey(paymentInfo.getPayCode())) {
						String str[] = ((String)MobileMMPayment.payCodeMap.get(paymentInfo.getPayCode())).split(",") ;
						if(str != null && str.length > 0) {
							// The order is built before Purchase.order, so PurchaseListener can
							// read payInfo when billing finishes.
							owner.payInfo = MobileMMPayment.createOrder(str, paymentInfo, "MobileMM", owner.activity2) ;
							MobileMMPayment.purchase.order(owner.activity2,str[0], new PurchaseListener(owner,paymentInfo.getPaymentListener()));
							success = true ;
						}else {
							success = false ;
						}
					}else {
						success = false ;
					}
				}catch(Exception e) {
					// success stays false and is reported below
				}
				// An unknown pay code or any exception, including one from building the order or
				// from Purchase.order, is reported to the caller as code 203.
				if(!success) {
					HashMap m = new HashMap();
					m.put("result", "该商品不存在!");
					paymentInfo.getPaymentListener().onPayFailed(203, m) ;
				}
				break ;
			default:break;
		}
	 
	}
}
