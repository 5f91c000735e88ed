/*
 * Splits a URL string into the text before the first '?' and a map of its query parameters,
 * without any percent-decoding.
 */
package com.misarel.gsp.android.payment.encoding;

import java.util.HashMap;
import java.util.Map;

public class URLParserUtils {
	/**
	 * Returns only the text between the first and second '?', since split cuts at each one; null
	 * when there is no '?' or nothing follows it.
	 */
	private static String TruncateUrlPage(String url) {
		String page;
		String convertUrl = url.trim();
		String[] strPage = convertUrl.split("[?]");
		if (convertUrl.length() > 1 && strPage.length > 1) {
			if (strPage[1] != null) {
				page = strPage[1];
			} else {
				page = null;
			}
		} else {
			page = null;
		}
		return (page);
	}

	/**
	 * Splits on the first '=' only, so a=b=c maps a to b=c; a bare key maps to an empty string and
	 * a later duplicate overwrites the earlier one.
	 */
	public static Map<String, String> URLRequest(String url) {
		Map<String, String> mapRequest = new HashMap<String, String>();
		String[] arrTemp;
		String strUrlPage = TruncateUrlPage(url);
		if (strUrlPage != null) {
			String[] arrSplit = strUrlPage.split("[&]");
			for (String strSplit : arrSplit) {
				arrTemp = strSplit.split("[=]", 2);
				if (arrTemp.length > 1) {
					mapRequest.put(arrTemp[0], arrTemp[1]);
				} else {
					if (!"".equals(arrTemp[0])) {
						mapRequest.put(arrTemp[0], "");
					}
				}
			}
		}
		return mapRequest;
	}

	public static String UrlPage(String strURL) {
		String strPage = null;
		String[] arrSplit = null;
		strURL = strURL.trim();
		arrSplit = strURL.split("[?]");
		if (strURL.length() > 0) {
			if (arrSplit[0] != null) {
				strPage = arrSplit[0];
			}
		}
		return strPage;
	}

}
