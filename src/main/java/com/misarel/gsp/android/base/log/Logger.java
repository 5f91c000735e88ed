package com.misarel.gsp.android.base.log;

import android.util.Log;

import com.misarel.gsp.android.GspEnvironment;

/**
 * 基础信息 - 日志记录公共接口
 */
public class Logger {

  /**
   * 是否打印日志
   */
  private boolean enableLog = false;

  /**
   * Log的Tag标识
   */
  private String tag = null;

  /**
   * 构造函数
   * 
   * @param tag TAG
   */
  protected Logger(String tag) {
    // The debug flag is read once, when the logger is built. Changing debug mode later does not
    // affect loggers that already exist.
    this.enableLog = GspEnvironment.isDebugMode();
    this.tag = tag;
  }

  /**
   * 获取Logger
   * 
   * @param clazz 字符串：Tag
   * @return the Logger instance.
   */
  public static Logger getLogger(String clazz) {
    // Each call returns a new instance and nothing is cached, so every logger takes the debug flag
    // as it is at the time of the call.
    return new Logger(clazz);
  }

  /**
   * Send a {@link android.util.Log#DEBUG} message.
   * 
   * @param msg The message you would like logged.
   */
  public void d(String msg) {
    // All the level methods below write nothing unless debug mode was on at construction,
    // including e() and w(), so release builds log no errors either.
    if (enableLog) {
      Log.d(tag, msg);
    }
  }

  /**
   * Send a {@link android.util.Log#DEBUG} message.
   * 
   * @param msg The message you would like logged.
   * @param t An exception to log
   */
  public void d(String msg, Throwable t) {
    if (enableLog) {
      Log.d(tag, msg, t);
    }
  }

  /**
   * Send an {@link android.util.Log#ERROR} message.
   * 
   * @param msg The message you would like logged.
   */
  public void e(String msg) {
    if (enableLog) {
      Log.e(tag, msg);
    }
  }

  /**
   * Send a {@link android.util.Log#ERROR} message.
   * 
   * @param msg The message you would like logged.
   * @param t An exception to log.
   */
  public void e(String msg, Throwable t) {
    if (enableLog) {
      Log.e(tag, msg, t);
    }
  }

  /**
   * Handy function to get a loggable stack trace from a Throwable.
   * 
   * @param e {@link java.lang.Exception}
   * @return The current stack of exception.
   */
  public String getStackTraceString(Exception e) {
    // Unlike the level methods, this does not check enableLog. It always builds the trace string,
    // which is not written to the log here.
    return Log.getStackTraceString(e);
  }

  /**
   * Send a {@link android.util.Log#INFO} message.
   * 
   * @param msg The message you would like logged.
   */
  public void i(String msg) {
    if (enableLog) {
      Log.i(tag, msg);
    }
  }

  /**
   * Send a {@link android.util.Log#INFO} message.
   * 
   * @param msg The message you would like logged.
   * @param t An exception to log
   */
  public void i(String msg, Throwable t) {
    if (enableLog) {
      Log.i(tag, msg, t);
    }
  }

  /**
   * Send a {@link android.util.Log#VERBOSE} message.
   * 
   * @param msg The message you would like logged.
   */
  public void v(String msg) {
    if (enableLog) {
      Log.v(tag, msg);
    }
  }

  /**
   * Send a {@link android.util.Log#VERBOSE} message.
   * 
   * @param msg The message you would like logged.
   * @param t An exception to log.
   */
  public void v(String msg, Throwable t) {
    if (enableLog) {
      Log.v(tag, msg, t);
    }
  }

  /**
   * Send a {@link android.util.Log#WARN} message.
   * 
   * @param msg The message you would like logged.
   */
  public void w(String msg) {
    if (enableLog) {
      Log.w(tag, msg);
    }
  }

  /**
   * Send a {@link android.util.Log#WARN} message.
   * 
   * @param msg The message you would like logged.
   * @param t An exception to log.
   */
  public void w(String msg, Throwable t) {
    if (enableLog) {
      Log.w(tag, msg, t);
    }
  }
}
