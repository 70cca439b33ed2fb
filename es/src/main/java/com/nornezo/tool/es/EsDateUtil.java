/*
 * Static Joda-Time helpers that format dates with the pattern constants below, parse them back,
 * compare days and check age in seconds. Parsing and formatting use the JVM default time zone, and
 * convert chains parse into toString.
 */
package com.nornezo.tool.es;

import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class EsDateUtil {
	
	public static final String FORMAT_1 = "yyyy-MM-dd HH:mm:ss";
	public static final String FORMAT_2 = "yyyy-MM-dd";
	public static final String FORMAT_3 = "yyyyMMdd";
	/**
	 * This is a twelve-hour clock with milliseconds and an am/pm marker; FORMAT_6 prints the full
	 * day name and the zone id.
	 */
	public static final String FORMAT_5 = "MM/dd/yyyy hh:mm:ss.SSSa";
	public static final String FORMAT_6 = "yyyy-MM-dd EEEE ZZZZ";
	public static final String FORMAT_7 = "yyyyMMddHHmmss";
	public static final String FORMAT_8 = "yyyy-MM-dd HH:mm";
	public static final String FORMAT_9 = "yyyyMM";
	
	public static final String FORMAT_HOUR = "MM-dd HH:mm";
	/**
	 * FORMAT_DAY and FORMAT_WEEK are the same pattern, and FORMAT_HOUR has no year.
	 */
	public static final String FORMAT_DAY = "yyyy-MM-dd";
	public static final String FORMAT_WEEK = "yyyy-MM-dd";
	public static final String FORMAT_MONTH = "yyyy-MM";
	
	/**
	 * Spans in seconds, for the second argument of expire: 604800 for seven days and 518400 for
	 * six.
	 */
	public static final int DAY_7 = 60 * 60 * 24 * 7;//7day
	public static final int DAY_6 = 60 * 60 * 24 * 6;
	
	/**
	 * Returns eight digits in year, month, day order for the current day in the default zone.
	 */
	public static String now(){
		return now(FORMAT_3);
	}
	
	public static String now(String format){
		return DateTime.now().toString(format);
	}
	
	public static String convert(String s, String fromFormat, String toFormat){
		if(s == null || s.length() == 0){
			return s;
		}
		try{
			// Any exception, from a mismatching string or a bad pattern, is caught below; going
			// from FORMAT_1 to FORMAT_3, for example, drops the time of day.
			return parse(s, fromFormat).toString(toFormat);
		}catch(Exception e){
			// unparseable input is returned unchanged
		}
		return s;
	}
	
	public static String format(Date date, String format){
		return new DateTime(date).toString(format);
	}
	
	public static String format(long time, String format){
		return new DateTime(time).toString(format);
	}
	
	/**
	 * Throws IllegalArgumentException when the string does not fit the pattern.
	 */
	public static DateTime parse(String s, String format){
		return DateTime.parse(s,  DateTimeFormat.forPattern(format));
	}
	
	/**
	 * Counts whole days and truncates, so 19:00 to 18:59 the next day gives 0, and an end before
	 * the start gives a negative count.
	 */
	public static int daysBetween(DateTime start, DateTime end){
		return Days.daysBetween(start, end).getDays();
	}
	
	/**
	 * DateUtils.isSameDay throws IllegalArgumentException if either date is null.
	 */
	public static boolean isSameDay(Date date1, Date date2){
		return DateUtils.isSameDay(date1, date2);
	}
	
	public static boolean isNight(Date date){
		return isNight(new DateTime(date));
	}
	
	public static boolean isNight(DateTime date){
		int hour = date.getHourOfDay();
		// Only hours 19 to 23 count, so 20:30 is night but 02:00 is not.
		return hour >= 19;
	}
	
	public static boolean expire(Date date, int second){
		if(date == null){
			return true;
		}
		return expire(date.getTime(), second);
	}
	
	public static boolean expire(long time, int second){
		// The long multiply keeps spans like DAY_7, 604,800,000 ms, within range; with the strict
		// comparison, an age of exactly second seconds is not yet expired, and a future time never
		// is.
		return System.currentTimeMillis() - time > second * 1000L;
	}
	
	public static Date plusDay(Date date, int days){
		if(date == null){
			return null;
		}
		// Negative days move backward, and plusDays keeps the local time of day.
		return new DateTime(date).plusDays(days).toDate();
	}
	
	/**
	 * Prints epoch milliseconds for 19:00 on three days and for 30-minute steps after each; d
	 * advances by plusMinutes while s only labels the line, and results depend on the default
	 * zone.
	 */
	public static void main(String[] args) {
		DateTimeFormatter df = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
		String s = "2016-03-31 19:00:00";
		DateTime d = DateTime.parse(s, df);
		System.out.println(s + "-->" + d.toDate().getTime());
		
		s = "2016-04-01 19:00:00";
		d = DateTime.parse(s, df);
		System.out.println(s + "-->" + d.toDate().getTime());
		
		s = "2016-04-01 19:30:00";
		d = d.plusMinutes(30);
		System.out.println(s + "-->" + d.toDate().getTime());
		
		s = "2016-04-01 20:00:00";
		d = d.plusMinutes(30);
		System.out.println(s + "-->" + d.toDate().getTime());
		
		s = "2016-04-01 20:30:00";
		d = d.plusMinutes(30);
		System.out.println(s + "-->" + d.toDate().getTime());
		
		s = "2016-04-02 19:00:00";
		d = DateTime.parse(s, df);
		System.out.println(s + "-->" + d.toDate().getTime());
		
		s = "2016-04-02 19:30:00";
		d = d.plusMinutes(30);
		System.out.println(s + "-->" + d.toDate().getTime());
		
		s = "2016-04-02 20:00:00";
		d = d.plusMinutes(30);
		System.out.println(s + "-->" + d.toDate().getTime());
		
		s = "2016-04-02 20:30:00";
		d = d.plusMinutes(30);
		System.out.println(s + "-->" + d.toDate().getTime());
		
		s = "2016-04-03 19:00:00";
		d = DateTime.parse(s, df);
		System.out.println(s + "-->" + d.toDate().getTime());
		
		s = "2016-04-03 19:30:00";
		d = d.plusMinutes(30);
		System.out.println(s + "-->" + d.toDate().getTime());
		
		s = "2016-04-03 20:00:00";
		d = d.plusMinutes(30);
		System.out.println(s + "-->" + d.toDate().getTime());
		
		s = "2016-04-03 20:30:00";
		d = d.plusMinutes(30);
		System.out.println(s + "-->" + d.toDate().getTime());
 	}
}
