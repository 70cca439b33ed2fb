/*
 * makeData builds the data once for the whole class. It creates five regions (a city, a district,
 * a street and two communities) and two users, one in each community. It then adds a ping of a1 in
 * yesterday's first hours and three pings in the last minute. Next it runs PingCount once without
 * arguments and once with "hour", and creates the business on the shared client. Most tests only
 * read this data; the online-minute and ping/IP tests also write. Expected values follow from the
 * pings: a1's recent delay averages to 20 with no loss, and a2 has delay 90 with 1 of 5 packets
 * lost, which is 20%.
 */
package com.nornezo.tool.es.radius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nornezo.tool.es.EsInfo;
import com.nornezo.tool.es.EsMapping;
import com.nornezo.tool.es.EsQuery;
import com.nornezo.tool.es.EsTestBase;
import com.nornezo.tool.es.EsTool;
import com.nornezo.tool.es.radius.dataobj.EsRegionStatView;
import com.nornezo.tool.es.radius.dataobj.EsRegionTree;
import com.nornezo.tool.es.radius.dataobj.EsTrendStatData;
import com.nornezo.tool.es.radius.dataobj.EsUserView;
import com.nornezo.tool.es.radius.dataobj.Region;
import com.nornezo.tool.ping.count.PingCount;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The query library on users, regions and pings as the jobs write them, with PingCount's daily
 * statistics of yesterday and hourly statistics of the last minutes.
 */
public class EsStatBusinessTest extends EsTestBase {

	static EsStatBusiness business;
	/**
	 * The start of yesterday, so yesterday.plusHours(1) falls early in that day's ping index.
	 */
	static DateTime yesterday = DateTime.now().minusDays(1).withTimeAtStartOfDay();
	/** In the last window of PingCount hour and in the day of its end (the ping index it reads). */
	static DateTime recent = DateTime.now().withSecondOfMinute(0).withMillisOfSecond(0).minusSeconds(30);

	static void region(long id, String name, long parent, long level) {
		// The region's id also serves as the document id, so queryRegion(3) can find it.
		esClient.index("wasu-region", "region", id + "", null, Map.of("id", id, "name", name, "parent_id", parent, "level", level));
	}

	static void ping(String username, int lost, int avgtime, DateTime time) {
		// Pings go into one index per day of their access time, and Elasticsearch chooses each
		// document id.
		esClient.index("wasu-ping-" + time.toString("yyyyMMdd"), "ping", null, null, Map.of("username", username,
				"ip", "x", "completed", 5, "lost", lost, "avgtime", avgtime, "accesstime", time.toDate()));
	}

	/** The last two hours: queries under seven days read the hourly statistics. */
	static EsQuery recentQuery() {
		EsQuery query = new EsQuery();
		query.setStartDate(DateTime.now().minusHours(2).toDate());
		query.setEndDate(DateTime.now().toDate());
		return query;
	}

	@BeforeClass
	public static void makeData() throws Exception {
		newUserIndex();
		esClient.deleteIndex("wasu-region");
		// The wildcard deletes removes the per-day ping and statistics indices left by earlier
		// runs.
		esClient.deleteIndex("wasu-ping-*");
		esClient.deleteIndex("wasu-stat-*");
		// The region index is created with its mapping before any document, so its fields get the
		// mapped types instead of dynamic ones.
		esClient.indexWithMapping("wasu-region", new EsMapping("region", EsTool.readFileToString("regionMapping.json")));
		region(1, "CityA", 0, 1);
		region(2, "DistA", 1, 2);
		region(3, "StreetA", 2, 3);
		region(4, "CommA1", 3, 4);
		region(5, "CommA2", 3, 4);
		addUser("a1", "127.0.0.1", "longIp", 2130706433L, "mac", "00:11", "door", "D1", "rid1", 1, "rid2", 2, "rid3", 3, "rid4", 4);
		addUser("a2", "127.0.0.2", "longIp", 2130706434L, "rid1", 1, "rid2", 2, "rid3", 3, "rid4", 5);
		ping("a1", 0, 10, yesterday.plusHours(1));
		// a1's recent delays of 10 and 30 average to 20; a2 at 90 with 1 of 5 lost is 20% loss.
		ping("a1", 0, 10, recent.minusSeconds(20));
		ping("a1", 0, 30, recent.minusSeconds(10));
		ping("a2", 1, 90, recent);
		node.refresh();
		PingCount.main(new String[0]);
		// The directory is created first so that the file write cannot fail for a missing parent.
		new File("/data/tool").mkdirs();
		Files.writeString(new File("/data/tool/count.properties").toPath(), "pingCount=30\n");
		PingCount.main(new String[] { "hour" });
		// Refreshes so that the statistics PingCount just wrote are searchable.
		node.refresh();
		business = new EsStatBusiness(esClient);
	}

	@Test
	public void regionTreeAndLookups() {
		List<EsRegionTree> top = business.queryChilds(0);
		assertEquals("CityA", top.get(0).getName());
		// The descendants of CityA are DistA, StreetA, CommA1 and CommA2.
		assertEquals(4, business.queryAllChilds(new ArrayList<>(), 1, 0).size());
		assertEquals(1, business.queryRegionByName("CommA2", 4).length);
		assertEquals("StreetA", business.queryRegion(3).getName());
	}

	@Test
	public void userLookups() {
		assertEquals("127.0.0.1", business.queryUser("a1").get("ip"));
		assertEquals(1, business.queryUserByIp("127.0.0.2").length);
		assertEquals("a1", business.queryUsers(List.of("a1", "zz")).get("a1").getUsername());
	}

	/** One page of two rows under StreetA, whose communities are CommA1 and CommA2. */
	static EsQuery streetPage(int page) {
		EsQuery query = recentQuery();
		// Selects city 1, district 2 and street 3, with the community level left open.
		query.setEsRegionIdKey(new EsRegionIdKey(1, 2, 3, 0));
		query.setTrendInterval(DateHistogramInterval.HOUR);
		query.setPageSize(2);
		query.setPageNum(page);
		return query;
	}

	@Test
	public void secondPagesGoOnWhereTheFirstStopped() {
		// the first page holds the overall row and the first community, the second the other one
		List<EsRegionStatView> summary = business.querySummary(streetPage(1));
		summary.addAll(business.querySummary(streetPage(2)));
		// Together the two pages give the street and both communities once each, with nothing lost
		// or repeated between pages.
		assertEquals(Set.of(3L, 4L, 5L), summary.stream().map(EsRegionStatView::getRegionId).collect(Collectors.toSet()));
		assertEquals(1, business.queryTrend(streetPage(2)).size());
		assertEquals(1, business.queryTop(streetPage(2)).size());
	}

	@Test
	public void summaryOfRegions() {
		List<EsRegionStatView> summary = business.querySummary(recentQuery());
		assertTrue(summary.toString(), summary.size() >= 2);
		// Row 1 is the city, because row 0 is the overall row. Its delay is the mean of a1's 20
		// and a2's 90, which is 55.
		EsRegionStatView city = summary.get(1);
		assertEquals(1, city.getRegionId());
		assertEquals((20 + 90) / 2.0, city.getDelay(), 0.01);
	}

	@Test
	public void abnormalUsersAndRegions() {
		// A delay threshold of 50 and a loss threshold of 0 select only a2, with delay 90.
		List<EsUserView> users = business.queryAbnormalUser(50, 0, recentQuery());
		assertEquals(1, users.size());
		assertEquals("a2", users.get(0).getUsername());
		// over both thresholds: delay 90 and lost 20
		assertEquals(1, business.queryAbnormalUser(50, 10, recentQuery()).size());
		// The three recent pings are in that day's index and all carry ip x.
		assertEquals(3, business.queryAbnormalUser(recent.toString("yyyyMMdd"), "x", recentQuery()).length);
		// CommA1, whose mean delay is a1's 20, is returned at threshold 15 and nothing is returned
		// at 25.
		List<EsRegionStatView> regions = business.queryAbnormalRegion(15, 0, List.of(1L), recentQuery());
		assertEquals("CommA1", regions.get(0).getRegion4());
		assertEquals(1, regions.get(0).getRid1());
		assertEquals(0, business.queryAbnormalRegion(25, 0, List.of(1L), recentQuery()).size());
	}

	@Test
	public void pingTrendOfAUser() {
		EsQuery query = new EsQuery();
		query.setStartDate(yesterday.toDate());
		query.setEndDate(DateTime.now().toDate());
		query.setUsername("a1");
		List<EsTrendStatData> trend = business.queryPingTrend(query);
		// The only daily statistic in range is a1's, from the ping in yesterday's first hours.
		assertEquals(1, trend.size());
		// a range after the daily statistics of yesterday (11:59) finds none
		query.setStartDate(yesterday.plusHours(12).toDate());
		assertEquals(0, business.queryPingTrend(query).size());
		// queryPingTrend2 also finds nothing in this range and returns null.
		assertNull(business.queryPingTrend2(query));
	}

	@Test
	public void onlineUsersWithoutAStatus() {
		assertNotNull(business.onLineUser(recentQuery()));
	}

	@Test
	public void onlineUsersByMinute() throws Exception {
		DateTime minute = DateTime.now().withSecondOfMinute(0);
		List<EsInfo> list = new ArrayList<>();
		// Two documents in consecutive minutes, 7 and 5, must sum to 12 across the histogram
		// buckets, whatever the bucket size.
		list.add(new EsInfo(null, Map.of("rid1", 1, "rid2", 2, "onlineNum", 7, "accesstime", minute.toDate())));
		list.add(new EsInfo(null, Map.of("rid1", 1, "rid2", 2, "onlineNum", 5, "accesstime", minute.plusMinutes(1).toDate())));
		business.batchIndexOnlineUserByMin(minute.toDate(), list);
		node.refresh();
		EsQuery query = new EsQuery();
		query.setStartDate(minute.minusHours(1).toDate());
		query.setEndDate(minute.plusHours(1).toDate());
		Region region = new Region();
		region.setLevel(1);
		// Level 1 with id 1 matches the rid1 value of both documents.
		region.setIds(List.of(1L));
		query.setRegion(region);
		SearchResponse resp = business.queryOnlineUser(query);
		Histogram his = resp.getAggregations().get("his_accesstime");
		assertEquals(12.0, his.getBuckets().stream().mapToDouble(b -> ((org.elasticsearch.search.aggregations.metrics.sum.Sum) b
				.getAggregations().get("online_num")).getValue()).sum(), 0);
	}

	@Test
	public void writesPingsAndUserIps() {
		List<EsInfo> pings = new ArrayList<>();
		pings.add(new EsInfo(null, Map.of("username", "a1", "lost", 0, "avgtime", 5, "accesstime", new java.util.Date())));
		// addPing reports success as true.
		assertTrue(business.addPing(new java.util.Date(), pings));
		// The update has the id a2 and only an ip field, so only a2's ip is replaced.
		business.updateUserIp(List.of(new EsInfo("a2", Map.of("ip", "127.0.0.22"))));
		assertEquals("127.0.0.22", esClient.get("wasu-user", "user", "a2").getSource().get("ip"));
	}
}
