/*
 * Turns date-histogram buckets from an Elasticsearch search response into trend points, one point
 * per time bucket. Each point keeps the bucket start time, a display label formatted for the
 * histogram interval, and averaged metrics inherited from the base class. build reads metrics by
 * fixed aggregation names. build2 reads them by constant names through the shared build2b helper
 * and also fills a per-region breakdown from a nested long terms aggregation. Buckets with no
 * documents keep only their key and label.
 */
package com.nornezo.tool.es.radius.dataobj;

import com.google.common.collect.Lists;
import com.nornezo.tool.es.EsConstant;
import com.nornezo.tool.es.EsTool;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.MultiBucketsAggregation;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.terms.LongTerms;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.metrics.avg.InternalAvg;
import org.elasticsearch.search.aggregations.metrics.sum.InternalSum;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Because callSuper is false, equality ignores the inherited metric fields, so two points with the
 * same key, label and region list compare equal even when their averages differ.
 */
@Data
@EqualsAndHashCode(callSuper = false)
public class EsTrendStatData extends EsTrendStatDateBase {

    /**
     * Bucket start time; setKey with an interval converts it to the JVM default time zone.
     */
    DateTime key;
    /**
     * Label derived from key by keyToString; it stays null if only the one-argument setKey is
     * used.
     */
    String showKey;

    /**
     * Per-region metrics, filled only by build2 and only for buckets with documents; otherwise
     * null.
     */
    List<EsTrendStatDateBase> regionTrendStatDatas;

    public String toDay() {
        return null;
    }

    public void setKey(DateTime key) {
        this.key = key;
    }

    /**
     * The key must be stored before keyToString runs, because the label is formatted from this.key
     * in the local zone rather than in the zone the bucket arrived in.
     */
    public void setKey(DateTime key, DateHistogramInterval interval) {
        this.key = key.toDateTime(DateTimeZone.getDefault());
        keyToString(interval);
    }

    /**
     * DAY and WEEK share the date-only pattern and MONTH drops the day; HOUR and every other
     * interval get month, day, hour and minute. The result is also kept in showKey.
     */
    public String keyToString(DateHistogramInterval interval) {
        if (interval.equals(DateHistogramInterval.HOUR)) {
            showKey = key.toString("MM-dd HH:mm");
        } else if (interval.equals(DateHistogramInterval.DAY)) {
            showKey = key.toString("yyyy-MM-dd");
        } else if (interval.equals(DateHistogramInterval.WEEK)) {
            showKey = key.toString("yyyy-MM-dd");
        } else if (interval.equals(DateHistogramInterval.MONTH)) {
            showKey = key.toString("yyyy-MM");
        } else {
            showKey = key.toString("MM-dd HH:mm");
        }

        return showKey;
    }


    public static EsTrendStatData build2(Histogram.Bucket entry, DateHistogramInterval interval) {
        EsTrendStatData trend = new EsTrendStatData();
        DateTime key = (DateTime) entry.getKey();


        trend.setKey(key, interval);

        // Buckets with no documents skip all aggregation reads, leaving count at 0 and the region
        // list null.
        if (entry.getDocCount() > 0) {

            Aggregations aggregationsRegion = entry.getAggregations();
            // The region terms are cast to LongTerms, so the region field must be numeric; each
            // key is then narrowed to int.
            LongTerms longTerms = (LongTerms) aggregationsRegion.get(EsConstant.REGION);
            List<EsTrendStatDateBase> datas = Lists.newArrayList();

            for (Terms.Bucket bucket : longTerms.getBuckets()) {
                EsTrendStatDateBase data = new EsTrendStatDateBase();
                data.setRegionId(bucket.getKeyAsNumber().intValue());
                build2b(data, bucket);
                datas.add(data);
            }

            trend.setRegionTrendStatDatas(datas);

            // Overall metrics come from the same named averages on the histogram bucket itself,
            // after the per-region entries are built.
            build2b(trend, entry);
        }

        return trend;
    }


    /**
     * Copies each average that is present into the target, rounding half up to two decimals, so
     * 3.14159 becomes 3.14. Absent averages leave their field unchanged, while count is set from
     * the bucket's document count in every case.
     */
    private static void build2b(EsTrendStatDateBase trend, MultiBucketsAggregation.Bucket bucket) {
        Aggregations aggregations = bucket.getAggregations();
        InternalAvg avg;
        if ((avg = aggregations.get(EsConstant.AVG_SCORE)) != null) {
            trend.setScore(new BigDecimal(avg.getValue()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
        }

        if ((avg = aggregations.get(EsConstant.AVG_DELAY)) != null) {
            trend.setDelay(new BigDecimal(avg.getValue()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
        }

        if ((avg = aggregations.get(EsConstant.AVG_LOST)) != null) {
            trend.setLost(new BigDecimal(avg.getValue()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
        }

        if ((avg = aggregations.get(EsConstant.AVG_USER_PCT)) != null) {
            trend.setUserPct(new BigDecimal(avg.getValue()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
        }

        if ((avg = aggregations.get(EsConstant.AVG_REGION_PCT)) != null) {
            trend.setRegionPct(new BigDecimal(avg.getValue()).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
        }

        trend.setCount(bucket.getDocCount());
    }

    public static EsTrendStatData build(Histogram.Bucket entry, DateHistogramInterval interval) {
        EsTrendStatData trend = new EsTrendStatData();

        DateTime key = (DateTime) entry.getKey();


        trend.setKey(key, interval);


        if (entry.getDocCount() > 0) {
            // score, delay and lost are used without null checks, so the query must define these
            // three aggregations; the ones read afterwards are optional.
            InternalAvg score = entry.getAggregations().get("score_avg");
            InternalAvg delay = entry.getAggregations().get("delay_avg");
            InternalAvg lost = entry.getAggregations().get("lost_avg");

            trend.setScore(EsTool.formatDouble(score.getValue()));
            // Delay is truncated toward zero rather than formatted, so 12.8 is stored as 12.0.
            trend.setDelay((long) delay.getValue());
            trend.setLost(EsTool.formatDouble(lost.getValue()));

            InternalAvg userPct = entry.getAggregations().get("user_pct_avg");
            if (userPct != null) {
                trend.setUserPct(EsTool.formatDouble(userPct.getValue()));
            }

            InternalAvg regionPct = entry.getAggregations().get("region_pct_avg");
            if (regionPct != null) {
                trend.setRegionPct(EsTool.formatDouble(regionPct.getValue()));
            }

            // Sums are cast to long, dropping any fraction.
            InternalSum testUserNum = entry.getAggregations().get("test_num_sum");
            if (testUserNum != null) {
                trend.setTestUserNum((long) testUserNum.getValue());
            }

            InternalSum testUserFailNum = entry.getAggregations().get("test_fail_num_sum");
            if (testUserFailNum != null) {
                trend.setTestUserFailNum((long) testUserFailNum.getValue());
            }
        }

        return trend;
    }
}
