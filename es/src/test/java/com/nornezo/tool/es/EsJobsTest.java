/*
 * Tests the Elasticsearch jobs against the shared node, each test starting from a freshly created
 * user index. The tests cover index creation, the data mover, the user move from a second cluster,
 * the user loader, the user cache and the batching task manager. Writes go through esClient, while
 * counts and mappings are read through the node's own client after a refresh.
 */
package com.nornezo.tool.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.nornezo.tool.es.cache.EsUserCache;
import com.nornezo.tool.es.radius.EsUserLoader;
import com.nornezo.tool.es.radius.EsUserMoveRunner;
import com.nornezo.tool.es.radius.dataobj.EsUser;
import com.nornezo.tool.stub.EsNode;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class EsJobsTest extends EsTestBase {

	@Before
	public void setUp() throws Exception {
		newUserIndex();
	}

	@Test
	public void initCreatesUserIndexWithMappingAndAlias() {
		// The alias is checked as well as the index itself.
		assertTrue(esClient.isExistsIndnx("wasu-user_alias"));
		// The mapping is read straight from the node's admin API rather than through EsClient.
		Map<String, Object> props = node.client().admin().indices().prepareGetMappings("wasu-user").get()
				.getMappings().get("wasu-user").get("user").getSourceAsMap();
		assertEquals("keyword", ((Map<?, ?>) ((Map<?, ?>) props.get("properties")).get("username")).get("type"));
	}

	@Test
	public void dataMoverCopiesUsersAndAddsTestPings() {
		addUser("u1", "127.0.0.1");
		addUser("u2", "127.0.0.2");
		node.refresh();
		// After addTestUser the index holds exactly the two users added above.
		new EsDataMover().addTestUser();
		assertEquals(2, count("wasu-user", "user"));

		new EsDataMover().addTestPing();
		long pings = count("wasu-user", "ping");
		assertTrue("pings: " + pings, pings >= 400 && pings < 600);
	}

	@Test
	public void userMoveRunnerCopiesFromSourceCluster() throws Exception {
		// A second node with its own cluster name and port acts as the source cluster.
		EsNode src = EsNode.startOnce("wasu-es-src-test", 9391);
		src.client().prepareIndex("wasu-user", "user", "s1").setSource("username", "s1", "ip", "127.0.0.9").get();
		src.refresh();

		EsUserMoveRunner.main(new String[0]);
		// The target index was recreated in setUp, so the one document found here must have come
		// from the source.
		assertEquals(1, count("wasu-user", "user"));
		assertEquals("127.0.0.9", esClient.get("wasu-user", "user", "s1").getSource().get("ip"));
	}

	@Test
	public void userLoaderKeepsUsersWithIpAndRegion() {
		addUser("u1", "127.0.0.1");
		// Indexed without addUser, so this user has no region1 field.
		esClient.index("wasu-user", "user", "noregion", null, Map.of("username", "noregion", "ip", "127.0.0.3"));
		node.refresh();
		EsUserLoader.load();
		// Waits for the load to finish before the assertions read its results.
		EsUserLoader.waitWhileRunning();
		assertEquals("127.0.0.1", EsUserLoader.get("u1").getIp());
		assertEquals(null, EsUserLoader.get("noregion"));
	}

	@Test
	public void userCacheFetchesFromIndex() {
		addUser("u1", "127.0.0.1", "rid1", 7);
		EsUserCache cache = new EsUserCache(esClient);
		EsUser user = cache.get("u1");
		assertEquals(7, user.getRid1());
		// A missing user comes back as an EsUser whose username is null, not as null.
		assertEquals(null, cache.get("missing").getUsername());
	}

	@Test
	public void taskManagerUpdateOrIndexMergesFields() {
		addUser("u1", "127.0.0.1");
		EsTaskManager manager = EsTaskManager.build(esClient, "wasu-user", "user")
				.setOpType(EsOpType.BATCH_UPDATE_INDEX).setFrequency(100).start();
		// u1 gets only its status changed and keeps its ip; u9 does not exist yet and is indexed
		// as new, which gives two users.
		manager.addTask("u1", Map.of("status", "off"));
		manager.addTask("u9", Map.of("username", "u9"));
		// Flushes the queued tasks while leaving the shared esClient open for the other tests.
		manager.destoryWithoutEsClient();
		Map<String, Object> u1 = esClient.get("wasu-user", "user", "u1").getSource();
		assertEquals("off", u1.get("status"));
		assertEquals("127.0.0.1", u1.get("ip"));
		assertEquals(2, count("wasu-user", "user"));
	}

	/**
	 * The timeout turns a hang in start or shutdown into a failure.
	 */
	@Test(timeout = 60000)
	public void taskManagerWritesASingleDocumentBesideTheQueue() {
		EsTaskManager manager = EsTaskManager.build(esClient, "wasu-user", "user").setFrequency(100).start();
		manager.addTask2("u7", Map.of("username", "u7"), null);
		manager.addTask("u8", Map.of("username", "u8"));
		manager.destoryWithoutEsClient();
		assertEquals(2, count("wasu-user", "user"));
		// The assertion requires get() to return 0 once the direct write and the queued one have
		// both finished.
		assertEquals(0, manager.get());
	}
}
