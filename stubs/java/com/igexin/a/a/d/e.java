package com.igexin.a.a.d;

/**
 * Stand-in for the push SDK's settings: v is the slack, in milliseconds, added to every alarm
 * time, so that an alarm goes off after the timeout it watches.
 */
public class e {
	public static long v = 200;
}
