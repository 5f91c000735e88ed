package com.misarel.gsp.android.payment;

import android.app.Activity;
import android.content.Context;

import com.misarel.gsp.android.base.CallbackBase;
import com.misarel.gsp.android.base.data.DataResult;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.channel.Channel;
import com.misarel.gsp.android.payment.channel.ChannelHive;
import com.misarel.gsp.android.payment.exception.GspTransactionResourceNotFoundException;

import java.util.List;
import java.util.Map;

/**
 * Binds one channel, found at construction, and reuses its params and activity for every call.
 */
public class Transaction {

	private Channel channel;
	private Map<String, String> channelParams;
	private Activity ctx;

	public Transaction(ChannelHive.ChannelId channelId, Map<String, String> channelParams, Activity ctx)
			throws GspException {
		channel = findChannel(channelId);
		if (channel == null) {
			channel = null;
			// Throws when no channel is found, so channel is non-null in every method below.
			throw new GspTransactionResourceNotFoundException("channel not found: "
					+ channelId);
		}
		this.ctx=ctx;
		// The map is kept by reference, so later changes by the caller reach every channel call.
		this.channelParams = channelParams;
	}
	
	private Channel findChannel(ChannelHive.ChannelId channelId) {
		
		return ChannelHive.findChannel(channelId);
	}
	

	/** 进行购买
	 * @param itemName 游戏内道具名字，比如“100元宝”
	 * @param amount 购买的金额
	 * @param extra 游戏信息，透传参数（可空）
	 * @param ctx 当前的Android上下文对象
	 * @param callback 支持Channel进行回调
	 * @throws GspException
	 * @deprecated 已废弃，默认设置为买美元 {@link #buy(String, double, String, String, TransactionCallback)}
	 */
	@Deprecated
	public void buy(String itemName, double amount,String extra, Context ctx, TransactionCallback callback) throws GspException {
		// Currency is always "USD", and the ctx argument is used instead of the stored activity.
		channel.buy(itemName, amount, "USD",extra, channelParams, ctx, callback);
	}
	

	/** 进行购买 
	 * @param itemName 游戏内道具名字，比如“100元宝”
	 * @param amount 购买的金额
	 * @param currency 货币
	 * @param extra 游戏信息，透传参数（可空）
	 * @param callback 支持Channel进行回调
	 * @throws GspException
	 */
	public void buy(String itemName, double amount,String currency,String extra, TransactionCallback callback) throws GspException {
    // Uses the activity given at construction.
    channel.buy(itemName, amount,currency,extra, channelParams, ctx, callback);
	}
	
	
	/** 进行购买 并同步返回结果
	 * @param productId 游戏内道具ID
	 * @param amount 购买道具数量
	 * @param currency 货币
	 * @param developerPayload 游戏信息，透传参数（可空）
	 * @throws GspException
	 * @deprecated 已废弃
	 */
	@Deprecated
	public DataResult<Map<String,Object>> buySync(String productId, int amount,String currency, String developerPayload) throws GspException {
	  return   	channel.buySync(productId, amount, currency, developerPayload, channelParams);	
	}

	
	/**
	 * 
	 * @deprecated 已废弃
	 */
	@Deprecated
	public int getBalanceSync() throws GspException {	
		return channel.getBalanceSync(channelParams);		
	}



	/**获取当前的所有有效的道具列表
	 * @param productIdList 需要查询的道具的ID
	 * @param itemType 道具类型
	 * @param ctx 当前的Android上下文对象
	 * @param callback 返回一个List<Sku>
	 * @throws GspException
	 * @deprecated 已废弃，请使用 {@link #getValidSkuList(List, String, CallbackBase)}
	 */
	@Deprecated
	public void getValidSkuList(List<String> productIdList, String itemType, Context ctx, CallbackBase<List<Sku>> callback) throws GspException {
		
			channel.getValidSkuList(channelParams, productIdList, itemType, ctx, callback);	
	}
	
	/**获取当前的所有有效的道具列表
	 * @param productIdList 需要查询的道具的ID
	 * @param itemType 道具类型
	 * @param callback 返回一个List<Sku>
	 * @throws GspException
	 */
	public void getValidSkuList(List<String> productIdList, String itemType, CallbackBase<List<Sku>> callback) throws GspException {
		
			channel.getValidSkuList(channelParams, productIdList, itemType, ctx, callback);	
	}
	

	/**
	 * 
	 * @param amount 充值金额
	 * @param ctx 当前的Android上下文对象
	 * @param callback 支持Channel进行回调
	 * @throws GspException
	 * @deprecated 已废弃
	 */
	@Deprecated
	public void recharge(int amount,Context ctx, TransactionCallback callback) throws GspException {

		// Passes extra as null.
		channel.recharge(channelParams, amount, null, ctx, callback);
	}

	/**
	 * @param amount 充值金额
	 * @param extra 游戏信息，透传参数（可空）
	 * @param ctx 当前的Android上下文对象
	 * @param callback 支持Channel进行回调
	 * @throws GspException
	 * @deprecated 已废弃
	 */
	@Deprecated
	public void recharge(int amount,String extra,Context ctx, TransactionCallback callback) throws GspException {
		channel.recharge(channelParams, amount, extra, ctx, callback);
	}
	
	
	/**
	 * @param ctx 当前的Android上下文对象
	 * @param callback 支持Channel进行回调
	 * @throws GspException
	 * @deprecated 已经废弃
	 */
	@Deprecated
	public void recharge(Context ctx, TransactionCallback callback) throws GspException {
		// Passes amount 0 and null extra; what 0 means is left to the channel.
		this.recharge(0, null, ctx, callback);
	}
	
	/**
	 * @param amount 充值金额
	 * @param extra 游戏信息，透传参数（可空）
	 * @param callback 支持Channel进行回调
	 * @throws GspException
	 * 
	 */
	public void recharge(int amount, String extra, TransactionCallback callback) throws GspException {
		channel.recharge(channelParams, amount, extra, ctx, callback);
	}
}
