/*
 * Saves queue records to a text file in the app's files directory, one record per line. read
 * appends each line to the given list and returns the UTF-8 byte total of what it read. write
 * replaces the whole file with the list's contents. Both methods are synchronized on the single
 * shared object, and getInstance keeps the context and file name from its first call.
 */
package com.misarel.gsp.android.dc;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class FileUtils {
    // 读取器
    private BufferedReader reader = null;
    // 写入器
    private BufferedWriter writer = null;

    private Context context;
    private String fileName;
    
    /**
     * Only one object is ever handed out by getInstance, so a different file name passed later has
     * no effect.
     */
    private static FileUtils instance = null;
    
    public FileUtils(Context context,String fileName)
    {
    	this.context=context;
    	this.fileName=fileName;
    }
    
    public static FileUtils getInstance(Context context,String fileName) {
        if (instance == null) {
            synchronized (FileUtils.class) {
                if (instance == null) {
                    instance = new FileUtils(context,fileName);
                }
            }
        }
        return instance;
    }
    
    /**
     * 读取DC文件缓存的日志信息
     * 
     * @param cacheList
     *            本地缓存日志的容器
     */
    public synchronized int read(List<String> cacheList) {
    	int size=0;
        try {
            // On the first read a missing file throws FileNotFoundException, which is an
            // IOException. That lands in the catch, which logs it and returns the lines read so
            // far, zero in this case.
            if (reader == null) {
                reader = new BufferedReader(new FileReader(new File(context.getFilesDir()+fileName)));
            }
            // 逐个读取缓存文件的内容，并保存在队列中
            String content = null;
            while ((content = reader.readLine()) != null) {
                cacheList.add(content);
                // Counts bytes in UTF-8, matching DataQueue.getStringLength, so the loaded total
                // agrees with later push and remove arithmetic.
                size+=content.getBytes("UTF-8").length;
            }
        } catch (IOException e) {
            try {
                if (reader != null) {
                    reader.close();
                    reader = null;
                }
            } catch (IOException ioe) {
                // Just close
            }
            Log.e("FileUtils", "读取本地缓存文件失败:"+e.toString());
        }
        return size;
    }

    /**
     * 将最新的日志缓存保存到磁盘上
     * 
     */
    public synchronized void write(List<String> cacheList) {
    	long wstart=System.currentTimeMillis();
        try {
            if (writer == null) {
                // FileWriter without append truncates the file, so after each write the file holds
                // exactly the list's current records.
                writer = new BufferedWriter(new FileWriter(new File(context.getFilesDir()+fileName)));
            }
            // 保存当前缓存中的最新内容
            Iterator<String> iter = cacheList.iterator();
            while (iter.hasNext()) {
                String content = iter.next() ;
                // 一条请求一行日志
                writer.write(content + "\n");
            }
            writer.flush();
        } catch (IOException e) {
        	Log.i("FileUtils", "同步内存数据到本地失败:"+e.toString());
        } finally {
            // The writer is closed and reset every time, so the next write reopens and truncates
            // the file again.
            try {
                if (writer != null) {
                    writer.close();
                    writer = null;
                }
            } catch (IOException ioe) {
                // Just close
            }
        }
        Log.i("FileUtils", "数据写到本时间:"+(System.currentTimeMillis()-wstart)+",记录条数:"+cacheList.size());
    }
}
