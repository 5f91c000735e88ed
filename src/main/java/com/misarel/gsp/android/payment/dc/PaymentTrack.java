/*
 * Reports a tracking event by sending an asynchronous GET to the server's dc/t.png with a
 * timestamp, the app id and the caller's query text; the response and any error are ignored.
 */
package com.misarel.gsp.android.payment.dc;

import android.app.Activity;

import com.misarel.gsp.android.base.net.http.HttpCallback;
import com.misarel.gsp.android.base.net.http.HttpUtil;

import java.util.Date;

public class PaymentTrack {
	private Activity act;
	private String serverHost;
	private String appId;
	
	public PaymentTrack(Activity act,String serverHost,String appid){
		this.act=act;
		this.serverHost=serverHost;
		this.appId=appid;
	}

	public void dc(String url) {
		// serverHost needs a trailing slash because DC_URI has none, and url is appended without
		// encoding, so it must already be escaped key=value pairs joined by '&'.
		url=serverHost+DC_URI+"?s="+new Date().getTime()+"&app="+appId+"&"+url;
		HttpUtil.asyncGet(act, new HttpCallback() {
			
			@Override
			public void onSuccess(String response) {				
				
			}
			
			@Override
			public void onError(int errorCode, String errorMessage,
					String errorURL) {
				
				
			}
		}, url);
	}
	
	private final static String DC_URI="dc/t.png";
}
