/*
 * Static helpers for network status, China-locale date formatting and parsing, Calendar
 * millisecond values and dp-to-pixel conversion.
 */
package com.welroren.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Utility {

	/**
	 * 是否有可用的网络连接
	 */
	public static boolean hasInternet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * 毫秒转为 "yyyy-MM-dd HH:mm"
	 */
	public static String getDateYMDHMStr(long ms) {
		// A new formatter per call shares no SimpleDateFormat between threads; the default time
		// zone applies.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(ms));
	}

	/**
	 * 毫秒转为 "yyyy-MM-dd"
	 */
	public static String getDateYMDStr(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(ms));
	}

	/**
	 * "yyyy-MM-dd" 转为日期
	 */
	public static Date getDateFromStr(String str) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(str);
	}

	/**
	 * 某天零点的毫秒数，month从0开始
	 */
	public static long getMillisecond(int year, int month, int day) {
		return getMillisecond(year, month, day, 0, 0);
	}

	public static long getMillisecond(int year, int month, int day, int hour, int minute) {
		Calendar calendar = Calendar.getInstance();
		// clear() zeroes the seconds and milliseconds that set() leaves untouched, so equal
		// arguments give equal values.
		calendar.clear();
		calendar.set(year, month, day, hour, minute);
		return calendar.getTimeInMillis();
	}

	public static int dip2px(Context context, float dpValue) {
		// Adding 0.5 before truncating rounds positive results: 3dp at density 1.5 gives 4.5 + 0.5
		// = 5px.
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
