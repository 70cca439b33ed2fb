/*
 * Holds quality figures for one region, or for a whole result, read from averaged aggregations
 * named score_avg, delay_avg, lost_avg, user_pct_avg and region_pct_avg. Each of these must be
 * present, because a missing one gives null and getValue then throws. Every figure except delay
 * goes through EsTool.formatDouble.
 */
package com.nornezo.tool.es.radius.dataobj;

import com.nornezo.tool.es.EsTool;

import lombok.Data;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.bucket.terms.LongTerms;
import org.elasticsearch.search.aggregations.metrics.avg.InternalAvg;

@Data
public class EsTopStatView {

    String showName;    //eg:上海.4级区域
    long regionId;      //region的id
    double score;       //质量评分
    long delay;         //延时
    double lost;        //丢包率
    double userPct;     //用户占比
    double regionPct;   //同级占比

    /**
     * The bucket form also sets regionId from the bucket key.
     */
    public static EsTopStatView build(LongTerms.Bucket bucket){
        InternalAvg score = bucket.getAggregations().get("score_avg");
        InternalAvg delay = bucket.getAggregations().get("delay_avg");
        InternalAvg lost = bucket.getAggregations().get("lost_avg");
        InternalAvg userPct = bucket.getAggregations().get("user_pct_avg");
        InternalAvg regionPct = bucket.getAggregations().get("region_pct_avg");


        EsTopStatView view = new EsTopStatView();
        view.setScore(EsTool.formatDouble(score.getValue()));
        // The cast truncates toward zero, so 12.9 becomes 12, and a NaN average becomes 0.
        view.setDelay((long) delay.getValue());
        view.setLost(EsTool.formatDouble(lost.getValue()));
        view.setUserPct(EsTool.formatDouble(userPct.getValue()));
        view.setRegionPct(EsTool.formatDouble(regionPct.getValue()));

        // A LongTerms key prints as a decimal long, so parseLong recovers it, for example "1024"
        // gives 1024.
        view.setRegionId(Long.parseLong(bucket.getKeyAsString()));
        return view;
    }


    /**
     * Reads the response's top-level aggregations. No region applies here, so regionId keeps its
     * default of 0.
     */
    public static EsTopStatView build(SearchResponse resp){
        InternalAvg score = resp.getAggregations().get("score_avg");
        InternalAvg delay = resp.getAggregations().get("delay_avg");
        InternalAvg lost = resp.getAggregations().get("lost_avg");
        InternalAvg userPct = resp.getAggregations().get("user_pct_avg");
        InternalAvg regionPct = resp.getAggregations().get("region_pct_avg");


        EsTopStatView view = new EsTopStatView();
        view.setScore(EsTool.formatDouble(score.getValue()));
        view.setDelay((long) delay.getValue());
        view.setLost(EsTool.formatDouble(lost.getValue()));
        view.setUserPct(EsTool.formatDouble(userPct.getValue()));
        view.setRegionPct(EsTool.formatDouble(regionPct.getValue()));

        return view;
    }
}
