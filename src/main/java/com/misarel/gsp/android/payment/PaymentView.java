/*
 * A RelativeLayout that hosts a payment WebView, a message line and a spinner progress dialog. The
 * WebView is created lazily by the first loadUrl. It hands every navigation and JS alert to the
 * ViewNotifyer. The dialog is shown and hidden through a Handler bound to the constructing
 * thread's Looper, so timer threads never touch the UI directly. restartWaiting arms a 10 s
 * timeout that hides the dialog if page progress has not already done so.
 */
package com.misarel.gsp.android.payment;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class PaymentView extends RelativeLayout {
	private WebView mWebView;
	private ProgressDialog pd;
	private ProgressBar loadingIcon;
	private TextView messageBar;
	private Context ctx;
	private ImageView closeButton;
	

	/**
	 * Replaced in restartWaiting, because a java.util.Timer that has been cancelled can no longer
	 * schedule tasks.
	 */
	private Timer m_waitingtimer;

	private ViewNotifyer notifyer;

	/**
	 * Runs on the timer thread, so it hides the dialog by sending message 1 rather than calling
	 * hideProcess, then stops its own timer.
	 */
	class WaitingTimeoutTask extends TimerTask {
		@Override
		public void run() {

			handler.sendEmptyMessage(1);
			cancelWaiting();

		}
	}
	
	
	
	public void cancelWaiting() {
		m_waitingtimer.cancel();
	}

	/**
	 * Sends message 0 to show the dialog, then arms a fresh one-shot timeout that hides it after
	 * 10000 ms.
	 */
	public void restartWaiting() {

		handler.sendEmptyMessage(0);

		m_waitingtimer.cancel();

		m_waitingtimer = new Timer();

		m_waitingtimer.schedule(new WaitingTimeoutTask(), 10000);

	}

	/**
	 * Always 0, so the WebView margins set in createPoseidonWebView are all 0.
	 */
	private int getCrossWidth() {
		return 0;
	}
	
	/**
	 * The no-argument Handler field binds to this thread's Looper, so construct on a thread that
	 * has one, normally the UI thread.
	 */
	public PaymentView(Context context,ViewNotifyer notifyer) {		
		super(context);
		this.ctx=context;
		this.notifyer = notifyer;		
		pd = new ProgressDialog(ctx);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_waitingtimer = new Timer();
		loadingIcon = new ProgressBar(ctx);
		LinearLayout.LayoutParams loadingLayoutParams = new    
				   LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		loadingLayoutParams.gravity = Gravity.BOTTOM;
		loadingLayoutParams.leftMargin = 10;
		loadingLayoutParams.topMargin = 5;
		loadingLayoutParams.rightMargin = 5;
		loadingIcon.setLayoutParams(loadingLayoutParams);
		
		
		LinearLayout.LayoutParams messageBarLayoutParams = new    
				   LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		messageBarLayoutParams.gravity = Gravity.BOTTOM;
		messageBarLayoutParams.topMargin =30;
		messageBarLayoutParams.leftMargin =5;
		messageBar = new TextView(ctx);
		messageBar.setLayoutParams(messageBarLayoutParams);		
		

		addView(messageBar);
		
	

		closeButton = new ImageView(ctx);

		LinearLayout.LayoutParams closeButtomLP = new    
				   LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT );
		closeButtomLP.gravity = Gravity.BOTTOM;   
		closeButtomLP.leftMargin =50;

		// These LinearLayout params apply to this view itself: fill parent, bottom gravity, left
		// margin 50.
		setLayoutParams(closeButtomLP);	


		
		
	}

	/**
	 * Shows the loading dialog before the WebView is added; page progress reaching 100 later hides
	 * it through the handler.
	 */
	@SuppressWarnings("deprecation")
	public void createPoseidonWebView() {

		mWebView = new WebView(ctx);
		mWebView.getSettings().setJavaScriptEnabled(true); // 设置webview支持javascript脚本

		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
	
		mWebView.getSettings().setBuiltInZoomControls(false);


        mWebView.getSettings().setSupportZoom(true);		
		mWebView.getSettings().setSupportMultipleWindows(true);

		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel(); // 拒绝无效证书
			}

			// Returning true stops the WebView from navigating by itself, so the notifyer must act
			// on the URL; with no notifyer, link clicks do nothing.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.i("shouldOverrideUrlLoading", url);
				if (notifyer != null) {
					notifyer.onUrlLoading(url);
				}
				return true;
			}

		});
		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onConsoleMessage(String message, int lineNumber,
					String sourceID) {
				System.out.println("invoked: onConsoleMessage() - " + sourceID
						+ ":" + lineNumber + " - " + message);
				super.onConsoleMessage(message, lineNumber, sourceID);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				// The notifyer's return value decides whether the alert counts as handled.
				if (notifyer != null) {
					return notifyer.onJsAlert(view, url, message, result);
				}
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {

				if (newProgress == 100) {
					handler.sendEmptyMessage(1);
				}

				super.onProgressChanged(view, newProgress);
			}
		});

		showLoading("I'm Loading...Wait for me...");

		RelativeLayout.LayoutParams mWebViewLayoutParams =
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		mWebViewLayoutParams.setMargins(getCrossWidth()/2,getCrossWidth()/2,getCrossWidth()/2,getCrossWidth()/2);	
		mWebView.setLayoutParams(mWebViewLayoutParams);
		

		addView(mWebView);
		
		closeButton.bringToFront();

	}

	public void destroy() {
		if (pd != null) {
			pd.dismiss();
		}
	}

	/**
	 * True from creation until closeWebView sets the field to null; closeView keeps the reference,
	 * so this still returns true afterwards.
	 */
	public boolean enableWebview() {

		if (this.mWebView != null) {
			return true;
		}

		return false;

	}

	public void hideProcess() {
		pd.hide();
	}

	/**
	 * The first call builds the WebView, which also shows the loading dialog.
	 */
	public void loadUrl(String url) {

		if (mWebView == null) {
			createPoseidonWebView();
		}

		mWebView.loadUrl(url);
	}

	/**
	 * Pads the text with two spaces for the message line, uses it as the dialog title, and shows
	 * the dialog.
	 */
	public void showLoading(String ms) {

		messageBar.setText("  " + ms + "  "); // 修改进度信息

		pd.setTitle(ms);
		
		
		showProcess();

	}
	
	public void showMessage(String ms) {
		messageBar.setText("  " + ms + "  "); // 修改进度信息
	}

	public void showProcess() {
		pd.show();
	}
	
	
	
	/**
	 * Message 0 shows the dialog and 1 hides it; other codes are ignored and exceptions are
	 * swallowed.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			
			try{

				if (!Thread.currentThread().isInterrupted()) {
					switch (msg.what) {
			
					case 0:
						showProcess();
						break;
					case 1:
						hideProcess();
						break;
					default:
						break;
					}
				}

			}catch(Exception ex){
				
			}

			super.handleMessage(msg);
		}
	};
	
	/**
	 * Expects a live WebView; clearing the field lets the next loadUrl create a new one.
	 */
	public void closeWebView() {
		mWebView.stopLoading();
		mWebView.clearHistory();
		mWebView.clearView();
		mWebView.destroy();
		mWebView = null;
		pd.dismiss();

	}
	/**
	 * Tolerates a null or failing WebView and always dismisses the dialog.
	 */
	public void closeView() {
		if (mWebView != null) {
			try {
				mWebView.stopLoading();
				mWebView.clearHistory();
				mWebView.clearView();
				mWebView.destroy();
			} catch (Exception e) {
				Log.w("closeView", e);
			}

		}
		pd.dismiss();
	}
	
	/**
	 * Receives the WebView events this view forwards instead of handling them itself.
	 */
	public interface ViewNotifyer {

		boolean onJsAlert(WebView view, String url, String message,
				JsResult result);

		void onUrlLoading(String url);
	}

}
