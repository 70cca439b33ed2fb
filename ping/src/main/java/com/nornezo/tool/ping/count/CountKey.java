/*
 * Turns a user record into a grouping key made of four region levels plus outer and inner VLAN,
 * which can be exported as a map. Equality and hashing look only at the four regions, so users who
 * differ only in VLAN fall under one key. The VLAN values still appear in toMap and toString.
 */
package com.nornezo.tool.ping.count;

import com.google.common.collect.Maps;
import com.nornezo.tool.es.radius.dataobj.EsUser;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 以region1+region2+region3+region4为聚合维度
 * 
 */
@Deprecated
public class CountKey {
    /**
     * 地区层级
     */
    String region1;
    String region2;
    String region3;
    String region4;
    String outVlan = "0";
    String inVlan = "0";

    public CountKey(EsUser user) {
        region1 = user.getRegion1();
        region2 = user.getRegion2();
        region3 = user.getRegion3();
        region4 = user.getRegion4();
        // Both VLANs are copied from the user here, so the "0" initial values are replaced
        // whenever a key is built.
        outVlan = user.getOutVlan();
        inVlan = user.getInVlan();
    }

    /**
     * This is a static alias for the constructor, and a null user fails with NullPointerException
     * on the first getter.
     */
    public static CountKey build(EsUser user) {
        return new CountKey(user);
    }

    /**
     * Each call builds a new HashMap, so editing the result leaves the key unchanged.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = Maps.newHashMap();
        map.put("region1", region1);
        map.put("region2", region2);
        map.put("region3", region3);
        map.put("region4", region4);
        // The map keys are lowercase "outvlan" and "invlan", which differ from the field names.
        map.put("outvlan", outVlan);
        map.put("invlan", inVlan);
        return map;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof CountKey)) {
            return false;
        }
        CountKey key = (CountKey) obj;
        // StringUtils.equals treats two nulls as equal, so missing regions match each other.
        return StringUtils.equals(region1, key.getRegion1()) && StringUtils.equals(region2, key.getRegion2())
                && StringUtils.equals(region3, key.getRegion3()) && StringUtils.equals(region4, key.getRegion4());
    }

    @Override
    public int hashCode() {
        // Nulls join as "null". Splits such as "ab"+"c" and "a"+"bc" share a hash, but equals
        // still tells them apart.
        return (region1 + region2 + region3 + region4).hashCode();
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

    public String getOutVlan() {
        return outVlan;
    }

    public String getInVlan() {
        return inVlan;
    }

    /**
     * Changing a region while the key sits in a hashed collection changes its hash and strands the
     * entry.
     */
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

    /**
     * Unlike the region setters, changing a VLAN keeps the key's equality and hash the same.
     */
    public void setOutVlan(String outVlan) {
        this.outVlan = outVlan;
    }

    public void setInVlan(String inVlan) {
        this.inVlan = inVlan;
    }

    public String toString() {
        return "CountKey(region1=" + this.getRegion1() + ", region2=" + this.getRegion2() + ", region3=" + this.getRegion3() + ", region4=" + this.getRegion4() + ", outVlan=" + this.getOutVlan() + ", inVlan=" + this.getInVlan() + ")";
    }
}
