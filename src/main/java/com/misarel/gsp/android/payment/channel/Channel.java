package com.misarel.gsp.android.payment.channel;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.misarel.gsp.android.base.CallbackBase;
import com.misarel.gsp.android.base.data.DataResult;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.Sku;
import com.misarel.gsp.android.payment.TransactionCallback;

import java.util.List;
import java.util.Map;

/*
 * 支付渠道接口
 */
public interface Channel {
	/*
	 * 创建上下文
	 * 
	 * @param	ac		Activity Context
	 */
	public abstract void onCreate(final Context ac);

	/*
	 * 停止，释放该渠道不使用时所占用的资源
	 */
	public abstract void onStop();

	/*
	 * 来自销毁渠道的通知
	 */
	public abstract void onDestroy();

	/*
	 * 重启，向渠道传递onRestart生命周期
	 */
	public abstract void onRestart();

	/*
	 * 开始，向渠道传递onStart生命周期
	 */
	public abstract void onStart();

	/*
	 * 来自ac.onCreateDialog事件返回，请在ac上注册，一般为支付渠道创建支付对话框用
	 */
	public abstract Dialog onCreateDialog(int id);

	/*
	 * 来自ac.onActivityResult
	 */
	public abstract boolean allowActivityResult(int requestCode,
			int resultCode, Intent data);

	/*
	 * 来自ac.getBalance
	 * 
	 * @param extraParams - 由实现具体渠道类，调用渠道接口的时候的额外参数
	 * 
	 * @param ac - 当前的上下文，非null的ac
	 * 
	 * @param callback - 获取支付渠道内平台币数量的回调句柄
	 */
	public abstract void getBalance(Map<String, String> extraParams, Context ac, TransactionCallback callback)
			throws GspException;

    /*
     * 来自ac.getBalanceSync
     *
     * @param extraParams - 由实现具体渠道类，调用渠道接口的时候的额外参数
     */
    public abstract int getBalanceSync(Map<String, String> extraParams)
            throws GspException;

	/*
	 * 来自ac.buy
	 * 
	 * @param extraParams - 由实现具体渠道类，调用渠道接口的时候的额外参数
	 * 
	 * @param ac - 当前的上下文，非null的ac
	 * 
	 * @param callback - 购买完成的回调句柄
	 */
	public abstract void buy(final String goodsId, final double amount,
			final String money, final String transactionId,
			Map<String, String> extraParams, Context ac,
			TransactionCallback callback) throws GspException;

    /*
     * 来自ac.buySync
     * 同步方式获取支付结果
     * @param extraParams - 由实现具体渠道类，调用渠道接口的时候的额外参数
     */
    public abstract DataResult<Map<String, Object>> buySync(final String goodsId,
            final double amount, final String money, final String transactionId,
            Map<String, String> extraParams)
            throws GspException;

	/*
	 * 来自ac.recharge
	 * 
	 * @param extraParams - 由实现具体渠道类，调用渠道接口的时候的额外参数
	 * 
	 * @param amount - 充值数量
	 * 
	 * @param ac - 当前的上下文，非null的ac
	 * 
	 * @param callback - 充值完成回调
	 */
	public abstract void recharge(Map<String, String> extraParams,
			int amount, String msg, Context ac, TransactionCallback callback)
			throws GspException;

	/*
	 * 来自ac.getValidSkuList
	 * 
	 * @param extraParams - 由实现具体渠道类，调用渠道接口的时候的额外参数
	 * 
	 * @param skuList - 需要被验证的货品列表
	 * 
	 * @param ac - 当前的上下文，非null的ac
	 * 
	 * @param callback - 获取合法货品的回调句柄
	 */
	public abstract void getValidSkuList(Map<String, String> extraParams,
			List<String> skuList, String msg, Context ac,
			CallbackBase<List<Sku>> callback) throws GspException;

    /*
     * 来自ac.getValidSkuListSync
     *
     * @param extraParams - 由实现具体渠道类，调用渠道接口的时候的额外参数
     *
     * @param skuList - 需要被验证的货品列表
     */
    public abstract List<Sku> getValidSkuListSync(Map<String, String> extraParams,
            List<String> skuList, String msg)
            throws GspException;
}
