/*
 * Reads the user type of wasu-user page by page and queues each hit, or pings generated from it,
 * as write tasks for test data, and also deletes the user or ping type after a console
 * confirmation. The constructor opens the client from es.properties and starts a batch-index task
 * manager. Each add method sends hits to the manager through addTask and checks isRunning to let
 * queued work drain. When the scroll ends, the listener calls destroy, which shuts down both the
 * manager and the client, so an instance serves one scroll.
 */
package com.nornezo.tool.es;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.RandomUtils;
import org.elasticsearch.common.UUIDs;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsDataMover {

	private static final Logger log = LoggerFactory.getLogger(EsDataMover.class);

	EsClient esClient = null;
	String fromIndex = "wasu-user";
	String index = "wasu-user";
	String typeUser = "user";
	String typePing = "ping";
	/**
	 * Page size for both scrolls; addTestPing halves it to 500 users per page, and the deletes
	 * pass it on to deleteByQuerySync.
	 */
	int searchScrollSize = 1000;
	EsTaskManager esManager = null;

	public EsDataMover() {
		esClient = new EsClient("es.properties");
		// The manager starts on index wasu-user with type user; each add method retargets it with
		// setType before queuing anything.
		esManager = EsTaskManager.build(esClient, "wasu-user", "user").setOpType(EsOpType.BATCH_INDEX).start();
	}

	public void createIndex() {
		try {
			EsInit.creatIndex(esClient);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void addTestUser() {
		esManager.setType("user");
		// the listener returns true to keep scrolling; scroll state stays in
		// the calling thread
		// Shared across pages, so with pages of 1000 hits the wait below runs after every fifth
		// page.
		AtomicLong count = new AtomicLong();
		EsSearchScrollListener listener = new EsSearchScrollListener() {
			@Override
			public boolean load(SearchHits hits) {
				for (SearchHit hit : hits.getHits()) {
					Map<String, Object> map = hit.getSource();
					count.incrementAndGet();
					esManager.addTask((String) map.get("username"), map, null);
				}

				// wait for the task manager while it is still running
				boolean sleep = (count.get() % 5000L) == 0;
				while (sleep && esManager.isRunning()) {
					EsTool.sleep(500);
				}
				log.info("add task count:" + count.get());
				return true;
			}

			@Override
			public void end(long totalHits) {
				log.info("searchScroll totalHits:" + totalHits);
				destroy();
			}
		};
		esClient.searchScroll(fromIndex, typeUser, searchScrollSize, listener);
	}

	public void addTestPing() {
		esManager.setType("ping");
		AtomicLong count = new AtomicLong();
		EsSearchScrollListener listener = new EsSearchScrollListener() {
			@Override
			public boolean load(SearchHits hits) {
				for (SearchHit hit : hits.getHits()) {
					Map<String, Object> map = hit.getSource();
					// One map is built per user, and that same instance is queued 200 to 299 times
					// under fresh base64 UUID ids, passing the username where addTestUser passes
					// null; 500 users per page therefore queue roughly 100,000 to 149,500 tasks.
					Map<String, Object> pingMap = buildTestPing((String) map.get("username"),
							MapUtils.getString(map, "ip", "127.0.0.1"));
					int size = RandomUtils.nextInt(200, 300);
					for (int i = 0; i < size; i++) {
						count.incrementAndGet();
						esManager.addTask(UUIDs.base64UUID(), pingMap, (String) pingMap.get("username"));
					}
				}
				// Unlike addTestUser, this waits after every page, until the manager no longer
				// reports running.
				while (esManager.isRunning()) {
					EsTool.sleep(500);
				}
				log.info("add task count:" + count.get());
				return true;
			}

			@Override
			public void end(long totalHits) {
				log.info("searchScroll totalHits:" + totalHits);
				destroy();
			}
		};
		esClient.searchScroll(fromIndex, typeUser, searchScrollSize / 2, listener);
	}

	public void deleteUser() {
		log.error("confirm delete? enter 'y' to continue, else to stop");
		Scanner scanner = new Scanner(System.in);
		// Only a first token of y, in either case, triggers the delete; any other token or end of
		// input leaves the index as it is.
		if (scanner.hasNext()) {
			String input = scanner.next();
			if ("y".equalsIgnoreCase(input))
				esClient.deleteByQuerySync(index, typeUser, searchScrollSize);
		}
	}

	public void deletePing() {
		log.error("confirm delete? enter 'y' to continue, else to stop");
		Scanner scanner = new Scanner(System.in);
		if (scanner.hasNext()) {
			String input = scanner.next();
			if ("y".equalsIgnoreCase(input))
				esClient.deleteByQuerySync(index, typePing, searchScrollSize);
		}

	}

	public void destroy() {
		if (esManager != null)
			esManager.destory();
		if (esClient != null)
			esClient.destroy();
	}

	/**
	 * Fixed ping figures for test data: only lost varies, from 0 to 4 of the 5 completed, and
	 * accesstime is the moment of the call.
	 */
	public Map<String, Object> buildTestPing(String username, String ip) {
		Map<String, Object> pingMap = Maps.newHashMap();
		pingMap.put("username", username);
		pingMap.put("ip", ip);
		pingMap.put("completed", 5);
		pingMap.put("lost", RandomUtils.nextInt(0, 5));
		pingMap.put("mintime", 6);
		pingMap.put("maxtime", 10);
		pingMap.put("avgtime", 8);
		pingMap.put("accesstime", new Date());
		return pingMap;
	}

	public static void main(String[] args) {
		EsDataMover mover = new EsDataMover();
		mover.createIndex();
		mover.destroy();
	}
}
