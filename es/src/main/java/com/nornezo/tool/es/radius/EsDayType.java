/*
 * Maps a day-type code to the names of its failure-count and loss-percentage fields, for the whole
 * day, night or daytime; a type is found by its numeric id or by its name in any letter case.
 */
package com.nornezo.tool.es.radius;

import java.util.Locale;

public enum EsDayType {
    ALL(1,"fail_user_num","lost_percent"),
    NIGHT(2,"night_fail_user_num","night_lost_percent"),
    DAY(3,"day_fail_user_num","day_lost_percent");
    private final byte id;
    private final String regionKey;//地区字段名
    private final String userKey;//用户字段名
    private final String lowercase;

    /**
     * The lowercase name is computed once here so fromString can compare without lowering each
     * constant again on every call.
     */
    private EsDayType(int id,String regionKey,String userKey) {
        this.id = (byte)id;
        this.regionKey = regionKey;
        this.userKey = userKey;
        this.lowercase = this.toString().toLowerCase(Locale.ROOT);
    }

    public byte getId() {
        return this.id;
    }
    
    public String getRegionKey() {
		return regionKey;
	}

	public String getUserKey() {
		return userKey;
	}

	public String getLowercase() {
        return this.lowercase;
    }


    public static EsDayType fromId(byte id) {
    	for(EsDayType item : values()) {
    		if(item.id == id) {
    			return item;
    		}
    	}
        throw new IllegalArgumentException("Unknown dayType: [" + id + "]");
    }

    /**
     * A null argument fails with NullPointerException at toLowerCase; "Night" and "NIGHT" both
     * resolve to NIGHT.
     */
    public static EsDayType fromString(String dayType) {
        String lowerCase = dayType.toLowerCase(Locale.ROOT);
        for (EsDayType item : values()) {
            if (item.getLowercase().equals(lowerCase)) {
                return item;
            }
        }
        throw new IllegalArgumentException("Unknown dayType: [" + dayType + "]");
    }
}
