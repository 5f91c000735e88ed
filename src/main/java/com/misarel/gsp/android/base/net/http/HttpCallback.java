package com.misarel.gsp.android.base.net.http;

/**
 * 网络通信 - 处理请求结果的接口
 */
public interface HttpCallback {

  /**
   * 请求成功
   * 
   * @param retobj 结果对象
   */
  public void onSuccess(String retobj);

  /**
   * 请求发生错误
   * 
   * @param errorCode 错误码
   * @param errorMsg 错误信息
   * @param errorDesc 错误描述
   */
  public void onError(int errorCode, String errorMsg, String errorDesc);

}
