package com.misarel.gsp.android;

import android.content.Context;

import com.misarel.gsp.android.exception.GspException;

import java.util.Map;

/**
 * A module that GspEnvironment loads from the GspModuleLoader meta-data, inits once its config has
 * arrived and tells of every new game user id.
 */
public interface GspModule {
	public void init(Context context) throws GspException;

	/**
	 * The module's details come back as a raw Map. Every method reports failure through the
	 * checked GspException.
	 */
	public Map moduleInfo() throws GspException;

	public void setGameUserId(String gameUserId) throws GspException;
}
