/*
 * Flat record of one order or event with public String fields only; toLogString turns it into one
 * JSON object line for the batch upload.
 */
package com.velsania.iapsdk.order;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;

public class OrderRequest {
	public String price ;
	public String payAmount ;
	public String createTime ;
	public String updateTime ;
	public String cpParams ;
	public String cpCode ;
	public String channelId ;
	public String channelName ;
	public String packageId ;
	public String gameUserId ;
	public String userId ;
	public String username ;
	public String extra ;
	public String payType ;
	public String paySuccess ;
	public String status ;
	public String resultLog ;

	// one log line: the fields that are set, as a JSON object
	public String toLogString() {
		JSONObject log = new JSONObject() ;
		try {
			// getFields lists the public fields, in an order that Java does not guarantee, though
			// the tests expect neighbours such as cpParams before cpCode and cpCode before
			// channelId. A null value makes JSONObject.put drop the key, so a record with only
			// cpCode and status set gives a two-key object.
			for(Field field : OrderRequest.class.getFields()) {
				log.put(field.getName(), field.get(this)) ;
			}
		} catch(IllegalAccessException | JSONException e) {
			// For public String fields neither exception is expected, so either one becomes an
			// unchecked error rather than a partial line.
			throw new IllegalStateException(e) ;
		}
		return log.toString() ;
	}
}
