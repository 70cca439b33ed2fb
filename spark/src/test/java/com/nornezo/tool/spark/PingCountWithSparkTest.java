/*
 * Runs PingCountWithSpark on the same yesterday pings as the non-Spark rollup, plus one ping from
 * the last hour. Day mode and then hour mode run in the same JVM. The test expects the same delay,
 * lost and score figures in indexes whose names contain "spark".
 */
package com.nornezo.tool.spark;

import static org.junit.Assert.assertEquals;

import com.nornezo.tool.es.EsTestBase;

import java.util.Map;

import org.elasticsearch.index.query.QueryBuilders;
import org.joda.time.DateTime;
import org.junit.Test;

public class PingCountWithSparkTest extends EsTestBase {

	static void ping(DateTime time, String username, int lost, int avgtime) {
		esClient.index("wasu-ping-" + time.toString("yyyyMMdd"), "ping", null, null, Map.of("username", username,
				"ip", "127.0.0.1", "completed", 5, "lost", lost, "avgtime", avgtime, "accesstime", time.getMillis()));
	}

	/**
	 * Takes the first match, and getAt(0) throws when there is none.
	 */
	static Map<String, Object> userStat(String index, String username) {
		return node.client().prepareSearch(index).setQuery(QueryBuilders.matchQuery("username", username)).get()
				.getHits().getAt(0).getSource();
	}

	@Test
	public void dayAndHourRollUpAsPingCountDoes() throws Exception {
		newUserIndex();
		addUser("user1", "127.0.0.1", "rid1", 1, "rid2", 11, "rid3", 111, "rid4", 1111);
		addUser("user2", "127.0.0.2", "rid1", 1, "rid2", 11, "rid3", 111, "rid4", 1112);
		DateTime yesterday = DateTime.now().minusDays(1).withTimeAtStartOfDay();
		// Minute 20 of the previous hour keeps the ping inside the last full hour.
		DateTime lastHour = DateTime.now().minusHours(1).withMinuteOfHour(20);
		ping(yesterday.plusHours(3), "user1", 0, 10);
		ping(yesterday.plusHours(5), "user1", 1, 30);
		ping(yesterday.plusHours(6), "user1", 0, 150);
		ping(lastHour, "user2", 0, 40);
		node.refresh();

		PingCountWithSpark.main(new String[0]);
		node.refresh();
		Map<String, Object> day = userStat("wasu-stat-user-spark-dd-" + yesterday.toString("yyyyMM"), "user1");
		// Numbers are read through Number because the parsed source may hold an Integer, Long or
		// Double.
		assertEquals(20.0, ((Number) day.get("delay")).doubleValue(), 0);
		assertEquals(10.0, ((Number) day.get("lost")).doubleValue(), 0);
		assertEquals(86.0, ((Number) day.get("score")).doubleValue(), 0);
		assertEquals(3, ((Number) day.get("test_num")).intValue());
		// The region day index has no month suffix, unlike the user day index.
		Map<String, Object> region = node.client().prepareSearch("wasu-stat-region-spark-dd")
				.setQuery(QueryBuilders.termQuery("rid4", 1111)).get().getHits().getAt(0).getSource();
		assertEquals(20.0, ((Number) region.get("delay")).doubleValue(), 0);

		PingCountWithSpark.main(new String[] { "hour" });
		node.refresh();
		Map<String, Object> hour = userStat("wasu-stat-user-spark-hh-" + lastHour.toString("yyyyMMdd"), "user2");
		assertEquals(40.0, ((Number) hour.get("delay")).doubleValue(), 0);
		// The hour statistics are expected to carry user2's rid4 from the user index.
		assertEquals(1112, ((Number) hour.get("rid4")).intValue());
	}
}
