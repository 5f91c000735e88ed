/*
 * Plain mutable holder for a platform string, a unique key and one of six DcServerNode constants;
 * nothing is validated, and each field stays null until its setter is called.
 */
package com.misarel.gsp.android.dc.model;

public class DcParams {

	public enum DcServerNode {
		US, QQ, CN, TW, QA1, QA2;
	}

	private String platform;
	private String uniqueKey;
	private DcServerNode dcServerNode;

	
	public DcServerNode getDcServerNode() {
		return dcServerNode;
	}

	public String getPlatform() {
		return platform;
	}

	public String getUniqueKey() {
		return uniqueKey;
	}

	public void setDcServerNode(DcServerNode dcServerNode) {
		this.dcServerNode = dcServerNode;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setUniqueKey(String uniqueKey) {
		this.uniqueKey = uniqueKey;
	}

}
