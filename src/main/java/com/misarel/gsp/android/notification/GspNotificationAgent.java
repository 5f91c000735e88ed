/*
 * Singleton notification module that reads the notification config on init and picks one of two
 * delivery paths. On the GCM path, the device's registration id is sent to the GSP server on a
 * background task with retries. On the GCN path, a repeating alarm starts a polling service.
 * Incoming messages go through handleNotification, which posts a status-bar notification,
 * broadcasts the text to the app and reports a delivery point. The static isGcm flag, set by init,
 * decides whether destroy also shuts down GCM.
 */
package com.misarel.gsp.android.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.GspModule;
import com.misarel.gsp.android.config.GspConfigManager;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.notification.gcn.NotificationService;
import com.misarel.gsp.android.notification.gcn.PollingService;

import java.util.Map;

public class GspNotificationAgent implements GspModule {
	public static final String LOG_TAG = GspNotificationAgent.class.getName();
	private static GspNotificationAgent instance = new GspNotificationAgent();
	/**
	 * Static and set only by init; if destroy runs before a GCM init, it skips the GCMRegistrar
	 * cleanup.
	 */
	private static boolean isGcm = false;
	/**
	 * Holds the running server registration task so destroy can cancel it; onPostExecute clears it
	 * when the task finishes.
	 */
	private AsyncTask<Void, Void, Void> mRegisterTask = null;
	/**
	 * The config's service_type is matched against these names ignoring case, so "gcm" or "Gcn"
	 * also select a path.
	 */
	public static enum TYPE {GCM,GCN};
	/**
	 * Set as the polling intent's action; the action is part of the PendingIntent identity, so
	 * scheduling again replaces the same alarm instead of adding one.
	 */
	private static final String mPushAction = "com.misarel.gsp.gcn.pollingservice.command";
	

	public static GspNotificationAgent getInstance() {
		return instance;
	}

	private GspNotificationAgent() {
	}
	
	/**
	 * Hands the credentials, period string and push URL to the notification service as extras and
	 * starts it once.
	 */
	public void registeredForGcn(Context context,String gspAppId,String gspAppKey,String period,String pushUrl) {		
		Intent service = new Intent(context, NotificationService.class);
		service.putExtra("gspAppId", gspAppId);
		service.putExtra("gspAppKey", gspAppKey);
		service.putExtra("period", period);
		service.putExtra("pushurl", pushUrl);
		context.startService(service);
	}
	
	/**
	 * GCN path used by init: runs the polling service on a repeating elapsed-time alarm that fires
	 * at once and then every period milliseconds, without waking a sleeping device.
	 */
	public void registeredForGcnNew(Context context,String gspAppId,String gspAppKey,String period,String pushUrl){
	    AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    Intent i = new Intent(context, PollingService.class);
        i.setAction(mPushAction);
        i.putExtra("gspAppId", gspAppId);
        i.putExtra("gspAppKey", gspAppKey);
        i.putExtra("pushurl", pushUrl);
        // Request code 0 and the fixed action yield the same PendingIntent on every call, and
        // FLAG_UPDATE_CURRENT refreshes its extras, so a second call reschedules with new values
        // rather than stacking alarms.
        PendingIntent pi = PendingIntent.getService(context, 0, i,PendingIntent.FLAG_UPDATE_CURRENT);
        // period is a decimal string of milliseconds; null falls back to 2*60*1000 = 120000 ms,
        // and a non-numeric value throws NumberFormatException out of init.
        int tempPeriod = (period != null) ? Integer.parseInt(period) : 2*60*1000;
        manager.setRepeating(AlarmManager.ELAPSED_REALTIME,SystemClock.elapsedRealtime(),tempPeriod,pi);
	};

	/**
	 * Returns early when the device or manifest lacks GCM support. With no stored registration id
	 * it asks GCM to register; otherwise it sends the stored id to the GSP server, but only once a
	 * game user id is known.
	 */
	private void registeredForGcm(final Context context,final String senderId) {
		try {
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
		}catch(Exception e) {
			e.printStackTrace();
			Log.i("registeredOnGCMServer","no google api service");
			return;
		}
		
		final String regId = GCMRegistrar.getRegistrationId(context);
		Log.d(LOG_TAG,"notification module ,从Google服务器获得的RegistrationId="+regId);
		// An empty id means the device has no GCM registration yet; GCM registration completes
		// asynchronously, so this pass makes no server call.
		if (regId.equals("")) {
			Log.d(LOG_TAG,"notification module ,从Google服务器获得的RegistrationId是空串，重新注册");
			GCMRegistrar.register(context, senderId);
		} else {
			GspMetaHive hive = GspMetaHive.getInstance();
			final String gameUserId = hive.getGameUserId();
			Log.d(LOG_TAG,">>>>> gameUserId="+gameUserId);
			// The server URL contains the game user id, so without one registration waits for a
			// later init, such as the one setGameUserId triggers.
			if (gameUserId == null || "".equalsIgnoreCase(gameUserId)) {
				Log.d(LOG_TAG, ">>>>> gameUserId is null,return...");
				return;
			}
			// Creating an AsyncTask relies on a Looper on the calling thread; preparing one lets
			// init run from a background thread.
			if(Looper.myLooper() == null)
			{
				Looper.prepare();
			}

			mRegisterTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {	
					String macAddress = GspMetaInfo.getMacAddress(context);
					Log.d(LOG_TAG, "macAddress=" + macAddress);
					// Blocks through up to five attempts with backoff sleeps, which is why it runs
					// inside the task and not on the caller's thread.
					boolean registered = ServerUtilities.register(context, gameUserId, regId, macAddress);
					// All attempts to register with the app server failed,
					// so unregister the device from GCM.
					if (!registered) {
						GCMRegistrar.unregister(context);
					}else{
						Log.d(LOG_TAG, "notification module ,成功将从GCM获得的RegId注册到GSP服务端");
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					mRegisterTask = null;
				}

			};

			// From Honeycomb on, plain execute runs tasks one at a time on a shared serial
			// executor, so the thread pool is used to avoid queueing behind other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mRegisterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void[])null);
			} else {
				mRegisterTask.execute((Void) null,(Void) null, (Void) null);
			}
		}
	}

	/**
	 * cancel(true) interrupts the task's thread, and ServerUtilities.register treats that
	 * interrupt as a reason to stop retrying and return false.
	 */
	public void destroy(Context context) {
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}
		if(isGcm) {
			GCMRegistrar.onDestroy(context);
		}
		
	}

	@Override
	public void init(Context context) throws GspException {
		Log.d(LOG_TAG, ">>>>> Begin init Gsp Notification Module >>>>>");
		GspConfigManager configManager = GspConfigManager.getInstance();
		Map<String,Object> notification_config = configManager.getNotificationConfig(context);		
		if (notification_config == null || notification_config.isEmpty()) {
			throw new GspException(" Notification module init interrupt, the config is null ");
		}
		String is_open = (String)notification_config.get("is_open");
		String serviceType = (String)notification_config.get("service_type");

		if (is_open == null) {
			throw new GspException(" Notification module init interrupt, the is_open is null ");
		}
		if(serviceType == null) {
			throw new GspException(" Notification module init interrupt, the service_type is null ");
		}
		if (is_open.equalsIgnoreCase("true")) {
			if(serviceType.equalsIgnoreCase(TYPE.GCM.toString())) {
				isGcm = true;
				String senderId = (String)notification_config.get("sender_id");
				if (senderId == null || "".equalsIgnoreCase(senderId)) {
					throw new GspException(" Notification module init interrupt, the sender_id is required ");
				}
				Log.d(LOG_TAG,"notification module ,the senderId="+senderId);
				registeredForGcm(context,senderId);
			}else if(serviceType.equalsIgnoreCase(TYPE.GCN.toString())) {
				isGcm = false;
				String period = (String)notification_config.get("loop_period");
				String pushUrl = (String)notification_config.get("push_url");
				GspMetaHive gspHive = GspMetaHive.getInstance();				
				// loop_period and push_url may be absent; the app id and secret come from the
				// shared meta hive, not from the config.
				registeredForGcnNew(context,gspHive.getGspAppId(),gspHive.getGspAppSecret(),period,pushUrl);				
			}
		}
	}

	@Override
	public Map moduleInfo() throws GspException {
		return null;
	}

	@Override
	public void setGameUserId(String gameUserId) throws GspException {
		Context ctx = GspEnvironment.getInstance().getAndroidContext();
		if (ctx != null) {
			init(ctx);
		}
	}
	
	/*
	 * 接收push消息端，处理push消息，并去dc点88
	 */
	public void handleNotification(Context context,String msgstr,String order_id,int notifyid) {
		// Posts the notification first, then broadcasts the raw text under NOTIFY_KEY, so a
		// receiver registered for HANDLE_MESSAGE_ACTION can pass it to its handler.
		generateNotification(context, msgstr,order_id,notifyid);
		
		// Send a broadcast so the application can participate in
        // handling the message.
        Intent notificationIntent = new Intent(GSPNotificationConstants.HANDLE_MESSAGE_ACTION);
        notificationIntent.putExtra(GSPNotificationConstants.NOTIFY_KEY, msgstr);
        context.sendBroadcast(notificationIntent);
        
        // order_id and msgstr must be non-null because their lengths are read; for example, an
        // empty order_id still shows the notification but reports no point.
        if (order_id.length()>0 && msgstr.length()>0) {
        	Log.d(LOG_TAG,"ready dc 88 point");
        	GspDcAgent.dcReceiveNotification_88(context, order_id, null);
        }		
	}
	
	/**
	 * Builds a status-bar notification that opens the app's launch activity, with the order id and
	 * message as the "id" and "msg" extras.
	 */
	private void generateNotification(Context context, String message,String order_id, int notifyid) {
		final String appName = GspMetaInfo.getAppName(context);
		final int notifyIcon = GspMetaInfo.getIcon(context);
		long when = System.currentTimeMillis();
		
		NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification nn = new Notification(notifyIcon,message, when);
		
		PackageManager pm = context.getPackageManager();
		String packageName = context.getApplicationInfo().packageName;
		// Requires the app to have a launcher activity, since getLaunchIntentForPackage returns
		// null otherwise.
		Intent intent = pm.getLaunchIntentForPackage(packageName);
		
		intent.putExtra("id", order_id);
		intent.putExtra("msg", message);
		// CLEAR_TOP with SINGLE_TOP reuses a launch activity already on top, which then receives
		// the extras through onNewIntent instead of a new copy being started.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// One PendingIntent per notification id, updated, so each notification delivers its own
		// extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notifyid, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		nn.setLatestEventInfo(context,appName, message, contentIntent);
		nn.flags |= Notification.FLAG_AUTO_CANCEL;
		
		// Posting with a notifyid already in use replaces the earlier notification with that id,
		// and AUTO_CANCEL removes it once tapped.
		mNM.notify(notifyid, nn);
	}
}
