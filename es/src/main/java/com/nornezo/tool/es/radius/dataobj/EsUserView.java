/*
 * Builds a per-user result row either from a raw source map or from a terms-aggregation bucket.
 * Either way, of can then add contact and NAS fields taken from an EsUser.
 */
package com.nornezo.tool.es.radius.dataobj;

import com.nornezo.tool.es.EsTool;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Data;
import org.elasticsearch.search.aggregations.bucket.terms.StringTerms;
import org.elasticsearch.search.aggregations.metrics.avg.InternalAvg;

@Data
public class EsUserView {
    private String username;
    private String name;
    private String mobile;
    private String door;
    private String pop;
    private String ip;

    double score;
    double delay;
    double lost;

    public EsUserView(){

    }

    /**
     * Missing username or ip become empty strings, and a missing delay or loss becomes 0. avgtime
     * must be a Double and completed an Integer.
     */
    public EsUserView(Map<String, Object> map){
        if(map.get("username")!=null)
            username = (String) map.get("username");
        else
            username = "";

        if(map.get("ip")!=null)
            ip = (String)map.get("ip");
        else
            ip = "";
        if(map.get("avgtime")!=null)
            delay = new BigDecimal((Double)map.get("avgtime")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        else
            delay = 0;
        if(map.get("lost")!=null && map.get("completed")!=null){
            // Loss is the lost count as a percentage of completed, rounded half-up to two places:
            // lost 3.0 of completed 40 gives 7.5.
            double v = (Double) map.get("lost")*100.0/Double.valueOf((Integer)map.get("completed"));
            lost = new BigDecimal(v).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        }
        else
            lost = 0;
    }

    public EsUserView(String username, int unused){
        this.username = username;
    }

    /**
     * Expects the bucket to carry avg sub-aggregations named score_avg, delay_avg and lost_avg.
     * The bucket key becomes the username, and name and pop stay unset.
     */
    public static EsUserView build(StringTerms.Bucket bucket){
        InternalAvg score = bucket.getAggregations().get("score_avg");
        InternalAvg delay = bucket.getAggregations().get("delay_avg");
        InternalAvg lost = bucket.getAggregations().get("lost_avg");
        EsUserView view = new EsUserView();
        view.setUsername(bucket.getKeyAsString());

        view.setScore( EsTool.formatDouble(score.getValue()));
        // The long cast truncates delay to whole units, so 12.9 becomes 12.0, unlike score and
        // lost, which go through formatDouble.
        view.setDelay((long) delay.getValue());
        view.setLost( EsTool.formatDouble(lost.getValue()));
        return view;
    }


    /**
     * Copies mobile, door, nasid as pop, and ip, overwriting any ip set earlier; a null user
     * leaves the view unchanged.
     */
    public void of(EsUser user){
        if(user==null)
            return;
        mobile = user.getMobile();
        door  = user.getDoor();
        pop = user.getNasid();
        ip = user.getIp();
    }
}
