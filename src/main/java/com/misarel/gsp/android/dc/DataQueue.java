/*
 * Keeps one process-wide in-memory queue of record strings waiting to be uploaded, seeded from the
 * disk cache when first built. push appends a record and evicts the oldest ones while the byte
 * total is at or above MAX_DATA_LENGTH. getSendData joins a batch taken from the head and records
 * its size in m_curSendNum, and delSendData later removes that many from the head. queueState
 * marks unsaved changes so flushToFile rewrites the file only when something changed.
 */
package com.misarel.gsp.android.dc;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class DataQueue {
	private static String LOG_TAG = "DataQueue";
	private static DataQueue instance = null;
	private List<String> m_queue = new ArrayList<String>();
	/**
	 * 当前正在发送的数据条数
	 */
	private int m_curSendNum = 0;
	private Context m_context = null;
	/**
	 * UTF-8 byte total of all queued records; push, eviction and delSendData keep it in step with
	 * m_queue.
	 */
	private int curDataSize = 0;

	/**
	 * 新数据状态，true表示需要将数据写磁盘
	 */
	private boolean queueState = false;

	private DataQueue(Context context) {
		m_context = context;
		FileUtils fileUtils;
		try {
			// 队列为空时，填充内存缓存从磁盘加载的缓存
			if(m_queue.size() <= 0){
				long readtime = System.currentTimeMillis();
				fileUtils = FileUtils.getInstance(m_context, Config.DC_FILENAME);
				// read returns the byte total of the loaded lines, so the size counter starts
				// consistent with the loaded records.
				curDataSize = fileUtils.read(m_queue);
				Log.i(LOG_TAG, "加载上次未发送数据耗时:"+(System.currentTimeMillis()-readtime)+",字节大小:"+curDataSize+",记录数量"+m_queue.size());
			}
		} catch (Exception err) {
			Log.e(LOG_TAG, err.toString());
		}
	}

	/**
	 * Double-checked creation; only the context from the first call is kept and later contexts are
	 * ignored.
	 */
	public static DataQueue getInstance(Context context) {
		if (instance == null) {
			synchronized (DataQueue.class) {
				if (instance == null) {
					instance = new DataQueue(context);
				}
			}
		}
		return instance;
	}

	public synchronized void delSendData() {
		// If the whole queue went out in the last batch, clearing is cheaper than removing records
		// one by one.
		if (m_curSendNum == this.m_queue.size()) {
			this.m_queue.clear();
			curDataSize = 0;
		} else {
			for (int i = 0; i < m_curSendNum; i++) {
				// Removes from index 0 because getSendData builds the batch from the head of the
				// queue.
				curDataSize -= this.getStringLength(this.m_queue.remove(0));
			}
		}
		m_curSendNum = 0;
		// Marks the queue as changed so the next flushToFile writes the shorter list to disk.
		queueState = true;
	}

	public synchronized void flushToFile() {
		if (queueState) {
			queueState = false;
			FileUtils fileUtils = FileUtils.getInstance(m_context,
					Config.DC_FILENAME);
			fileUtils.write(m_queue);
		} else {
			Log.i(LOG_TAG, "no new data,nothing to do!");
		}
	}

	public synchronized int getQuereSize() {
		return curDataSize;
	}

	public synchronized String getSendData() {
		StringBuffer dataSB = new StringBuffer();
		m_curSendNum = 0;
		for (int i = 0; i < this.m_queue.size(); i++) {

			if (i == 0) {
				dataSB.append(this.m_queue.get(i));
			} else {
				dataSB.append("," + this.m_queue.get(i));
			}
			m_curSendNum++;
			// The check runs after appending, so a batch can pass the limit by one record. For
			// example, ten 100-byte records stop at m_curSendNum 10, while one 41000-character
			// record stops the batch at 1.
			if (dataSB.length() >= Config.LIMITED_POST_LENGTH
					|| m_curSendNum >= 10) {
				break;
			}
		}
		return dataSB.toString();
	}

	public int getStringLength(String str) {
		int result = 0;
		try {
			if (str != null && str.length() > 0) {
				result = str.getBytes(Config.CAHR_SET).length;
			}
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "编码错误:" + e.toString());
		}
		return result;
	}

	/**
	 * Not synchronized, unlike the mutating methods.
	 */
	public boolean hasData() {
		return this.m_queue.size() > 0;
	}

	public synchronized void push(String dataStr) {
		m_queue.add(dataStr);
		curDataSize += this.getStringLength(dataStr);
		// Evicts oldest first and may drop the record just pushed if it alone reaches the limit.
		// If a batch of 3 is in flight and two head records are evicted, m_curSendNum becomes 1 so
		// delSendData removes only the rest of that batch.
		while (curDataSize >= Config.MAX_DATA_LENGTH && m_queue != null
				&& m_queue.size() > 0) {
			Log.d("DataQueue", "缓存日志大小:" + curDataSize
					+ ",删除部分日志日志.....");
			curDataSize -= this.getStringLength(this.m_queue.remove(0));
			if (m_curSendNum > 0) {
				Log.i(LOG_TAG, "当前有正在发送的数据，更新正在发送数据的索引");
				m_curSendNum--;
			}
		}
		queueState = true;
	}
}
