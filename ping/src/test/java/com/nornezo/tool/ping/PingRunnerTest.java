/*
 * Tests the ping runner against an in-process ZooKeeper and the shared test Elasticsearch node.
 * Class setup seeds a region node and a period node. Before each test the user index is rebuilt
 * and today's ping index is cleared. The tests then run the loader in a thread, run the runner's
 * "all" mode in a child JVM, or check the stats arithmetic directly.
 */
package com.nornezo.tool.ping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nornezo.tool.es.EsInit;
import com.nornezo.tool.es.EsTestBase;
import com.nornezo.tool.es.EsTool;

import java.io.File;
import java.net.InetAddress;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.stealthcopter.networktools.ping.PingStats;

/**
 * ZooKeeper (curator TestingServer) on the port of the test ping.properties.
 */
public class PingRunnerTest extends EsTestBase {

	static TestingServer zookeeper;
	static CuratorFramework zk;
	/**
	 * Computed once at class load from today's date, and every test counts documents in this daily
	 * index.
	 */
	static String pingIndex = "wasu-ping-" + DateTime.now().toString("yyyyMMdd");

	@BeforeClass
	public static void startZookeeper() throws Exception {
		zookeeper = new TestingServer(2191);
		zk = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100));
		zk.start();
		zk.create().creatingParentsIfNeeded().forPath("/broadband/pin/region/127.0.0.1", "12,13".getBytes());
		zk.create().forPath("/broadband/pin/period", "1".getBytes());
	}

	@AfterClass
	public static void stopZookeeper() throws Exception {
		// The client is closed before the server so it does not keep reconnecting to a stopped
		// ZooKeeper.
		zk.close();
		zookeeper.close();
	}

	@Before
	public void setUp() throws Exception {
		newUserIndex();
		esClient.deleteIndex(pingIndex);
		addUser("u1", "127.0.0.1", "rid1", 1, "rid2", 12);
		addUser("u2", "127.0.0.2", "rid1", 1, "rid2", 14);
		addUser("u3", "127.0.0.3", "rid1", 1, "rid2", 13, "status", "off");
		// The refresh makes the three users searchable before the runner looks them up.
		node.refresh();
	}

	@Test
	public void periodicPingsLinkedRegionsAndStopsOnTerm() throws Exception {
		PingLoader loader = new PingLoader();
		Thread runner = new Thread(loader::start);
		runner.start();
		// Polls once a second, for at most 60 seconds, until the first ping document appears.
		for (int i = 0; i < 60 && count(pingIndex, "ping") == 0; i++) {
			EsTool.sleep(1000);
		}
		// Exactly one ping is expected: u1 matches region 12, u2's rid2 14 is not listed, and u3
		// is off.
		assertEquals(1, count(pingIndex, "ping"));
		assertNotNull(zk.checkExists().forPath("/broadband/pin/online/127.0.0.1"));
		// The single ping document is expected to report 3 completed requests.
		assertEquals(3, node.client().prepareSearch(pingIndex).get().getHits().getAt(0).getSource().get("completed"));

		// Sends SIGTERM to this test's own process through the kill command, then waits up to 30
		// seconds for the runner thread to end and its online node to disappear.
		new ProcessBuilder("kill", "-TERM", String.valueOf(ProcessHandle.current().pid())).start().waitFor();
		runner.join(30000);
		assertTrue(!runner.isAlive());
		assertNull(zk.checkExists().forPath("/broadband/pin/online/127.0.0.1"));
	}

	@Test
	public void allPingsEveryOnlineUserWithRid1AndExits() throws Exception {
		// Runs in a child JVM with the same classpath so the exit code of main can be checked, and
		// inheritIO shows its output in the test log.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), PingRunner.class.getName(), "all").inheritIO().start();
		assertEquals(0, process.waitFor());
		// u1 and u2 both have rid1 1 and no off status, while u3 is off, which gives two pings.
		assertEquals(2, count(pingIndex, "ping"));
	}

	@Test
	public void statsAverageOnlyAnsweredPings() throws Exception {
		// With two of five lost, the lost percent is 40, and the expected average is 10 ms.
		PingStats stats = new PingStats(InetAddress.getLoopbackAddress(), 5, 2, 30f, 8f, 12f);
		assertEquals(10, stats.getAverageTimeTakenMillis());
		assertEquals(40.0, stats.getLostPercent(), 0.001);
		// When all three requests are lost, the average is expected to be 0.
		assertEquals(0, new PingStats(InetAddress.getLoopbackAddress(), 3, 3, 0f, 0f, 0f).getAverageTimeTakenMillis());
	}
}
