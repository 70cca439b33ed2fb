package com.nornezo.tool.es;

import java.io.IOException;

/**
 * es index type mapping class
 */
public class EsInit {
	
	/**user info**/
	public static final String index = "wasu-user";
	public static final String typeUser = "user";
	
	/**region**/
	public static final String indexRegion = "wasu-region";
	public static final String typeRegion = "region";
	
	/**ping**/
	/**
	 * Ends in "-", so it is used as a prefix.
	 */
	public static final String indexPingPre = "wasu-ping-";
	public static final String typePing = "ping";
	
	/**stat region by day**/
	public static String indexPingStatRegionByDay = "wasu-stat-region-dd";
	/**
	 * Not final, so withSpark can replace them.
	 */
	public static String indexPingStatRegionByHour = "wasu-stat-region-hh";
	public static String typePingStatRegion= "region";
	/**
	 * withSpark does not change this one.
	 */
	public static String indexstatRegionByDay = "wasu-stat-region-dd-";
	
	/**stat user by day**/
	public static String indexPingStatUserByDayPre = "wasu-stat-user-dd-";
	public static String indexPingStatUserByHourPre = "wasu-stat-user-hh-";
	public static String typePingStatUser= "user";
	
	/**region realtime stat online user by minute**/
	public static String indexRegionStatOnlineUser = "wasu-stat-online-user-";
	public static String typeRegionStatByMinute = "minute";
	
	
	/**spark stat index type**/
	public static void withSpark() {
		// Changes these four names for the whole JVM and cannot be undone, so call it before
		// anything reads them.
		indexPingStatRegionByDay = "wasu-stat-region-spark-dd";
		indexPingStatRegionByHour = "wasu-stat-region-spark-hh";
		indexPingStatUserByDayPre = "wasu-stat-user-spark-dd-";
		indexPingStatUserByHourPre = "wasu-stat-user-spark-hh-";
	}
	
	public static void main(String[] args) {
		EsClient esClient = new EsClient(); 
		try {
			creatIndex(esClient);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the user index (user and ping types); an unreadable mapping file or a failed request
	 * surfaces as IOException.
	 */
	public static void creatIndex(EsClient esClient) throws IOException {
		EsMapping user = new EsMapping("user", EsTool.readFileToString("userMapping.json"));//from config file
		// pings of the test data (EsDataMover.addTestPing) are children of their user
		esClient.indexWithMapping(index, user, new EsMapping(typePing, "{\"_parent\":{\"type\":\"" + typeUser + "\"}}"));
	}
}
