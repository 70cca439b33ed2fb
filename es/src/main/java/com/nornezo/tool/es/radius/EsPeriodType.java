/*
 * Chooses between day and hour statistics and turns a time range or histogram interval into
 * Elasticsearch index names. Region statistics are read through one wildcard pattern over the
 * chosen index. User statistics are split into one index per calendar month (DAY) or per calendar
 * day (HOUR), each named by appending a date suffix to the user index prefix. The index names come
 * from EsInit, and each builder makes its own day/hour choice from the range length or the
 * interval.
 */
package com.nornezo.tool.es.radius;

import com.google.common.collect.Lists;
import com.nornezo.tool.es.EsDateUtil;
import com.nornezo.tool.es.EsInit;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Months;

/**
 * 统计区域故障的时间类型
 */
public enum EsPeriodType {
    DAY(1,EsInit.indexPingStatRegionByDay,EsInit.indexPingStatUserByDayPre),
    HOUR(2,EsInit.indexPingStatRegionByHour,EsInit.indexPingStatUserByHourPre);
    private final int id;
    private final String regionIndex;
    private final String userIndex;
    private final String lowercase;

    private EsPeriodType(int id,String regionIndex,String userIndex) {
        this.id = id;
        this.regionIndex = regionIndex;
        this.userIndex = userIndex;
        this.lowercase = this.toString().toLowerCase(Locale.ROOT);
    }

    public static EsPeriodType fromId(int id) {
        for (EsPeriodType item : values()) {
            if (item.id == id) {
                return item;
            }
        }
        throw new IllegalArgumentException("Unknown id: [" + id + "]");
    }

    public static EsPeriodType fromString(String period) {
        String lowerCase = period.toLowerCase(Locale.ROOT);
        for (EsPeriodType item : values()) {
            if (item.getLowercase().equals(lowerCase)) {
                return item;
            }
        }
        throw new IllegalArgumentException("Unknown period: [" + period + "]");
    }

    /**
     * 按照日期跨度，确认是地区按天统计还是按小时统计
     */
    public static EsPeriodType getPeriodType(DateTime startTime, DateTime endTime) {
        // The threshold is strictly greater than 7 days, so a span of exactly 7 days yields HOUR
        // here, while the index builders that take a start and end time switch to DAY at 7.
        int days = EsDateUtil.daysBetween(startTime, endTime);
        return days > 7 ? DAY : HOUR;
    }

    /**
     * 获取用户故障索引后缀日期，按月/按天 所使用的日期格式
     */
    public static String getUserIndexFormat(EsPeriodType periodType) {
        // DAY user indices carry a year-month suffix, and HOUR ones a year-month-day
        // suffix.
        return periodType == DAY ? "yyyyMM" : "yyyyMMdd";
    }

    public int getId() {
        return id;
    }

    public String getLowercase() {
        return lowercase;
    }
    
    
    public String getRegionIndex() {
		return regionIndex;
	}

	public String getUserIndex() {
		return userIndex;
	}

	/**
     * 构建索引 range(startTime,endTime] 多天
     * 跨度7天及以上使用按天统计的索引，7天以内使用按小时统计的索引
     */
    public static String buildRegionIndex(DateTime startTime, DateTime endTime) {
        // Days.daysBetween counts whole 24-hour periods, so 6 days 23 hours still counts as 6 and
        // selects HOUR.
        int days = Days.daysBetween(startTime, endTime).getDays();
        EsPeriodType periodType = (days >= 7 ? DAY : HOUR);
        // region statistics are written to monthly indices (prefix-yyyy-MM): read them all
        return periodType.getRegionIndex() + "*";
    }

    /**
     * 构建索引
     * 间隔为小时时使用按小时统计的索引，否则使用按天统计的索引
     */
    public static String buildRegionIndex(DateHistogramInterval dateHistogramInterval) {
        EsPeriodType periodType = DAY;
        // Only an exact one-hour interval selects the hourly index; null and every other interval,
        // including 15 minutes, fall back to DAY.
        if (dateHistogramInterval!=null && DateHistogramInterval.HOUR.equals(dateHistogramInterval)) {
            periodType = HOUR;
        }
        // region statistics are written to monthly indices (prefix-yyyy-MM): read them all
        return periodType.getRegionIndex() + "*";
    }

    /**
     * 构建索引 range(startTime,endTime]
     */
    public static String[] buildUserIndices(DateTime startTime, DateTime endTime) {
        int days = Days.daysBetween(startTime, endTime).getDays();

        EsPeriodType periodType = (days >= 7 ? DAY : HOUR);
        String format = getUserIndexFormat(periodType);

        // The start's own suffix is always the first entry, so the result is never empty.
        List<String> indices = Lists.newArrayList(periodType.getUserIndex() + startTime.toString(format));
        DateTime tmp = startTime;

        if (periodType == HOUR) {
            //按时
            for (int i = 0; i < days; i++) {
                // Stepping from startTime rather than from tmp keeps the time of day fixed, adding
                // one index per whole day in the range.
                tmp = startTime.plusDays(i + 1);
                indices.add(periodType.getUserIndex() + tmp.toString(format));
            }
        } else {
            //按天
            int months = Months.monthsBetween(startTime, endTime).getMonths();
            // monthsBetween counts whole months; for a start on day 20 of month M and an end on
            // day 10 of month M+2 it returns 1, so this loop adds month M+1.
            for (int i = 0; i < months; i++) {
                tmp = startTime.plusMonths(i + 1);
                indices.add(periodType.getUserIndex() + tmp.toString(format));
            }
        }
        // tmp holds the last suffix added, and the end's suffix is appended only if it differs.
        // For HOUR, a start at 20:00 on day D and an end at 02:00 on day D+4 is 3 whole days, so
        // the loop adds D+1 to D+3, tmp is D+3 at 20:00, and D+4 is added here. In the month
        // example above, M+2 is added the same way.
        if (!StringUtils.equals(tmp.toString(format), endTime.toString(format))) {
            indices.add(periodType.getUserIndex() + endTime.toString(format));
        }

        String[] indexArr = new String[indices.size()];
        return indices.toArray(indexArr);
    }

    /**
     * 构建索引 range(startTime,endTime]
     */
    public static String[] buildUserIndices(DateHistogramInterval dateHistogramInterval, DateTime startTime, DateTime endTime) {
        int days = Days.daysBetween(startTime, endTime).getDays();

        EsPeriodType periodType = DAY;
        // Unlike buildRegionIndex(DateHistogramInterval), both an hour and a 15-minute interval
        // select per-day user indices here; the range length only sets how many suffixes are
        // produced.
        if (dateHistogramInterval!=null && (DateHistogramInterval.HOUR.equals(dateHistogramInterval) || DateHistogramInterval.minutes(15).equals(dateHistogramInterval))) {
            periodType = HOUR;
        }
        String format = getUserIndexFormat(periodType);

        List<String> indices = Lists.newArrayList(periodType.getUserIndex() + startTime.toString(format));
        DateTime tmp = startTime;
        if (periodType == HOUR) {
            //按时
            for (int i = 0; i < days; i++) {
                tmp = startTime.plusDays(i + 1);
                indices.add(periodType.getUserIndex() + tmp.toString(format));
            }
        } else {
            //按天
            int months = Months.monthsBetween(startTime, endTime).getMonths();
            for (int i = 0; i < months; i++) {
                tmp = startTime.plusMonths(i + 1);
                indices.add(periodType.getUserIndex() + tmp.toString(format));
            }
        }
        if (!StringUtils.equals(tmp.toString(format), endTime.toString(format))) {
            indices.add(periodType.getUserIndex() + endTime.toString(format));
        }

        String[] indexArr = new String[indices.size()];
        return indices.toArray(indexArr);
    }
}
