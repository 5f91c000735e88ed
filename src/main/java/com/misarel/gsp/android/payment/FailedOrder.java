/*
 * Holds a retry counter and a string-to-string data map for an order, and converts it to and from
 * JSON text of the form {"retry":n,"data":{...}}. toString writes that text and
 * generatorFailedOrder reads it back, so the two round-trip. newFailedOrderFromQuery wraps an
 * existing map and leaves retry at 0.
 */
package com.misarel.gsp.android.payment;

import android.util.Log;

import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.exception.GspArgumentException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FailedOrder {
	private int retry;
	private Map<String, String> data;

	public FailedOrder() {
		this.retry = 0;
	}

	/**
	 * Requires an integer "retry" and an object "data". Any parse or cast failure is caught and
	 * rethrown as GspArgumentException with the raw text. For example {"retry":2,"data":{"a":"1"}}
	 * yields retry 2 and data {a=1}.
	 */
	public static FailedOrder generatorFailedOrder(String obj)
			throws GspException {
		Log.i("generatorFailedOrder", obj);
		try {
			JSONObject jsObj = new JSONObject(obj);
			FailedOrder fo = new FailedOrder();
			fo.setRetry(jsObj.getInt("retry"));
			fo.setData(parseDataObj(jsObj.get("data")));
			Log.i("generatorFailedOrder complete", obj);
			return fo;
		} catch (Exception e) {
			e.printStackTrace();
			throw new GspArgumentException("can't parse failedorder json: "
					+ obj);
		}

	}

	public static FailedOrder newFailedOrderFromQuery(Map<String, String> data) {
		FailedOrder fo = new FailedOrder();
		fo.setData(data);
		return fo;
	}

	/**
	 * Copies each key of the JSON object into a new HashMap, reading every value through
	 * getString. A null input gives an empty map, and a non-object input fails the cast, which the
	 * caller wraps.
	 */
	private static Map<String, String> parseDataObj(Object obj)
			throws JSONException {

		Map<String, String> m = new HashMap<String, String>();
		if (obj != null) {

			JSONObject data = (JSONObject) obj;
			@SuppressWarnings("unchecked")
			Iterator<String> keys = data.keys();

			while (keys.hasNext()) {
				String k = keys.next().toString();
				String v = data.getString(k);
				m.put(k, v);
			}
			return m;
		} else {
			return m;
		}
	}

	public Map<String, String> getData() {
		return data;
	}

	public int getRetry() {
		return retry;
	}

	public void incRetry() {
		++retry;
	}

	public void setData(Map<String, String> data) {
		this.data = data;
	}

	public void setRetry(int retry) {
		this.retry = retry;
	}

	@Override
	public String toString() {
		// A null data map is written as "data":{}. A key that fails to go into dataJson is printed
		// and left out, so the rest still serialize.
		Map<java.lang.String, java.lang.Object> m = new HashMap<java.lang.String, java.lang.Object>();
		m.put("retry", this.retry);
		JSONObject dataJson = new JSONObject();
		if (data != null) {
			for (String k : data.keySet()) {
				try {
					dataJson.put(k, data.get(k));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		m.put("data", dataJson);
		JSONObject obj = new JSONObject(m);

		return obj.toString();

	}
}
