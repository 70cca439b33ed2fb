/*
 * Accumulates per-region failure statistics keyed by the four region ids of each user, then
 * applies a user score to every region in one pass.
 */
package com.nornezo.tool.es.radius;

import com.google.common.collect.Maps;
import com.nornezo.tool.es.radius.dataobj.EsRegionStat;
import com.nornezo.tool.es.radius.dataobj.EsUser;

import java.util.Map;

import lombok.Data;

/**
 * 地区故障统计
 */
@Data
public class EsStatInfo {

    Map<EsRegionIdKey, EsRegionStat> regions = Maps.newHashMap();

    public EsStatInfo() {
    }

    /**
     * Users from the same region share one EsRegionStat, created on first sight; returns this so
     * calls can be chained.
     */
    public EsStatInfo build(Map<String, Object> map, EsUser user) {
        EsRegionIdKey regionKey = new EsRegionIdKey(user);
        EsRegionStat regionStat = regions.get(regionKey);

        if (regionStat == null) {
            regionStat = new EsRegionStat();
            regions.put(regionKey, regionStat);
        }

        regionStat.addStat(map);

        return this;
    }

    public void count(int userScore) {
        for (Map.Entry<EsRegionIdKey, EsRegionStat> entry : regions.entrySet()) {
            entry.getValue().count(userScore);
        }
    }
}
