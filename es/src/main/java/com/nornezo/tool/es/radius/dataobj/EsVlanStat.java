/*
 * Holds a user's four region levels together with an EsRegionStat and flattens both into one map;
 * Lombok's @Data supplies the accessors, equals, hashCode and toString.
 */
package com.nornezo.tool.es.radius.dataobj;

import com.google.common.collect.Maps;

import java.util.Map;

import lombok.Data;

@Data
public class EsVlanStat {
    private String region1;
    private String region2;
    private String region3;
    private String region4;
    /**
     * Initialised eagerly, so toMap can call stat.toMap() without a null check unless a setter
     * replaces it with null.
     */
    private EsRegionStat stat = new EsRegionStat();

    /**
     * 传入的用户不能为 null，否则会出现空指针
     */
    public EsVlanStat(EsUser user) {
        this.region1 = user.getRegion1();
        this.region2 = user.getRegion2();
        this.region3 = user.getRegion3();
        this.region4 = user.getRegion4();
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = Maps.newHashMap();
        map.put("region1", region1);
        map.put("region2", region2);
        map.put("region3", region3);
        map.put("region4", region4);
        // Added after the region entries, so any key the stat map shares with them overwrites the
        // region value.
        map.putAll(stat.toMap());
        return map;
    }

}
