/*
 * Sends HTTP GET and POST requests and returns response bodies decoded as UTF-8. The async methods
 * run the request on a shared cached thread pool and pass the result back through the given
 * Activity's runOnUiThread. They call onSuccess only for status 200 and onError otherwise, with
 * the status (0 if no response arrived) and either the body or a stack trace. The blocking get
 * overloads append form-encoded parameters to the URI and share one lazily built pooled client,
 * configured once with timeouts and any proxy from system properties; post builds its own client
 * on each call.
 */
package com.misarel.gsp.android.base.net.http;

import android.app.Activity;
import android.util.Log;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpHost;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpVersion;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.ParseException;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.conn.params.ConnRoutePNames;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.PoolingClientConnectionManager;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.CoreProtocolPNames;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpParams;
import ch.boye.httpclientandroidlib.params.HttpProtocolParams;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpUtil {
	/**
	 * A cached pool starts a new thread when no idle one is free, so concurrent async calls run
	 * side by side instead of queueing.
	 */
	private static final  ExecutorService tpool = Executors.newCachedThreadPool();
	/**
	 * Built only by getHttpClient; volatile so other threads see the fully configured client that
	 * the double-checked lock there publishes.
	 */
	private static volatile HttpClient client;
	
	/**
	 * An empty list still yields the URI followed by a trailing "?".
	 */
	private static String addParamToUri(String strUri,List<NameValuePair> params) throws ParseException, UnsupportedEncodingException, IOException
	{
		// Encodes as UTF-8, like the POST helpers.
		// For a=1 and b=x y, the query becomes a=1&b=x+y.
		HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
		// String.valueOf turns a null strUri into the text "null" instead of throwing.
		StringBuilder strBuilder=new StringBuilder(String.valueOf(strUri));
		strBuilder.append("?");
		strBuilder.append(EntityUtils.toString(entity));
		strUri = strBuilder.toString();
		Log.i("newUri=", "newUri="+strUri);
		return strUri;
	}
	
	/**
	 * Returns at once: the request runs on tpool, and the callback is always invoked on the
	 * Activity's UI thread.
	 */
	public static void asyncGet(final Activity activity, final HttpCallback callback, final String url) {
		tpool.execute(new Runnable() {

			@Override
			public void run() {
				HttpClient client = getHttpClient();
				Log.i("asyncGet",url);
				HttpGet get = new HttpGet(url);
				// Stays 0 if execute throws before a status line arrives, so connection failures
				// and timeouts reach onError with code 0.
				int code = 0;
				try {
					HttpResponse firstResponse = client.execute(get);
					code = firstResponse.getStatusLine().getStatusCode();
					Log.i("asyncGet", url + " -> response httpcode: "+code);
					final int finalCode = code;
					// Reading the whole body here, off the UI thread, also hands the connection
					// back to the pool; a response with no entity makes this throw, and the catch
					// then reports the real status, since code is already set.
					final String resp = EntityUtils.toString(firstResponse.getEntity(), "UTF-8");
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Only exactly 200 counts as success; other 2xx codes such as 201 go
							// to onError with the body as detail.
							if(finalCode == 200){
								callback.onSuccess(resp);
							}else {
								callback.onError(finalCode, "status code is " + finalCode, resp);
							}
						}

					});
				} catch (final Exception e) {
					Log.e("asyncGet", "response httpcode: "+code+", "+e.getMessage());
					final int finalCode = code;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The third argument here is the stack trace text from
							// exceptionDetail, not a response body.
							callback.onError(finalCode, e.getMessage(), exceptionDetail(e));
						}
					});
				}
			}
			
		});
	}
	
	/**
	 * Same flow and callback rules as asyncGet, but the given entity is sent as the body of a new
	 * HttpPost; the overloads below build that entity from a string, a pair list or a map.
	 */
	public static void asyncPost(final Activity activity,final HttpCallback callback, final String url,final HttpEntity entity) {
		tpool.execute(new Runnable() {
			
			@Override
			public void run() {
				HttpClient client = getHttpClient();
				HttpPost post = new HttpPost(url);
				Log.i("asyncPost", url);
				int code = 0;
				try {
					post.setEntity(entity);

					HttpResponse firstResponse = client.execute(post);
					code = firstResponse.getStatusLine().getStatusCode();
					final String resp = EntityUtils.toString(firstResponse.getEntity(), "UTF-8");
					Log.i("asyncPost", url + " -> response httpcode: "+code);
					final int finalCode = code;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(finalCode == 200){
								callback.onSuccess(resp);
							}else {
								callback.onError(finalCode, "status code is " + finalCode, resp);
							}
						}
					});
				} catch (final Exception e) {
					e.printStackTrace();
					final int finalCode = code;
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onError(finalCode, e.getMessage(), exceptionDetail(e));
						}
					});
				}
				
			}
		});
	}
	
	public static void asyncPost(Activity activity, HttpCallback callback, String url,String content){
		HttpEntity entity;
		try {
			// StringEntity with a charset sends the content as text/plain in UTF-8; if this
			// throws, only a stack trace is printed and the callback is never called.
			entity = new StringEntity(content, "UTF-8");
			asyncPost(activity, callback, url, entity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void asyncPost(Activity activity,HttpCallback callback, String url, List<NameValuePair> params) {
		try {
			// Sends the pairs as an application/x-www-form-urlencoded body.
			asyncPost(activity, callback, url, new UrlEncodedFormEntity(params, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	/**
	 * A null map sends an empty form body, and entries with null values are dropped with a
	 * warning, e.g. {a=1, b=null} sends only a=1; pair order follows the map's key iteration.
	 */
	public static void asyncPost(Activity activity,HttpCallback callback, String url, Map<String, String> params) {
		try {
			List<NameValuePair> paramList = new ArrayList<NameValuePair>();
			if(params != null){
				for (String key : params.keySet()) {
					if(params.get(key) != null){
						paramList.add(new BasicNameValuePair(key, params.get(key)));
					}else{
						Log.w("HttpUtil.get", "key: "+key+" Value is null");
					}
				}
			}
			asyncPost(activity, callback, url, new UrlEncodedFormEntity(paramList, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Captures printStackTrace output, causes included, as a String so it can be passed to
	 * onError.
	 */
	static String exceptionDetail(Throwable e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace( new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * 执行get请求
	 */
	public static String get(String uri) throws ClientProtocolException, IOException{
		// Uses the shared pooled client and blocks the caller, so on Android it must not run on
		// the main thread.
		HttpClient httpClient = getHttpClient();
		HttpGet httpGet = new HttpGet(uri);
		HttpResponse response = httpClient.execute(httpGet);
		
		int code = response.getStatusLine().getStatusCode();
		// A non-200 status throws an unchecked RuntimeException, not one of the declared
		// IOExceptions.
		if(code == 200){
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		}else {
			// frees the pooled connection
			EntityUtils.consume(response.getEntity());
			throw new RuntimeException("response code is "+code);
		}
	}
	
	/**
	 * For pairs [a=1], the URI "/p" becomes "/p?a=1" before the plain get runs.
	 */
	public static String get(String uri, List<NameValuePair> params) throws ClientProtocolException, IOException
	{
		String strUri;
		strUri = addParamToUri(uri, params);
		return get(strUri);
	}
	
	public static String get(String uri, Map<String, String> params) throws ClientProtocolException, IOException
	{
		// Null values are dropped as in the map asyncPost; a null or empty map leaves only the
		// trailing "?".
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		if(params != null)
		{
			for (String key : params.keySet()) 
			{	
				Log.i("Map=", "Key="+key+", value="+params.get(key));
				if(params.get(key) != null)
				{
					paramList.add(new BasicNameValuePair(key, params.get(key)));
				}
				else
				{
					Log.w("HttpUtil.get", "key: "+key+" Value is null");
				}
			}
		}
		String strUri = addParamToUri(uri, paramList);
		return get(strUri);
	}

	public static String post(String uri,NameValuePair... params) throws ClientProtocolException, IOException {
		// A new DefaultHttpClient on each call, so this path has none of getHttpClient's pooling,
		// timeouts or proxy; the varargs pairs become the form body.
		HttpClient httpClient = new DefaultHttpClient();
		
		httpClient.getParams().setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
		
		HttpPost httpPost = new HttpPost(uri);
		HttpEntity entity = new UrlEncodedFormEntity(Arrays.asList(params), "UTF-8");
		
		httpPost.setEntity(entity);
		
		HttpResponse response = httpClient.execute(httpPost);
		
		int code = response.getStatusLine().getStatusCode();
		
		if(code == 200){
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		}else {
			throw new RuntimeException("response code is "+code);
		}
	}
	
	/**
	 * The unsynchronized check keeps the common path lock-free, and the second check inside the
	 * lock stops two threads that both saw null from each building a client.
	 */
	static HttpClient getHttpClient() {
		if (client == null) {
			synchronized (HttpUtil.class) {
				if (client == null) {
					HttpParams params = new BasicHttpParams();
					HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
					HttpProtocolParams.setContentCharset(params,
							"UTF-8");
					// Milliseconds allowed to establish a connection.
					int timeoutConnection = 10000;
					HttpConnectionParams.setConnectionTimeout(params,timeoutConnection);

					// Milliseconds a read may wait for data before the socket times out.
					int soTimeout = 20000;
					HttpConnectionParams.setSoTimeout(params, soTimeout);

					// Caps the shared client at 100 open connections in total and 20 per route.
					PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager();
					connectionManager.setMaxTotal(100);
					connectionManager.setDefaultMaxPerRoute(20);
					DefaultHttpClient built = new DefaultHttpClient(connectionManager, params);
					// The proxy is read only once, here, so later changes to the http.proxy system
					// properties don't reach the built client.
					HttpHost proxy = getProxy();
					if (proxy != null) {
						Log.i("getHttpClient", "use proxy: "+proxy.getHostName()+":"+proxy.getPort());
						built.getParams().setParameter(
								ConnRoutePNames.DEFAULT_PROXY, proxy);
					}
					// published only once the proxy is set, so no thread sends without it
					client = built;
				}
			}

		}
		return client;
	}

	public static HttpHost getProxy() {
		String proxyHost = HttpUtil.getProxyHost();
		int proxyPort = HttpUtil.getProxyPort();
		// Both must be set: a host with no port property gives port 0, and so no proxy.
		if (proxyHost.length() > 0 && proxyPort != 0) {
			return new HttpHost(proxyHost, proxyPort);
		}
		return null;
	}

	public static int getProxyPort() {
		String property = System.getProperty("http.proxyPort");
		if (property != null && property.length() > 0) {
			// A non-numeric value makes parseInt throw NumberFormatException, which passes through
			// getProxy out of getHttpClient.
			return Integer.parseInt(property);
		}
		return 0;
	}

	public static String getProxyHost() {
		String host = System.getProperty("http.proxyHost");
		// A missing property maps to "", so getProxy can test the length without a null check.
		return host == null ? "" : host;
	}
}
