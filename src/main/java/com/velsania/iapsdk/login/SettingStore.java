/*
 * Thin helpers over private SharedPreferences files (every caller shown here passes "config") and
 * a builder for form bodies.
 */
package com.velsania.iapsdk.login;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class SettingStore {
	public static void putString(String key, String value, Context ctx, String file) {
		// commit writes to disk before it returns, on the calling thread.
		ctx.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit() ;
	}

	public static String getString(String key, String value, Context ctx, String file) {
		return ctx.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, value) ;
	}

	// k=v&k=v: the callers encode the values
	public static String encodeParams(HashMap params) {
		StringBuilder sb = new StringBuilder() ;
		for(Iterator it = params.entrySet().iterator() ; it.hasNext() ; ) {
			Map.Entry entry = (Map.Entry) it.next() ;
			// Keys and values are appended as they are: {s=a, logs=b} gives s=a&logs=b, in the
			// HashMap's unspecified order, and a null value becomes the text null.
			sb.append(entry.getKey()).append('=').append(entry.getValue()).append(it.hasNext() ? "&" : "") ;
		}
		return sb.toString() ;
	}
}
