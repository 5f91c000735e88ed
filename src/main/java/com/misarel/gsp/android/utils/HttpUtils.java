/*
 * Static HTTP helpers over Apache HttpClient. Each request creates a new DefaultHttpClient, routed
 * through a proxy taken from the http.proxyHost and http.proxyPort system properties when both are
 * set. Any status outside 200–299 becomes an IOException before the body is read. Bodies come back
 * as bytes, as a string, or written to a file. setProxy writes those properties and also passes
 * the proxy to native code.
 */
package com.misarel.gsp.android.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpUtils {
	/**
	 * Sends a UTF-8 form-encoded POST and returns the whole body. Unlike bytesFromUrl, there is no
	 * check for a response without an entity.
	 */
	public static byte[] bytesFromPost(String url, Map<String, String> maps) throws IOException {
		HttpResponse resp = respFromPost(url, maps);

		HttpEntity entity = resp.getEntity();
		return EntityUtils.toByteArray(entity);
	}

	/**
	 * Posts the raw bytes as the body, with no content type set here.
	 */
	public static byte[] bytesFromPost(String url, byte[] content) throws IOException {
		HttpResponse resp = respFromPost(url, content);

		HttpEntity entity = resp.getEntity();
		return EntityUtils.toByteArray(entity);
	}

	/**
	 * Returns an empty array, not null, when the response has no entity.
	 */
	public static byte[] bytesFromUrl(String url) throws IOException {
		HttpResponse resp = respFromUrl(url);
		HttpEntity entity = resp.getEntity();

		byte[] data = new byte[0];
		if (entity != null) {
			data = EntityUtils.toByteArray(entity);
		}

		return data;
	}

	public static long downloadFromUrl(String url, String localName) throws IOException {
		return downloadFromUrl(url, localName, false, null);
	}

	public static long downloadFromUrl(String url, String localName,
			ProgressListener progressListener) throws IOException {
		return downloadFromUrl(url, localName, false, progressListener);
	}

	public static long downloadFromUrl(String url, String localName,
			boolean useZip) throws IOException {
		return downloadFromUrl(url, localName, useZip, null);
	}

	/**
	 * With useZip, the request asks for gzip, and the body is decompressed only if the response's
	 * Content-Encoding says gzip. Otherwise it is copied raw, and progress is reported only on
	 * that raw path. The return value is the entity's declared length: -1 when unknown, and the
	 * compressed size for a gzip body rather than the bytes written.
	 */
	public static long downloadFromUrl(String url, String localName,
			boolean useZip, ProgressListener progressListener) throws IOException {
		HttpClient client = getHttpClient();
		HttpGet get = new HttpGet(url);
		if (useZip) {
			get.addHeader("Accept-Encoding", "gzip");
		}
		HttpResponse resp = client.execute(get);

		int status = resp.getStatusLine().getStatusCode();
		if (status < 200 || status >= 300) {
			throw new IOException("Response status is " + status
					+ ", not correct");
		}
		// The file is created or truncated only after the status check passes, so a bad status
		// leaves the local file untouched.
		FileOutputStream fos = new FileOutputStream(localName);

		HttpEntity entity = resp.getEntity();
		boolean writeDone = false;
		if (useZip) {
			Header contentEncoding = resp.getFirstHeader("Content-Encoding");
			if (contentEncoding != null
					&& contentEncoding.getValue().equalsIgnoreCase("gzip")) {
				writeDone = true;
				InputStream inStream = resp.getEntity().getContent();
				GZIPInputStream gunzip = new GZIPInputStream(inStream);

				// 写入输出流
				byte[] buffer = new byte[1024 << 2];
				int offset = -1;
				while ((offset = gunzip.read(buffer)) > 0) {
					fos.write(buffer, 0, offset);
				}
				gunzip.close();
				inStream.close();
			}
		}

		if (!writeDone) {
			InputStream stream = entity.getContent();
			byte[] b = new byte[1024 << 2];

			int n = 0;
			long readLen = 0;
			while ((n = stream.read(b)) != -1) {
				fos.write(b, 0, n);
				readLen += n;
				if (progressListener != null) {
					// Example: the first full chunk of a 10000-byte body calls update(4096,
					// 10000). Without a Content-Length header the second value is -1.
					progressListener.update(readLen, entity.getContentLength());
				}
			}
		}

		fos.close();

		HttpEntity newEntity = resp.getEntity();
		return newEntity.getContentLength();
	}

	/**
	 * A new client per call, so no connections or cookies are shared between requests.
	 */
	public static DefaultHttpClient getHttpClient() {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpHost proxy = getProxy();
		if (proxy != null) {
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY,
					proxy);
		}
		return httpClient;
	}

	/**
	 * Null unless the host is non-empty and the port is non-zero.
	 */
	public static HttpHost getProxy() {
		String proxyHost = getProxyHost();
		int port = getProxyPort();
		HttpHost proxy = null;
		if (proxyHost.length() > 0 && port != 0) {
			proxy = new HttpHost(proxyHost, port);
		}
		return proxy;
	}

	public static String getProxyHost() {
		String host = System.getProperty("http.proxyHost");
		return host == null ? "" : host;
	}

	public static int getProxyPort() {
		String port = System.getProperty("http.proxyPort");
		// A non-numeric property value makes parseInt throw NumberFormatException.
		return port == null || port.length() <= 0 ? 0 : Integer.parseInt(port);
	}

	/**
	 * Bound through JNI to a loaded native library; calling it with no matching native method
	 * registered throws UnsatisfiedLinkError.
	 */
	public static native void nativeSetProxy(String host, int port);

	/**
	 * Each map entry becomes one form pair in the map's iteration order. Example: a=1 and b="x y"
	 * encode as a=1&b=x+y.
	 */
	private static HttpResponse respFromPost(String url, Map<String, String> maps) throws IOException {
		DefaultHttpClient httpClient = getHttpClient();
		HttpPost post = new HttpPost(url);

		List<NameValuePair> nvPairs  = new ArrayList<NameValuePair>(maps.size());
		Set<Entry<String, String>> sets = maps.entrySet();
		for(Entry<String, String> set : sets) {
			BasicNameValuePair keyValuePair = new BasicNameValuePair(set.getKey(), set.getValue());
			nvPairs.add(keyValuePair);
		}
		
		post.setEntity(new UrlEncodedFormEntity(nvPairs, "UTF-8"));
		post.setHeader("User-Agent", "AHC");

		HttpResponse resp = httpClient.execute(post);

		int status = resp.getStatusLine().getStatusCode();
		if (status < 200 || status >= 300) {
			throw new IOException("Response status is " + status
					+ ", not correct");
		}

		return resp;
	}

	private static HttpResponse respFromPost(String url, byte[] content) throws IOException {
		DefaultHttpClient httpClient = getHttpClient();
		HttpPost post = new HttpPost(url);

		post.setEntity(new ByteArrayEntity(content));

		HttpResponse resp = httpClient.execute(post);

		int status = resp.getStatusLine().getStatusCode();
		if (status < 200 || status >= 300) {
			throw new IOException("Response status is " + status
					+ ", not correct");
		}

		return resp;
	}

	/**
	 * Plain GET with no extra headers; only the status is checked here.
	 */
	private static HttpResponse respFromUrl(String url) throws IOException {
		HttpClient client = getHttpClient();
		HttpGet get = new HttpGet(url);
		HttpResponse resp = client.execute(get);

		int status = resp.getStatusLine().getStatusCode();
		if (status < 200 || status >= 300) {
			throw new IOException("Response status is " + status
					+ ", not correct");
		}

		return resp;
	}

	/**
	 * The system properties affect every later getHttpClient call, and also anything else in the
	 * process that reads the standard Java proxy properties.
	 */
	public static void setProxy(String host, int port) {
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", String.valueOf(port));

		nativeSetProxy(host, port);
	}

	public static String stringFromPost(String url, Map<String, String> maps) throws IOException {
		HttpResponse resp = respFromPost(url, maps);
		HttpEntity entity = resp.getEntity();
		// EntityUtils.toString decodes with the charset the response's Content-Type declares.
		return EntityUtils.toString(entity);
	}

	public static String stringFromPost(String url, byte[] content) throws IOException {
		HttpResponse resp = respFromPost(url, content);
		HttpEntity entity = resp.getEntity();
		return EntityUtils.toString(entity);
	}

	public static String stringFromUrl(String url) throws IOException {
		HttpResponse resp = respFromUrl(url);
		HttpEntity entity = resp.getEntity();
		// Starts as an empty string so that a response without an entity returns "" rather than
		// null.
		String data = "";
		if (entity != null) {
			data = EntityUtils.toString(entity);
		}
		return data;
	}

	/**
	 * Called after each raw chunk with the running byte total and the entity's declared length.
	 */
	public interface ProgressListener {
		void update(long downloded, long contentLength);
	}
}
