/*
 * Provides the WEBVIEW payment channel, marked deprecated, which opens a page on the Poseidon host
 * for top-ups and refuses other operations. A static block registers one instance with ChannelHive
 * when the class loads. recharge fills a parameter map mostly with fixed literals plus the user id
 * and MetaInfo country and language. It also builds a joined query string from that map, stores
 * the app secret, callback and channel on PaymentActivity, and opens a URL formed from the host
 * and app id. Balance and buy methods throw GspNotSupportMethodException.
 */
package com.misarel.gsp.android.payment.channel.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.base.CallbackBase;
import com.misarel.gsp.android.base.data.DataResult;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.PaymentActivity;
import com.misarel.gsp.android.payment.PaymentAgent;
import com.misarel.gsp.android.payment.Sku;
import com.misarel.gsp.android.payment.TransactionCallback;
import com.misarel.gsp.android.payment.channel.Channel;
import com.misarel.gsp.android.payment.channel.ChannelHive;
import com.misarel.gsp.android.payment.encoding.MetaInfo;
import com.misarel.gsp.android.payment.exception.GspNotSupportMethodException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * [GP] 使用webview呗进行购买
 *
 *
 */
@Deprecated
public class ChannelWebview implements Channel {
	
	private static final String LOG_TAG = ChannelWebview.class.getName();
	
	static {
		// 加载完毕后自动向GSP注册
		ChannelHive.ChannelId channelId = ChannelHive.ChannelId.WEBVIEW;
		// Registration errors are logged and not rethrown, so WEBVIEW can silently stay
		// unregistered.
		try {
			ChannelHive.registerChannel(channelId, new ChannelWebview());
			Log.d(LOG_TAG, "成功加载支付渠道:" + channelId);
		} catch (Exception e) {
			Log.e(LOG_TAG, "未成功加载支付渠道:" + channelId + ", err_msg=" + e.getMessage());
		}
	}
	
	@Override
	public void recharge(Map<String, String> channelData, int id, String orderId, Context context,
			TransactionCallback callback) throws GspException {
		// recharge uses none of channelData, id or orderId, so every call sends the same item,
		// amount and currency.
		try {
			/**
			 * 重点需要进行支付密码签名!!!! TODO
			 */
			Map<String, String> params = new HashMap<String, String>();
			// These values are fixed literals rather than taken from the method arguments.
			params.put("random", URLEncoder.encode("12345", "UTF-8")); 
			String user_id = GspMetaHive.getInstance().getGameUserId();
			params.put("user_id", URLEncoder.encode(user_id, "UTF-8"));
			params.put("money", URLEncoder.encode("0.99", "UTF-8"));
			params.put("money_type", URLEncoder.encode("TWD", "UTF-8"));
			params.put("item_number", URLEncoder.encode("1", "UTF-8"));
			params.put("item_name", URLEncoder.encode("風車幣", "UTF-8"));
			params.put("client_type", URLEncoder.encode("Android", "UTF-8"));
			// Country and language come from MetaInfo instead of the fixed "zh_TW" used by the
			// other web channels.
			params.put("local", URLEncoder.encode(MetaInfo.getCountry(), "UTF-8"));
			params.put("language", URLEncoder.encode(MetaInfo.getLanguage(), "UTF-8"));
			params.put("item_id", URLEncoder.encode("product1", "UTF-8"));
			params.put("client_version", URLEncoder.encode("1.0", "UTF-8"));
			params.put("order_id", URLEncoder.encode("", "UTF-8"));
			params.put("supplier", URLEncoder.encode("", "UTF-8"));
			params.put("supplier_coins", URLEncoder.encode("0", "UTF-8"));
			params.put("showpage", URLEncoder.encode("1", "UTF-8"));
			params.put("pay_channel", URLEncoder.encode("gash", "UTF-8"));
			// HashMap.toString renders the map as "{k1=v1, k2=v2}" in the map's own iteration
			// order, which is unspecified.
			String data_str = params.toString();
			// URLEncoder turns commas into %2C and spaces into +, so the only ", " left are the
			// entry separators. For example "{a=1, b=2}" becomes "{a=1&b=2}".
			String data = data_str.replace(", ", "&");
			// Dropping the first and last characters strips the braces, so "{a=1&b=2}" becomes
			// "a=1&b=2".
			data = data.substring(1, data.length() - 1);
			// The secret, callback and channel are stored on PaymentActivity before the page is
			// shown.
			PaymentActivity.setAppSecretKey(GspMetaHive.getInstance().getGspAppSecret());
			PaymentActivity.setCallback(callback);
			PaymentActivity.setChannel(ChannelWebview.this);
			String gsp_app_id = GspMetaHive.getInstance().getGspAppId();
			// The URL is the host followed by "ajax_pay/index/", the app id and a slash, so app id
			// "100" ends in "ajax_pay/index/100/". The context must be an Activity.
			PaymentActivity.showWebViewActivity(PaymentAgent.getPoseidonHost() + "ajax_pay/index/" + gsp_app_id + "/"
					,
					params, gsp_app_id, user_id, (Activity) context);
		} catch (UnsupportedEncodingException e) {
			throw new GspException(e.getMessage(), e);
		}
	}
	
	/**
	 * Balance queries and direct buys are not available here, and each throws
	 * GspNotSupportMethodException.
	 */
	@Override
	public void getBalance(Map<String, String> channelData, Context context, TransactionCallback callback)
			throws GspException {
		throw new GspNotSupportMethodException("method not supported at this channel");
	}
	
	@Override
	public int getBalanceSync(Map<String, String> channelData) throws GspException {
		throw new GspNotSupportMethodException("method not supported at this channel");
	}
	
	@Override
	public void onStop() {
		Log.i("on", "onStop");		
	}
	
	@Override
	public void onStart() {
		Log.i("on", "onStart");
	}
	
	@Override
	public void onRestart() {
	}
	
	@Override
	public void onDestroy() {
		Log.i("on", "onDestroy");
	}
	
	@Override
	public void onCreate(Context paramContext) {
	}
	
	@Override
	public Dialog onCreateDialog(int paramInt) {
		return null;
	}	
	
	@Override
	public void buy(String gspSkuId, double price, String orderId, String currencyType, Map<String, String> channelData,
					Context context, TransactionCallback callback) throws GspException {
		throw new GspNotSupportMethodException("method not supported at this channel");
	}
	
	
	@Override
	public DataResult<Map<String, Object>> buySync(String gspSkuId, double amount, String currencyType, String orderId,
												   Map<String, String> channelData) throws GspException {
		throw new GspNotSupportMethodException("method not supported at this channel");
	}
	
	/**
	 * Does nothing, leaving the callback uncalled.
	 */
	@Override
	public void getValidSkuList(Map<String, String> channelData, List<String> gspSkuIdList, String currencyType,
								Context context, CallbackBase<List<Sku>> callback) throws GspException {
	}
	
	/**
	 * 获取指定商品列表中有效的sku集合
	 */
	@Override
	public List<Sku> getValidSkuListSync(Map<String, String> channelData, List<String> gspSkuIdList, String currencyType)
			throws GspException {
		// Returns null for every input.
		return null;
	}
	
	@Override
	public boolean allowActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result is accepted.
		return true;
	}
}
