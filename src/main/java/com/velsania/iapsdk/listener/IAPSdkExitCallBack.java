/*
 * Callback type that IapSdkImpl.exit takes; it declares no methods.
 */
package com.velsania.iapsdk.listener;

public interface IAPSdkExitCallBack {
}
