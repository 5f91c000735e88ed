/*
 * Logs the request parameters and joins them into one key=value string. It then encrypts that
 * string with the app key and passes it, together with the callback, to HttpUtil.asyncPost.
 */
package com.misarel.gsp.android.base.net;

import android.app.Activity;
import android.util.Log;

import com.misarel.gsp.android.base.crypto.SecretUtils;
import com.misarel.gsp.android.base.log.Logger;
import com.misarel.gsp.android.base.net.http.HttpCallback;
import com.misarel.gsp.android.base.net.http.HttpUtil;

import java.util.Map;

public class PaymentRequest {

  public static void sendRequest(Activity activity, String url, Map<String, String> params,
      String apppKey, String TAG, HttpCallback callback) throws Exception {
    Logger.getLogger("httpRequest").i("httpRequest");
    Log.i("httpRequest", TAG);
    for (String key : params.keySet()) {
      Log.i("params", key + ": " + params.get(key));

    }

    // Relies on the Map.toString form "{k=v, k=v}": {a=1, b=2} becomes "{a=1&b=2}", and the
    // substring below strips the braces to leave "a=1&b=2".
    String body = params.toString().replace(", ", "&");
    HttpUtil.asyncPost(
        activity,
        callback,
        url,
        SecretUtils.encryptb64(apppKey, body.substring(1, body.length() - 1).getBytes()));
  }
}
