/*
 * Holds three string values read from a JSON object with the keys partition, server and role_id.
 * objectFromJson is the entry point: it returns null for null or empty input, and otherwise fills
 * a new instance through the setters so that the getters can read the values back.
 */
package com.misarel.gsp.android.dc.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachParameter {

	private String partition;
	private String server;
	private String role_id;
	
	public static AttachParameter objectFromJson(String paramJsonStr)
			throws JSONException {

		AttachParameter paramObj = null;

		// Text made only of whitespace gets past this check and then makes the JSONObject
		// constructor throw.
		if (paramJsonStr != null && !paramJsonStr.equals("")) {

			paramObj = new AttachParameter();

			JSONObject jsonObj = new JSONObject(paramJsonStr);

			String partition = jsonObj.getString("partition");
			String server = jsonObj.getString("server");
			String role_id = jsonObj.getString("role_id");

			paramObj.setPartition(partition);
			paramObj.setServer(server);
			paramObj.setRole_id(role_id);

		}

		return paramObj;
	}
	
	
	public String getPartition() {
		return partition;
	}

	public String getRole_id() {
		return role_id;
	}

	public String getServer() {
		return server;
	}

	public AttachParameter() {
		super();
		this.partition = null;
		this.server = null;
		this.role_id = null;
	}

	public void setPartition(String partition) {
		this.partition = partition;
	}

	public void setRole_id(String role_id) {
		this.role_id = role_id;
	}

	public void setServer(String server) {
		this.server = server;
	}

}
