/*
 * Tests EsRegionStat on samples of 10 packets each. It checks which samples count as valid, how
 * delay and loss are averaged and rounded, the share of failing users and the region alarm. It
 * also checks that an EsRegionTree2 whose child points back to its root still prints.
 */
package com.nornezo.tool.es.radius.dataobj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

public class EsRegionStatTest {

	/** A ping of 10 packets, lost of them unanswered. */
	static void add(EsRegionStat stat, String username, int lost, double avgtime) {
		stat.addStat(Map.of("username", username, "completed", 10, "lost", lost, "avgtime", avgtime));
	}

	@Test
	public void delaysOutsideZeroToHundredCountAsTestsOnly() {
		EsRegionStat stat = new EsRegionStat();
		add(stat, "a", 1, 10);
		add(stat, "a", 3, 30);
		add(stat, "a", 10, 100);
		add(stat, "b", 10, 0);
		// a's valid samples are 10 ms with 1 lost and 30 ms with 3 lost, giving delay 20 and lost
		// (10% + 30%) / 2 = 20. The 100 ms sample and b's 0 ms sample count only as tests, so a
		// has 3 tests. With one failing user out of two, user_pct is 50.
		Map<String, Object> map = stat.count(60).toMap();
		assertEquals(20.0, map.get("delay"));
		assertEquals(20.0, map.get("lost"));
		assertEquals(3L, stat.getTestUser().get("a").toMap().get("test_num"));
		// b has no valid sample: delay and lost 100, score 0, a failing user
		assertEquals(0.0, stat.getTestUser().get("b").toMap().get("score"));
		assertEquals(50.0, map.get("user_pct"));
		assertEquals(0.0, ((Number) map.get("region_pct")).doubleValue(), 0);
	}

	@Test
	public void threeFailingUsersRaiseTheRegionAlarm() {
		EsRegionStat stat = new EsRegionStat();
		add(stat, "a", 0, 10);
		for (String user : new String[] { "b", "c", "d" }) {
			add(stat, user, 9, 90);
		}
		Map<String, Object> map = stat.count(60).toMap();
		// b, c and d each lose 9 of 10 at 90 ms and fail, so 3 of 4 users give 75, and three
		// failing users set region_pct to 100.
		assertEquals(3L, stat.getFailUserNum());
		assertEquals(75.0, map.get("user_pct"));
		assertEquals(100.0, map.get("region_pct"));
	}

	@Test
	public void averagedRatesKeepTheirTwoDecimals() {
		EsRegionStat stat = new EsRegionStat();
		add(stat, "a", 0, 10);
		add(stat, "b", 2, 10);
		add(stat, "c", 4, 10);
		// 0.0 + 0.2 + 0.4 is 0.6000000000000001 in binary
		assertEquals(20.0, stat.count(60).toMap().get("lost"));
	}

	@Test
	public void aRegionTreePrintsWithoutLoopingThroughItsParent() {
		EsRegionTree2 root = EsRegionTree2.createRoot();
		// The child keeps a reference back to root, so printing must not follow that parent link.
		root.put("R1", new EsRegionTree2("region1", "R1", root));
		assertTrue(root.toString().contains("name=R1"));
	}
}
