/*
 * Tests two jobs against the shared Elasticsearch node and the vi_sub_subp table named by
 * boss-db.properties. The first job copies table rows into user documents, and the second builds
 * region documents from the users' region fields. Before each test, setUp recreates the user
 * index, drops the region index and refills the table with four rows, one of which has an empty
 * username. The sync test runs BossRunner and checks the fields it copied. The region test indexes
 * users directly and runs BossRegionRunner twice, so a second run that adds nothing shows that
 * regions are created only once.
 */
package com.nornezo.tool.boss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.nornezo.tool.common.util.FileUtils;
import com.nornezo.tool.es.EsTestBase;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

/**
 * Needs the MariaDB stand-in (stubs/boss/vi_sub_subp.sql) that .ci/run starts.
 */
public class BossRunnerTest extends EsTestBase {

	@Before
	public void setUp() throws Exception {
		newUserIndex();
		esClient.deleteIndex("wasu-region");
		Properties props = FileUtils.loadProperties("boss-db.properties", true);
		try (Connection conn = DriverManager.getConnection(props.getProperty("jdbcUrl"),
				props.getProperty("username"), props.getProperty("password"))) {
			conn.createStatement().execute("DELETE FROM vi_sub_subp");
			PreparedStatement insert = conn.prepareStatement("INSERT INTO vi_sub_subp VALUES (?,?,?,?,?,?,?,?)");
			// Each row holds username, city, district, street and community; the fourth has an
			// empty username, so three of the four rows count as having one.
			String[][] rows = { { "a1", "CityA", "DistA", "StreetA", "CommA1" }, { "a2", "CityA", "DistA", "StreetA", "CommA2" },
					{ "b1", "CityB", "DistB", "StreetB", "CommB1" }, { "", "CityB", "DistB", "StreetB", "CommB9" } };
			for (String[] row : rows) {
				for (int i = 0; i < 8; i++) {
					// For i=0 the username goes to column 1; for i=2..5 row[1..4] fill columns 3
					// to 6; columns 2, 7 and 8 get the filler values "x1", "x6" and "x7".
					insert.setString(i + 1, i == 0 ? row[0] : i >= 2 && i <= 5 ? row[i - 1] : "x" + i);
				}
				insert.execute();
			}
		}
	}

	/**
	 * Reads the user's rid{level} field as a Number, so an int and a long stored value both work.
	 */
	static long rid(String username, int level) {
		return ((Number) esClient.get("wasu-user", "user", username).getSource().get("rid" + level)).longValue();
	}

	@Test
	public void syncCopiesRowsWithAUsername() {
		BossRunner.main(new String[0]);
		assertEquals(3, count("wasu-user", "user"));
		Map<String, Object> a1 = esClient.get("wasu-user", "user", "a1").getSource();
		assertEquals("CityA", a1.get("region1"));
		assertEquals("CommA1", a1.get("region4"));
	}

	@Test
	public void regionBuildCreatesMissingRegionsOnce() {
		addUser("a1", "127.0.0.1", "region2", "DistA", "region3", "StreetA", "region4", "CommA1");
		addUser("a2", "127.0.0.2", "region2", "DistA", "region3", "StreetA", "region4", "CommA2");
		addUser("b1", "127.0.0.3", "region1", "R2", "region2", "DistB", "region3", "StreetB", "region4", "CommB1");
		node.refresh();
		BossRegionRunner.main(new String[0]);
		// Nine distinct names: R1 and R2, DistA and DistB, StreetA and StreetB, and CommA1, CommA2
		// and CommB1. R1 comes from addUser's default region1.
		assertEquals(9, count("wasu-region", "region"));
		// a1 and a2 share district and street, so they must get the same level-3 id, but their
		// communities differ.
		assertEquals(rid("a1", 3), rid("a2", 3));
		assertFalse(rid("a1", 4) == rid("a2", 4));
		assertEquals(4, ((Number) esClient.get("wasu-region", "region", rid("b1", 4) + "").getSource().get("level")).intValue());

		// The second run sees the same users and must not add any region.
		BossRegionRunner.main(new String[0]);
		assertEquals(9, count("wasu-region", "region"));
	}
}
