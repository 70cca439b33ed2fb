/*
 * Checks the ping rollups in day mode (no arguments) and hour mode. Yesterday's pings and one ping
 * from the last minute go into daily ping indexes. Each mode then writes region and user
 * statistics, which are read back by term query.
 */
package com.nornezo.tool.ping.count;

import static org.junit.Assert.assertEquals;

import com.nornezo.tool.es.EsTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;

public class PingCountTest extends EsTestBase {

	static DateTime yesterday = DateTime.now().minusDays(1).withTimeAtStartOfDay();

	/**
	 * Every ping is written with 5 completed into the daily index of its own time, so yesterday's
	 * pings and today's land in different indexes.
	 */
	static void ping(DateTime time, String username, int lost, int avgtime) {
		esClient.index("wasu-ping-" + time.toString("yyyyMMdd"), "ping", null, null, Map.of("username", username,
				"ip", "127.0.0.1", "completed", 5, "lost", lost, "avgtime", avgtime, "accesstime", time.toDate()));
	}

	/**
	 * Returns the first hit, or null when nothing matches, which lets a test assert that a
	 * document was not written.
	 */
	static Map<String, Object> statOf(String index, String field, Object value) {
		SearchHit[] hits = node.client().prepareSearch(index).setQuery(QueryBuilders.termQuery(field, value)).get()
				.getHits().getHits();
		return hits.length == 0 ? null : hits[0].getSource();
	}

	@Before
	public void setUp() throws Exception {
		newUserIndex();
		esClient.deleteIndex("wasu-ping-*");
		esClient.deleteIndex("wasu-stat-*");
		for (int i = 1; i <= 3; i++) {
			// The three users share rid1 to rid3 and differ only in rid4 (1111 to 1113), so each
			// rid4 region holds one user.
			addUser("user" + i, "127.0.0." + i, "rid1", 1, "rid2", 11, "rid3", 111, "rid4", 1110 + i);
		}
		ping(yesterday.plusHours(3), "user1", 0, 10);
		ping(yesterday.plusHours(5), "user1", 1, 30);
		ping(yesterday.plusHours(6), "user1", 0, 150);
		ping(yesterday.plusHours(7), "user2", 2, 20);
		ping(yesterday.plusHours(8), "user3", 0, 0);
		// in the last window of the hour mode and in the day of its end, the ping index it reads
		ping(DateTime.now().withSecondOfMinute(0).minusSeconds(30), "user2", 0, 40);
		node.refresh();
	}

	@Test
	public void dayRollsYesterdaysPingsIntoRegionAndUserStats() {
		PingCount.main(new String[0]);
		node.refresh();
		Map<String, Object> region = statOf("wasu-stat-region-dd-" + yesterday.toString("yyyy-MM"), "rid4", 1111);
		// The expected delay 20 is the mean of user1's 10 and 30, so the 150 ms ping is left out
		// of it.
		assertEquals(20.0, region.get("delay"));
		// lost 0 and 1 of 5 completed: rates 0 and 0.2
		assertEquals(10.0, region.get("lost"));
		assertEquals(86.0, region.get("score"));
		assertEquals(0.0, region.get("user_pct"));
		Map<String, Object> user = statOf("wasu-stat-user-dd-" + yesterday.toString("yyyyMM"), "username", "user1");
		// test_num counts all three of user1's pings, including the one left out of the delay.
		assertEquals(3, user.get("test_num"));
		assertEquals(1111, user.get("rid4"));
		// user2's single ping lost 2 of 5, which gives 40.
		assertEquals(40.0, statOf("wasu-stat-user-dd-" + yesterday.toString("yyyyMM"), "username", "user2").get("lost"));
		// accesstime is expected at yesterday 11:59 (start of day plus 719 minutes), not at the
		// time of any ping.
		assertEquals(new DateTime(yesterday.plusMinutes(719)).toDate(), new Date(
				new DateTime(user.get("accesstime")).getMillis()));
		// only invalid delays: delay 100, not written
		assertEquals(null, statOf("wasu-stat-region-dd-" + yesterday.toString("yyyy-MM"), "rid4", 1113));
		// Only user1 and user2 get yesterday's user documents, because user3's single ping is
		// dropped.
		assertEquals(2, count("wasu-stat-user-dd-" + yesterday.toString("yyyyMM"), "user"));
	}

	@Test
	public void hourRollsTheLastMinutesOfCountProperties() throws Exception {
		File file = new File("/data/tool/count.properties");
		file.getParentFile().mkdirs();
		// The hour mode reads this fixed absolute path, and pingCount=30 sets a 30-minute window.
		Files.writeString(file.toPath(), "pingCount=30\n");
		PingCount.main(new String[] { "hour" });
		node.refresh();
		// The index is dated 30 minutes back, at the start of the window.
		Map<String, Object> user = statOf("wasu-stat-user-hh-" + DateTime.now().minusMinutes(30).toString("yyyyMMdd"),
				"username", "user2");
		// Only the ping 30 seconds before the current minute falls in the window, so there is one
		// test with delay 40.
		assertEquals(40.0, user.get("delay"));
		assertEquals(1, user.get("test_num"));
		assertEquals(1, count("wasu-stat-region-hh-*", "region"));
	}
}
