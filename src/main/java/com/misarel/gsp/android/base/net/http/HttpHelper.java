/*
 * Performs blocking HTTP DELETE, GET, POST and PUT calls through one lazily built, process-wide
 * DefaultHttpClient and turns each response into a DataResult. Each verb method builds its request
 * and puts the map parameters either into the query string, through createParams and
 * addParamToUri, or into a form body. It then installs the instance's retry handler on the shared
 * client when one was given, executes the request and hands the response to parseResponse. The
 * static client is the state all instances share. Encoding, I/O and URI errors are rethrown as
 * GspException with the original as cause.
 */
package com.misarel.gsp.android.base.net.http;

import android.util.Log;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpHost;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpVersion;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.ParseException;
import ch.boye.httpclientandroidlib.StatusLine;
import ch.boye.httpclientandroidlib.client.ClientProtocolException;
import ch.boye.httpclientandroidlib.client.HttpRequestRetryHandler;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpDelete;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.client.methods.HttpPut;
import ch.boye.httpclientandroidlib.entity.StringEntity;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.PoolingClientConnectionManager;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;
import ch.boye.httpclientandroidlib.params.HttpProtocolParams;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.misarel.gsp.android.base.data.DataResult;
import com.misarel.gsp.android.exception.GspException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 〈HTTP操作工具类〉<br>
 */
@Deprecated
public class HttpHelper {

  /**
   * Built once by getHttpClient and shared by every HttpHelper; volatile so the unlocked read in
   * getHttpClient sees a fully built client.
   */
  private static volatile DefaultHttpClient client;

  /**
   * May be null, in which case the shared client's retry behaviour is left as it is.
   */
  private HttpRequestRetryHandler retryHandler = null;

  /**
   * Creates a helper that installs no retry handler.
   */
  public HttpHelper() {
    this(null);
  }

  public HttpHelper(HttpRequestRetryHandler requestRetryHandler) {
    retryHandler = requestRetryHandler;
  }

  /**
   * Encodes the pairs as a UTF-8 form string and joins it to the URL with "?", so path "/p" with a
   * = "x y" gives "/p?a=x+y".
   */
  private String addParamToUri(String url, List<NameValuePair> formParams) throws ParseException,
      UnsupportedEncodingException, IOException {
    HttpEntity paramEntity = new UrlEncodedFormEntity(formParams, "UTF-8");
    String paramString = EntityUtils.toString(paramEntity);
    return url + "?" + paramString;
  }

  /**
   * Builds one name/value pair per map key, in the map's own iteration order.
   */
  private List<NameValuePair> createParams(Map<String, String> params) {
    Set<String> set = params.keySet();
    List<NameValuePair> paramList = new ArrayList<NameValuePair>();
    for (String string : set) {
      paramList.add(new BasicNameValuePair(string, params.get(string)));
    }
    return paramList;
  }

  // 函数：返回DefaultHttpClient实例
  @SuppressWarnings("deprecation")
  private static DefaultHttpClient getHttpClient() {
    // Double-checked lazy initialisation: the outer check lets later calls skip the lock, and the
    // inner check stops two racing threads from both building a client.
    if (client == null) {
      synchronized (HttpUtil.class) {
        if (client == null) {
          BasicHttpParams params = new BasicHttpParams();

          // 设置一些基本参数
          HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
          HttpProtocolParams.setContentCharset(params, "UTF-8");

          // 设置连接超时和Socket超时
          HttpConnectionParams.setConnectionTimeout(params, 10000);
          // Connecting gives up after 10000 ms, and a socket read waiting for data gives up after
          // 20000 ms.
          HttpConnectionParams.setSoTimeout(params, 20000);

          // 设置http client的connection池
          PoolingClientConnectionManager cm = new PoolingClientConnectionManager();
          // The pool keeps at most 100 connections overall and 20 to any single route.
          cm.setMaxTotal(100);
          cm.setDefaultMaxPerRoute(20);

          DefaultHttpClient built = new DefaultHttpClient(cm, params);

          // The proxy settings are read only here, while the client is built, so changing the
          // system properties after the first request does not affect this client.
          HttpHost proxy = getProxy();
          if (proxy != null) {
            Log.i("getHttpClient", "use proxy: " + proxy.getHostName() + ":" + proxy.getPort());
            built.getParams().setParameter("http.route.default-proxy", proxy);
          }
          // published only once the proxy is set, so no thread sends without it
          client = built;

        }
      }
    }
    return client;
  }

  /**
   * Returns a proxy only when both a non-empty host and a non-zero port are set; a host without a
   * port, or a port without a host, gives null.
   */
  public static HttpHost getProxy() {
    String proxyHost = getProxyHost();
    int proxyPort = getProxyPort();
    if (proxyHost.length() > 0 && proxyPort != 0) {
      return new HttpHost(proxyHost, proxyPort);
    } else {
      return null;
    }

  }

  /**
   * A missing property becomes an empty string, so getProxy can test the length without a null
   * check.
   */
  public static String getProxyHost() {
    String proxyHost = System.getProperty("http.proxyHost");
    if (proxyHost == null) {
      proxyHost = "";
    }
    return proxyHost;
  }

  /**
   * An unset or empty property yields 0, which getProxy treats as no proxy.
   */
  public static int getProxyPort() {
    String proxyPort = System.getProperty("http.proxyPort");
    if (proxyPort == null || proxyPort.length() <= 0) {
      return 0;
    } else {
      // A non-numeric value makes Integer.parseInt throw NumberFormatException, which propagates
      // out of getProxy and getHttpClient.
      return Integer.parseInt(proxyPort);
    }
  }

  /**
   * Reads the whole body as UTF-8 and files it by status: a 404 with body "not found" gives rcode
   * 404 and message "not found" with data left unset, while a 200 puts the body into data.
   */
  private DataResult<String> parseResponse(HttpResponse response) throws ParseException,
      IOException {
    StatusLine statusLine = response.getStatusLine();
    HttpEntity entity = response.getEntity();
    String context = null;
    // A response without an entity leaves both data and message null, and only the status code is
    // set.
    if (entity == null) {
      context = null;
    } else {
      context = EntityUtils.toString(entity, "UTF-8");
    }
    DataResult<String> dataResult = new DataResult<String>();
    dataResult.setRcode(statusLine.getStatusCode());
    if (dataResult.getRcode() >= 300) {
      dataResult.setMessage(context);
    } else {
      dataResult.setData(context);
    }
    return dataResult;
  }

  /**
   * 函数：执行DELETE HTTP请求并返回字符串
   * 
   * @param url 请求的URL地址
   * @param params 请求参数数据
   * @return HTTP请求的字符串形式返回值
   * @throws GspException URL格式不合法、调用服务失败
   */
  public DataResult<String> delete(String url, Map<String, String> params) throws GspException {

    // ParseException here can come from EntityUtils, either in addParamToUri or in parseResponse.
    try {
      HttpDelete httpDelete = new HttpDelete(url);
      String querystring;
      querystring = httpDelete.getURI().toString();
      // Null or empty params leave the URL as given; otherwise they are appended as a query
      // string.
      if (params != null && !params.isEmpty()) {
        List<NameValuePair> paramList = createParams(params);
        querystring = addParamToUri(querystring, paramList);
      }
      // The URL is parsed again as a URI, so a string that is not a valid URI surfaces as
      // URISyntaxException.
      httpDelete.setURI(new URI(querystring));
      // 使用线程安全的Client单例模式
      DefaultHttpClient httpClient = getHttpClient();
      // The handler is set on the shared client, where it stays for later requests from any helper
      // until another handler replaces it.
      if (retryHandler != null) {
        httpClient.setHttpRequestRetryHandler(retryHandler);
      }
      // Blocks the calling thread until the response arrives or one of the timeouts set in
      // getHttpClient expires.
      HttpResponse response = httpClient.execute(httpDelete);
      return parseResponse(response);
    } catch (UnsupportedEncodingException e) {
      throw new GspException(e.getMessage(), e);
    } catch (ParseException e) {
      throw new GspException(e.getMessage(), e);
    } catch (IOException e) {
      throw new GspException(e.getMessage(), e);
    } catch (URISyntaxException e) {
      throw new GspException(e.getMessage(), e);
    }

  }

  /**
   * 函数：执行GET HTTP请求并返回字符串
   * 
   * @param url 请求的URL地址
   * @param params 请求参数数据
   * @return HTTP请求的字符串形式返回值
   * @throws GspException URL格式不合法、调用服务失败
   */
  public DataResult<String> get(String url, Map<String, String> params) throws GspException {

    try {
      HttpGet httpGet = new HttpGet(url);
      String querystring;
      querystring = httpGet.getURI().toString();
      // Same query-string handling as delete: parameters are appended only when the map is
      // non-empty.
      if (params != null && !params.isEmpty()) {
        List<NameValuePair> paramList = createParams(params);
        querystring = addParamToUri(querystring, paramList);
      }
      httpGet.setURI(new URI(querystring));
      // 使用线程安全的Client单例模式
      DefaultHttpClient httpClient = getHttpClient();
      // As in delete, this changes the retry handler of the client that all instances share.
      if (retryHandler != null) {
        httpClient.setHttpRequestRetryHandler(retryHandler);
      }
      HttpResponse response = httpClient.execute(httpGet);
      return parseResponse(response);
    } catch (UnsupportedEncodingException e) {
      throw new GspException(e.getMessage(), e);
    } catch (ParseException e) {
      throw new GspException(e.getMessage(), e);
    } catch (IOException e) {
      throw new GspException(e.getMessage(), e);
    } catch (URISyntaxException e) {
      throw new GspException(e.getMessage(), e);
    }

  }

  /**
   * 函数：执行POST HTTP请求并返回字符串结果值
   * 
   * @param url 请求URL地址
   * @param params 表单请求参数
   * @return HTTP请求的字符串形式返回值
   * @throws GspException URL格式不合法、调用服务失败
   */
  public DataResult<String> post(String url, Map<String, String> params) throws GspException {

    try {
      // 使用线程安全的Client单例模式
      DefaultHttpClient httpClient = getHttpClient();
      HttpPost httpPost = new HttpPost(url);
      if (retryHandler != null) {
        httpClient.setHttpRequestRetryHandler(retryHandler);
      }
      // 参数
      String querystring = httpPost.getURI().toString();
      // Parameters go into a UTF-8 form-encoded body rather than the URL; with no parameters the
      // POST is sent without a body.
      if (params != null && !params.isEmpty()) {
        List<NameValuePair> paramList = createParams(params);
        HttpEntity paramEntity = new UrlEncodedFormEntity(paramList, "UTF-8");
        httpPost.setEntity(paramEntity);
      }
      // querystring is the request's own URI, unchanged, so this reset keeps the target exactly as
      // given.
      httpPost.setURI(new URI(querystring));
      HttpResponse response = httpClient.execute(httpPost);
      return parseResponse(response);
    } catch (UnsupportedEncodingException e) {
      throw new GspException(e.getMessage(), e);
    } catch (URISyntaxException e) {
      throw new GspException(e.getMessage(), e);
    } catch (ClientProtocolException e) {
      throw new GspException(e.getMessage(), e);
    } catch (IOException e) {
      throw new GspException(e.getMessage(), e);
    }

  }

  /**
   * 函数：执行POST HTTP请求并返回字符串结果值
   * 
   * @param url 请求URL地址
   * @param params 附加的URL地址参数
   * @param bodyData 经过URL编码、参数串化后的表单请求参数
   * @return HTTP请求的字符串形式返回值
   * @throws GspException URL格式不合法、调用服务失败
   */
  public DataResult<String> postAsStream(String url, Map<String, String> params, String bodyData)
      throws GspException {

    try {
      // bodyData is sent verbatim as a UTF-8 text entity; nothing here encodes it, so it must
      // already be serialized.
      StringEntity stringEntity = new StringEntity(bodyData, "UTF-8");
      // 使用线程安全的Client单例模式
      DefaultHttpClient httpClient = getHttpClient();
      HttpPost httpPost = new HttpPost(url);
      if (retryHandler != null) {
        httpClient.setHttpRequestRetryHandler(retryHandler);
      }
      String querystring;
      // 参数
      querystring = httpPost.getURI().toString();
      // Unlike post, the map parameters go into the query string because bodyData fills the body.
      if (params != null && !params.isEmpty()) {
        List<NameValuePair> paramList = createParams(params);
        querystring = addParamToUri(querystring, paramList);
      }
      httpPost.setURI(new URI(querystring));
      httpPost.setEntity(stringEntity);
      HttpResponse response = httpClient.execute(httpPost);
      return parseResponse(response);
    } catch (UnsupportedEncodingException e) {
      throw new GspException(e.getMessage(), e);
    } catch (ParseException e) {
      throw new GspException(e.getMessage(), e);
    } catch (IOException e) {
      throw new GspException(e.getMessage(), e);
    } catch (URISyntaxException e) {
      throw new GspException(e.getMessage(), e);
    }

  }

  /**
   * 函数：执行PUT HTTP请求并返回字符串值
   * 
   * @param url 请求URL地址
   * @param params 表单请求参数
   * @return HTTP请求的字符串形式返回值
   * @throws GspException URL格式不合法、调用服务失败
   */
  public DataResult<String> put(String url, Map<String, String> params) throws GspException {

    try {
      // 使用线程安全的Client单例模式
      DefaultHttpClient httpClient = getHttpClient();
      HttpPut httpPut = new HttpPut(url);
      if (retryHandler != null) {
        httpClient.setHttpRequestRetryHandler(retryHandler);
      }

      // 参数
      String querystring = httpPut.getURI().toString();
      // As in post, parameters become a form-encoded body and the URL stays untouched.
      if (params != null && !params.isEmpty()) {
        List<NameValuePair> paramList = createParams(params);
        HttpEntity paramEntity = new UrlEncodedFormEntity(paramList, "UTF-8");
        httpPut.setEntity(paramEntity);
      }
      httpPut.setURI(new URI(querystring));
      HttpResponse response = httpClient.execute(httpPut);
      return parseResponse(response);
    } catch (UnsupportedEncodingException e) {
      throw new GspException(e.getMessage(), e);
    } catch (URISyntaxException e) {
      throw new GspException(e.getMessage(), e);
    } catch (ClientProtocolException e) {
      throw new GspException(e.getMessage(), e);
    } catch (IOException e) {
      throw new GspException(e.getMessage(), e);
    }

  }

  /**
   * 函数：执行PUT HTTP请求并返回字符串值
   * 
   * @param url 请求URL地址
   * @param params 附加的URL地址参数
   * @param bodyData 经过URL编码、参数串化后的表单请求参数
   * @return HTTP请求的字符串形式返回值
   * @throws GspException URL格式不合法、调用服务失败
   */
  public DataResult<String> putAsStream(String url, Map<String, String> params, String bodyData)
      throws GspException {

    try {
      // Same layout as postAsStream: bodyData is the raw UTF-8 body.
      StringEntity stringEntity = new StringEntity(bodyData, "UTF-8");
      // 使用线程安全的Client单例模式
      DefaultHttpClient httpClient = getHttpClient();
      HttpPut httpPut = new HttpPut(url);
      if (retryHandler != null) {
        httpClient.setHttpRequestRetryHandler(retryHandler);
      }
      String querystring;
      // 参数
      querystring = httpPut.getURI().toString();
      // Parameters are appended to the URL because bodyData fills the body.
      if (params != null && !params.isEmpty()) {
        List<NameValuePair> paramList = createParams(params);
        querystring = addParamToUri(querystring, paramList);
      }
      httpPut.setURI(new URI(querystring));
      httpPut.setEntity(stringEntity);
      // The response is converted by parseResponse, so a status of 300 or above reports the body
      // as the message.
      HttpResponse response = httpClient.execute(httpPut);
      return parseResponse(response);
    } catch (UnsupportedEncodingException e) {
      throw new GspException(e.getMessage(), e);
    } catch (ParseException e) {
      throw new GspException(e.getMessage(), e);
    } catch (IOException e) {
      throw new GspException(e.getMessage(), e);
    } catch (URISyntaxException e) {
      throw new GspException(e.getMessage(), e);
    }

  }

}
