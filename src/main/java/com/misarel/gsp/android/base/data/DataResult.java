package com.misarel.gsp.android.base.data;

/**
 * The outcome of a request: its status code, a message and the data it returned.
 */
public class DataResult<T> {
	/**
	 * Until set, rcode is 0, and message and data are null.
	 */
	private int rcode;
	private String message;
	private T data;

	public int getRcode() {
		return rcode;
	}

	public void setRcode(int rcode) {
		this.rcode = rcode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
