/*
 * Holds one subscriber row read from the database and renders it two ways. toMap gives a field map
 * for indexing, stamped with the current time. fortmat gives a pipe-separated line for the dump
 * log.
 */
package com.nornezo.tool.boss;

import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;

import lombok.Data;

@Data
public class BossInfo {
	String username;
	String productName;
	String region1;
	String region2;
	String region3;
	String region4;
	/**
	 * The constructor never sets door, so every record carries the same "**" value into both
	 * outputs.
	 */
	String door = "**";
	String mobile;
	String resName;
	
	public BossInfo(String username, String productName, String region1, String region2, String region3, String region4, String mobile, String resName){
		this.username = username;
		this.productName = productName;
		this.region1 = region1;
		this.region2 = region2;
		this.region3 = region3;
		this.region4 = region4;
		this.mobile = mobile;
		this.resName = resName;
	}
	
	public Map<String, Object> toMap(){
		Map<String, Object> map = Maps.newHashMap();
		map.put("username", username);
		map.put("productName", productName);
		map.put("region1", region1);
		map.put("region2", region2);
		map.put("region3", region3);
		map.put("region4", region4);
		map.put("door", door);
		map.put("mobile", mobile);
		map.put("resName", resName);
		// A new Date is made on each call, so two calls on the same object give maps with
		// different accesstime values.
		map.put("accesstime", new Date());
		return map;
	}

	/**
	 * The field order differs from toMap: username and mobile come first and productName last. A
	 * null field shows as "null" because StringBuilder appends null strings that way, e.g. "u1 |
	 * null | ...".
	 */
	public String fortmat() {
		StringBuilder sb = new StringBuilder();
		sb = sb.append(username).append(" | ")
			.append(mobile).append(" | ")
			.append(region1).append(" | ")
			.append(region2).append(" | ")
			.append(region3).append(" | ")
			.append(region4).append(" | ")
			.append(door).append(" | ")
			.append(resName).append(" | ")
			.append(productName);
		
		return sb.toString();
	}
	
}
