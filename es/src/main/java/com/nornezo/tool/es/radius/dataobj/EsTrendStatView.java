/*
 * Collects trend points for one chart series, in the order the date histogram returns its buckets.
 * The build overloads find the histogram either inside a region terms bucket, giving a series
 * tagged with that region, or at the top of a search response. build2 instead uses the constant
 * histogram name and the region-aware point builder.
 */
package com.nornezo.tool.es.radius.dataobj;

import com.google.common.collect.Lists;
import com.nornezo.tool.es.EsConstant;

import java.util.List;

import lombok.Data;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.terms.LongTerms;

@Data
public class EsTrendStatView {
    String showName;

    //if region, single data
    long regionId;

    /**
     * Starts empty so that add works on a fresh view.
     */
    List<EsTrendStatData> datas = Lists.newArrayList();

    public static EsTrendStatView build(LongTerms.Bucket bucket, DateHistogramInterval interval) {
        EsTrendStatView view = new EsTrendStatView();
        // The key is parsed from its string form, so a non-numeric region key throws
        // NumberFormatException.
        view.setRegionId(Long.parseLong(bucket.getKeyAsString()));

        Histogram agg = bucket.getAggregations().get("accesstime_his");

        for (Histogram.Bucket entry : agg.getBuckets()) {
            view.add(EsTrendStatData.build(entry, interval));
        }

        return view;
    }


    public static EsTrendStatView build(SearchResponse resp, DateHistogramInterval interval) {
        EsTrendStatView view = new EsTrendStatView();

        Histogram agg = (Histogram) resp.getAggregations().get("accesstime_his");

        for (Histogram.Bucket entry : agg.getBuckets()) {
            view.add(EsTrendStatData.build(entry, interval));
        }

        return view;
    }

    /**
     * Here each point carries its own region breakdown, instead of the whole view standing for one
     * region.
     */
    public static EsTrendStatView build2(SearchResponse resp, DateHistogramInterval interval) {
        EsTrendStatView view = new EsTrendStatView();

        Histogram agg = (Histogram) resp.getAggregations().get(EsConstant.HIS_ACCESSTIME);

        for (Histogram.Bucket entry : agg.getBuckets()) {
            view.add(EsTrendStatData.build2(entry, interval));
        }

        return view;
    }


    public boolean add(EsTrendStatData trend) {
        return datas.add(trend);
    }

}
