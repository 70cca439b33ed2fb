/*
 * Builds the view of a region's network quality from ES aggregation results, either per terms
 * bucket or for a whole search response, or a bare id-and-name shell from a source document. The
 * averaged score, delay, lost and percentage metrics are copied over. The region and user
 * percentages are then recomputed from counts when counts are available, so the stored averages
 * serve only as a fallback.
 */
package com.nornezo.tool.es.radius.dataobj;

import com.nornezo.tool.es.EsTool;

import java.util.Map;

import lombok.Data;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.bucket.filter.InternalFilter;
import org.elasticsearch.search.aggregations.bucket.terms.LongTerms;
import org.elasticsearch.search.aggregations.metrics.avg.InternalAvg;
import org.elasticsearch.search.aggregations.metrics.cardinality.InternalCardinality;

@Data
public class EsRegionStatView {
    String region1;
    String region2;
    String region3;
    String region4;
    String showName;
    long regionId;
    long rid1;
    //综合评分
    double score;
    //平滑延时
    long delay;
    //丢包率
    double lost;
    //用户比例
    double userPct;
    //区域比例
    double regionPct;
    //测试区域数量
    long testRegionNum;
    //异常测试区域数量
    long testRegionFailNum;
    //测试用户数量
    long testUserNum;
    //异常测试用户数
    long testUserFailNum;

    /**
     * All five avg sub-aggregations must be present, because getValue is called on each without a
     * null check. The bucket key must parse as a long region id.
     */
    public static EsRegionStatView build(LongTerms.Bucket bucket){
        InternalAvg score = bucket.getAggregations().get("score_avg");
        InternalAvg delay = bucket.getAggregations().get("delay_avg");
        InternalAvg lost = bucket.getAggregations().get("lost_avg");
        InternalAvg userPct = bucket.getAggregations().get("user_pct_avg");
        InternalAvg regionPct = bucket.getAggregations().get("region_pct_avg");
        EsRegionStatView view = new EsRegionStatView();
        view.setRegionId(Long.parseLong(bucket.getKeyAsString()));
        view.setScore(EsTool.formatDouble(score.getValue()));
        // The average delay is truncated, not rounded: 37.9 becomes 37.
        view.setDelay((long) delay.getValue());
        view.setLost(EsTool.formatDouble(lost.getValue()));
        view.setUserPct(EsTool.formatDouble(userPct.getValue()));
        view.setRegionPct(EsTool.formatDouble(regionPct.getValue()));
        // With a rid4_card sub-aggregation, the region counts are its distinct count and the count
        // nested under the rid4_fail filter. Without it, the bucket counts as one test region that
        // fails when its score is below 60.
        if (bucket.getAggregations().get("rid4_card") !=null){
            InternalCardinality rid4Card = bucket.getAggregations().get("rid4_card");
            InternalFilter rid4Fail = bucket.getAggregations().get("rid4_fail");
            InternalCardinality rid4FailCard = rid4Fail.getAggregations().get("rid4_card");
            view.setTestRegionNum(rid4Card.getValue());
            view.setTestRegionFailNum(rid4FailCard.getValue());
        }
        else {
            view.setTestRegionNum(1);
            view.setTestRegionFailNum(view.getScore()<60 ? 1:0);
        }

        // Example: 8 distinct regions with 2 failing give regionPct 25.0, and a lone region
        // scoring 55 gives 100.0.
        return view.setRegionPercent();
    }

    /**
     * Works like the bucket form but reads top-level aggregations and sets no region id or name.
     */
    public static EsRegionStatView build(SearchResponse resp){
        InternalAvg score = resp.getAggregations().get("score_avg");
        InternalAvg delay = resp.getAggregations().get("delay_avg");
        InternalAvg lost = resp.getAggregations().get("lost_avg");
        InternalAvg userPct = resp.getAggregations().get("user_pct_avg");
        InternalAvg regionPct = resp.getAggregations().get("region_pct_avg");
        EsRegionStatView view = new EsRegionStatView();
        view.setScore(EsTool.formatDouble(score.getValue()));
        view.setDelay((long) delay.getValue());
        view.setLost(EsTool.formatDouble(lost.getValue()));
        view.setUserPct(EsTool.formatDouble(userPct.getValue()));
        view.setRegionPct(EsTool.formatDouble(regionPct.getValue()));
        view.setTestRegionNum(1);
        view.setTestRegionFailNum(view.getScore()<60 ? 1:0);

        if (resp.getAggregations().get("rid4_card") !=null){
            InternalCardinality rid4Card = resp.getAggregations().get("rid4_card");
            InternalFilter rid4Fail = resp.getAggregations().get("rid4_fail");
            InternalCardinality rid4FailCard = rid4Fail.getAggregations().get("rid4_card");
            view.setTestRegionNum(rid4Card.getValue());
            view.setTestRegionFailNum(rid4FailCard.getValue());
        }
        else {
            view.setTestRegionNum(1);
            view.setTestRegionFailNum(view.getScore()<60 ? 1:0);
        }

        return view.setRegionPercent();
    }
    public static EsRegionStatView build(Map<String,Object> source){
        EsRegionStatView view = new EsRegionStatView();
        // Concatenating with an empty string accepts a numeric or a textual id; a missing id
        // becomes the text null and fails to parse.
        view.setRegionId(Long.parseLong(source.get("id")+""));
        view.setShowName((String)source.get("name"));
        return view;
    }

    public EsRegionStatView setRegionPercent(){
        //重新计算地域比例
        if (testRegionNum>0) {
            setRegionPct(EsTool.formatDouble(testRegionFailNum*100.00/testRegionNum) ) ;
        }
        return this;
    }

    public EsRegionStatView setUserStat(EsRegionStatView view){
        // Copies only the user counts from the other view. For example, 3 failing users out of 12
        // set userPct to 25.0, while 0 users keep the averaged userPct.
        if (view==null) return this;
        setTestUserNum(view.getTestUserNum());
        setTestUserFailNum(view.getTestUserFailNum());
        if (testUserNum>0) {
            setUserPct(EsTool.formatDouble(testUserFailNum*100.00/testUserNum) ) ;
        }
        return this;
    }
}
