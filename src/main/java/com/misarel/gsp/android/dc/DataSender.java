/*
 * Uploads the contents of DataQueue to the configured endpoint. sendDataToServer loops while
 * records remain and the network reports connected. Each pass takes a batch, wraps it as "[...]"
 * in _batch_value alongside _uniq_key, and posts it. Small payloads go as a URL-encoded form.
 * Larger ones go as one body that is deflated, Base64-encoded and URL-encoded, with header gz=on.
 * Only a 2xx response lets the batch leave the queue; any failure ends the loop and keeps the
 * batch for a later call.
 */
package com.misarel.gsp.android.dc;

import android.content.Context;
import android.util.Log;

import com.misarel.gsp.android.utils.Base64;
import com.misarel.gsp.android.utils.HttpUtils;
import com.misarel.gsp.android.utils.NetworkUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DataSender {
	/**
	 * 提交的数据做deflate压缩并且Base64编码
	 * 
	 * @throws IOException
	 * 
	 */
	private static String deflateAndBase64(String content) throws IOException {
		// Null or empty content is returned unchanged, so no compression header bytes are produced
		// for it.
		String result = "";

		if (content != null && content.length() != 0) {
			ByteArrayOutputStream bstrm = new ByteArrayOutputStream();
			DeflaterOutputStream dstrm = new DeflaterOutputStream(bstrm);
			dstrm.write(content.getBytes("utf-8"));
			dstrm.flush();
			// Closing finishes the deflate stream; toByteArray must follow it so the final
			// compressed block is included.
			dstrm.close();

			byte[] z = bstrm.toByteArray();
			// Line breaks that the encoder may insert are stripped so the value stays one unbroken
			// token.
			result = Base64.encode(z).replaceAll("\n", "");
		} else {
			result = content;
		}
		return result;
	}

	/**
	 * 是否达到需要压缩的阀值
	 */
	private static boolean needDeflate(Map<String, String> params) {
		// Measures the Map's toString form, such as "{_uniq_key=..., _batch_value=[...]}", not the
		// encoded body; over 320 characters selects the compressed path.
		return params.toString().length() > Config.MIN_DEFLATE_LENGTH;
	}

	/**
	 * 以表单形式提交数据
	 * 
	 */
	private static void respFromPost(String url, Map<String, String> params)
			throws IOException {
		Log.d("DataSender", "respFromPost start...");
		DefaultHttpClient httpclient = HttpUtils.getHttpClient();
		HttpPost post = new HttpPost(url);

		List<NameValuePair> postParams = new ArrayList<NameValuePair>(
				params.size());
		for (Map.Entry<String, String> entry : params.entrySet()) {
			BasicNameValuePair para = new BasicNameValuePair(entry.getKey(),
					entry.getValue());
			postParams.add(para);
		}
		HttpEntity formEntity = new UrlEncodedFormEntity(postParams);
		post.setEntity(formEntity);

		HttpResponse response = httpclient.execute(post);
		StatusLine status = response.getStatusLine();
		int code = status.getStatusCode();
		// A non-2xx status is turned into an IOException so the caller keeps the batch instead of
		// deleting it.
		if (code < 200 || code >= 300) {
			throw new IOException("Response status is " + code
					+ ", not correct");
		}
		Log.d("DataSender", "respFromPost code:" + code);
	}

	/**
	 * 将参数拼接成字符串，压缩编码后上传
	 * 
	 * @param url
	 * @param params
	 * @throws IOException
	 */
	private static void respFromPostDeflate(String url, Map<String, String> params)
			throws IOException {
		Log.d("DataSender", "respFromPostDeflate start...");

		DefaultHttpClient httpclient = HttpUtils.getHttpClient();
		HttpPost post = new HttpPost(url);

		StringBuffer buf = new StringBuffer("");
		for (Map.Entry<String, String> entry : params.entrySet()) {
			// The first pair has no leading '&'. Keys and values are joined raw, and only the
			// compressed result is URL-encoded afterwards.
			if (buf.toString().equals("")) {
				buf.append(entry.getKey() + "=" + entry.getValue());
			} else {
				buf.append("&" + entry.getKey() + "=" + entry.getValue());
			}
		}
		String urlBase64 = deflateAndBase64(buf.toString());
		// Percent-escapes the Base64 characters '+', '/' and '=' so the body survives form-style
		// decoding.
		String result = URLEncoder.encode(urlBase64, "ISO-8859-1");
		StringEntity postEntity = new StringEntity(result, "ISO-8859-1");
		post.setEntity(postEntity);

		post.setHeader("gz", "on");
		HttpResponse response = httpclient.execute(post);
		StatusLine status = response.getStatusLine();
		int code = status.getStatusCode();
		if (code < 200 || code >= 300) {
			throw new IOException("Response status is " + code
					+ ", not correct");
		}
		Log.d("DataSender", "respFromPostDeflate code:" + code);
	}

	public static void sendDataToServer(Context context) {
		DataQueue dataQueue = DataQueue.getInstance(context);
		// Connectivity is checked again before every batch, so a lost connection stops the drain
		// between batches.
		while (dataQueue.hasData() && NetworkUtils.isConnect(context)) {
			String string = dataQueue.getSendData();
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("_uniq_key", Config.getUniqueKey());
				params.put("_batch_value", "[" + string + "]");
				Log.d("DataSender", "url=" + Config.getURL() + ",params="
						+ params.toString());
				if (needDeflate(params)) {
					respFromPostDeflate(Config.getURL(), params);
				} else {
					respFromPost(Config.getURL(), params);
				}
				// Runs only after a 2xx response; it removes exactly the m_curSendNum records that
				// getSendData counted.
				dataQueue.delSendData();
			} catch (Exception err) {
				Log.e("DataSender", err.toString());
				// Stops on the first failure rather than retrying the same batch at once; the next
				// call rebuilds it from the head.
				break;
			}
		}
	}
}
