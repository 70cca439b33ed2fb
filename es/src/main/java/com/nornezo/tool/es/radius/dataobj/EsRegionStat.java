/*
 * Accumulates ping results for one region, both as region-wide totals and per test user, and turns
 * them into the map stored in ES. Callers feed records with addStat and may merge other regions
 * with add. They call count to fill the user figures, then read toMap.
 */
package com.nornezo.tool.es.radius.dataobj;

import com.google.common.collect.Maps;
import com.nornezo.tool.es.EsTool;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Data;

@Data
public class EsRegionStat {
    /**
     * Counts only samples that pass EsTool.isValidAvgtime and is the divisor for both averages in
     * toMap, while count counts every record.
     */
    private long avgTimeCount;
    private double totalAvgtime;
    private double totalLost;
    private long count;

    private long userNum;
    private long failUserNum;
    private Map<String,EsUserStat> testUser = Maps.newHashMap();

    /**
     * 添加新的日志
     * The ping's lost packet count enters the stats as its loss rate, lost over completed (2 of 5
     * gives 0.4).
     *
     * @param map
     */
    public void addStat(Map<String,Object> map){
        String userName = (String) map.get("username");
        double avgTime =  Double.valueOf(map.get("avgtime").toString());
        // Double division never throws: completed 0 yields Infinity, or NaN when lost is also 0. A
        // missing key fails on toString.
        double lost =  Double.valueOf(map.get("lost").toString()) / Double.valueOf(map.get("completed").toString());

        addUser(testUser, userName, lost, avgTime);
        count++;
        // Invalid samples still reach the per-user stats and count, but not the region totals.
        if (EsTool.isValidAvgtime(avgTime)) {
                avgTimeCount++;
                totalAvgtime+=avgTime;
                totalLost+=lost;
        }

    }

    public void addStatA(Map<String,Object> map){
        String userName = (String) map.get("username");
        double avgTime =  Double.valueOf(map.get("avgtime").toString());
        double lost =  Double.valueOf(map.get("lost").toString());


    }

    /**
     * 添加其它区域统计
     * @param stat
     * @return
     */
    public EsRegionStat add(EsRegionStat stat){
        // Only the totals are merged; testUser, userNum and failUserNum keep this region's values.
        this.count += stat.getCount();
        this.avgTimeCount += stat.getAvgTimeCount();
        this.totalAvgtime += stat.getTotalAvgtime();
        this.totalLost += stat.getTotalLost();

        return this;

    }

    /**
     * 统计
     * @param userScore
     * @return
     */
    public EsRegionStat count(int userScore){
        userNum = testUser.size();
        for (Map.Entry<String, EsUserStat> entry : testUser.entrySet()) {

            // failUserNum is added to without being reset, so each call counts the failing users
            // again.
            if (entry.getValue().getScore()<userScore){
                failUserNum++;
            }

        }
        return this;
    }

    /**
     * 存ES map格式
     * @return
     */
    public Map<String,Object> toMap(){
        Map<String,Object> map = Maps.newHashMap();
        // Example: totalLost 0.6 and totalAvgtime 50 over 2 valid samples give lost 30 and delay
        // 25, so score = 70*0.6 + 75*0.4 = 72. With no valid samples both fall back to 100 and the
        // score is 0.
        double lost = avgTimeCount >0 ? totalLost *100 / avgTimeCount : 100;
        double avgTime = avgTimeCount >0 ? totalAvgtime/avgTimeCount : 100;
        double score = (100-lost) *0.6 + (100-avgTime) *0.4;
        map.put("lost", EsTool.formatDouble(lost));
        map.put("delay", EsTool.formatDouble(avgTime));
        map.put("score", EsTool.formatDouble(score));
        // Only count sets userNum; before it runs, 0*100.0/0 makes this NaN.
        map.put("user_pct", EsTool.formatDouble(failUserNum*100.0/userNum));
        //失败用户数大于等于3则区域比例报警
        //下钻展示为0或100
        map.put("region_pct", failUserNum>=3 ? 100.0 :  0);

        return map;
    }


    /**
     * 添加或更新测试用户的统计情况
     * @param testUser
     * @param userName
     * @param lost
     * @param avgTime
     */
    private void addUser(Map<String,EsUserStat> testUser, String userName, double lost, double avgTime){
        EsUserStat userStat = testUser.get(userName);
        if (userStat == null){
            userStat = new EsUserStat();
            testUser.put(userName, userStat);
        }
        userStat.plus(lost, avgTime);
    }

    private double toTwo(double d){
        BigDecimal  b = new BigDecimal(d);
        return b.setScale(2,  BigDecimal.ROUND_HALF_UP).doubleValue();
    }


}
