/*
 * Static lookup of payment server URLs by region node ("cn" or "us") plus a fixed poseidon URL.
 */
package com.misarel.gsp.android.payment;

import java.util.HashMap;
import java.util.Map;

/**
 * PaymentConfig设置获取当前支付URL的一些配置信息
 * 
 * 
 */
@Deprecated
public class PaymentConfig {
	private static String posidonServerUrl = "http://m.pay.vendor.example/";
	public static final String PAYMENT_APP_COMPATIBILITY_PREFIX = "11001";

	/**
	 * 中国
	 */
	public static final String PAYMENT_NODE_CN = "cn";

	/**
	 * 北美
	 */

	public static final String PAYMENT_NODE_US = "us";

	/**
	 * 根据输入的节点,获取当前支付URL
	 * 
	 * @param payNodeString
	 *            输入的支付服务器节点，{@link #PAYMENT_NODE_CN}或者{@link #PAYMENT_NODE_US}
	 * @return 对应节点的支付服务器URL，未知节点返回null <br>
	 */

	public static String getPaymentServerUrl(String payNodeString) {
		// The map is rebuilt on every call; any node other than the two keys, including null,
		// returns null.
		Map<String, String> paymentUrlMap = new HashMap<String, String>();
		paymentUrlMap.put("cn", "http://web.pay.cn.vendor.example/");
		paymentUrlMap.put("us", "http://payment.vendor.example/");
		return paymentUrlMap.get(payNodeString);
	}

	public static String getPosidonServerUrl() {
		return posidonServerUrl;
	}

}
