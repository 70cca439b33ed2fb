/*
 * Accumulates test samples for one user and turns them into a loss percentage, average delay and
 * weighted score. plus is called once per sample, and the getters and toMap then read the running
 * totals.
 */
package com.nornezo.tool.es.radius.dataobj;

import com.google.common.collect.Maps;
import com.nornezo.tool.es.EsTool;

import java.math.BigDecimal;
import java.util.Map;

import lombok.Data;

@Data
public class EsUserStat {
    private long testNum;
    private double totalLost; //总丢包率
    private double totalAvgTime;//总平均时延
    private long avgTimeCount;//有效的时延采样次数
    private long testLostNum; //故障次数

    /**
     * testNum counts every sample, but loss and delay are summed only when EsTool.isValidAvgtime
     * accepts the delay, so rejected samples affect neither average.
     */
    public void plus(double lost, double avgTime){
        testNum++;
        if(EsTool.isValidAvgtime(avgTime)){
            avgTimeCount++;
            totalAvgTime += avgTime;
            totalLost += lost;
        }
    }

    /**
     * Mean loss as a percentage: losses 0.1 and 0.3 over two valid samples give 20. With no valid
     * sample it reports 100.
     */
    public double getLostPercent(){
        return avgTimeCount>0?totalLost*100.0/avgTimeCount:100;
    }

    public double getAvgtime(){
        double avgTime = avgTimeCount>0 ?totalAvgTime/avgTimeCount:100;
        return EsTool.formatDouble(avgTime);
    }

    /**
     * Weights loss at 60% and delay at 40%: loss 20 and delay 30 give 48 + 28 = 76, and no valid
     * samples give 0.
     */
    public double getScore(){
        double lostPercent = getLostPercent();
        double avgtime = getAvgtime();
        return (100-lostPercent)*0.6+(100-avgtime)*0.4;
    }

    /**
     * Repeats the getScore formula inline and publishes the results under the keys lost, delay,
     * score, test_num and test_fail_num.
     */
    public Map<String, Object> toMap(){
        Map<String, Object> map = Maps.newHashMap();
        double lostPercent = getLostPercent();
        double avgtime = getAvgtime();
        double score = (100-lostPercent)*0.6+(100-avgtime)*0.4;
        map.put("lost", EsTool.formatDouble(lostPercent));
        map.put("delay", EsTool.formatDouble(avgtime));
        map.put("score", EsTool.formatDouble(score));
        map.put("test_num", testNum);
        map.put("test_fail_num", testLostNum);
        return map;
    }

    private double toTwo(double number){
        BigDecimal b = new BigDecimal(number);
        return b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

}
