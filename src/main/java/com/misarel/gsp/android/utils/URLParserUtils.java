/*
 * String helpers that split a URL at '?' into page and query, parse the query into a key-value
 * map, and build a query string from a map, optionally appended to a base URL. Keys and values are
 * never percent-encoded or decoded.
 */
package com.misarel.gsp.android.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class URLParserUtils {

    /**
     * Returns the text after the first '?' and before any second one; for example "x/p?a=1" gives
     * "a=1". A URL with no '?' or nothing after it gives null.
     */
    private static String TruncateUrlPage(String strURL) {
        String strAllParam = null;
        strURL = strURL.trim();
        String arrSplit[] = strURL.split("[?]");
        if (strURL.length() > 1) {
            if (arrSplit.length > 1) {
                if (arrSplit[1] != null) {
                    strAllParam = arrSplit[1];
                }
            }
        }

        return strAllParam;
    }

    public static Map<String, String> URLRequest(String URL) {
        Map<String, String> mapRequest = new HashMap<String, String>();

        String[] arrSplit = null;
        String strUrlParam = TruncateUrlPage(URL);
        if (strUrlParam == null) {
            return mapRequest;
        }
        arrSplit = strUrlParam.split("[&]");
        for (String strSplit : arrSplit) {
            String[] arrSplitEqual = null;
            // The limit of 2 splits on the first '=' only, so "a=1=2" maps a to "1=2" and "flag"
            // maps to "". Empty pieces are skipped, and a repeated key keeps its last value.
            arrSplitEqual = strSplit.split("[=]", 2);
            if (arrSplitEqual.length > 1) {
                mapRequest.put(arrSplitEqual[0], arrSplitEqual[1]);
            } else {
                if (!"".equals(arrSplitEqual[0])) {
                    mapRequest.put(arrSplitEqual[0], "");
                }
            }
        }
        return mapRequest;
    }

    /**
     * Text before the first '?'; an empty or blank URL gives null.
     */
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

    public static String parseUrl(String serverUrl, Map<String, String> map) {
        StringBuilder builder = new StringBuilder(serverUrl);
        // Adds '?' when there is no query yet, or '&' unless the URL already ends in '?' or '&'.
        // An empty map leaves just that separator.
        if (!serverUrl.contains("?")) {
            builder.append("?");
        } else if (!serverUrl.endsWith("?") && !serverUrl.endsWith("&")) {
            builder.append("&");
        }
        builder.append(parseUrl(map));
        return builder.toString();
    }

    public static String parseUrl(Map<String, String> map) {
        StringBuilder builder = new StringBuilder();
        Iterator<Entry<String, String>> iterator = map.entrySet().iterator();

        while (iterator.hasNext()) {
            Entry<String, String> entry = iterator.next();
            if (builder.length() > 0) {
                builder.append("&");
            }
            // Pairs follow the map's iteration order, and a null value is written as "null".
            builder.append(entry.getKey()).append("=").append(entry.getValue());
        }

        return builder.toString();
    }
}
