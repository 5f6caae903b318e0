/*
 * Bound to one IapSdkImpl and the exact lines that one request carried. A null body, text that is
 * not JSON, or any code other than "1" all fall through to owner.cacheLogs, so {"code":"0"}
 * re-caches the lines. The single-order constructor converts the order to its line once, when the
 * handler is built.
 */
package com.velsania.iapsdk;

import com.velsania.iapsdk.order.OrderRequest;
import com.velsania.utils.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

// keeps the uploaded logs for the next upload unless the server took them (code "1")
public final class ResultCodeHandler implements ResponseCallback {
	final IapSdkImpl owner ;
	final String[] logs ;

	public ResultCodeHandler(IapSdkImpl owner, OrderRequest order) {
		this(owner, new String[]{order.toLogString()}) ;
	}

	ResultCodeHandler(IapSdkImpl owner, String[] logs) {
		this.owner = owner ;
		this.logs = logs ;
	}

	@Override
	public void onResponse(Object obj) {
		try {
			if(obj != null && "1".equals(new JSONObject(obj.toString()).optString("code"))) {
				return ;
			}
		} catch(JSONException e) {
			// not the server's answer: kept below
		}
		owner.cacheLogs(logs) ;
	}
}
