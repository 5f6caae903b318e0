/*
 * Immutable carrier for one order that WinAdsSDK.order hands to the payment backend, with the
 * listener that hears its outcome; toString leaves the listener out, so IapSdkImpl.order's log
 * line shows only the three texts.
 */
package com.velsania.entity;

import com.velsania.iapsdk.listener.IAPSdkPayCallBack;

public class HDPaymentInfo {
	private final String code ;
	private final String payCode ;
	private final String cpParams ;
	private final IAPSdkPayCallBack paymentListener ;

	public HDPaymentInfo(String code, String payCode, String cpParams, IAPSdkPayCallBack paymentListener) {
		this.code = code ;
		this.payCode = payCode ;
		this.cpParams = cpParams ;
		this.paymentListener = paymentListener ;
	}

	public String getCode() {
		return code ;
	}

	public String getPayCode() {
		return payCode ;
	}

	public String getCpParams() {
		return cpParams ;
	}

	public IAPSdkPayCallBack getPaymentListener() {
		return paymentListener ;
	}

	@Override
	public String toString() {
		return "HDPaymentInfo [code=" + code + ", payCode=" + payCode + ", cpParams=" + cpParams + "]" ;
	}
}
