/*
 * Textual counterpart of EsRegionIdKey: identifies a region by four name levels and turns the
 * deepest non-empty one into a query. Null and the empty string both count as unset in the query.
 * likeRegion4 is carried along but takes no part in toMap, toList, ofQuery, equals or hashCode.
 */
package com.nornezo.tool.es.radius;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.nornezo.tool.es.radius.dataobj.EsUser;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * 地区统计的key
 */
public class EsRegionKey {
    private String region1;
    private String region2;
    private String region3;
    private String region4;
    private String likeRegion4;

    public EsRegionKey() {
    }

    /**
     * likeRegion4 is not copied from the user and stays null.
     */
    public EsRegionKey(EsUser user) {
        this.region1 = user.getRegion1();
        this.region2 = user.getRegion2();
        this.region3 = user.getRegion3();
        this.region4 = user.getRegion4();
    }

    /**
     * Null levels are stored as null values in the map.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = Maps.newHashMap();
        map.put("region1", region1);
        map.put("region2", region2);
        map.put("region3", region3);
        map.put("region4", region4);
        return map;
    }

    public List<String> toList() {
        List<String> list = Lists.newArrayList();
        list.add(region1);
        list.add(region2);
        list.add(region3);
        list.add(region4);
        return list;
    }

    /**
     * Each branch builds a terms query with a single value; for example, with region1 and region2
     * set and region3 empty, region2 is picked. With all four null or empty every document
     * matches.
     */
    public QueryBuilder ofQuery() {
        QueryBuilder query;
        if (StringUtils.isNotEmpty(region4)) {
            query = QueryBuilders.termsQuery("region4", region4);
        } else if (StringUtils.isNotEmpty(region3)) {
            query = QueryBuilders.termsQuery("region3", region3);
        } else if (StringUtils.isNotEmpty(region2)) {
            query = QueryBuilders.termsQuery("region2", region2);
        } else if (StringUtils.isNotEmpty(region1)) {
            query = QueryBuilders.termsQuery("region1", region1);
        } else {
            query = QueryBuilders.matchAllQuery();
        }
        return query;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof EsRegionKey)) {
            return false;
        }

        EsRegionKey other = (EsRegionKey)obj;

        // StringUtils.equals treats two nulls as equal, so two keys with the same unset levels are
        // equal.
        return StringUtils.equals(region1, other.getRegion1())
            && StringUtils.equals(region2, other.getRegion2())
            && StringUtils.equals(region3, other.getRegion3())
            && StringUtils.equals(region4, other.getRegion4());
    }

    @Override
    public int hashCode() {
        // String concatenation renders null as "null", so this never throws, and equal keys
        // produce the same text and thus the same hash. Different splits such as "ab"+"c" and
        // "a"+"bc" share a hash but stay unequal in equals.
        return (region1+region2+region3+region4).hashCode();
    }

    @Override
    public String toString() {
        return "{region1:" + region1 + ",region2:" + region2 + ",region3:" + region3 + ",region4:" + region4 + "}";
    }

    public String getRegion1() {
        return region1;
    }

    public String getRegion2() {
        return region2;
    }

    public String getRegion3() {
        return region3;
    }

    public String getRegion4() {
        return region4;
    }

    public String getLikeRegion4() {
        return likeRegion4;
    }

    public void setRegion1(String region1) {
        this.region1 = region1;
    }

    public void setRegion2(String region2) {
        this.region2 = region2;
    }

    public void setRegion3(String region3) {
        this.region3 = region3;
    }

    public void setRegion4(String region4) {
        this.region4 = region4;
    }

    public void setLikeRegion4(String likeRegion4) {
        this.likeRegion4 = likeRegion4;
    }
}
