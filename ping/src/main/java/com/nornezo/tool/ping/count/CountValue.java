/*
 * Aggregates ping records from search hits for one period. Each hit's user goes into a success or
 * fail set by comparing its loss percentage with a threshold, and its avgtime is added to a
 * running sum. toMap turns the sets into counts and the sum into an average.
 */
package com.nornezo.tool.ping.count;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import lombok.Data;

import org.elasticsearch.search.SearchHit;

/**
 * 
 * 数据聚合
 * 
 */
@Deprecated
@Data
public class CountValue {

    private long period;

    private long count;
    long avgtimeCount;
    private Set<String> testSuccessUser = Sets.newHashSet(); // 丢包率在阈值内的用户，如果一个用户多次上报，只计算一次
    private Set<String> testFailUser = Sets.newHashSet(); // 丢包率超出阈值的用户，如果一个用户多次上报，只计算一次
    private Set<String> testSuccessRegion = Sets.newHashSet();
    private Set<String> testFailRegion = Sets.newHashSet();

    /**
     * The first hit is added right away, so count is at least 1 and the division in toMap cannot
     * be by zero.
     */
    public CountValue(int period, int packetLossRate, SearchHit hit) {
        this.period = period;
        add(packetLossRate, hit);
    }

    public void add(int packetLossRate, SearchHit hit) {
        Map<String, Object> map = hit.getSource();
        String username = (String) map.get("username");
        // Read as numbers, so Integer and Long values both do; a missing field throws.
        long avgtime = ((Number) map.get("avgtime")).longValue();
        long pingsCompleted = ((Number) map.get("completed")).longValue();
        long lost = ((Number) map.get("lost")).longValue();
        // Integer percentage, truncated: 1 lost of 3 gives 33, so it fails only if the threshold
        // is below 33. A record with zero completed pings throws ArithmeticException.
        if (lost * 100 / pingsCompleted > packetLossRate) { // 丢包率超出阈值
            // A user whose hits fall on both sides of the threshold ends up in both sets and is
            // counted twice in test_num.
            testFailUser.add(username);
        } else {
            testSuccessUser.add(username);
        }
        count++;
        avgtimeCount += avgtime;

    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = Maps.newHashMap();
        // Integer average of the per-hit avgtime values: 10, 11 and 12 give 11.
        map.put("avgtime", avgtimeCount / count);
        map.put("test_num", testSuccessUser.size() + testFailUser.size());
        map.put("fail_num", testFailUser.size());
        map.put("region_num", testSuccessRegion.size() + testFailRegion.size());
        map.put("fail_region_num", testFailRegion.size());
        return map;
    }
}
