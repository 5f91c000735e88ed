/*
 * Sends GET, DELETE, POST and PUT calls through an HttpHelper and passes each response to
 * parseResponse. parseResponse checks the HTTP status, Base64-decodes the body and decrypts it
 * with the user session key through SecretUtils, then checks the JSON envelope. POST and PUT can
 * also encrypt their form parameters with the same key and send them as a raw stream body.
 * Transport and parsing errors are mostly rethrown as GspException. The only shared state is the
 * log tag.
 */
package com.misarel.gsp.android.base.backend;

import android.util.Log;

import com.misarel.gsp.android.base.crypto.SecretUtils;
import com.misarel.gsp.android.base.data.DataResult;
import com.misarel.gsp.android.base.net.HttpParser;
import com.misarel.gsp.android.base.net.http.HttpHelper;
import com.misarel.gsp.android.base.net.http.RequestRetryHandler;
import com.misarel.gsp.android.exception.GspException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 公共通信类，用来处理HTTP协议通讯
 * 
 * <pre>
 * 包括get,post等请求
 * </pre>
 * 
 */
@Deprecated
public class Commucation {
	/**
	 * Tag for the Log.d calls that record request URLs and the raw and decrypted response bodies.
	 */
	public static final String LOG_TAG = "GSP_Commucation";

	/**
	 * Delete请求
	 * @param url API请求URL
	 * @param paramMap 主参数Map
	 * @param userSessionKey 用户SessionKey
	 * @param checkRandomString 请求随机串
	 * @return API请求返回JSONObject
	 * @throws GspException
	 */
	public static JSONObject doDeleteRequest(String url, Map<String, String> paramMap, String userSessionKey,
			String checkRandomString) throws GspException {

		// A new helper and retry handler are built on every call; nothing is kept between
		// requests.
		HttpHelper httpHelper = new HttpHelper(new RequestRetryHandler());
		try {
			// Parameters go out as plain values here; only the response goes through decryption.
			DataResult<String> resultStr = httpHelper.delete(url, paramMap);
			// Returns null when the response body is null, because parseResponse skips every body
			// check in that case.
			return parseResponse(resultStr, userSessionKey, checkRandomString);
		} catch (ParseException e) {
			throw new GspException(e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			throw new GspException(e.getMessage(), e);
		} catch (IOException e) {
			throw new GspException(e.getMessage(), e);
		} catch (GspException e) {
			// A GspException from parseResponse is wrapped again, so the original becomes the
			// cause of the thrown one.
			throw new GspException(e.getMessage(), e);
		} catch (JSONException e) {
			throw new GspException(e.getMessage(), e);
		}
	}

	/**
	 * Get请求
	 * @param url API请求URL
	 * @param paramMap 主参数Map
	 * @param userSessionKey 用户SessionKey
	 * @param checkRandomString 请求随机串
	 * @throws GspException
	 */
	public static JSONObject doGetRequest(String url, Map<String, String> paramMap, String userSessionKey,
			String checkRandomString) throws GspException {

		HttpHelper httpHelper = new HttpHelper(new RequestRetryHandler());
		try {
			// Only the URL is logged; paramMap is not.
			Log.d(LOG_TAG, "request url:" + url);
			DataResult<String> resultStr = httpHelper.get(url, paramMap);
			return parseResponse(resultStr, userSessionKey, checkRandomString);
		} catch (ParseException e) {
			throw new GspException(e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			throw new GspException(e.getMessage(), e);
		} catch (IOException e) {
			throw new GspException(e.getMessage(), e);
		} catch (GspException e) {
			throw new GspException(e.getMessage(), e);
		} catch (JSONException e) {
			throw new GspException(e.getMessage(), e);
		}
	}

	/**
	 * Post请求
	 * @param url API请求URL
	 * @param paramMap 主参数Map
	 * @param userSessionKey 用户SessionKey
	 * @param checkRandomString 请求随机串
	 * @param isEncode 加密标签
	 * @throws GspException
	 * @throws JSONException
	 */
	public static JSONObject doPostRequest(String url, Map<String, String> paramMap, String userSessionKey,
			String checkRandomString, boolean isEncode) throws GspException, JSONException {
		HttpHelper httpHelper = new HttpHelper(new RequestRetryHandler());

		try {
			DataResult<String> resultStr = null;
			// When isEncode is true, the parameters are URL-encoded as UTF-8 and then encrypted
			// and Base64-encoded with the session key. The result is sent as a stream body instead
			// of form fields.
			if (isEncode) {
				String temp = HttpParser.parseUrlBody(paramMap, "UTF-8");
				// getBytes() with no charset uses the platform default to turn the encoded body
				// into bytes.
				String t2 = SecretUtils.encryptb64(userSessionKey, temp.getBytes());
				resultStr = httpHelper.postAsStream(url, null, t2);
			}
			else {
				resultStr = httpHelper.post(url, paramMap);
			}
			// JSONException and the runtime ParseException are not caught in this method, so they
			// reach the caller unwrapped.
			return parseResponse(resultStr, userSessionKey, checkRandomString);
		} catch (ClientProtocolException e) {
			// ClientProtocolException is a subclass of IOException, so it has to be caught before
			// the IOException clause.
			throw new GspException(e.getMessage(), e);
		} catch (IOException e) {
			throw new GspException(e.getMessage(), e);
		}
	}

	/**
	 * Put请求
	 * @param url API请求URL
	 * @param paramMap 主参数Map
	 * @param userSessionKey 用户SessionKey
	 * @param checkRandomString 请求随机串
	 * @param isEncode 加密标签
	 * @throws GspException
	 * @throws JSONException
	 */
	public static JSONObject doPutRequest(String url, Map<String, String> paramMap, String userSessionKey,
			String checkRandomString, boolean isEncode) throws GspException, JSONException {
		HttpHelper httpHelper = new HttpHelper(new RequestRetryHandler());

		try {
			DataResult<String> resultStr = null;
			// Builds the encrypted body the same way as doPostRequest: UTF-8 URL-encoded, then
			// encrypted and Base64-encoded with the session key.
			if (isEncode) {
				String temp = HttpParser.parseUrlBody(paramMap, "UTF-8");
				String t2 = SecretUtils.encryptb64(userSessionKey, temp.getBytes());
				resultStr = httpHelper.putAsStream(url, null, t2);
			}
			else {
				resultStr = httpHelper.put(url, paramMap);
			}
			// Same as doPostRequest: only ClientProtocolException and IOException are wrapped;
			// JSON errors propagate as they are.
			return parseResponse(resultStr, userSessionKey, checkRandomString);
		} catch (ClientProtocolException e) {
			throw new GspException(e.getMessage(), e);
		} catch (IOException e) {
			throw new GspException(e.getMessage(), e);
		}
	}

	/**
	 * 响应解析
	 * @param resultStr 响应数据
	 * @param userSessionKey 用户SessionKey
	 * @param checkRandomString 请求随机串
	 * @throws GspException
	 * @throws JSONException
	 * @throws ParseException
	 * @throws IOException
	 */
	public static JSONObject parseResponse(DataResult<String> resultStr, String userSessionKey, String checkRandomString)
			throws GspException, JSONException, ParseException, IOException {
		// 判断响应Code，如果不是200，则为异常，抛出异常信息
		if (resultStr.getRcode() != 200) {
			// Any status other than exactly 200, including 201 or 204, is rejected before the body
			// is read.
			throw new GspException("remote server response http code is :" + resultStr.getRcode()
					+ ",the response message:" + resultStr.getMessage());
		}

		// 取得响应数据
		String res = resultStr.getData();
		Log.d(LOG_TAG, "from rest api server response:" + res);

		String decodeResult = null;
		JSONObject decodeJson = null ;
		// With a null body, no decryption, ret check or random-string check happens, and the
		// method returns null.
		if (res != null) {
			// 解析响应数据
			decodeResult = SecretUtils.decryptb64(userSessionKey, res.getBytes());
			Log.d(LOG_TAG, "decodeResult=" + decodeResult);
			if (decodeResult == null) {
				throw new GspException("the response can't be decrypted or fails its check");
			}
			JSONTokener jsonParser = new JSONTokener(decodeResult);

			try {
				// A top-level JSON array or other non-object value makes this cast throw
				// ClassCastException, which is not caught here.
				decodeJson = (JSONObject) jsonParser.nextValue();
				// ret==0为成功，否则为失败，抛出异常。
				int code = decodeJson.getInt("ret");
				if (code != 0) {
					// The whole decoded JSON becomes the message, so the server's error fields
					// reach the caller.
					throw new GspException(decodeJson.toString());
				}
	
				// 验证返回的随机串是否与请求一致，用来识别请求和响应是一对
				String randomString = decodeJson.getString("checkRandomString");
				// checkRandomString must equal the value the server echoes back. A null argument
				// throws NullPointerException here.
				if (!checkRandomString.equals(randomString)) {
					throw new GspException("check random string error");
				}
			} catch (GspException e) {
				// Failures of the ret or random-string check are rethrown with the full decrypted
				// text as the message and the first exception as the cause.
				throw new GspException(decodeResult.toString(), e);
			}
		}
			return decodeJson;
	}
}
