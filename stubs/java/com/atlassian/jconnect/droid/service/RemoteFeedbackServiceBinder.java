package com.atlassian.jconnect.droid.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stand-in for the JIRA Mobile Connect library's binder: binds a screen to the feedback service
 * and hands the service out once bound.
 */
public class RemoteFeedbackServiceBinder {
	private final Context context;
	private volatile FeedbackService service;
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((FeedbackService.LocalBinder) binder).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public RemoteFeedbackServiceBinder(Context context) {
		this.context = context;
	}

	public void init() {
		context.bindService(new Intent(context, FeedbackService.class), connection, Context.BIND_AUTO_CREATE);
	}

	/** The bound service, or null until the binding is made. */
	public FeedbackService getService() {
		return service;
	}

	public void destroy() {
		context.unbindService(connection);
		service = null;
	}
}
