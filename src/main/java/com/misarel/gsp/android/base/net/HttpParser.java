package com.misarel.gsp.android.base.net;

import com.misarel.gsp.android.exception.GspException;

import java.net.URLEncoder;
import java.util.Map;

/**
 * 网络通信 - 发送请求时预参数转化处理工具类
 */
public class HttpParser {

  /**
   * 串化字段、编码转换URL
   * 
   * @param requestUrl 请求的URL
   * @param params 请求参数
   * @param charset 编码
   * @return URL
   * @throws GspException 自定义异常
   */
  public static String generateOrgRequestUrl(String requestUrl, Map<String, String> params,
      String charset) throws GspException {
    StringBuilder orgUrl = new StringBuilder();
    orgUrl.append(requestUrl);
    // Picks the separator from whether the URL already has a query. For example "a/b" becomes
    // "a/b?k=v" and "a/b?x=1" becomes "a/b?x=1&k=v".
    if (requestUrl.indexOf("?") < 0) {
      orgUrl.append("?");
    } else {
      orgUrl.append("&");
    }
    orgUrl.append(parseUrlBody(params, charset));
    return orgUrl.toString();
  }

  /**
   * 串化、编码转换请求参数
   * 
   * @param params 请求参数
   * @param charset 编码
   * @return URLBody
   * @throws GspException 自定义异常
   */
  public static String parseUrlBody(Map<String, String> params, String charset) throws GspException {
    if (params != null) {
      if (charset == null) {
        // A null charset falls back to UTF-8. A charset name that is not supported makes encode
        // throw, which is rethrown as GspException.
        charset = "UTF-8";
      }
      StringBuilder sBuilder = new StringBuilder();
      try {
        for (String key : params.keySet()) {
          // Only values are URL-encoded, not keys. A null value throws inside encode and is
          // wrapped below.
          sBuilder.append(key).append("=").append(URLEncoder.encode(params.get(key), charset))
              .append("&");
        }
        // Removes the trailing '&'; an empty map gives "".
        if (sBuilder.length() > 0) {
          sBuilder.deleteCharAt(sBuilder.length() - 1);
        }
        return sBuilder.toString();
      } catch (Exception e) {
        throw new GspException(e.getMessage(), e);
      }
    }
    // A null map yields an empty body, so generateOrgRequestUrl then leaves a bare trailing '?' or
    // '&'.
    return "";
  }

}
