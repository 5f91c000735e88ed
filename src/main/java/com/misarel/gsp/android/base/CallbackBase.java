/*
 * Generic result callback: onSuccess carries a value of type T, and onError carries a GspErrorCode
 * and reason text.
 */
package com.misarel.gsp.android.base;

public interface CallbackBase<T> {

    public void onSuccess(T t);

    public void onError(GspErrorCode error, String reason);
}
