/*
 * Starts the shared in-process Elasticsearch node once and keeps one static EsClient for every
 * subclass. Its helpers recreate the user index, add users with default fields and count documents
 * after a refresh.
 */
package com.nornezo.tool.es;

import com.google.common.collect.ImmutableMap;
import com.nornezo.tool.stub.EsNode;

import java.util.Map;

import org.junit.BeforeClass;

/**
 * Starts the in-process Elasticsearch node named by the test es.properties.
 */
public abstract class EsTestBase {

	protected static EsNode node;
	protected static EsClient esClient;

	@BeforeClass
	public static void startNode() throws Exception {
		node = EsNode.startOnce("wasu-es-test", 9390);
		// Static, so later test classes reuse the client made by the first one.
		if (esClient == null) {
			esClient = new EsClient();
		}
	}

	/** Deletes the index if present and creates wasu-user as EsInit does. */
	protected static void newUserIndex() throws Exception {
		esClient.deleteIndex(EsInit.index);
		EsInit.creatIndex(esClient);
	}

	protected static void addUser(String username, String ip, Object... more) {
		// Each user gets region1 R1 and status on by default. A mutable copy is made so that the
		// extra key/value pairs in more can add fields or override these; a trailing odd element
		// is ignored.
		Map<String, Object> map = new java.util.HashMap<>(ImmutableMap.of("username", username, "ip", ip,
				"region1", "R1", "status", "on"));
		for (int i = 0; i + 1 < more.length; i += 2) {
			map.put((String) more[i], more[i + 1]);
		}
		esClient.index(EsInit.index, EsInit.typeUser, username, null, map);
	}

	protected static long count(String index, String type) {
		// Refreshes first so that writes made just before the count are visible.
		node.refresh();
		return node.client().prepareSearch(index).setTypes(type).setSize(0).get().getHits().getTotalHits();
	}
}
