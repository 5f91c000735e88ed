/*
 * Holds fixed settings for the data-collection pipeline, such as the charset, intervals, cache
 * file name and size limits. It also holds three mutable static settings, the endpoint URL, unique
 * key and platform. DataSender reads the URL and key each time it sends, so they must be set
 * before sending.
 */
package com.misarel.gsp.android.dc;

public class  Config {
	/**
	 * 数据发送时的字符集
	 */
	public final static String CAHR_SET="UTF-8";
	/**
	 * 版本号
	 */
	public final static String DCVER="1.0.0";
	/**
	 * 合并线程发送的时间间隔
	 */
	public final static int POST_INTERVAL = 20000;
	/**
	 * 文件持久化的时间间隔
	 */
	public final static int PERSISTENT_INTERVAL = 5000;
	/**
	 * 程序启动时的延迟发送时间间隔
	 */
	public final static int FIRST_DELAY = 3000;
	/**
	 * 缓存日志文件名
	 */
	public final static String DC_FILENAME="dc_log";
	/**
	 * 本地缓存上限
	 */
	public final static int MAX_DATA_LENGTH = 2*1024*1024;
	/**
	 * 压缩数据最小长度
	 */
	public final static int MIN_DEFLATE_LENGTH = 320;
	/**
	 * 单次发送数据长度上限
	 */
	public final static int LIMITED_POST_LENGTH = 40*1024;
	
	/**
	 * dc接口地址
	 */
	private static String m_url = "";
	/**
	 * 应用唯一标识
	 */
	private static String m_uniqueKey = "";
	/**
	 * 平台标识
	 */
	private static String m_platform = "";
		
	public static String getPlatform() {
		return m_platform;
	}	
	public static String getURL() {
		return m_url;
	}
	public static String getUniqueKey() {
		return m_uniqueKey;
	}
	

	/**
	 * The setters write plain static fields with no synchronization, and nothing is checked or
	 * trimmed.
	 */
	public static void setPlatform(String platform) {
		m_platform = platform;
	}
	/**
	 * Read by DataSender.sendDataToServer as the POST target for every batch.
	 */
	public static void setURL(String url) {
		m_url = url;
	}
	/**
	 * Sent with every batch as the _uniq_key form or body field.
	 */
	public static void setUniqueKey(String uniqueKey) {
		m_uniqueKey = uniqueKey;
	}
		
}
