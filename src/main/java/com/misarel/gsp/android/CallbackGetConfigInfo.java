/*
 * Receives per-module configuration results; GspEnvironment.init supplies an implementation that
 * initializes modules on success.
 */
package com.misarel.gsp.android;

import com.misarel.gsp.android.base.GspErrorCode;

public interface CallbackGetConfigInfo {

	abstract void onSuccessModuleConfig(GspEnvironment.GspModuleId module);

	abstract void onFailureModuleConfig(GspEnvironment.GspModuleId module, GspErrorCode code, String error);
}
