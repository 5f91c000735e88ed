package com.misarel.gsp.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Never started: its manifest entry carries one meta-data item per module, named by GspModuleId
 * with the module's class as value, which GspEnvironment reads.
 */
public class GspModuleLoader extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses every bind, so no client can connect to this service.
		return null;
	}
}
