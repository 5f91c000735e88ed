/*
 * Provides the PAYCENTER payment channel, which handles top-ups by opening a web page and refuses
 * other operations. The static block registers one instance with ChannelHive when the class loads
 * and only logs if that fails. recharge encodes the app id, the user id, fixed client, platform
 * and locale values, and the optional order id. It places the app secret, the callback and this
 * channel on PaymentActivity, then calls the showWebViewActivity overload that takes a boolean
 * instead of a page path. Balance and buy methods throw GspNotSupportMethodException.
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
public class ChannelPaymentWeb implements Channel {
	
	private static final String LOG_TAG = ChannelPaymentWeb.class.getName();
	
	static {
		// 加载完毕后自动向GSP注册
		ChannelHive.ChannelId channelId = ChannelHive.ChannelId.PAYCENTER;
		// A failure to register is only written to the log, so PAYCENTER may be missing from
		// ChannelHive with no exception seen by the caller.
		try {
			ChannelHive.registerChannel(channelId, new ChannelPaymentWeb());
			Log.d(LOG_TAG, "成功加载支付渠道:" + channelId);
		} catch (Exception e) {
			Log.e(LOG_TAG, "未成功加载支付渠道:" + channelId + ", err_msg=" + e.getMessage());
		}
	}
	
	@Override
	public void recharge(Map<String, String> channelData, int id, String orderId, Context context,
			TransactionCallback callback) throws GspException {
		// recharge ignores channelData and id, so unlike the GASH and MYCARD channels no server_id
		// is forwarded.
		try {
			/**
			 * 重点需要进行支付密码签名!!!! TODO
			 * 
			 */
			Map<String, String> params = new HashMap<String, String>();
			String gsp_app_id = GspMetaHive.getInstance().getGspAppId();
			// URLEncoder.encode raises NullPointerException for a null app id or user id, and that
			// exception is not caught below.
			params.put("app_id", URLEncoder.encode(gsp_app_id, "UTF-8"));
			String user_id = GspMetaHive.getInstance().getGameUserId();
			params.put("user_id", URLEncoder.encode(user_id, "UTF-8"));
			/**
			 * Android，ios，web
			 */
			params.put("client", URLEncoder.encode("Android", "UTF-8"));
			/**
			 * ios增值 或 Google Play增值 才有此信息 它用来识别两者中的哪一个
			 */
			params.put("client_detail", URLEncoder.encode("", "UTF-8"));
			/**
			 * facebook platform ==> pp, nubee, imo
			 */
			params.put("platform", URLEncoder.encode("facebook", "UTF-8"));
			/**
			 * platform的语言：选自web端语言presetLocale
			 */
			params.put("language", URLEncoder.encode("zh_TW", "UTF-8"));
			/**
			 * web页面显示用的语言：选自移动端语言presetLocale
			 */
			params.put("locale", URLEncoder.encode("zh_TW", "UTF-8"));
			// A null order id simply omits extend_info from the parameters.
			if (orderId != null) {
				/**
				 * 扩展信息
				 */
				params.put("extend_info", URLEncoder.encode(orderId, "UTF-8"));
			}
			// The secret, callback and channel are set on PaymentActivity before the page is
			// opened, keeping this order.
			PaymentActivity.setAppSecretKey(GspMetaHive.getInstance().getGspAppSecret());
			PaymentActivity.setCallback(callback);
			PaymentActivity.setChannel(ChannelPaymentWeb.this);

			// This overload passes true in place of a page path, and the context must be an
			// Activity for the cast to succeed.
			PaymentActivity.showWebViewActivity(PaymentAgent.getPaymentHost(), params, gsp_app_id, user_id,
					(Activity) context, true);
		} catch (UnsupportedEncodingException e) {
			// This branch is reached only if UTF-8 were unsupported, which Java rules out. It
			// wraps the cause in GspException.
			throw new GspException(e.getMessage(), e);
		}
	}
	
	/**
	 * Balance and purchase requests are unsupported on this channel, and each throws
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
	 * Empty body, so the callback is never called.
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
		// Always returns null.
		return null;
	}
	
	@Override
	public boolean allowActivityResult(int requestCode, int resultCode, Intent data) {
		// Accepts every activity result.
		return true;
	}
}
