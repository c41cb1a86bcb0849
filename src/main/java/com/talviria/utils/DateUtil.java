/*
 * Formats dates as text to the second.
 */
package com.talviria.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	/**
	 * 当前时间，格式 yyyy-MM-dd HH:mm:ss
	 */
	public static String formatDateTime() {
		return formatDateTime(new Date());
	}

	/**
	 * 时间格式化为 yyyy-MM-dd HH:mm:ss
	 */
	public static String formatDateTime(Date date) {
		// A new formatter is made per call, since SimpleDateFormat is not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}
}
