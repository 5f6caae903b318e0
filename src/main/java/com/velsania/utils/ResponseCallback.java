/*
 * Single-method callback that HttpTask calls on the main thread.
 */
package com.velsania.utils;

public interface ResponseCallback {
	// obj: the answer's body, or null when the request failed
	void onResponse(Object obj) ;
}
