/*
 * Holds the field names used in the metric documents, avg_ and his_ names derived from them, and a
 * lookup from the five metric fields to Chinese display labels.
 */
package com.nornezo.tool.es;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class EsConstant
{
	// 综合评分、延时、丢包率、异常用户占比、异常小区占比
	public static String	F_SCORE			= "score";
	public static String	F_DELAY			= "delay";
	public static String	F_LOST			= "lost";
	public static String	F_USER_PCT		= "user_pct";
	public static String	F_REGION_PCT		= "region_pct";

	public static String	F_ACCESSTIME		= "accesstime";

	/**
	 * Each derived name prefixes a base field, e.g. AVG_DELAY is avg_delay.
	 */
	public static String	AVG_SCORE		= "avg_" + F_SCORE;
	public static String	AVG_DELAY		= "avg_" + F_DELAY;
	public static String	AVG_LOST		= "avg_" + F_LOST;
	public static String	AVG_USER_PCT		= "avg_" + F_USER_PCT;
	public static String	AVG_REGION_PCT		= "avg_" + F_REGION_PCT;

	public static String	HIS_ACCESSTIME	= "his_" + F_ACCESSTIME;

	public static String	REGION			= "regions";
	
	public static String REGION_PREFIX = "rid";

	/**
	 * An ImmutableMap, so this lookup cannot be changed after class load.
	 */
	private static Map<String, String> maps = ImmutableMap.of(
			F_SCORE, "综合评分",
			F_DELAY, "延时",
			F_LOST, "丢包率",
			F_REGION_PCT, "异常小区占比",
			F_USER_PCT, "异常用户占比");
	
	public static String getName(String field)
	{
		// Fields not in the map, including the derived avg_ names, give an empty string instead of
		// null.
		return maps.containsKey(field) ? maps.get(field) : "";
	}
	

}
