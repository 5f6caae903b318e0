/*
 * Each instance runs one request and can be executed once. doInBackground opens the connection
 * with 10-second connect and read timeouts, writes params as a form body for POST and returns the
 * body text. It returns null on any status other than 200 and on any I/O error. onPostExecute
 * passes that value to the callback unchanged.
 */
package com.velsania.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

// sends the request in the background and hands the answer to the callback on the main thread
public class HttpTask extends AsyncTask<Void, Void, String> {
	private final String url ;
	private final String params ;
	private final String method ;
	private final ResponseCallback callback ;

	public HttpTask(String url, String params, String method, ResponseCallback callback) {
		this.url = url ;
		this.params = params ;
		this.method = method ;
		this.callback = callback ;
	}

	@Override
	protected String doInBackground(Void... none) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection() ;
			conn.setConnectTimeout(10000) ;
			conn.setReadTimeout(10000) ;
			conn.setRequestMethod(method) ;
			// Any other method sends no body, so params is ignored for it.
			if("POST".equals(method)) {
				conn.setDoOutput(true) ;
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded") ;
				OutputStream out = conn.getOutputStream() ;
				// The body is sent as UTF-8, the same charset used to read the answer.
				out.write(params.getBytes("UTF-8")) ;
				out.close() ;
			}
			if(conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null ;
			}
			// The \A delimiter makes the whole stream one token, so next() reads the entire body;
			// an empty body has no token and gives "", which keeps an empty answer apart from a
			// failure (null).
			Scanner in = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A") ;
			return in.hasNext() ? in.next() : "" ;
		} catch(IOException e) {
			Log.w("HttpTask", url + " failed: " + e) ;
			return null ;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		callback.onResponse(result) ;
	}
}
