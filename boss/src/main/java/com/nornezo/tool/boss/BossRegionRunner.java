/*
 * Assigns each user in the user index the ids of its four region levels, creating any missing
 * regions in the region index. start creates the region index with its mapping and scrolls all
 * regions into a tree under root. It then scrolls users that have region1, resolving or creating
 * each user's path, and finally destroys the runner. State shared across these steps: seq holds
 * the highest region id, allRegions maps id to node, and count is a progress counter that each
 * scroll resets at its end. Region documents and user updates go through two separate task
 * managers.
 */
package com.nornezo.tool.boss;

import com.google.common.collect.Maps;
import com.nornezo.tool.es.EsClient;
import com.nornezo.tool.es.EsMapping;
import com.nornezo.tool.es.EsOpType;
import com.nornezo.tool.es.EsQuery;
import com.nornezo.tool.es.EsSearchScrollListener;
import com.nornezo.tool.es.EsTaskBase;
import com.nornezo.tool.es.EsTaskManager;
import com.nornezo.tool.es.EsTool;
import com.nornezo.tool.es.radius.EsRegionKey;
import com.nornezo.tool.es.radius.dataobj.EsRegionTree;
import com.nornezo.tool.es.radius.dataobj.EsUser;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.metrics.max.InternalMax;
import org.elasticsearch.search.aggregations.metrics.max.MaxAggregationBuilder;

@Slf4j
public class BossRegionRunner extends EsTaskBase{
	
	/**
	 * esManager writes whole region documents, while esUserManager sends partial updates of the
	 * rid fields to user documents.
	 */
	EsTaskManager esManager = null;
	EsTaskManager esUserManager = null;
	
	/**
	 * New region ids come from ++seq, so they follow the largest existing id; if ids reach 120,
	 * new regions get 121, 122 and so on.
	 */
	long seq = 0;
	AtomicLong count = new AtomicLong();
	EsRegionTree root = EsRegionTree.createRoot();
	/**
	 * Lets addTask walk from a level-4 region up through its parents by id.
	 */
	Map<Long, EsRegionTree> allRegions = Maps.newHashMap();
	
	public BossRegionRunner(){
		super(new EsClient());
		esManager = EsTaskManager.build(esClient, "wasu-region", "region")
				.setFrequency(2000)
				.setOpType(EsOpType.BATCH_INDEX)
				.start();
		
		esUserManager = EsTaskManager.build(esClient, "wasu-user", "user")
				.setFrequency(2000)
				.setOpType(EsOpType.BATCH_UPDATE_INDEX)
				.start();
	}
	
	public void start(){
		createIndex();
		// The tree and seq must be loaded before users are scanned, because countItem looks up
		// root and numbers new regions from seq.
		buildRegionTree();
		searchUserAndBuildRegion();
		// The runner destroys itself at the end, so start can run only once per instance.
		destroy();
	}
	
	private void buildRegionTree(){
		EsQuery esQuery = new EsQuery(QueryBuilders.matchAllQuery());
		esQuery.setTimeout(10000);
		
		// Children are grouped by parent id and then by name, so a second region with the same
		// name under the same parent replaces the first.
		final Map<Long, Map<String, EsRegionTree>> childMap = Maps.newHashMap(); //find by parent id
		EsSearchScrollListener searchListener = new EsSearchScrollListener(){
			@Override
			public boolean load(SearchHits hits) {
				for (SearchHit hit : hits.getHits()) {
					count.incrementAndGet();
					EsRegionTree region = EsRegionTree.build(hit.getSource());
					allRegions.put(region.getId(), region);
					
					long parentId = region.getParentId();
					if(childMap.containsKey(parentId)){
						childMap.get(parentId).put(region.getName(), region);
					}else{
						Map<String, EsRegionTree> map = Maps.newHashMap();
						map.put(region.getName(), region);
						childMap.put(parentId, map);
					}
					
					if(seq < region.getId()){
						seq = region.getId();
					}
				}
				log.info("load region count:" + count.get());
				return true;
			}
			
			public void end(long totalHits){
				log.info("buildRegionTree end, totalHits:" + totalHits);
				count.set(0);
				// childMap is complete only once all pages have loaded, so the tree is assembled
				// from it here rather than per page.
				EsRegionTree.loopNode(root, childMap);
			}
		};
		// Pages of 5000 hits go to load.
		esClient.searchScroll("wasu-region", "region", 5000, searchListener, esQuery);
	}
	
	private void searchUserAndBuildRegion(){
		EsQuery esQuery = new EsQuery(QueryBuilders
				.boolQuery()
				.must(QueryBuilders.existsQuery("region1")));
		esQuery.setTimeout(10000);
		
		// Paired with decrementAndGet in countEnd, which runs from end once the user scroll
		// finishes.
		incrementAndGet();
		EsSearchScrollListener searchListener = new EsSearchScrollListener(){
			@Override
			public boolean load(SearchHits hits) {
				for (SearchHit hit : hits.getHits()) {
					count.incrementAndGet();
					countItem(hit);
				}
				log.info("load user count:" + count.get());
				return true;
			}
			
			public void end(long totalHits){
				log.info("searchUserAndBuildRegion end, totalHits:" + totalHits);
				count.set(0);
				countEnd();
			}
		};
		
		esClient.searchScroll("wasu-user", "user", 5000, searchListener, esQuery);
	}
	
	private void countItem(SearchHit hit) {
		EsUser user = EsUser.build(hit.getSource());
		// A user with a positive rid4 already has its region ids and is left unchanged.
		if(user.getRid4() > 0) return; //already loaded
		
		EsRegionKey regionKey = new EsRegionKey(user);
		EsRegionTree region = root.lookup(regionKey);
		// A positive id means the whole path already exists, so the user just gets that id.
		if(region.getId() > 0) {
			addTask(user.getUsername(), region.getId());
			return;
		}
		
		// Otherwise the found node is new: it gets the next id and is saved before its missing
		// descendants.
		long id = ++seq;
		saveRegion(id, region.getName(), region.getParentId(), region.getLevel());
		region.setId(id);
		allRegions.put(id, region);
		//the new region is missing its lower levels: create them down to region4
		long level = region.getLevel();
		// Example: a level-2 node with id 0 and seq at 120 gets 121, its region3 child 122 and its
		// region4 child 123, and the user gets 123. A node at level 4 creates no children and
		// keeps its own id.
		if(level == 1){
			
			id = ++seq;
			saveRegion(id, regionKey.getRegion2(), region.getId(), 2);
			EsRegionTree region2 = region.put(id, regionKey.getRegion2());
			allRegions.put(id, region2);
			
			id = ++seq;
			saveRegion(id, regionKey.getRegion3(), region2.getId(), 3);
			EsRegionTree region3 = region2.put(id, regionKey.getRegion3());
			allRegions.put(id, region3);

			id = ++seq;
			saveRegion(id, regionKey.getRegion4(), region3.getId(), 4);
			EsRegionTree region4 = region3.put(id, regionKey.getRegion4());
			allRegions.put(id, region4);
			
		} else if(level == 2){
			
			id = ++seq;
			saveRegion(id, regionKey.getRegion3(), region.getId(), 3);
			EsRegionTree region3 = region.put(id, regionKey.getRegion3());
			allRegions.put(id, region3);

			id = ++seq;
			saveRegion(id, regionKey.getRegion4(), region3.getId(), 4);
			EsRegionTree region4 = region3.put(id, regionKey.getRegion4());
			allRegions.put(id, region4);
			
		} else if(level == 3){
			id = ++seq;
			saveRegion(id, regionKey.getRegion4(), region.getId(), 4);
			EsRegionTree region4 = region.put(id, regionKey.getRegion4());
			allRegions.put(id, region4);
		}
		
		// id now holds the last id created, which is the level-4 region.
		addTask(user.getUsername(), id);
	}
	
	/**
	 * Walks three parent links through allRegions. For rid4 57 with parent 12, whose parent is 3,
	 * whose parent is 1, the result is rid3 12, rid2 3, rid1 1. If any link is missing from
	 * allRegions, the user is not updated.
	 */
	private void addTask(String username, long rid4) {
		long rid3 = 0;
		long rid2 = 0;
		long rid1 = 0;
		EsRegionTree region = allRegions.get(rid4);
		if(region == null) return;
		
		rid3 = region.getParentId();
		region = allRegions.get(rid3);
		if(region == null) return;
		
		rid2 = region.getParentId();
		region = allRegions.get(rid2);
		if(region == null) return;
		
		rid1 = region.getParentId();

		Map<String, Object> map = Maps.newHashMap();
		map.put("rid4", rid4);
		map.put("rid3", rid3);
		map.put("rid2", rid2);
		map.put("rid1", rid1);
		// Only the four rid fields are sent, keyed by username.
		esUserManager.addTask(username, map);
	}

	private void countEnd(){
		decrementAndGet();
	}
	
	/**
	 * The mapping is read from regionMapping.json; an IOException is logged and gives false. start
	 * ignores the return value.
	 */
	private boolean createIndex(){
		try {
			EsMapping region = new EsMapping("region", EsTool.readFileToString("regionMapping.json"));
			return esClient.indexWithMapping("wasu-region", region);
		} catch (IOException e) {
			log.error("createIndex error,index:region", e);
		}
		return false;
	}
	
	private void saveRegion(long id, String name, long parentId, long level){
		Map<String, Object> map = Maps.newHashMap();
		map.put("id", id);
		map.put("name", name);
		map.put("parent_id", parentId);
		map.put("level", level);
		// The numeric id, as a string, is the document id.
		esManager.addTask(id + "", map);
	}
	
	@Override
	public void destroy(){
		// Both managers are stopped before the base class's own destroy runs.
		if(esManager != null) esManager.destoryWithoutEsClient();
		if(esUserManager != null) esUserManager.destoryWithoutEsClient();
		super.destroy();
		log.warn("destory success");
	}
	
	/**
	 * Sets seq from the max aggregation on the id field, truncating the double result to long. If
	 * the response does not exist per EsTool.exist, seq is unchanged.
	 */
	private void buildMaxSeq(){
		EsQuery esQuery = new EsQuery(QueryBuilders.matchAllQuery());
		MaxAggregationBuilder agg = AggregationBuilders.max("maxId").field("id");
		SearchResponse resp = esClient.searchByAggs("wasu-region", "region", esQuery, agg);
		if(!EsTool.exist(resp)) return;
		InternalMax max = (InternalMax) resp.getAggregations().get("maxId");
		seq = (long) max.getValue();
	}
	
	public static void main(String[] args) {
		BossRegionRunner runner = new BossRegionRunner();
		runner.start();
	}

}
