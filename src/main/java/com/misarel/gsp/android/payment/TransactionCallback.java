/*
 * Reports the outcome of a transaction as success, failure with an error code, abort, or pending.
 */
package com.misarel.gsp.android.payment;

import com.misarel.gsp.android.base.GspErrorCode;

/**
 * 事务操作结果回调函数
 */
public interface TransactionCallback {

	void onSuccess(String data);

	void onFailed(GspErrorCode code, String description);

	void onAbort(String data);
	
	void onPending(String data);
}
