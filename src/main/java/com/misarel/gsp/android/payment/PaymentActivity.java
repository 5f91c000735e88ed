/*
 * Hosts a payment web page in a PaymentView and turns the URLs that page navigates to into payment
 * results. showWebViewActivity validates the app, user and server values, stores them in static
 * fields and starts this activity with the page URL; onCreate loads that URL. Every later URL from
 * the view passes through loadurl, which picks the newer or the older callback protocol from the
 * static newPaymentWeb flag. Results are posted as Messages to the static handler, which calls the
 * static TransactionCallback, so setCallback and setAppSecretKey must be called before a launch.
 * Lifecycle events, activity results and dialogs are forwarded to the static nowChannel.
 */
package com.misarel.gsp.android.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.base.crypto.SecretUtils;
import com.misarel.gsp.android.base.net.PaymentRequest;
import com.misarel.gsp.android.base.net.http.HttpCallback;
import com.misarel.gsp.android.payment.channel.Channel;
import com.misarel.gsp.android.payment.dc.PaymentTrack;
import com.misarel.gsp.android.payment.encoding.URLParserUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class
 PaymentActivity extends Activity {
	private static final String LOG_TAG = PaymentActivity.class.getName();
    /**
     * Points at the most recently created instance (set in onCreate), which onCloseWebView
     * finishes.
     */
    public static PaymentActivity mActivity = null;
    /**
     * Chooses loadurlPayment (true) or loadurlPosidon (false) for every URL; each
     * showWebViewActivity call overwrites it.
     */
    private static boolean newPaymentWeb = false;
    static String userId = "";
    static String appId = "";
    static String payServer = "";
    static String serverHost = "";
    /**
     * Set once the newer flow loads a URL containing "/init/". cancelOrder then reports the order
     * as pending instead of aborted.
     */
    private boolean isPendding = false;


    /**
     * Set by startSDKActivity; its onCreate is invoked at the end of this activity's onCreate with
     * the new instance.
     */
    public interface PaymentStartActivityCallback {
        public void onCreate(PaymentActivity activity);

        public void onDestroy();

        public void onStop();
    }

    private static PaymentStartActivityCallback paymentStartActivityCallback;
    protected static Channel nowChannel;

    /**
     * Message codes posted by the callbackOn* methods and mapped back to TransactionCallback calls
     * in handler.
     */
    static final int HANDLER_SUCCESS = 100000;
    static final int HANDLER_FAILED = 100001;
    static final int HANDLER_ABORT = 100002;
    static final int HANDLER_PENDDING = 100003;

    Context ctx;

    static String m_app_secretKey;
    String m_order_number;
    String m_sessionKey;

    /**
     * closeAfterPay reports success while this stays true. loadurlPayment clears it for a result
     * other than success or cancel, and also replaces errorMessage with the emsg parameter when
     * present.
     */
    boolean isPaySuccess = true;
    GspErrorCode errorCode = GspErrorCode.UNKNOWN;
    String errorMessage = "has error";

    /**
     * closeMe skips the confirmation dialog only when this equals "NO" ignoring case; the older
     * flow sets it from the confirm page's needconfirm parameter.
     */
    String needConfirm = "YES";

    /**
     * payment result callback
     */
    static TransactionCallback callback;

    private PaymentView mPaymentView;

    // delivers payment results to the callback
    static Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle b = null;
            String orderId = null;
            switch (msg.what) {
                case HANDLER_FAILED:
                    b = msg.getData();
                    String eCode = b.getString("eCode");
                    String eMessage = b.getString("eMessage");
                    if (callback != null) {
                        callback.onFailed(GspErrorCode.valueOf(eCode), eMessage);
                    }
                    break;
                case HANDLER_SUCCESS:
                    b = msg.getData();
                    orderId = b.getString("orderID");
                    if (callback != null) {
                        callback.onSuccess(orderId);
                    }
                    break;
                case HANDLER_ABORT:
                    b = msg.getData();
                    orderId = b.getString("orderID");
                    if (callback != null) {
                        callback.onAbort(orderId);
                    }
                    break;
                case HANDLER_PENDDING:
                    b = msg.getData();
                    orderId = b.getString("orderID");
                    if (callback != null) {
                        callback.onPending(orderId);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * tracker
     */
    static PaymentTrack tracker;

    /**
     * Each callbackOn* posts a Message instead of calling the callback directly, so the callback
     * runs later on the handler's thread.
     */
    public static void callbackOnAbort(String orderId) {
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("orderID", orderId);
        msg.setData(b);
        msg.what = HANDLER_ABORT;
        handler.sendMessage(msg);
    }

    public static void callbackOnFailed(GspErrorCode code, String emessage) {
        Message msg = new Message();
        Bundle b = new Bundle();
        // name() here must match the GspErrorCode.valueOf lookup in handleMessage.
        b.putString("eCode", code.name());
        b.putString("eMessage", emessage);
        msg.setData(b);
        msg.what = HANDLER_FAILED;
        handler.sendMessage(msg);

    }

    public static void callbackOnPending(String orderId) {
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("orderID", orderId);
        msg.setData(b);
        msg.what = HANDLER_PENDDING;
        handler.sendMessage(msg);
    }

    public static void callbackOnSuccess(String orderId) {
        Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("orderID", orderId);
        msg.setData(b);
        msg.what = HANDLER_SUCCESS;
        handler.sendMessage(msg);
    }

    /**
     * Used by cancel paths in the newer flow: a page that reached "/init/" is reported as pending,
     * otherwise as aborted.
     */
    private void cancelOrder() {
        if (isPendding) {
            callbackOnPending(m_order_number);
        } else {
            callbackOnAbort(m_order_number);
        }
    }

    /**
     * Asks the server to cancel the current order. It URL-encodes a random number, the user id,
     * order number and session key, then sends them to the Poseidon host at
     * "ajax_pay/payment_cancel/" plus appId, with the app secret key and the same random value.
     * The server's reply goes to cb.
     */
    private void cancelPoseidonOrder(HttpCallback cb) {

        // Both values start as "" from onCreate and are filled only by the older flow's order
        // page; before that, cb gets error -1 at once, which ConfirmExit turns into cancelWebView.
        if (m_sessionKey == "" || m_order_number == "") {
            cb.onError(-1, "m_sessionKey or m_order_number empty", "");
            return;
        }
        Map<String, String> pair = new HashMap<String, String>();
        try {
            String random = String.format("%d", Math.abs(new Random().nextInt()));
            pair.put("random", URLEncoder.encode(random, "UTF-8"));
            pair.put("user_id", URLEncoder.encode(userId, "UTF-8"));
            pair.put("order_id", URLEncoder.encode(m_order_number, "UTF-8"));
            pair.put("session_key", URLEncoder.encode(m_sessionKey, "UTF-8"));

            String url = PaymentAgent.getPoseidonHost()
                    + "ajax_pay/payment_cancel/" + appId;

            PaymentRequest.sendRequest(this, url, pair, m_app_secretKey,
                    random, cb);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Logs the error, sends a tracking string with user, failed result, code and URL-encoded
     * message to the tracker if one exists, then posts the failure callback.
     */
    private static void gotError(GspErrorCode code, String message) {
        Log.e(code + "", message == null ? "" : message);
        if (tracker != null) {
            tracker.dc("user=" + userId + "&result=failed&ecode=" + code
                    + "&emsg=" + URLEncoder.encode(message));
        }
        callbackOnFailed(code, message);
    }

    public static void onCloseWebView() {

        if (mActivity != null) {

            mActivity.finish();
        }
    }

    /**
     * Matches a plain or dotted identifier such as "window.cb" but not "a();b". The decode and
     * encode pages check it before the name is placed in front of "(" in a javascript: URL.
     */
    private static final Pattern CALLBACK_NAME = Pattern
            .compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");

    private static boolean isCallbackName(String name) {
        return name != null && CALLBACK_NAME.matcher(name).matches();
    }

    /**
     * Strips every whitespace character; null gives "".
     */
    public static String replaceBlank(String str) {
        String dest = "";
        if (str != null) {
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");
            Matcher m = p.matcher(str);
            dest = m.replaceAll("");
        }
        return dest;
    }

    public static void setAppSecretKey(String api_secretKey) {
        m_app_secretKey = api_secretKey;
    }

    public static void setCallback(TransactionCallback cb) {
        callback = cb;
    }

    @SuppressWarnings("static-access")
    public static void setChannel(Channel channel) {
        nowChannel = channel;
    }

    /**
     * Older flow with the default page "view/tw_m.jsp".
     */
    public static void showWebViewActivity(String pay_server,
                                           Map<String, String> params, String appid, String userid,
                                           Activity activity) {

        showWebViewActivity(pay_server, params, appid, userid, activity, false);
    }

    /**
     * Newer flow with a caller-chosen page path appended to pay_server.
     */
    public static void showWebViewActivity(String pay_server,
                                           Map<String, String> params, String appid, String userid,
                                           Activity activity, String page) {
        showWebViewActivity(pay_server, params, appid, userid, activity, true, page);
    }

    public static void showWebViewActivity(String pay_server,
                                           Map<String, String> params, String appid, String userid,
                                           Activity activity, boolean newPayment) {
        showWebViewActivity(pay_server, params, appid, userid, activity, newPayment, null);
    }

    /**
     * start WebViewActivity
     *
     * @param pay_server server host url
     * @param params     query parameters appended to the payment page url
     */
    public static void showWebViewActivity(String pay_server,
                                           Map<String, String> params, String appid, String userid,
                                           Activity activity, boolean newPaymentWeb, String page) {

        // newPaymentWeb and appId are stored before validation. When appId is empty, gotError uses
        // whatever tracker is left from an earlier call, since this call's tracker is created only
        // after the appId check.
        PaymentActivity.newPaymentWeb = newPaymentWeb;
        appId = appid;

        if (appId == null || appId.equals("")) {
            gotError(GspErrorCode.INVALID_ARGUMENT, "appId is empty");
            return;
        }

        serverHost = pay_server;

        tracker = new PaymentTrack(activity, pay_server, appId);
        payServer = serverHost + (page != null ? page : "view/tw_m.jsp");

        if (serverHost == null || serverHost.equals("")) {
            gotError(GspErrorCode.INVALID_ARGUMENT, "pay_Server is empty");
            return;
        }

        if (params == null) {
            gotError(GspErrorCode.INVALID_ARGUMENT, "params is empty");
            return;
        }

        userId = userid;

        if (userId == null || userId.equals("")) {
            gotError(GspErrorCode.INVALID_ARGUMENT, "userId is empty");
            return;
        }

        // A null activity starts nothing and reports no error, although the static fields have
        // already been updated.
        Intent intent = new Intent();
        if (activity != null) {
            // Map.toString gives "{k1=v1, k2=v2}". Replacing ", " with "&" and dropping the braces
            // gives "k1=v1&k2=v2", and an empty map gives "". Values are not URL-encoded here.
            String param = params.toString().replace(", ", "&");
            param = param.substring(1, param.length() - 1);
            intent.setData(Uri.parse(payServer + "?" + param));
            intent.setClass(activity, PaymentActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * start PaymentActivity from SDK.
     */
    public static void startSDKActivity(Context context, Channel firstChannel,
                                        PaymentStartActivityCallback paymentStartActivityCallback) {

        // The intent carries no data, so onCreate picks the dialog theme and shows the loading
        // view instead of loading a page.
        Intent intent = new Intent(context, PaymentActivity.class);
        PaymentActivity.paymentStartActivityCallback = paymentStartActivityCallback;
        PaymentActivity.nowChannel = firstChannel;

        Log.i(LOG_TAG, "startSDKActivity");
        context.startActivity(intent);
    }

    /**
     * True when a result was already sent or must not be sent, so closeAfterPay finishes without
     * reporting. Set by cancel paths, and reset in onCreate and on each newer-flow paycallback.
     */
    private boolean closeWhenHasCallback = false;

    /**
     * "No" does nothing. "Yes" with the web view disabled just closes. In the newer flow it
     * reports pending or abort and closes. In the older flow it asks the server to cancel first.
     */
    public void ConfirmExit() {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("Back to Game");
        ad.setMessage("Do you want to stop recharge?\nYour payment may be uncompleted!");
        ad.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            @SuppressWarnings("deprecation")
            public void onClick(DialogInterface dialog, int i) {

                closeWhenHasCallback = true;
                if (!mPaymentView.enableWebview()) {
                    closeLoading();
                    Log.i("ConfirmExit", "closeLoading");
                } else {
                    if (newPaymentWeb) {
                        cancelOrder();
                        mPaymentView.closeWebView();
                        closeWhenHasCallback = true;
                        finish();
                    } else {
                        cancelPoseidonOrder(new HttpCallback() {
                            @Override
                            public void onError(int httpCode, String message, String response) {
                                cancelWebView();
                            }

                            @Override
                            public void onSuccess(String response) {

                                // The view is closed on a request error, an unparseable reply or
                                // status 2; any other status leaves the page open.
                                try {
                                    JSONObject json = new JSONObject(response);
                                    System.out.println(json.getInt("status"));
                                    if (json.getInt("status") == 2) {
                                        Log.i("cancelOrder", "yes");
                                        cancelWebView();
                                    }
                                } catch (JSONException e) {

                                    cancelWebView();
                                }
                            }
                        });
                    }
                }
            }
        });
        ad.setNegativeButton("No", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int i) {

            }
        });
        ad.show();
    }

    /**
     * The flag is set first so that closeLoading, which reaches closeAfterPay, does not report
     * success; abort is then posted explicitly.
     */
    public void cancelTransaction() {
        closeWhenHasCallback = true;
        closeLoading();
        callbackOnAbort(m_order_number);
        finish();
    }

    public void cancelWebView() {
        mPaymentView.closeWebView();
        cancelTransaction();
    }

    public void closeActivity(View view) {
        closeMe();
    }

    /**
     * Reports a result only when the web view is enabled and no earlier path set
     * closeWhenHasCallback, then always finishes.
     */
    public void closeAfterPay() {
        if (mPaymentView.enableWebview()) {

            mPaymentView.closeView();

            if (!closeWhenHasCallback) {
                if (isPaySuccess) {
                    callbackOnSuccess(m_order_number);
                } else {
                    gotError(errorCode, errorMessage);
                }
            }
        }

        finish();
    }

    public void closeLoading() {
        closeAfterPay();
    }

    /**
     * Shared by the close button and the back key.
     */
    protected void closeMe() {

        if (needConfirm.equalsIgnoreCase("NO")) {
            Log.i("closeMe", "ignore");
            closeAfterPay();
        } else {
            Log.i("closeMe", "not ignore");
            ConfirmExit();
        }

    }

    public void loadurl(String url) {

        if (newPaymentWeb) {
            loadurlPayment(url);
        } else {
            loadurlPosidon(url);
        }
    }

    /**
     * For example "paycallback?result=success&orderId=42" records order 42 and posts success.
     * result=cancel posts pending or abort, closes the web view and sets the flag so closeAfterPay
     * adds nothing. Any other result posts a failure. Non-callback URLs are loaded into the view.
     */
    public void loadurlPayment(String url) {

        mPaymentView.restartWaiting();

        Map<String, String> params = URLParserUtils.URLRequest(url);

        if (url.startsWith("paycallback")) {
            closeWhenHasCallback = false;
            //解析url的回调参数，设置数据，关闭webvvviw
            if ("success".equals(params.get("result"))) {
                isPaySuccess = true;

                m_order_number = params.get("orderId");

                closeAfterPay();

            } else if ("cancel".equals(params.get("result"))) {
                cancelOrder();
                mPaymentView.closeWebView();
                closeWhenHasCallback = true;
                closeAfterPay();
            } else {
                isPaySuccess = false;
                errorMessage = (params.get("emsg") == null ? errorMessage : params
                        .get("emsg"));
                closeAfterPay();
            }
        } else {
            if (url.contains("/init/")) {
                isPendding = true;
            }
            Log.w("loadurlPayment", url);
            mPaymentView.loadUrl(url);
        }

    }

    /**
     * Page names are tested with contains in the order cancel, confirm, order, decode, encode, so
     * a name matching several is handled by the first. Non-callback URLs are loaded as-is.
     */
    public void loadurlPosidon(String url) {

        mPaymentView.restartWaiting();

        if (url.startsWith("paycallback")) {
            String page = URLParserUtils.UrlPage(url);
            if (page != null) {
                Map<String, String> params = URLParserUtils.URLRequest(url);

                if (page.contains("cancel")) {
                    closeAfterPay();
                } else if (page.contains("confirm")) {

                    needConfirm = params.get("needconfirm");
                } else if (page.contains("order")) {

                    // Stores the order number and session key that cancelPoseidonOrder later
                    // needs, then tells the page to continue.
                    m_order_number = "";
                    m_sessionKey = "";
                    m_order_number = params.get("order_number");
                    m_sessionKey = params.get("session_key");

                    mPaymentView.loadUrl("javascript:window.HE_PAY_CONTROLLER.goNext()");

                } else if (page.contains("decode")) {

                    // URL-decodes the string, decrypts it with the app secret key, strips
                    // whitespace, quotes it as a JavaScript string and passes it to the page's
                    // callback. A decoding failure is reported but processing continues with "".
                    String encodedString = params.get("string");
                    String callback = params.get("callback");
                    String decodeStr = "";

                    try {
                        decodeStr = URLDecoder.decode(encodedString, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        gotError(GspErrorCode.ENCODING_ERROR, e.toString());
                    }
                    if (!isCallbackName(callback)) {
                        Log.w("loadurlPosidon", "invalid callback name");
                        return;
                    }
                    String decodedURL = "javascript:" + callback + "("
                            + JSONObject.quote(replaceBlank(SecretUtils.decryptb64(m_app_secretKey, decodeStr.getBytes()
                            )))
                            + ")";

                    mPaymentView.loadUrl(decodedURL);
                } else if (page.contains("encode")) {

                    // Same as decode, but the decoded text is encrypted with the app secret key
                    // before being passed back.
                    String encodedString = params.get("string");
                    String callback = params.get("callback");
                    String decodeStr = "";

                    try {
                        decodeStr = URLDecoder.decode(encodedString, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        gotError(GspErrorCode.ENCODING_ERROR, e.toString());
                    }

                    if (!isCallbackName(callback)) {
                        Log.w("loadurlPosidon", "invalid callback name");
                        return;
                    }
                    String encodedURL = "javascript:" + callback + "("
                            + JSONObject.quote(replaceBlank(SecretUtils.encryptb64(m_app_secretKey, decodeStr.getBytes()
                            )))
                            + ")";

                    mPaymentView.loadUrl(encodedURL);
                }
            }
        } else {

            mPaymentView.loadUrl(url);
        }

    }

    /**
     * Default handling runs only when there is no channel or the channel allows it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w("PaymentActivity", "onActivityResult" + requestCode + " "
                + resultCode + " " + data);
        if (nowChannel == null || nowChannel.allowActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * When Intent Data is present, PaymentActivity was started by showWebViewActivity
     * and loads that url; otherwise it shows a loading view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Intent intent = getIntent();

        if (intent.getData() == null) {
            setTitle("Paying");
            setTheme(android.R.style.Theme_Dialog);
        } else {
            setTheme(android.R.style.Theme_NoTitleBar);
        }

        Log.i("", "onCreate");
        closeWhenHasCallback = false;
        super.onCreate(savedInstanceState);

        // Empty values make cancelPoseidonOrder refuse to send until the order page supplies real
        // ones.
        m_sessionKey = "";
        m_order_number = "";

        mPaymentView = new PaymentView(this, new PaymentView.ViewNotifyer() {

            // Shows the alert text as a dialog title and confirms the JsResult on OK so the page's
            // alert call returns; returning true tells the WebView the alert is handled. ctx is
            // assigned below, before any URL is loaded.
            public boolean onJsAlert(WebView view, String url, String message,
                                     final JsResult result) {
                new android.app.AlertDialog.Builder(ctx).setTitle(message)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).show();
                return true;
            }

            @Override
            public void onUrlLoading(String url) {
                loadurl(url);
            }

        });

        setContentView(mPaymentView);

        ctx = this;

        // Set after setContentView, so onCloseWebView can finish this instance from static code.
        mActivity = this;

        if (intent.getData() != null) {
            String data = intent.getData().toString();
            Log.i("PaymentActivity", data);
            loadurl(data);

        } else {
            showLoading("paying");
        }
        Log.i("PaymentActivity", "create complete");

        if (paymentStartActivityCallback != null) {
            paymentStartActivityCallback.onCreate(this);
        }

    }

    /**
     * create Dialog by the current channel
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        return nowChannel != null ? nowChannel.onCreateDialog(id)
                : null;
    }

    /**
     * Clears the static start callback and channel so the next launch does not reuse them.
     */
    @Override
    public void onDestroy() {
        if (paymentStartActivityCallback != null) {
            paymentStartActivityCallback = null;
        }
        if (nowChannel != null) {
            nowChannel.onDestroy();
            nowChannel = null;
        }

        mPaymentView.destroy();

        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i("onKeyDown", keyCode + "");
        // Back goes through closeMe, so it can ask for confirmation; returning true stops the
        // default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeMe();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The channel is told before the framework's onRestart; onStart and onStop notify it after
     * super.
     */
    @Override
    protected void onRestart() {
        if (nowChannel != null) {
            nowChannel.onRestart();
        }

        super.onRestart();

    }

    @Override
    protected void onStart() {
        super.onStart();
        if (nowChannel != null) {
            Log.i("onStart", nowChannel.toString());
            nowChannel.onStart();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (nowChannel != null) {
            nowChannel.onStop();
        }
    }

    public void showLoading(String text) {
        mPaymentView.showLoading(text);
    }

    public void showMessage(String text) {
        mPaymentView.showMessage(text);
    }
}
