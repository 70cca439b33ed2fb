/*
 * Holds one user session record with its region, door and contact details, filled field by field
 * from a search-hit source map by build. String fields are cast directly, so each mapped value
 * must be a String or absent. An absent key sets null, replacing the empty-string and "0"
 * defaults, while the rid counters are parsed leniently instead.
 */
package com.nornezo.tool.es.radius.dataobj;

import java.util.Date;
import java.util.Map;

import lombok.Data;
import org.apache.commons.lang3.math.NumberUtils;

@Data
public class EsUser {
    String status;
    String username;
    String sessionId;
    String mac = "";
    String ip = "";
    String nasid = "";
    String outVlan = "0";
    String inVlan = "0";
    String policy = "";
    String nasip = "";
    Date accesstime;
    String productName;
    long rid4 = 0;
    long rid3 = 0;
    long rid2 = 0;
    long rid1 = 0;
    String region1;
    String region2;
    String region3;
    String region4;
    String door;
    String mobile;
    String resName;

    public EsUser(){

    }

    /**
     * Sets only the four regions; every other field keeps its default.
     */
    public EsUser(String region1, String region2, String region3, String region4){
        this.region1 = region1;
        this.region2 = region2;
        this.region3 = region3;
        this.region4 = region4;

    }

    /**
     * Keys are mixed case and must match the stored document: sessionid, outvlan and invlan are
     * lowercase, while productName and resName are camelCase. accesstime is never set here.
     */
    public static EsUser build(Map<String, Object> map){
        EsUser user = new EsUser();
        user.setStatus((String)map.get("status"));
        user.setUsername((String)map.get("username"));
        user.setSessionId((String)map.get("sessionid"));
        user.setMac((String)map.get("mac"));
        user.setIp((String)map.get("ip"));
        user.setNasid((String)map.get("nasid"));
        user.setOutVlan((String)map.get("outvlan"));
        user.setInVlan((String)map.get("invlan"));
        user.setPolicy((String)map.get("policy"));
        user.setNasip((String)map.get("nasip"));
        user.setProductName((String)map.get("productName"));
        user.setRegion1((String)map.get("region1"));
        user.setRegion2((String)map.get("region2"));
        user.setRegion3((String)map.get("region3"));
        user.setRegion4((String)map.get("region4"));
        user.setDoor((String)map.get("door"));
        user.setMobile((String)map.get("mobile"));
        user.setResName((String)map.get("resName"));
        // A missing key yields the text "null", and NumberUtils.toLong gives 0 for that or any
        // unparseable text. An Integer 7 becomes "7" and then 7, while "3.5" becomes 0.
        user.setRid4(NumberUtils.toLong(map.get("rid4")+""));
        user.setRid3(NumberUtils.toLong(map.get("rid3")+""));
        user.setRid2(NumberUtils.toLong(map.get("rid2")+""));
        user.setRid1(NumberUtils.toLong(map.get("rid1")+""));
        return user;
    }
}
