package com.atlassian.jconnect.droid.config;

import android.content.Context;

import com.misarel.gsp.android.config.GspConfigManager;

import java.util.Map;

/**
 * The JIRA settings of the customer support module, from the jira node of the game's config:
 * the server, the project and the API key. Missing settings make it an error.
 */
public class BaseConfigX {

	private String serverUrl;
	private String project;
	private String apiKey;
	private String error;

	public BaseConfigX(Context context) {
		Map<String, Object> config = GspConfigManager.getInstance().getCustomerServiceConfig();
		if (config == null) {
			error = "The customer support config is missing.";
			return;
		}
		// Each value is cast to String, so a non-string value under one of these keys throws
		// ClassCastException here.
		serverUrl = (String) config.get("server_url");
		project = (String) config.get("project");
		apiKey = (String) config.get("api_key");
		// An empty string counts as missing. The values read are still kept and returned by the
		// getters.
		if (isEmpty(serverUrl) || isEmpty(project) || isEmpty(apiKey)) {
			error = "The customer support config lacks its JIRA server_url, project or api_key.";
		}
	}

	private static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * True when the config is missing, or when any of the three settings is null or empty.
	 */
	public boolean hasError() {
		return error != null;
	}

	public String getError() {
		return error;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getProject() {
		return project;
	}

	public String getApiKey() {
		return apiKey;
	}
}
