/*
 * Compares and formats timestamps given in milliseconds. Distance checks go through within, which
 * compares the absolute difference. Calendar-day checks go through dayStart, which finds local
 * midnight in the default time zone. daysAgo builds on dayStart to choose the labels in the
 * getDateStr methods, and dataUtil counts back from it.
 */
package com.minonix.iportal.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.minonix.iportal.db.app.MicroApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class DateUtil {

	private static final long MINUTE = 60 * 1000L;
	private static final long DAY = 24 * 60 * MINUTE;
	private static final String FULL = "yyyy-MM-dd HH:mm:ss";
	/** 应用签名的有效时长 */
	private static final long SIGN_VALID_TIME = 20 * MINUTE;

	private static String format(String pattern, Date date) {
		// Creates a new formatter on each call because SimpleDateFormat is not thread-safe; it
		// uses the default locale and time zone.
		return new SimpleDateFormat(pattern).format(date);
	}

	/** 两个时间相差不足 millis 毫秒 */
	private static boolean within(long t1, long t2, long millis) {
		// Works in either argument order and is strict: a difference of exactly millis gives
		// false.
		return Math.abs(t2 - t1) < millis;
	}

	public static boolean isInSeconds(long t1, long t2, int seconds) {
		// The 1000L literal makes the multiplication long, so large second counts do not overflow
		// int.
		return within(t1, t2, seconds * 1000L);
	}

	public static boolean isInMinutes(long t1, long t2, int minutes) {
		return within(t1, t2, minutes * MINUTE);
	}

	public static boolean isInFifteenMinutes(long t1, long t2) {
		return within(t1, t2, 15 * MINUTE);
	}

	/** 距现在不足十分钟 */
	public static boolean isInTenMinutes(long time) {
		return within(time, System.currentTimeMillis(), 10 * MINUTE);
	}

	/** 距现在不足二十分钟 */
	public static boolean isInTwentyMinutes(long time) {
		return within(time, System.currentTimeMillis(), 20 * MINUTE);
	}

	/** 两个时间相差不足 24 小时 */
	public static boolean isInOneDay(long t1, long t2) {
		return within(t1, t2, DAY);
	}

	/** 距现在不足 days 天 */
	public static boolean isInDays(long time, int days) {
		return within(time, System.currentTimeMillis(), days * DAY);
	}

	/** 同一个自然日 */
	public static boolean isInSameDay(long t1, long t2) {
		return dayStart(t1) == dayStart(t2);
	}

	/** 当天零点 */
	private static long dayStart(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** 今天是 0，昨天是 1，以此类推 */
	private static long daysAgo(long time) {
		// Rounding keeps whole days when a local day is not exactly 24 hours long; across a
		// 23-hour day the quotient is 23/24 ≈ 0.96, which rounds to 1.
		return Math.round((dayStart(System.currentTimeMillis()) - dayStart(time)) / (double) DAY);
	}

	private static boolean isThisYear(long time) {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		c.setTimeInMillis(time);
		return c.get(Calendar.YEAR) == year;
	}

	/**
	 * 应用签名是否仍有效：缓存的签名中 iportal.timestamp（秒或毫秒）距现在不足二十分钟
	 */
	public static boolean isValidTimeStamp(Context ctx, MicroApp app) {
		JSONObject obj = SettingManager.getValidCode(ctx, app);
		if (obj == null) {
			return false;
		}
		long stamp = obj.optLong("iportal.timestamp", 0);
		// Reads values below 100000000000 as seconds and scales them to milliseconds, so
		// 1500000000 becomes 1500000000000. A missing or zero stamp stays 0 and fails the check.
		if (stamp > 0 && stamp < 100000000000L) {
			stamp *= 1000;
		}
		return stamp > 0 && within(stamp, System.currentTimeMillis(), SIGN_VALID_TIME);
	}

	public static String convertDateToString(Date date) {
		return format(FULL, date);
	}

	public static String convertLongToDateString(long time) {
		return format(FULL, new Date(time));
	}

	/** 相册图片按上传日期分组用的日期 */
	public static String getSubTime(long time) {
		return format("yyyy-MM-dd", new Date(time));
	}

	/**
	 * 刷新时间的友好显示，参数为 convertDateToString 的结果；无法解析时原样返回
	 */
	public static String getDateStr(String date) {
		if (date == null) {
			return "";
		}
		try {
			// A string that FULL cannot parse comes back unchanged through the catch.
			return getDateStr(new SimpleDateFormat(FULL).parse(date).getTime());
		} catch (ParseException e) {
			return date;
		}
	}

	/**
	 * 刚刚、n分钟前、n小时前、昨天 HH:mm，更早为 yyyy-MM-dd HH:mm
	 */
	public static String getDateStr(long time) {
		// Checks run in order: under a minute gives 刚刚, and under an hour gives whole minutes (150
		// s gives 2分钟前). Day-based labels come after that. Future times skip the first two checks.
		long diff = System.currentTimeMillis() - time;
		if (diff >= 0 && diff < MINUTE) {
			return "刚刚";
		}
		if (diff >= 0 && diff < 60 * MINUTE) {
			return diff / MINUTE + "分钟前";
		}
		long days = daysAgo(time);
		if (days == 0) {
			// Earlier today shows whole hours, so 90 minutes gives 1小时前; a time later today shows
			// its clock time.
			return diff > 0 ? diff / (60 * MINUTE) + "小时前" : format("HH:mm", new Date(time));
		}
		if (days == 1) {
			return "昨天 " + format("HH:mm", new Date(time));
		}
		return format("yyyy-MM-dd HH:mm", new Date(time));
	}

	/**
	 * 聊天消息的时间：今天 HH:mm，昨天 HH:mm，今年 MM-dd HH:mm，更早 yyyy-MM-dd HH:mm
	 */
	public static String getDateStr2(Date date) {
		long time = date.getTime();
		long days = daysAgo(time);
		if (days == 0) {
			return format("HH:mm", date);
		}
		if (days == 1) {
			return "昨天 " + format("HH:mm", date);
		}
		return format(isThisYear(time) ? "MM-dd HH:mm" : "yyyy-MM-dd HH:mm", date);
	}

	/**
	 * 会话列表的时间：今天 HH:mm，昨天，今年 MM-dd，更早 yyyy-MM-dd
	 */
	public static String getDateStr3(long time) {
		long days = daysAgo(time);
		if (days == 0) {
			return format("HH:mm", new Date(time));
		}
		if (days == 1) {
			return "昨天";
		}
		return format(isThisYear(time) ? "MM-dd" : "yyyy-MM-dd", new Date(time));
	}

	/**
	 * 文件按时间分组的名称：今天、昨天、一周内、一周前、一个月前、两个月前
	 */
	public static String dataUtil(long time, long now) {
		// Boundaries count back in fixed 24-hour steps from local midnight of now. Anything before
		// midnight minus 7 days but not before minus 30 days is 一周前, up to minus 60 days is 一个月前,
		// and older is 两个月前.
		long today = dayStart(now);
		if (time >= today) {
			return "今天";
		}
		if (time >= today - DAY) {
			return "昨天";
		}
		if (time >= today - 7 * DAY) {
			return "一周内";
		}
		if (time >= today - 30 * DAY) {
			return "一周前";
		}
		if (time >= today - 60 * DAY) {
			return "一个月前";
		}
		return "两个月前";
	}
}
