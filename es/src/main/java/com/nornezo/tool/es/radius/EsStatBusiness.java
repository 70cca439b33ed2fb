/*
 * Runs Elasticsearch searches and aggregations over the ping, user and region indices and turns
 * the results into view objects for quality, trend, top and online-user statistics. Construction
 * scrolls every region document into allRegions and then derives allChildRegions from that map, so
 * later name lookups and parent walks read memory instead of the index. Most public queries put an
 * accesstime range into a bool query on the caller's EsQuery, choose index names from the date
 * range, send aggregations through EsClient, and page through the returned terms buckets. User
 * details are joined afterwards through batched username lookups on the user index. Many methods
 * overwrite the query, page size or timeout of the EsQuery they receive.
 */
package com.nornezo.tool.es.radius;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Function;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.nornezo.tool.es.EsClient;
import com.nornezo.tool.es.EsConstant;
import com.nornezo.tool.es.EsInfo;
import com.nornezo.tool.es.EsInit;
import com.nornezo.tool.es.EsQuery;
import com.nornezo.tool.es.EsSearchScrollListener;
import com.nornezo.tool.es.cache.EsUserCache;
import com.nornezo.tool.es.radius.dataobj.EsRegionStatView;
import com.nornezo.tool.es.radius.dataobj.EsRegionTree;
import com.nornezo.tool.es.radius.dataobj.EsTopStatView;
import com.nornezo.tool.es.radius.dataobj.EsTrendStatData;
import com.nornezo.tool.es.radius.dataobj.EsTrendStatView;
import com.nornezo.tool.es.radius.dataobj.EsUser;
import com.nornezo.tool.es.radius.dataobj.EsUserView;
import com.nornezo.tool.es.radius.dataobj.Region;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.bucket.filter.FilterAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.filter.InternalFilter;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.terms.LongTerms;
import org.elasticsearch.search.aggregations.bucket.terms.StringTerms;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.avg.AvgAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.avg.InternalAvg;
import org.elasticsearch.search.aggregations.metrics.cardinality.CardinalityAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.cardinality.InternalCardinality;
import org.elasticsearch.search.aggregations.metrics.sum.InternalSum;
import org.elasticsearch.search.aggregations.metrics.sum.SumAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.tophits.TopHitsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.valuecount.ValueCountAggregationBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one EsClient and one user cache for its lifetime. The two region maps are written only by
 * buildRegionTree and getAllChildRegions, which the constructor calls; the query methods only read
 * them.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class EsStatBusiness {
	private final static Logger log = LoggerFactory.getLogger(EsStatBusiness.class);
	
	// Page size for most region and user hit searches here, and the terms size when user counts
	// are grouped per region.
	int maxPageSize = 2000;
	int failUserNum = 2; //失败用户数
	int lostPercent = 6;
	
	// Every search, get, index and update in this class goes through this client; destory() shuts
	// it down.
	EsClient esClient = null;
	
	// Created alongside the client by the shorter constructors; destory() clears it.
	EsUserCache userCache;

	//所有地址树结构缓存
	Map<Long, EsRegionTree> allRegions = Maps.newConcurrentMap();
	//所有子节点缓存
	Map<Long, List<EsRegionTree>> allChildRegions = Maps.newConcurrentMap();
	
	// The chain ends in the three-argument constructor, so even this form loads the whole region
	// tree before it returns.
	public EsStatBusiness(){
		this(new EsClient());
	}
	
	public EsStatBusiness(EsClient esClient){
		this(esClient, new EsUserCache(esClient));
	}
	
	// Order matters: getAllChildRegions reads allRegions through queryChilds, so buildRegionTree
	// has to fill that map first or every child list would be empty.
	public EsStatBusiness(EsClient esClient, EsUserCache userCache){
		this.esClient = esClient;
		this.userCache = userCache;
		buildRegionTree();
		getAllChildRegions();
	}
	// For each region whose parent id is 0, walks four levels of descendants out of allRegions and
	// caches them under that region's id. A region with id 0 that lists 0 as its parent is dropped
	// first, so no entry is stored under key 0. The loop reads regionTrees while removing from the
	// copy, which avoids a ConcurrentModificationException.
	public void getAllChildRegions(){
		List<EsRegionTree> regionTrees = queryChilds(0L);
		List<EsRegionTree> esRegionTrees = Lists.newArrayList(regionTrees);
		for(EsRegionTree esRegionTree: regionTrees){
			if(esRegionTree.getId() == 0){
				esRegionTrees.remove(esRegionTree);
			}
		}
		for(EsRegionTree esRegionTree : esRegionTrees){
			List<EsRegionTree> allChild = Lists.newArrayList();
			// Type 1 skips the allChildRegions lookup, so the walk reads allRegions even while
			// this cache is still being filled.
			List<EsRegionTree> esRegionTrees1 = queryAllChilds(allChild, esRegionTree.getId(), 1);
			allChildRegions.put(esRegionTree.getId(), esRegionTrees1);
		}
	}
	// Clears the user cache, then destroys the client; any later call on this instance goes
	// through the destroyed client.
	public void destory(){
		userCache.clearAll();
		esClient.destroy();
	}
	
	// Writes ping documents into one index per day, named from now as yyyyMMdd, in bulk requests
	// of at most 10000. Example: 25000 items go out as 10000, 10000 and 5000. The returned flag
	// reflects only the last batch; an exception stops the loop and is logged, and earlier batches
	// stay written.
	public boolean addPing(Date now, List<EsInfo> list){
		boolean success = false;
		try {
			SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
			String period = sf.format(now);
			log.info("now:{}",period);
			String index = "wasu-ping-" + period;
			String type = "ping";
			int batchSize = 10000;
			while(list.size() > 0){
				if(list.size() > batchSize){
					success = esClient.batchIndex(index, type, list.subList(0, batchSize));
					log.info("b:{}",success);
					// The remainder is a subList view over the caller's list, so that list must
					// not change structurally while this loop runs.
					list = list.subList(batchSize, list.size());
				}else{
					success = esClient.batchIndex(index, type, list);
					log.info("b:{}",success);
					// An empty view ends the while loop.
					list = list.subList(list.size(), list.size());
				}
			}
		} catch (Exception e) {
			log.error("addPing",e);
		}
		
		return success;
	}
	// Returns up to maxPageSize ping hits for one ip within the date range, newest first. type is
	// appended to the index prefix, so it has to be a day string in the yyyyMMdd form addPing
	// uses. The order, query and page size on esQuery are overwritten; no hits gives null.
	public SearchHit[] queryAbnormalUser(String type, String ip, EsQuery esQuery){
		Stopwatch sw = Stopwatch.createStarted();
		try {
			BoolQueryBuilder builder = QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery("accesstime").from(esQuery.getStartDate().getTime()).to(esQuery.getEndDate().getTime()));
			builder.must(QueryBuilders.termQuery("ip", ip));
			esQuery.setOrderBy("accesstime desc");
			esQuery.setQuery(builder);
			esQuery.setPageSize(maxPageSize);
			
			SearchResponse response = esClient.search("wasu-ping-" + type, "ping", esQuery);
			if(!exist(response)){
				return null;
			}
			return response.getHits().getHits();
		} finally{
			log.info("queryAbnormalUser cost:"+sw.toString());
		}
	}
	// Searches only the ping index of the end date's day, with loss below 10 (the upper bound is
	// exclusive). selectType 0 sorts by lost, 1 by avgtime, and any other value or null hands
	// sortQuery a null sort field.
	public SearchHit[] queryAbnormalUser( EsQuery esQuery, Integer selectType){
		Stopwatch sw = Stopwatch.createStarted();
		try {
			BoolQueryBuilder builder = QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery("accesstime").from(esQuery.getStartDate().getTime()).to(esQuery.getEndDate().getTime()));
			builder.must(QueryBuilders.rangeQuery("lost").to(10,false));
			esQuery.setQuery(builder);
			// A 60000 timeout and a page of 1000 replace whatever the caller set.
			esQuery.setTimeout(60000);
			esQuery.setPageSize(1000);
			
			String sortField = null;
			if(selectType!=null){
				if(selectType==0){//按丢包率
					sortField = "lost";
				} else if(selectType==1){//按质量
					sortField = "avgtime";
				}
			}
			
			String index = new SimpleDateFormat("yyyyMMdd").format(esQuery.getEndDate());
			SearchResponse response = esClient.sortQuery("wasu-ping-" + index, "ping", esQuery, sortField, SortOrder.DESC);
			if(!exist(response)){
				return null;
			}
			return response.getHits().getHits();
		} finally{
			log.info("queryAbnormalUser cost:"+sw.toString());
		}
	}
	// Averages score, delay and loss per user from the user-stat indices and keeps users whose
	// averages cross a threshold. A threshold of 0 or less switches that filter off both in the
	// query and in the bucket check; with both switched off no bucket passes, so the result is
	// empty.
	public List<EsUserView> queryAbnormalUser(long avgtime, long lost, EsQuery esquery){
		if(esquery==null){
			return null;
		}
		Stopwatch sw = Stopwatch.createStarted();
		try {
			BoolQueryBuilder builder = QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery("accesstime").from(esquery.getStartDate().getTime()).to(esquery.getEndDate().getTime()));
			// The query keeps only documents at or above the delay threshold; the bucket check
			// below reapplies it to the per-user average, which can be lower than a single
			// document.
			if(avgtime>0){
				builder.must(QueryBuilders.rangeQuery("delay").from(avgtime));
			}
			if(lost>0){
				builder.must(QueryBuilders.rangeQuery("lost").from(lost));
			}
			esquery.setQuery(builder);
			esquery.setPageSize(6000);
			
			List<EsUserView> list = Lists.newArrayList();
			AvgAggregationBuilder scoreAgg = AggregationBuilders.avg("score_avg").field("score");
			AvgAggregationBuilder delayAgg = AggregationBuilders.avg("delay_avg").field("delay");
			AvgAggregationBuilder lostAgg = AggregationBuilders.avg("lost_avg").field("lost");
			
			// Terms size is the last item index of the requested page, so the server returns every
			// bucket up to that page and the loop below skips the earlier ones.
			TermsAggregationBuilder aggs = AggregationBuilders.terms("datas").field("username").size(esquery.getPageLastItem());
			aggs.subAggregation(scoreAgg);
	    	aggs.subAggregation(delayAgg);
	    	aggs.subAggregation(lostAgg);
	    	
	    	String[] indices = EsPeriodType.buildUserIndices(new DateTime(esquery.getStartDate()), new DateTime(esquery.getEndDate()));
	    	SearchResponse resp = esClient.searchByAggs(indices, EsInit.typePingStatUser, esquery, aggs);
			if(!exist(resp)){
				return list;
			}
			
			StringTerms aggDatas = resp.getAggregations().get("datas");
			// Example: page items 20 to 30 with only 25 buckets reads buckets 20 to 24; a first
			// item at or beyond the bucket count gives an empty page.
			int end = Math.min(esquery.getPageLastItem(), aggDatas.getBuckets().size());
			for (int i = esquery.getPageFirstItem(); i<end; i++) {
				StringTerms.Bucket bucket = aggDatas.getBuckets().get(i);
				EsUserView view = EsUserView.build(bucket);
				// Delay is compared inclusively here, while loss is compared strictly. A user over
				// both thresholds is listed once.
				if(avgtime>0&&view.getDelay()>=avgtime){
					list.add(view);
				} else if(lost>0&&view.getLost()>lost){
					list.add(view);
				}
			}
			
			// Lists.transform returns a view that reruns the function on each read; the ArrayList
			// copy gives getUser a plain list to slice into batches.
			List<String> usernames = Lists.transform(list, new Function<EsUserView, String>(){
				@Override
				public String apply(EsUserView input) {
					return input.getUsername();
				}
			});
			log.info("usernames.size:{}", usernames.size());
			List<String> userNames = new ArrayList<String>();
			userNames.addAll(usernames);
			Map<String, EsUser> users = getUser(userNames);
			// A user absent from the user index comes back from the map as null and is passed to
			// of() as null.
			for (EsUserView item : list) {
				item.of(users.get(item.getUsername()));
			}
			return list;
		} finally{
			log.info("queryAbnormalUser cost:"+sw.toString());
		}
	}
	// Runs one region aggregation per top-level region id and keeps each region whose first
	// level-4 bucket crosses a threshold. The caller's esquery ends up holding the last region's
	// query and page size. A null id list throws at the loop.
	public List<EsRegionStatView> queryAbnormalRegion(long avgtime, long lost, List<Long> region1ids, EsQuery esquery){
		if(esquery==null){
			return null;
		}
		Stopwatch sw = Stopwatch.createStarted();
		try {
			List<EsRegionStatView> list = new ArrayList<EsRegionStatView>();
			for (Long rid : region1ids) {
				// Each pass overwrites the previous region's query on esquery. Each query is used
				// before the next pass replaces it.
				BoolQueryBuilder builder = QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery("accesstime").from(esquery.getStartDate().getTime()).to(esquery.getEndDate().getTime()));
				builder.must(QueryBuilders.matchPhraseQuery("rid1", rid));
				esquery.setQuery(builder);
				esquery.setPageSize(maxPageSize);
				EsRegionStatView view = queryStatQualityRegion(avgtime, lost, esquery);
				if(view!=null){
					list.add(view);
				}
			}
			return list;
		} finally{
			log.info("queryAbnormalRegion cost:"+sw.toString());
		}
	}
	// Averages score, delay, loss and the two percentage fields per level-4 region, then names the
	// first bucket by walking parent ids three steps up through allRegions to its level-1
	// ancestor. Both thresholds here are strict: a delay equal to avgtime does not qualify, unlike
	// the per-user check.
	private EsRegionStatView queryStatQualityRegion( long avgtime, long lost, EsQuery esquery) {
    	AvgAggregationBuilder scoreAgg = AggregationBuilders.avg("score_avg").field("score");
    	AvgAggregationBuilder delayAgg = AggregationBuilders.avg("delay_avg").field("delay");
    	AvgAggregationBuilder lostAgg = AggregationBuilders.avg("lost_avg").field("lost");
    	AvgAggregationBuilder userPctAgg = AggregationBuilders.avg("user_pct_avg").field("user_pct");
    	AvgAggregationBuilder regionPctAgg = AggregationBuilders.avg("region_pct_avg").field("region_pct");
    	// level-4 buckets: the view below names a community and its parents
    	TermsAggregationBuilder aggs = AggregationBuilders.terms("datas").field("rid4").size(esquery.getPageLastItem());
    	// Splits each region bucket by exact accesstime value, up to 100 distinct times.
    	TermsAggregationBuilder time = AggregationBuilders.terms("time").field("accesstime").size(100);
    	
    	aggs.subAggregation(scoreAgg);
    	aggs.subAggregation(delayAgg);
    	aggs.subAggregation(lostAgg);
    	aggs.subAggregation(userPctAgg);
    	aggs.subAggregation(regionPctAgg);
    	aggs.subAggregation(time);
    	
    	String index =EsPeriodType.buildRegionIndex(new DateTime(esquery.getStartDate()), new DateTime(esquery.getEndDate()));
    	SearchResponse resp = esClient.searchByAggs(index, EsInit.typePingStatRegion, esquery, aggs);
    	if(!exist(resp)){
    		return null;
    	}

    	// Without a hit the method has already returned null; with hits and no level-4 bucket,
    	// get(0) throws.
    	LongTerms aggDatas = resp.getAggregations().get("datas");
    	// The query filters a single rid1; only its first level-4 bucket is read.
    	LongTerms.Bucket bucket = aggDatas.getBuckets().get(0);
    	EsRegionStatView view = EsRegionStatView.build(bucket);
    	// Each ancestor on the path must be present in allRegions; a missing one makes the next
    	// getParentId call throw.
    	EsRegionTree region4 = allRegions.get(view.getRegionId());
    	EsRegionTree region3 = allRegions.get(region4.getParentId());
    	EsRegionTree region2 = allRegions.get(region3.getParentId());
    	EsRegionTree region1 = allRegions.get(region2.getParentId());
    	view.setShowName(region4.getName());
    	view.setRegion4(region4.getName());
    	view.setRegion3(region3.getName());
    	view.setRegion2(region2.getName());
    	view.setRegion1(region1.getName());
    	view.setRid1(region1.getId());
    	if(avgtime>0&&view.getDelay()>avgtime){
    		return view;
    	}
    	if(lost>0&&view.getLost()>lost){
    		return view;
    	}
		return null;
	}
	// Reads only the in-memory map. An unknown id yields a new placeholder with id 0 and a dash as
	// its name instead of null, so callers can call getName() without a null check.
	public EsRegionTree queryRegion(long id){
		if(allRegions.containsKey(id)){
			return allRegions.get(id);
		}
		return new EsRegionTree(0L,"-",0L, 0L);
	}
	// Phrase-matches the name in the region index, optionally narrowed to one level; a level of 0
	// or below searches all levels. An empty name or no hits gives null.
	public SearchHit[] queryRegionByName(String name, long level){
		if(StringUtils.isEmpty(name)){
			return null;
		}
		Stopwatch sw = Stopwatch.createStarted();
		try {
			EsQuery esQuery = new EsQuery();
			BoolQueryBuilder builder = QueryBuilders.boolQuery().must(QueryBuilders.matchPhraseQuery("name", name));
			if(level>0){
				builder.must(QueryBuilders.matchPhraseQuery("level", level));
			}
			
			esQuery.setQuery(builder);
			esQuery.setPageSize(maxPageSize);
			
			SearchResponse response = esClient.search("wasu-region", "region", esQuery);
			if(!exist(response)){
				return null;
			}
			return response.getHits().getHits();
		} finally{
			log.info("queryRegionByName cost:"+sw.toString());
		}
	}
	// When no region carries the alias, falls back to a name search across all levels, so a caller
	// passing a plain name still gets hits.
	public SearchHit[] queryRegionByAlias(String alias){
		if(StringUtils.isEmpty(alias)){
			return null;
		}
		Stopwatch sw = Stopwatch.createStarted();
		try {
			EsQuery esQuery = new EsQuery(QueryBuilders.matchPhraseQuery("alias", alias));
			esQuery.setPageSize(maxPageSize);
			
			SearchResponse response = esClient.search("wasu-region", "region", esQuery);
			if(!exist(response)){
				return queryRegionByName(alias, 0L);
			}
			return response.getHits().getHits();
		} finally{
			log.info("queryRegionByAlias cost:"+sw.toString());
		}
	}
	// Scans every cached region for the parent id, so each call costs one pass over allRegions;
	// the order follows the concurrent map's iteration, not index order.
	public List<EsRegionTree> queryChilds(long parentId){
		List<EsRegionTree> childs = Lists.newArrayList();
		for (Map.Entry<Long, EsRegionTree> item : allRegions.entrySet()) {
			if(item.getValue().getParentId()==parentId){
				childs.add(item.getValue());
			}
		}
		return childs;
	}
	//type为0时优先取缓存的所有下级区域，否则逐级查询四层下级区域
	public List<EsRegionTree> queryAllChilds(List<EsRegionTree> allChild, long parentId, int type){
		// Appends to and returns the caller's allChild list. With type 0 and a cached entry the
		// result is the cached list; otherwise the walk goes exactly four levels below parentId,
		// branch by branch, and deeper regions are left out. Exceptions are logged and whatever
		// was gathered so far is returned.
		try {
			if(type == 0){
				Set<Long> ids = allChildRegions.keySet();
				if(!CollectionUtils.isEmpty(ids) && ids.contains(parentId)){
					allChild.addAll(allChildRegions.get(parentId));
					return allChild;
				}
			}
			// Reached when type is not 0 or the parent has no cache entry, for example any region
			// below the top level, since the cache holds only top-level ids.
			List<EsRegionTree> childs = queryChilds(parentId);
			if(!CollectionUtils.isEmpty(childs)){
				allChild.addAll(childs);
				for(EsRegionTree esRegionTree : childs){
					List<EsRegionTree> childs1 = queryChilds(esRegionTree.getId());
					if(!CollectionUtils.isEmpty(childs1)){
						allChild.addAll(childs1);
						for(EsRegionTree esRegionTree1 : childs1){
							List<EsRegionTree> childs2 = queryChilds(esRegionTree1.getId());
							if(!CollectionUtils.isEmpty(childs2)){
								allChild.addAll(childs2);
								for(EsRegionTree esRegionTree2 : childs2){
									List<EsRegionTree> childs3 = queryChilds(esRegionTree2.getId());
									if(!CollectionUtils.isEmpty(childs3)){
										allChild.addAll(childs3);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("queryAllChilds", e);
		}
		return allChild;
	}
	// Returns the raw response for a phrase match on name, or null when the search throws.
	public SearchResponse queryRegions(String name){
		try {
			EsQuery regionQuery = new EsQuery(QueryBuilders.matchPhraseQuery("name",name), maxPageSize);
			return esClient.search("wasu-region", "region", regionQuery);
		} catch (Exception e) {
			log.error("queryRegions",e);
			return null;
		}
	}
	// Unlike queryChilds this goes to the index, so it also sees regions indexed after the cache
	// was built.
	public SearchResponse queryRegionsByParentId(Integer ParentId){
		EsQuery regionQuery = new EsQuery(QueryBuilders.termQuery("parent_id",ParentId), maxPageSize);
		return esClient.search("wasu-region", "region", regionQuery);
	}
	// Scrolls all users with the caller's status, 1000 per page, handing each page to listener;
	// only getStatus is read from esquery, and failures are logged instead of thrown.
	public void queryUser(EsQuery esquery, EsSearchScrollListener listener){
		try {
			EsQuery query = new EsQuery(QueryBuilders.termQuery("status", esquery.getStatus()));
			query.setTimeout(20000);
			esClient.searchScroll("wasu-user", "user", 1000, listener, query);
		} catch (Exception e) {
			log.error("queryUser", e);
		}
	}
	// Returns the raw response for users with status on; the username value count sits under the
	// aggregation name user_name.
	public SearchResponse queryUserNum(){
		EsQuery query = new EsQuery(QueryBuilders.termQuery("status", "on"));
		ValueCountAggregationBuilder field = AggregationBuilders.count("user_name").field("username");
		return esClient.searchByAggs("wasu-user", "user", query,field);
	}
	// Scrolls every user document with no filter, 2000 per page and a 60000 timeout; the listener
	// decides what happens to each page.
	public void delectError(EsSearchScrollListener listener){
		try {
			EsQuery query = new EsQuery();
			query.setTimeout(60000);
			esClient.searchScroll("wasu-user", "user", 2000, listener, query);
		} catch (Exception e) {
			log.error("delectError", e);
		}
	}
	// Groups the hourly region indices by rid1 and keeps the 5 level-1 regions with the highest
	// average score, ordered from highest down.
	public SearchResponse queryRegionScore(EsQuery esQuery){
		BoolQueryBuilder builder = QueryBuilders.boolQuery()
				.must(QueryBuilders.rangeQuery("accesstime").from(esQuery.getStartDate().getTime()).to(esQuery.getEndDate().getTime()));
		esQuery.setQuery(builder);
		
		AvgAggregationBuilder scoreAgg = AggregationBuilders.avg("score_avg").field("score");
		
		TermsAggregationBuilder datasAgg = AggregationBuilders.terms("datas").field("rid1")
				.subAggregation(scoreAgg).order(Terms.Order.compound(Terms.Order.aggregation("score_avg", false)))
				.size(5);
		String[] indexs = createQueryRegionByHour(esQuery.getStartDate(), esQuery.getEndDate());
		return esClient.searchByAggs(indexs, "region", esQuery, datasAgg);
		
	}
	// Lists one index name per calendar month, made of the hourly region prefix, a dash and
	// yyyy-MM. Within one month it gives a single name; March to May of the same year gives three
	// names, for March, April and May.
	private String[] createQueryRegionByHour(Date start, Date end){
		//根据开始时间判断依次递增
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM");
		List<String> indexs = new ArrayList<String>();
		Calendar startCalendar = Calendar.getInstance();
		startCalendar.setTime(start);
		Calendar endCalendar = Calendar.getInstance();
		endCalendar.setTime(end);
		
		//获取年份月份
    	int startYear = startCalendar.get(Calendar.YEAR);
    	log.info("startYear:{}",startYear);
    	int endYear = endCalendar.get(Calendar.YEAR);
    	log.info("endYear:{}",endYear);
    	int startMonth = startCalendar.get(Calendar.MONTH);
    	log.info("startMonth:{}",startMonth);
    	int endMonth = endCalendar.get(Calendar.MONTH);
    	log.info("endMonth:{}",endMonth);
    	
    	String regionIndexStart = EsInit.indexPingStatRegionByHour;
    	String regionIndex = null;
    	
    	if(startYear == endYear){
    		if(startMonth == endMonth){
        		regionIndex = regionIndexStart + "-" + sf.format(start);
        		indexs.add(regionIndex);
        	}else{
        		// Calendar months are zero-based, but only their difference matters: the loop runs
        		// once for each month from start's to end's inclusive, stepping start forward a
        		// month each time.
        		for(int i = startMonth; i <= endMonth; i ++){
        			regionIndex =  regionIndexStart+ "-" + sf.format(start);
        			indexs.add(regionIndex);
        			startCalendar.add(Calendar.MONTH, 1);
        			start = startCalendar.getTime();
        		}
        	}
    	}else{
    			//获取每一年的开始月份
    			// the start year's months and those of every whole year up to the end year
    			for(int j = startMonth; j < 12 * (endYear - startYear); j++){
    				regionIndex = regionIndexStart + "-" + sf.format(start);
    				indexs.add(regionIndex);
    				Calendar cal = Calendar.getInstance();
    				cal.setTime(start);
    				cal.add(Calendar.MONTH, 1);
        			start = cal.getTime();
        		}
    			//获取每一年的结束结束月份
    			for(int k = 0; k <=endMonth; k ++){
    				regionIndex = regionIndexStart + "-" + sf.format(end);
    				indexs.add(regionIndex);
    				Calendar calEnd = Calendar.getInstance();
    				calEnd.setTime(end);
    				calEnd.add(Calendar.MONTH, -1);
    				end = calEnd.getTime();
    			}
    	}
    
    	
		String[] index = new String[indexs.size()];
		return indexs.toArray(index);
	}
	// Replaces esquery's query with status plus one rid1 and scrolls matching users 5000 per page;
	// rid1 is widened to long for the term.
	public void queryRegionUser(EsQuery esquery, EsSearchScrollListener listener, int rid1){
		try {
			BoolQueryBuilder builder = QueryBuilders.boolQuery().must(QueryBuilders.termQuery("status", esquery.getStatus()));
			// The term value is cast to long so it carries the same numeric type as the rid1
			// values used elsewhere in this class.
			builder.must(QueryBuilders.termQuery("rid1", (long) rid1));
			esquery.setTimeout(20000);
			esquery.setQuery(builder);
			esClient.searchScroll("wasu-user", "user", 5000, listener, esquery);
			
		} catch (Exception e) {
			log.error("queryUser", e);
		}
	}
	
	// Keeps whatever query the caller set on esquery and only raises its timeout to 6000000 before
	// scrolling 5000 users per page.
	public void queryAllUser(EsQuery esquery, EsSearchScrollListener listener){
		try {
			esquery.setTimeout(6000000);
			esClient.searchScroll("wasu-user", "user", 5000, listener, esquery);
		} catch (Exception e) {
			log.error("queryAllUser", e);
		}
	}
	// Overwrites the query and page size on esQuery with a phrase match on level; no hits gives
	// null.
	public SearchHit[] queryRegionByLevel(int level, EsQuery esQuery){
		Stopwatch sw = Stopwatch.createStarted();
		try {
			BoolQueryBuilder builder = QueryBuilders.boolQuery().must(QueryBuilders.matchPhraseQuery("level", level));
			esQuery.setQuery(builder);
			esQuery.setPageSize(maxPageSize);
			
			SearchResponse response = esClient.search("wasu-region", "region", esQuery);
			if(!exist(response)){
				return null;
			}
			return response.getHits().getHits();
		} finally{
			log.info("queryRegionByLevel cost:"+sw.toString());
		}
	}
	// With page size 1 only the first matching region comes back in the hits.
	public SearchResponse queryRegionByCode(String code){
		EsQuery query = new EsQuery(QueryBuilders.termQuery("regionCode",code),1);
		return esClient.search("wasu-region", "region", query);
	}
	// The page size equals the number of ids, so each requested region can come back in a single
	// page.
	public SearchResponse queryIpByRegionIds(EsQuery esquery){
		EsQuery query = new EsQuery(QueryBuilders.termsQuery("id", esquery.getRegionIds()),esquery.getRegionIds().size());
		return esClient.search("wasu-region", "region", query);
	}
	// Adds should-clauses for exact longIp values and for begin/end pairs and requires at least
	// one to match. Begin and end lists are paired by index, so the end list must be at least as
	// long as the begin list. Results are grouped by longIp, up to 1000 groups, each holding the
	// single most recent user document by accesstime.
	public SearchResponse queryUserByIp(EsQuery esQuery){
		BoolQueryBuilder builder = QueryBuilders.boolQuery();
		if (esQuery.getIps() !=null && esQuery.getIps().size() > 0) {
			builder.should(QueryBuilders.termsQuery("longIp", esQuery.getIps()));
			builder.minimumShouldMatch(1);
		}
		if (esQuery.getBeginIps() !=null && esQuery.getEndIps() !=null && esQuery.getBeginIps().size()>0 && esQuery.getEndIps().size()>0) {
			for (int i = 0; i < esQuery.getBeginIps().size();i++) {
				builder.should(QueryBuilders.rangeQuery("longIp").from(esQuery.getBeginIps().get(i)).to(esQuery.getEndIps().get(i)));
			}
			builder.minimumShouldMatch(1);
		}
		if (esQuery.getStatus()!=null) {
			builder.must(QueryBuilders.termQuery("status", esQuery.getStatus()));
		}
		esQuery.setQuery(builder);
		// With neither ips nor ranges given, no should-clause exists and only the status filter,
		// if any, limits the groups.
		TermsAggregationBuilder aggs = AggregationBuilders.terms("long_ip").field("longIp").size(1000);
		TopHitsAggregationBuilder top = AggregationBuilders.topHits("top").sort("accesstime", SortOrder.DESC).size(1);
		aggs.subAggregation(top);
		return esClient.searchByAggs("wasu-user", "user",esQuery,aggs);
	}
	// Scrolls users that have both an ip and an rid1, optionally narrowed to one rid1 and one
	// status, 10000 per page.
	public void queryAllUserByRegionId(EsQuery esQuery,EsSearchScrollListener listener){
		BoolQueryBuilder builder = QueryBuilders.boolQuery();
		builder.must(QueryBuilders.existsQuery("ip")).must(QueryBuilders.existsQuery("rid1"));
		if (esQuery.getRegionId() != null) {
			builder.must(QueryBuilders.termQuery("rid1", esQuery.getRegionId()));
		}
		if (esQuery.getStatus() != null) {
			builder.must(QueryBuilders.termQuery("status", esQuery.getStatus()));
		}
		esQuery.setTimeout(20000);
		esQuery.setQuery(builder);
		
		esClient.searchScroll("wasu-user", "user", 10000, listener, esQuery);
	}
	// Same as the region variant but narrows by longIp values or begin/end ranges, with the same
	// index-paired lists and at-least-one-should rule as queryUserByIp.
	public void queryAllUserByIp(EsQuery esQuery,EsSearchScrollListener listener){
		BoolQueryBuilder builder = QueryBuilders.boolQuery();
		builder.must(QueryBuilders.existsQuery("ip")).must(QueryBuilders.existsQuery("rid1"));
		if (esQuery.getIps() != null && esQuery.getIps().size() > 0) {
			builder.should(QueryBuilders.termsQuery("longIp", esQuery.getIps()));
			builder.minimumShouldMatch(1);
		}
		if (esQuery.getBeginIps() != null && esQuery.getEndIps() != null && esQuery.getBeginIps().size()>0 && esQuery.getEndIps().size()>0) {
			for (int i = 0; i < esQuery.getBeginIps().size();i++) {
				builder.should(QueryBuilders.rangeQuery("longIp").from(esQuery.getBeginIps().get(i)).to(esQuery.getEndIps().get(i)));
			}
			builder.minimumShouldMatch(1);
		}
		if (esQuery.getStatus() != null) {
			builder.must(QueryBuilders.termQuery("status", esQuery.getStatus()));
		}
		esQuery.setTimeout(20000);
		esQuery.setQuery(builder);
		
		esClient.searchScroll("wasu-user", "user", 10000, listener, esQuery);
	}
	// Scrolls users whose accesstime is at or before the end date with the given status; no lower
	// bound is set, so the start date is not read.
	public void queryUserByAccesstime(EsQuery esQuery,EsSearchScrollListener listener){
		BoolQueryBuilder builder = QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery("accesstime").to(esQuery.getEndDate().getTime()));
		builder.must(QueryBuilders.termQuery("status", esQuery.getStatus()));
		esQuery.setQuery(builder);
		esQuery.setTimeout(20000);
		esClient.searchScroll("wasu-user", "user", 5000, listener, esQuery);
	}
	// Single-page form without the status filter: up to 5000 hits, or null when none match.
	public SearchHit[] queryUserByAccesstime1(EsQuery esQuery){
		BoolQueryBuilder builder = QueryBuilders.boolQuery().must(QueryBuilders.rangeQuery("accesstime").to(esQuery.getEndDate().getTime()));
		esQuery.setQuery(builder);
		esQuery.setPageSize(5000);
		SearchResponse resp = esClient.search("wasu-user", "user", esQuery);
		if(!exist(resp)){
			return null;
		}
		return resp.getHits().getHits();
	}
	
	// Ranks level-4 regions in the hourly region indices by lowest average score, ties broken by
	// lower delay and then lower loss, and keeps 5. Documents with a score of 0 or less are
	// excluded before averaging.
	public SearchResponse queryCommunity(EsQuery esQuery){
		BoolQueryBuilder builder = QueryBuilders.boolQuery()
				.must(QueryBuilders.rangeQuery("accesstime").from(esQuery.getStartDate().getTime()).to(esQuery.getEndDate().getTime()));
		builder.must(QueryBuilders.rangeQuery("score").gt(0));
		esQuery.setQuery(builder);
		
		AvgAggregationBuilder scoreAgg = AggregationBuilders.avg("score_avg").field("score");
		AvgAggregationBuilder delayAgg = AggregationBuilders.avg("delay_avg").field("delay");
		AvgAggregationBuilder lostAgg = AggregationBuilders.avg("lost_avg").field("lost");
		
		TermsAggregationBuilder datasAgg = AggregationBuilders.terms("datas").field("rid4")
				.order(Terms.Order.compound(Terms.Order.aggregation( "score_avg", true),Terms.Order.aggregation( "delay_avg", true),Terms.Order.aggregation( "lost_avg", true)))
				.size(5);
		datasAgg.subAggregation(scoreAgg);
		datasAgg.subAggregation(delayAgg);
		datasAgg.subAggregation(lostAgg);
		String[] indexs = createQueryRegionByHour(esQuery.getStartDate(), esQuery.getEndDate());
		return esClient.searchByAggs(indexs, "region", esQuery, datasAgg);
	}
	// Returns overall score, delay and loss averages for the range, optionally limited to a set of
	// rid1 values, with no grouping.
	public SearchResponse queryToestand(EsQuery esQuery){
		BoolQueryBuilder builder = QueryBuilders.boolQuery()
				.must(QueryBuilders.rangeQuery("accesstime").from(esQuery.getStartDate().getTime()).to(esQuery.getEndDate().getTime()));
		if(esQuery.getRegionIds() != null && esQuery.getRegionIds().size() > 0){
			builder.must(QueryBuilders.termsQuery("rid1", esQuery.getRegionIds()));
		}
		esQuery.setQuery(builder);
		AvgAggregationBuilder scoreAgg = AggregationBuilders.avg("score_avg").field("score");
		AvgAggregationBuilder delayAgg = AggregationBuilders.avg("delay_avg").field("delay");
		AvgAggregationBuilder lostAgg = AggregationBuilders.avg("lost_avg").field("lost");
		String[] indexs = createQueryRegionByHour(esQuery.getStartDate(), esQuery.getEndDate());
		return esClient.searchByAggs(indexs, "region", esQuery, scoreAgg, delayAgg, lostAgg);
	}
	// Groups ping documents by username in one fixed daily ping index, whatever the date range;
	// the terms use the default bucket size.
	public SearchResponse queryPingUserA(EsQuery esQuery){
		BoolQueryBuilder builder = QueryBuilders.boolQuery()
				.must(QueryBuilders.rangeQuery("accesstime").from(esQuery.getStartDate().getTime()).to(esQuery.getEndDate().getTime()));
		esQuery.setQuery(builder);
		TermsAggregationBuilder data = AggregationBuilders.terms("datas").field("username");
		String index = "wasu-ping-20180122";
		return esClient.searchByAggs(index, "ping", esQuery, data);
	}
	// Counts distinct usernames in the user-stat indices for the range, optionally within one
	// rid1; cardinality counts are approximate for large sets.
	public SearchResponse queryPingUser(EsQuery esQuery){
		BoolQueryBuilder builder = QueryBuilders.boolQuery()
				.must(QueryBuilders.rangeQuery("accesstime").from(esQuery.getStartDate().getTime()).to(esQuery.getEndDate().getTime()));
		if (esQuery.getRegionId() != null) {
			builder.must(QueryBuilders.termQuery("rid1", esQuery.getRegionId()));
		}
		esQuery.setQuery(builder);
		CardinalityAggregationBuilder userName = AggregationBuilders.cardinality("user_name").field("username");
		String [] indices = EsPeriodType.buildUserIndices(new DateTime(esQuery.getStartDate()), new DateTime(esQuery.getEndDate()));
		return esClient.searchByAggs(indices, "user", esQuery, userName);
	}
	// In one request: overall average score, delay and loss, the distinct user count, and, inside
	// a score-at-most-60 filter, the distinct count of users with such rows. Errors are logged and
	// give null.
	public SearchResponse totalState(EsQuery esquery){
		try {
			BoolQueryBuilder builder = QueryBuilders.boolQuery()
					.must(QueryBuilders.rangeQuery("accesstime").from(esquery.getStartDate().getTime()).to(esquery.getEndDate().getTime()));
			esquery.setQuery(builder);
			AvgAggregationBuilder scoreAgg = AggregationBuilders.avg("score_avg").field("score");
			AvgAggregationBuilder delayAgg = AggregationBuilders.avg("delay_avg").field("delay");
			AvgAggregationBuilder lostAgg = AggregationBuilders.avg("lost_avg").field("lost");
			//用户数
			CardinalityAggregationBuilder userName = AggregationBuilders.cardinality("user_card").field("username");
			//分数不超过60的用户数
			FilterAggregationBuilder userFail = 
					AggregationBuilders.filter("user_fail", QueryBuilders.rangeQuery("score").to(60)).subAggregation(userName);
			// A user counts in user_fail if any of their rows in the range scores 60 or less, even
			// when other rows are higher.
			String [] indices = EsPeriodType.buildUserIndices(new DateTime(esquery.getStartDate()), new DateTime(esquery.getEndDate()));
			return esClient.searchByAggs(indices, EsInit.typePingStatUser, esquery, scoreAgg,delayAgg, lostAgg, userName, userFail);
		} catch (Exception e) {
			log.error("queryRegions",e);
			return null;
		}
	}
	// Index search for direct children of parentId, up to maxPageSize hits; no hits gives null.
	public SearchHit[] queryChildRegions(long parentId){
		Stopwatch sw = Stopwatch.createStarted();
		try {
			EsQuery regionQuery = new EsQuery(QueryBuilders.termQuery("parent_id",parentId), maxPageSize);
			SearchResponse resp = esClient.search("wasu-region", "region", regionQuery);
			if(!exist(resp)){
				return null;
			}
			return resp.getHits().getHits();
		} finally{
			log.info("queryChildRegions cost:"+sw.toString());
		}
	}

	// Applies the shared time and region filter, then fetches overall region averages and, only
	// when that response is non-null, the user counts. Keys are totalRegion and userStat.
	// querySumRegion calls ofField on the region key, so esquery must carry one.
	public Map<String, SearchResponse> querySum(EsQuery esquery){
		if(esquery==null){
			return null;
		}
		Stopwatch sw = Stopwatch.createStarted();
		try {
			initQuery(esquery);
			Map<String, SearchResponse> map = new HashMap<String,SearchResponse>();
			SearchResponse totalRegion = querySumRegion(esquery);
			map.put("totalRegion", totalRegion);
			if(totalRegion!=null){
				SearchResponse userStat = querySumUserstat(esquery);
				map.put("userStat", userStat);
			}
			return map;
		} finally{
			log.info("querySummary cost:"+sw.toString());
		}
	}
	// Builds the page of region rows first, then attaches each row's user counts by region id. A
	// null esquery gives null; any exception is logged and turns into an empty list.
	public List<EsRegionStatView> querySummary(EsQuery esquery){
		if(esquery==null){
			return null;
		}
		Stopwatch sw = Stopwatch.createStarted();
		try {
			initQuery(esquery);
			List<EsRegionStatView> list = queryStatRegion(esquery);
			if(CollectionUtils.isNotEmpty(list)){
				Map<Long, EsRegionStatView> map = querySummaryUserStat(esquery);
				for (EsRegionStatView item : list) {
					// The summary row carries the requested region id, the same key
					// querySummaryUserStat uses for its first-page overall entry, so it receives
					// the overall counts; rows with no entry get null.
					item.setUserStat(map.get(item.getRegionId()));
				}
			}
			return list;
		} catch (Exception e) {
			log.error("querySummary", e);
		} finally{
			log.info("querySummary cost:"+sw.toString());
		}
		return new ArrayList<EsRegionStatView>();
	}

	// Null guard, shared time and region filter, then the paged trend rows from queryStatTrend.
	public List<EsTrendStatView> queryTrend(EsQuery esquery){
		if(esquery==null){
			return null;
		}
		Stopwatch sw = Stopwatch.createStarted();
		try {
			initQuery(esquery);
			return queryStatTrend(esquery);
		} finally{
			log.info("queryTrend cost:"+sw.toString());
		}
	}
	
	// Null guard, shared time and region filter, then the paged top rows from queryStatTop.
	public List<EsTopStatView> queryTop(EsQuery esquery){
		if(esquery==null){
			return null;
		}
		Stopwatch sw = Stopwatch.createStarted();
		try {
			initQuery(esquery);
			return queryStatTop(esquery);
		} finally{
			log.info("queryTop cost:"+sw.toString());
		}
	}
	
	// Filters by time, optionally by a level's region ids, by level-4 regions whose names match
	// regionKey or else by the region key's own clause, and by a score ceiling; then pages level-4
	// rows and attaches per-row user counts.
	public List<EsRegionStatView> queryQuality(EsQuery esquery){
		if(esquery==null){
			return null;
		}
		Stopwatch sw = Stopwatch.createStarted();
		try {
			BoolQueryBuilder builder = QueryBuilders.boolQuery()
					.must(QueryBuilders.rangeQuery("accesstime").from(esquery.getStartDate().getTime()).to(esquery.getEndDate().getTime()));
			Region region = esquery.getRegion();
			if(region!=null){
				String rid="";
				// Only levels 1 to 4 map to a field name; the terms clause is built from whatever
				// name the switch leaves.
				switch(region.getLevel()){
					case 1: rid = "rid1"; break;
					case 2: rid = "rid2"; break;
					case 3: rid = "rid3"; break;
					case 4: rid = "rid4"; break;
				}
				builder.must(QueryBuilders.termsQuery(rid, region.getIds()));
			}
			// regionKey takes precedence: when it is set, the EsRegionIdKey clause is not added.
			if(StringUtils.isNotEmpty(esquery.getRegionKey())){
				List<Long> region4ids = searchByRegion4(esquery.getRegionKey());
				builder.must(QueryBuilders.termsQuery("rid4", region4ids));
			} else if(esquery.getEsRegionIdKey()!=null){
				builder.must(esquery.getEsRegionIdKey().ofQuery());
			}
			if(esquery.getMaxScore()>0){
				builder.must(QueryBuilders.rangeQuery("score").to(esquery.getMaxScore()));
			}
			esquery.setQuery(builder);
			
			List<EsRegionStatView> list = queryStatQuality(esquery);
			if(CollectionUtils.isNotEmpty(list)){
				// The transformed view computes ids on each read; queryQualityUserStat reads it
				// for both the terms size and the terms clause.
				List<Long> region4ids = Lists.transform(list, new Function<EsRegionStatView, Long>(){
					@Override
					public Long apply(EsRegionStatView input) {
						return input.getRegionId();
					}
				});
				Map<Long, EsRegionStatView> map = queryQualityUserStat(esquery, region4ids);
				for (EsRegionStatView item : list) {
					item.setUserStat(map.get(item.getRegionId()));
				}
			}
			return list;
		} finally{
			log.info("queryQuality cost:"+sw.toString());
		}
	}
	
	// Pages users by average score, delay and loss under the same regionKey, region key and score
	// filters as queryQuality, then fills in user details. Exceptions are logged and give an empty
	// list; a null esquery gives null.
	public List<EsUserView> queryQualityUser(EsQuery esquery){
		if(esquery==null){
			return null;
		}
		Stopwatch sw = Stopwatch.createStarted();
		try {
			BoolQueryBuilder builder = QueryBuilders.boolQuery()
					.must(QueryBuilders.rangeQuery("accesstime").from(esquery.getStartDate().getTime()).to(esquery.getEndDate().getTime()));
			if(StringUtils.isNotEmpty(esquery.getRegionKey())){
				List<Long> region4ids = searchByRegion4(esquery.getRegionKey());
				builder.must(QueryBuilders.termsQuery("rid4", region4ids));
			} else if(esquery.getEsRegionIdKey()!=null){
				builder.must(esquery.getEsRegionIdKey().ofQuery());
			}
			if(esquery.getMaxScore()>0){
				builder.must(QueryBuilders.rangeQuery("score").to(esquery.getMaxScore()));
			}
			esquery.setQuery(builder);
			
			List<EsUserView> list = Lists.newArrayList();
			AvgAggregationBuilder scoreAgg = AggregationBuilders.avg("score_avg").field("score");
			AvgAggregationBuilder delayAgg = AggregationBuilders.avg("delay_avg").field("delay");
			AvgAggregationBuilder lostAgg = AggregationBuilders.avg("lost_avg").field("lost");
			
			TermsAggregationBuilder aggs = AggregationBuilders.terms("datas").field("username").size(esquery.getPageLastItem());
			aggs.subAggregation(scoreAgg);
	    	aggs.subAggregation(delayAgg);
	    	aggs.subAggregation(lostAgg);
	    	String [] indices = EsPeriodType.buildUserIndices(new DateTime(esquery.getStartDate()), new DateTime(esquery.getEndDate()));
	    	SearchResponse resp = esClient.searchByAggs(indices, EsInit.typePingStatUser, esquery, "score", SortOrder.DESC, aggs);
			if(!exist(resp)){
				return list;
			}
			
			StringTerms aggDatas = resp.getAggregations().get("datas");
			int end = Math.min(esquery.getPageLastItem(), aggDatas.getBuckets().size());
			for (int i = esquery.getPageFirstItem(); i < end; i++) {
				StringTerms.Bucket bucket = aggDatas.getBuckets().get(i);
				EsUserView view = EsUserView.build(bucket);
				list.add(view);
			}
			
			List<String> usernames = Lists.transform(list, new Function<EsUserView, String>(){
				@Override
				public String apply(EsUserView input) {
					return input.getUsername();
				}
			});
			log.info("usernames.size:{}", usernames.size());
			List<String> userNames = new ArrayList<String>();
			userNames.addAll(usernames);
			Map<String, EsUser> users = getUser(userNames);
			for (EsUserView item : list) {
				item.of(users.get(item.getUsername()));
			}
			return list;
		} catch (Exception e) {
			log.error("queryQualityUser", e);
			return new ArrayList<EsUserView>();
		}finally{
			log.info("queryQualityUser cost:"+sw.toString());
		}
	}
	
	
	// Replaces esquery's query with a span-term match on one fixed ip, groups the user index by ip
	// into at most 10 buckets, and pages them with esquery's page bounds before joining user
	// details.
	public List<EsUserView> querySysUser(EsQuery esquery){
		if(esquery==null){
			return null;
		}
		Stopwatch sw = Stopwatch.createStarted();
		try {
			BoolQueryBuilder builder = QueryBuilders.boolQuery().must(QueryBuilders.spanTermQuery("ip","100.83.38.106"));
			esquery.setQuery(builder);
			
			List<EsUserView> list = Lists.newArrayList();
			TermsAggregationBuilder aggs = AggregationBuilders.terms("datas").field("ip").size(10);
	    	SearchResponse resp = esClient.searchByAggs("wasu-user", "user", esquery, aggs);
			if(!exist(resp)){
				return list;
			}
			StringTerms aggDatas = resp.getAggregations().get("datas");
			int end = Math.min(esquery.getPageLastItem(), aggDatas.getBuckets().size());
			for (int i = esquery.getPageFirstItem(); i < end; i++) {
				StringTerms.Bucket bucket = aggDatas.getBuckets().get(i);
				EsUserView view = EsUserView.build(bucket);
				list.add(view);
			}
			
			List<String> usernames = Lists.transform(list, new Function<EsUserView, String>(){
				@Override
				public String apply(EsUserView input) {
					return input.getUsername();
				}
			});
			log.info("usernames.size:{}", usernames.size());
			List<String> userNames = new ArrayList<String>();
			userNames.addAll(usernames);
			Map<String, EsUser> users = getUser(userNames);
			for (EsUserView item : list) {
				item.of(users.get(item.getUsername()));
			}
			return list;
		}finally{
			log.info("queryQualityUser cost:"+sw.toString());
		}
	}
	
	// Looks users up in slices of 500 names and merges the maps. Example: 1200 names mean searches
	// of 500, 500 and 200. A later slice overwrites an earlier entry with the same username. The
	// slices are subList views, so the list passed in must stay unchanged during the loop.
	private Map<String, EsUser> getUser(List<String> userNames){
		Map<String, EsUser> users = new HashMap<String, EsUser>();
		int batchSize = 500;
		while(userNames.size()>0){
			if(userNames.size()>batchSize){
				List<String> userNames1 = userNames.subList(0, batchSize);
				Map<String, EsUser> users1 = queryUsers(userNames1);
				users.putAll(users1);
				userNames = userNames.subList(batchSize, userNames.size());
			} else{
				Map<String, EsUser> users1 = queryUsers(userNames);
				users.putAll(users1);
				userNames = userNames.subList(userNames.size(), userNames.size());
			}
		}
		return users;
	}
	
	
	// Builds a date histogram of region-stat averages for one level-4 region. Returns null when
	// esquery has no region key or its rid4 is 0; the name comes from allRegions, which must hold
	// that rid4.
	public EsTrendStatView queryQualityTrend(EsQuery esquery){
		if(esquery==null){
			return null;
		}
		Stopwatch sw = Stopwatch.createStarted();
		try {
			if(esquery.getEsRegionIdKey()==null||esquery.getEsRegionIdKey().getRid4()==0){
				return null;
			}
			BoolQueryBuilder builder = QueryBuilders.boolQuery()
					.must(QueryBuilders.rangeQuery("accesstime").from(esquery.getStartDate().getTime()).to(esquery.getEndDate().getTime()));
			builder.must(QueryBuilders.termQuery("rid4", esquery.getEsRegionIdKey().getRid4()));
			esquery.setQuery(builder);
			DateHistogramInterval interval = esquery.getTrendInterval();
			AvgAggregationBuilder scoreAgg = AggregationBuilders.avg("score_avg").field("score");
	    	AvgAggregationBuilder delayAgg = AggregationBuilders.avg("delay_avg").field("delay");
	    	AvgAggregationBuilder lostAgg = AggregationBuilders.avg("lost_avg").field("lost");
	    	AvgAggregationBuilder userPctAgg = AggregationBuilders.avg("user_pct_avg").field("user_pct");
	    	AvgAggregationBuilder regionPctAgg = AggregationBuilders.avg("region_pct_avg").field("region_pct");
	    	DateHistogramAggregationBuilder his = AggregationBuilders.dateHistogram("accesstime_his").field("accesstime").dateHistogramInterval(interval);
			his.subAggregation(scoreAgg);
	    	his.subAggregation(delayAgg);
	    	his.subAggregation(lostAgg);
	    	his.subAggregation(userPctAgg);
	    	his.subAggregation(regionPctAgg);
	    	
	    	// The single index is chosen from the interval alone, not from the dates.
	    	String index = EsPeriodType.buildRegionIndex(interval);
	    	SearchResponse resp = esClient.searchByAggs(index, EsInit.typePingStatRegion, esquery, his);
			if(!exist(resp)){
				return null;
			}
			EsTrendStatView view = EsTrendStatView.build(resp, interval);
			view.setRegionId(esquery.getEsRegionIdKey().getRid4());
			view.setShowName(allRegions.get(view.getRegionId()).getName());
			return view;
		} finally{
			log.info("queryQualityTrend cost:"+sw.toString());
		}
	}
	
	// Trend for one region at any level: each histogram bucket carries the region's own averages
	// and, beneath them, up to 100 child-region buckets sorted by key ascending. A level of 0 adds
	// no region filter. A null region level gives null.
	public EsTrendStatView queryQualityTrend2(EsQuery esquery) throws Exception{
		if(esquery==null){
			return null;
		}
		Stopwatch sw = Stopwatch.createStarted();
		try {
			if(esquery.getEsRegionLevel() == null){
				return null;
			}
			BoolQueryBuilder builder = QueryBuilders.boolQuery()
					.must(QueryBuilders.rangeQuery("accesstime").from(esquery.getStartDate().getTime()).to(esquery.getEndDate().getTime()));
			EsRegionLevel regionLevel = esquery.getEsRegionLevel();
			if(regionLevel != null && regionLevel.getLevel() > 0){
				builder.must(QueryBuilders.termQuery(EsConstant.REGION_PREFIX + regionLevel.getLevel(), regionLevel.getRegionId()));
			}
			
			if(esquery.getMaxScore() > 0){
				builder.must(QueryBuilders.rangeQuery(EsConstant.F_SCORE).to(esquery.getMaxScore()));
			}
			esquery.setQuery(builder);
			DateHistogramInterval interval = esquery.getTrendInterval();
			AvgAggregationBuilder scoreAgg = AggregationBuilders.avg(EsConstant.AVG_SCORE).field(EsConstant.F_SCORE);
	    	AvgAggregationBuilder delayAgg = AggregationBuilders.avg(EsConstant.AVG_DELAY).field(EsConstant.F_DELAY);
	    	AvgAggregationBuilder lostAgg = AggregationBuilders.avg(EsConstant.AVG_LOST).field(EsConstant.F_LOST);
	    	AvgAggregationBuilder userPctAgg = AggregationBuilders.avg(EsConstant.AVG_USER_PCT).field(EsConstant.F_USER_PCT);
	    	AvgAggregationBuilder regionPctAgg = AggregationBuilders.avg(EsConstant.AVG_REGION_PCT).field(EsConstant.F_REGION_PCT);

	    	DateHistogramAggregationBuilder his = AggregationBuilders.dateHistogram(EsConstant.HIS_ACCESSTIME).field(EsConstant.F_ACCESSTIME).dateHistogramInterval(interval);
	    	
	    	// Child level is one below the requested level, capped at 4. Example: level 2 groups
	    	// by the prefix plus 3, level 4 stays at 4, and level 0 groups by the prefix plus 1.
	    	String rid = EsConstant.REGION_PREFIX + (regionLevel.getLevel() > 3 ? 4 : (regionLevel.getLevel()+1));
	    	TermsAggregationBuilder region = AggregationBuilders.terms(EsConstant.REGION).field(rid).size(100)
	    			.subAggregation(scoreAgg).subAggregation(delayAgg).subAggregation(lostAgg).subAggregation(userPctAgg).subAggregation(regionPctAgg);
	    	region.order(Terms.Order.term(true));
	    	
	    	his.subAggregation(region);
	    	
			// The same metric builders sit both under the child terms and directly under the
			// histogram, so every time bucket has averages for itself and for each child.
			his.subAggregation(scoreAgg);
	    	his.subAggregation(delayAgg);
	    	his.subAggregation(lostAgg);
	    	his.subAggregation(userPctAgg);
	    	his.subAggregation(regionPctAgg);
	    	
	    	String[] indexs = null;
	    	// DAY is compared by value; any other interval, such as an hour or a week, reads the
	    	// hourly monthly indices.
	    	if(DateHistogramInterval.DAY.equals(interval)){
	    		indexs = createRegionIndexByDay(EsInit.indexstatRegionByDay, esquery.getStartDate(), esquery.getEndDate());
	    	} else{
	    		indexs = createQueryRegionByHour(esquery.getStartDate(), esquery.getEndDate());
	    	}
	    	SearchResponse resp = esClient.searchByAggs(indexs, EsInit.typePingStatRegion, esquery, his);
			if(!exist(resp)){
				return null;
			}
			EsTrendStatView view = EsTrendStatView.build2(resp, interval);
			view.setRegionId(regionLevel.getRegionId());
			// queryRegion returns a placeholder for unknown ids, so a region id of 0 gets the dash
			// name instead of throwing.
			view.setShowName(queryRegion(view.getRegionId()).getName());
			return view;
		} finally{
			log.info("queryQualityTrend cost:"+sw.toString());
		}
	}
	
	// Fetches users whose username is in the list, up to 5000 hits, keyed by username; a later hit
	// with the same username replaces an earlier one. Null or empty input returns an empty map
	// without a search.
	public Map<String, EsUser> queryUsers(List<String> usernames){
		Map<String, EsUser> users = Maps.newHashMap();
		if(CollectionUtils.isEmpty(usernames)){
			return users;
		}
		Stopwatch sw = Stopwatch.createStarted();
		try {
			String index = "wasu-user";
			String type = "user";
			// Callers slice their lists to 500 names, well under this 5000-hit page.
			EsQuery esQuery = new EsQuery(QueryBuilders.termsQuery("username", usernames),5000);
			SearchResponse response = esClient.search(index, type, esQuery);
			if(!exist(response)){
				return users;
			}
			SearchHit [] hits = response.getHits().getHits();
			for (SearchHit hit : hits) {
				EsUser user = EsUser.build(hit.getSource());
				users.put(user.getUsername(), user);
			}
			return users;
		} finally{
			log.info("queryUsers cost:"+sw.toString());
		}
	}
	// Groups users by region1 and nests under each group a status filter, or a match-all when
	// status is null, holding a rid1 cardinality and a date histogram. The same histogram builder
	// also hangs directly under the terms, and the top level carries a distinct username count and
	// the same filter again.
	public SearchResponse onLineUser(EsQuery esQuery){
		initQuery(esQuery);
		DateHistogramInterval interval = esQuery.getTrendInterval();
		log.info("hour:{}",interval);
		CardinalityAggregationBuilder userName = AggregationBuilders.cardinality("user_card").field("username");
		// Without a status every user is counted.
		FilterAggregationBuilder userCardNum = AggregationBuilders.filter("user_card_num", QueryBuilders.matchAllQuery());
		if(esQuery.getStatus()!=null){
			userCardNum = AggregationBuilders.filter("user_card_num", QueryBuilders.termQuery("status", esQuery.getStatus()));
		}
		DateHistogramAggregationBuilder his = AggregationBuilders.dateHistogram("accesstime_his").field("accesstime").dateHistogramInterval(interval);
		CardinalityAggregationBuilder rid1Card = AggregationBuilders.cardinality("rid1_card").field("rid1");
		rid1Card.subAggregation(userName);
		userCardNum.subAggregation(rid1Card);
		userCardNum.subAggregation(his);
		
		
		// Terms size is the page's last item; the caller pages through the returned buckets.
		TermsAggregationBuilder aggs = AggregationBuilders.terms("datas").field("region1").size(esQuery.getPageLastItem());
    	aggs.subAggregation(userCardNum);
    	aggs.subAggregation(his);
    	return esClient.searchByAggs("wasu-user", "user", esQuery,aggs, userName, userCardNum);
	}
	
	// Runs the per-rid1 user-count aggregation and reads the first bucket's key and document count
	// into locals; nothing is returned, and with no buckets get(0) throws.
	public void testSerarch(EsQuery esquery){
		initQuery(esquery);
		CardinalityAggregationBuilder userName = AggregationBuilders.cardinality("user_card").field("username");
		FilterAggregationBuilder userCardNum = AggregationBuilders.filter("user_card_num", QueryBuilders.termQuery("status", esquery.getStatus()));
		CardinalityAggregationBuilder rid1Card = AggregationBuilders.cardinality("rid1_card").field("rid1");
		rid1Card.subAggregation(userName);
		userCardNum.subAggregation(rid1Card);
		
		
		TermsAggregationBuilder aggs = AggregationBuilders.terms("datas").field("rid1").size(esquery.getPageLastItem());
    	aggs.subAggregation(userCardNum);
    	SearchResponse resp = esClient.searchByAggs("wasu-user", "user", esquery,aggs, userName, userCardNum);
		InternalFilter userCardNumFilter = resp.getAggregations().get("user_card_num");
		LongTerms aggDatas = resp.getAggregations().get("datas");
		long key = (Long) aggDatas.getBuckets().get(0).getKey();
		long count = aggDatas.getBuckets().get(0).getDocCount();
	}
	
	// Gets one region document by id; a missing document gives null and an empty id gives null
	// without a call.
	public Map<String, Object> queryArea(String Areaid){
		if(StringUtils.isEmpty(Areaid)){
			return null;
		}
		Stopwatch sw = Stopwatch.createStarted();
		try {
			String index = "wasu-region";
			String type = "region";
			GetResponse response = esClient.get(index, type, Areaid);
			log.debug("queryArea:{}",response.getSource());
			if(!response.isExists()){
				return null;
			}
			return response.getSource();
		} finally{
			log.info("queryArea cost:"+sw.toString());
		}
	}
	
	// Gets one user document whose id is the username; a missing document gives null.
	public Map<String, Object> queryUser(String username){
		if(StringUtils.isEmpty(username)){
			return null;
		}
		Stopwatch sw = Stopwatch.createStarted();
		try {
			String index = "wasu-user";
			String type = "user";
			GetResponse response = esClient.get(index, type, username);
			if(!response.isExists()){
				return null;
			}
			return response.getSource();
		} finally{
			log.info("queryUser cost:"+sw.toString());
		}
	}
	
	
	// Histogram of one user's average score, delay and loss plus summed test and failed-test
	// counts. A null esquery or empty username returns an empty list without a search.
	public List<EsTrendStatData> queryPingTrend(EsQuery esquery){
		List<EsTrendStatData> list = Lists.newArrayList();
		if(esquery==null||StringUtils.isEmpty(esquery.getUsername())){
			return list;
		}
		Stopwatch sw = Stopwatch.createStarted();
		try {
			BoolQueryBuilder builder = new BoolQueryBuilder();
			// The time range is added only when both dates are set; otherwise the bool query holds
			// just the username clause.
			if(esquery.getStartDate()!=null&&esquery.getEndDate()!=null){
				builder = QueryBuilders.boolQuery()
						.must(QueryBuilders.rangeQuery("accesstime").from(esquery.getStartDate().getTime()).to(esquery.getEndDate().getTime()));
			}
			builder.must(QueryBuilders.termQuery("username", esquery.getUsername()));
			esquery.setQuery(builder);
			DateHistogramInterval interval = esquery.getTrendInterval();
			AvgAggregationBuilder scoreAgg = AggregationBuilders.avg("score_avg").field("score");
	    	AvgAggregationBuilder delayAgg = AggregationBuilders.avg("delay_avg").field("delay");
	    	AvgAggregationBuilder lostAgg = AggregationBuilders.avg("lost_avg").field("lost");
	    	
	    	SumAggregationBuilder testNumAgg = AggregationBuilders.sum("test_num_sum").field("test_num");
	    	SumAggregationBuilder testFailNumAgg = AggregationBuilders.sum("test_fail_num_sum").field("test_fail_num");
	    	DateHistogramAggregationBuilder his = AggregationBuilders.dateHistogram("accesstime_his").field("accesstime").dateHistogramInterval(interval);
			his.subAggregation(scoreAgg);
	    	his.subAggregation(delayAgg);
	    	his.subAggregation(lostAgg);
	    	his.subAggregation(testNumAgg);
	    	his.subAggregation(testFailNumAgg);
	    	String[] indexs = EsPeriodType.buildUserIndices(interval, new DateTime(esquery.getStartDate()), new DateTime(esquery.getEndDate()));
	    	SearchResponse resp = esClient.searchByAggs(indexs, EsInit.typePingStatUser, esquery, his);
			if(!exist(resp)){
				return list;
			}
			Histogram agg = resp.getAggregations().get("accesstime_his");
	    	for (Histogram.Bucket entry : agg.getBuckets()){
	    		list.add(EsTrendStatData.build(entry, interval));
	    	}
			return list;
		
		} finally{
			log.info("queryPingDetail cost:"+sw.toString());
		}
	}
	
	// Same search as queryPingTrend, but returns a trend view built from the whole response and
	// named through queryRegion from the region id build put on it. Null input, empty username or
	// no hits give null.
	public EsTrendStatView queryPingTrend2(EsQuery esquery){
		List<EsTrendStatData> list = Lists.newArrayList();
		if(esquery==null||StringUtils.isEmpty(esquery.getUsername())){
			return null;
		}
		Stopwatch sw = Stopwatch.createStarted();
		try {
			BoolQueryBuilder builder = new BoolQueryBuilder();
			if(esquery.getStartDate()!=null&&esquery.getEndDate()!=null){
				builder = QueryBuilders.boolQuery()
						.must(QueryBuilders.rangeQuery("accesstime").from(esquery.getStartDate().getTime()).to(esquery.getEndDate().getTime()));
			}
			builder.must(QueryBuilders.termQuery("username", esquery.getUsername()));
			esquery.setQuery(builder);
			DateHistogramInterval interval = esquery.getTrendInterval();
			AvgAggregationBuilder scoreAgg = AggregationBuilders.avg("score_avg").field("score");
	    	AvgAggregationBuilder delayAgg = AggregationBuilders.avg("delay_avg").field("delay");
	    	AvgAggregationBuilder lostAgg = AggregationBuilders.avg("lost_avg").field("lost");
	    	
	    	SumAggregationBuilder testNumAgg = AggregationBuilders.sum("test_num_sum").field("test_num");
	    	SumAggregationBuilder testFailNumAgg = AggregationBuilders.sum("test_fail_num_sum").field("test_fail_num");
	    	DateHistogramAggregationBuilder his = AggregationBuilders.dateHistogram("accesstime_his").field("accesstime").dateHistogramInterval(interval);
			his.subAggregation(scoreAgg);
	    	his.subAggregation(delayAgg);
	    	his.subAggregation(lostAgg);
	    	his.subAggregation(testNumAgg);
	    	his.subAggregation(testFailNumAgg);
	    	String[] indices = EsPeriodType.buildUserIndices(interval, new DateTime(esquery.getStartDate()), new DateTime(esquery.getEndDate()));
	    	SearchResponse resp = esClient.searchByAggs(indices, EsInit.typePingStatUser, esquery, his);
			if(!exist(resp)){
				return null;
			}
			Histogram agg = resp.getAggregations().get("accesstime_his");
	    	for (Histogram.Bucket entry : agg.getBuckets()){
	    		list.add(EsTrendStatData.build(entry, interval));
	    	}
	    	EsTrendStatView view = EsTrendStatView.build(resp, interval);
			view.setRegionId(view.getRegionId());
			view.setShowName(queryRegion(view.getRegionId()).getName());
			return view;
		
		} finally{
			log.info("queryPingTrend2 cost:"+sw.toString());
		}
	}
	
	// Returns the source of the first hit only, so any further users with the same mac are
	// ignored; an empty mac or no hits gives null.
	public Map<String, Object> queryUserByMac(String mac){
		if(StringUtils.isEmpty(mac)){
			return null;
		}
		Stopwatch sw = Stopwatch.createStarted();
		try {
			String index = "wasu-user";
			String type = "user";
			EsQuery esQuery = new EsQuery(QueryBuilders.termQuery("mac", mac));
			SearchResponse response = esClient.search(index, type, esQuery);
			if(!exist(response)){
				return null;
			}
			// getAt(0) is reached only after exist confirmed at least one hit.
			return response.getHits().getAt(0).getSource();
		} finally{
			log.info("queryUserByMac cost:"+sw.toString());
		}
	}
	
	// Phrase-matches door on the user index, up to maxPageSize hits; empty key or no hits gives
	// null.
	public SearchHit[] queryUserByDoor(String doorKey){
		if(StringUtils.isEmpty(doorKey)){
			return null;
		}
		Stopwatch sw = Stopwatch.createStarted();
		try {
			String index = "wasu-user";
			String type = "user";
			EsQuery esQuery = new EsQuery(QueryBuilders.matchPhraseQuery("door", doorKey));
			esQuery.setPageSize(maxPageSize);
			SearchResponse response = esClient.search(index, type, esQuery);
			if(!exist(response)){
				return null;
			}
			return response.getHits().getHits();
		} finally{
			log.info("queryUserByDoor cost:"+sw.toString());
		}
	}
	
	// Phrase-matches ip on the user index, up to maxPageSize hits; empty ip or no hits gives null.
	public SearchHit[] queryUserByIp(String ip){
		if(StringUtils.isEmpty(ip)){
			return null;
		}
		Stopwatch sw = Stopwatch.createStarted();
		try {
			String index = "wasu-user";
			String type = "user";
			EsQuery esQuery = new EsQuery(QueryBuilders.matchPhraseQuery("ip",ip));
			esQuery.setPageSize(maxPageSize);
			SearchResponse response = esClient.search(index, type, esQuery);
			if(!exist(response)){
				return null;
			}
			return response.getHits().getHits();
		} finally{
			log.info("queryUserByDoor cost:"+sw.toString());
		}
	}
	
	// Gets one region document by id; a null id or missing document gives null.
	public Map<String, Object> queryRegionById(String id){
		if(id==null){
			return null;
		}
		Stopwatch sw = Stopwatch.createStarted();
		try {
			String index = "wasu-region";
			String type = "region";
			GetResponse response = esClient.get(index, type, id);
			if(!response.isExists()){
				return null;
			}
			return response.getSource();
		} finally{
			log.info("queryRegionById cost:"+sw.toString());
		}
	}
	
	
	// Scrolls the whole region index 5000 documents at a time into allRegions, keyed by id. A
	// later document with the same id replaces the earlier one, and existing entries are never
	// cleared, so a rerun only adds or replaces regions.
	public void buildRegionTree(){
		EsQuery esQuery = new EsQuery(QueryBuilders.matchAllQuery());
		esQuery.setTimeout(10000);
		
		EsSearchScrollListener searchListener = new EsSearchScrollListener(){
			@Override
			public boolean load(SearchHits hits) {
				for (SearchHit hit : hits.getHits()) {
					// Each hit's source becomes an EsRegionTree; its id and parent id drive every
					// later parent walk and child scan.
					EsRegionTree region = EsRegionTree.build(hit.getSource());
					allRegions.put(region.getId(), region);
				}
				return true;
			}
			@Override
			public void end(long totalHits) {
				log.info("buildRegionTree end, totalHits:"+totalHits);
			}
		};
		esClient.searchScroll("wasu-region", "region", 5000, searchListener, esQuery);
	}
	
	// Overall averages only, without buckets; the region filter already sits in the query from
	// initQuery. ofField is called on the region key, so a null key throws here.
	private SearchResponse querySumRegion(EsQuery esquery) {
		List<EsRegionStatView> list = Lists.newArrayList();
		EsRegionIdKey esRegionIdKey = esquery.getEsRegionIdKey();
		String field = esRegionIdKey.ofField();
		
		AvgAggregationBuilder scoreAgg = AggregationBuilders.avg("score_avg").field("score");
		AvgAggregationBuilder delayAgg = AggregationBuilders.avg("delay_avg").field("delay");
		AvgAggregationBuilder lostAgg = AggregationBuilders.avg("lost_avg").field("lost");
		AvgAggregationBuilder userPctAgg = AggregationBuilders.avg("user_pct_avg").field("user_pct");
		AvgAggregationBuilder regionPctAgg = AggregationBuilders.avg("region_pct_avg").field("region_pct");

		String index = EsPeriodType.buildRegionIndex(new DateTime(esquery.getStartDate()), new DateTime(esquery.getEndDate()));
		return esClient.searchByAggs(index, EsInit.typePingStatRegion, esquery, scoreAgg, delayAgg, lostAgg, userPctAgg, regionPctAgg);
	}
	// Returns one page of rows grouped by the region key's field. On the first page with no rid4
	// set, an overall summary row comes first, built from the top-level aggregations. For fields
	// other than rid4 each row also gets a distinct level-4 count and, within a score-at-most-60
	// filter, the distinct level-4 count of low-scoring rows.
	private List<EsRegionStatView> queryStatRegion(EsQuery esquery) {
		List<EsRegionStatView> list = Lists.newArrayList();
		boolean isFirstPage = esquery.getPageNum()==1;
		EsRegionIdKey esRegionIdKey = esquery.getEsRegionIdKey();
		String field = esRegionIdKey.ofField();
		// Only the first page of a request without a level-4 id gets the summary row.
		boolean searchTotal = isFirstPage&&(esRegionIdKey.getRid4()==0);
		
		AvgAggregationBuilder scoreAgg = AggregationBuilders.avg("score_avg").field("score");
		AvgAggregationBuilder delayAgg = AggregationBuilders.avg("delay_avg").field("delay");
		AvgAggregationBuilder lostAgg = AggregationBuilders.avg("lost_avg").field("lost");
		AvgAggregationBuilder userPctAgg = AggregationBuilders.avg("user_pct_avg").field("user_pct");
		AvgAggregationBuilder regionPctAgg = AggregationBuilders.avg("region_pct_avg").field("region_pct");

		CardinalityAggregationBuilder rid4Card = AggregationBuilders.cardinality("rid4_card").field("rid4");
		FilterAggregationBuilder rid4FailCard = AggregationBuilders.filter("rid4_fail", QueryBuilders.rangeQuery("score").to(60)).subAggregation(rid4Card);
		
		TermsAggregationBuilder aggs = AggregationBuilders.terms("datas").field(field).size(esquery.getPageLastItem());
		aggs.subAggregation(scoreAgg);
		aggs.subAggregation(delayAgg);
		aggs.subAggregation(lostAgg);
		aggs.subAggregation(userPctAgg);
		aggs.subAggregation(regionPctAgg);
		if(!StringUtils.equals("rid4", field)){
			aggs.subAggregation(rid4Card);
			aggs.subAggregation(rid4FailCard);
		}
		String [] indexs=null;
	    // Ranges shorter than 604800000 ms, which is 7 days, read the hourly monthly indices;
	    // longer or equal ranges read the daily ones. Example: a 6-day range uses hourly data, an
	    // exactly 7-day range daily data.
	    if(esquery.getEndDate().getTime()<esquery.getStartDate().getTime()+604800000L){//一周内
	    	indexs = createQueryRegionByHour(esquery.getStartDate(), esquery.getEndDate());
		}else{
			indexs=createRegionIndexByDay(EsInit.indexstatRegionByDay,esquery.getStartDate(), esquery.getEndDate());
		}
		SearchResponse resp = null;
		// The top-level builders are sent only when the summary row will read them; other pages
		// send just the terms.
		if(searchTotal){
			resp = esClient.searchByAggs(indexs, EsInit.typePingStatRegion, esquery, aggs, scoreAgg, delayAgg, lostAgg, userPctAgg, regionPctAgg, rid4Card, rid4FailCard);
		} else{
			resp = esClient.searchByAggs(indexs, EsInit.typePingStatRegion, esquery, aggs);
		}
		if(!exist(resp)){
			return list;
		}
		if(searchTotal){
			// A region id of 0 takes a fixed label instead of a cached name.
			EsRegionStatView view = EsRegionStatView.build(resp);
			view.setRegionId(esRegionIdKey.getRegionId());
			if(view.getRegionId()>0){
				view.setShowName(allRegions.get(view.getRegionId()).getName());
			} else{
				view.setShowName("全市");
			}
			list.add(view);
		}
		
		LongTerms aggDatas = resp.getAggregations().get("datas");
		int end = esquery.getPageLastItem();
		// The summary row takes the first slot of the first page, so every page reads its buckets
		// one place earlier. With a page of 10, the first page holds the summary plus buckets 0-8,
		// the second buckets 9-18.
		int shift = (esRegionIdKey.getRid4()==0)? 1 : 0;
		end = Math.min(end-shift, aggDatas.getBuckets().size());
		for (int i = Math.max(esquery.getPageFirstItem()-shift, 0); i<end; i++) {
			LongTerms.Bucket bucket = aggDatas.getBuckets().get(i);
			EsRegionStatView view = EsRegionStatView.build(bucket);
			// Each bucket key must be in allRegions, or getName throws.
			view.setShowName(allRegions.get(view.getRegionId()).getName());
			list.add(view);
		}
		return list;
	}
	
	// Sends a per-field distinct-username count to the user-stat indices for the region key's
	// field; the method returns nothing.
	public void queryUser(EsQuery esquery){
		EsRegionIdKey esRegionIdKey = esquery.getEsRegionIdKey();
		
		CardinalityAggregationBuilder usernameCard = AggregationBuilders.cardinality("username_card").field("username");
		TermsAggregationBuilder aggs = AggregationBuilders.terms("datas").field(esRegionIdKey.ofField()).size(maxPageSize);
		aggs.subAggregation(usernameCard);
		
		String [] indices = EsPeriodType.buildUserIndices(new DateTime(esquery.getStartDate()), new DateTime(esquery.getEndDate()));
    	esClient.searchByAggs(indices, EsInit.typePingStatUser, esquery, aggs);
	}
	/**
	 * 总体概括
	 * @param esquery
	 * @return
	 */
	private SearchResponse querySumUserstat(EsQuery esquery) {
		// Distinct usernames over the whole filtered range and, inside a score-at-most-60 filter,
		// distinct usernames among those rows; a user with any such row counts as failed.
		Map<Long, EsRegionStatView> map = Maps.newHashMap();
		EsRegionIdKey esRegionIdKey = esquery.getEsRegionIdKey();
		
		CardinalityAggregationBuilder usernameCard = AggregationBuilders.cardinality("username_card").field("username");
		FilterAggregationBuilder scoreFilter = AggregationBuilders.filter("score_filter", QueryBuilders.rangeQuery("score").to(60));
		scoreFilter.subAggregation(usernameCard);
		
		String [] indices = EsPeriodType.buildUserIndices(new DateTime(esquery.getStartDate()), new DateTime(esquery.getEndDate()));
    	return esClient.searchByAggs(indices, EsInit.typePingStatUser, esquery, usernameCard, scoreFilter);
	}
	// Per region-key value, counts distinct users and distinct users with a row scoring 60 or
	// less, then setRegionPercent derives the row's percentage. The first page also stores overall
	// counts under the requested region id. Terms size is maxPageSize, so regions past the first
	// 2000 buckets get no entry.
	private Map<Long, EsRegionStatView> querySummaryUserStat(EsQuery esquery) {
		Map<Long, EsRegionStatView> map = Maps.newHashMap();
		boolean isFirstPage = esquery.getPageNum()==1;
		EsRegionIdKey esRegionIdKey = esquery.getEsRegionIdKey();
		
		CardinalityAggregationBuilder usernameCard = AggregationBuilders.cardinality("username_card").field("username");
		FilterAggregationBuilder scoreFilter = AggregationBuilders.filter("score_filter", QueryBuilders.rangeQuery("score").to(60));
		scoreFilter.subAggregation(usernameCard);
		
		TermsAggregationBuilder aggs = AggregationBuilders.terms("datas").field(esRegionIdKey.ofField()).size(maxPageSize);
		aggs.subAggregation(usernameCard);
		aggs.subAggregation(scoreFilter);
		
    	SearchResponse resp = null;
    	String [] indices = EsPeriodType.buildUserIndices(new DateTime(esquery.getStartDate()), new DateTime(esquery.getEndDate()));
    	// Top-level counts are sent only on the first page, where the overall entry is built from
    	// them.
    	if(isFirstPage){
	    	resp = esClient.searchByAggs(indices, EsInit.typePingStatUser, esquery, aggs, usernameCard, scoreFilter);
    	} else{
    		resp = esClient.searchByAggs(indices, EsInit.typePingStatUser, esquery, aggs);
    	}
		if(!exist(resp)){
			return map;
		}
		if(isFirstPage){
			EsRegionStatView view = new EsRegionStatView();
			InternalCardinality card = resp.getAggregations().get("username_card");
			InternalFilter filter = resp.getAggregations().get("score_filter");
			InternalCardinality failUserCard = filter.getAggregations().get("username_card");
			view.setTestUserNum(card.getValue());
			view.setTestUserFailNum(failUserCard.getValue());
			view.setRegionPercent();
			map.put(esRegionIdKey.getRegionId(), view);
		}
		
		LongTerms aggDatas = resp.getAggregations().get("datas");
		for (int i = 0; i < aggDatas.getBuckets().size(); i++) {
			EsRegionStatView view = new EsRegionStatView();
			LongTerms.Bucket bucket = aggDatas.getBuckets().get(i);
			InternalCardinality card = bucket.getAggregations().get("username_card");
			InternalFilter filter = bucket.getAggregations().get("score_filter");
			InternalCardinality failUserCard = filter.getAggregations().get("username_card");
			view.setTestUserNum(card.getValue());
			view.setTestUserFailNum(failUserCard.getValue());
			view.setRegionPercent();
			// Bucket keys are parsed from their string form into Long, matching the Long region
			// ids the rows are looked up by.
			map.put(Long.parseLong(bucket.getKeyAsString()), view);
		}
		return map;
	}
	// The first page adds an overall trend from the top-level histogram, then one trend per region
	// bucket with its own histogram. Unlike queryStatRegion, the one-place shift applies even when
	// a rid4 is set.
	private List<EsTrendStatView> queryStatTrend(EsQuery esquery) {
		List<EsTrendStatView> list = Lists.newArrayList();
		boolean isFirstPage = esquery.getPageNum()==1;
		EsRegionIdKey esRegionIdKey = esquery.getEsRegionIdKey();
		
		DateHistogramInterval interval = esquery.getTrendInterval();
		AvgAggregationBuilder scoreAgg = AggregationBuilders.avg("score_avg").field("score");
    	AvgAggregationBuilder delayAgg = AggregationBuilders.avg("delay_avg").field("delay");
    	AvgAggregationBuilder lostAgg = AggregationBuilders.avg("lost_avg").field("lost");
    	
    	AvgAggregationBuilder userPctAgg = AggregationBuilders.avg("user_pct_avg").field("user_pct");
    	AvgAggregationBuilder regionPctAgg = AggregationBuilders.avg("region_pct_avg").field("region_pct");

		TermsAggregationBuilder aggs = AggregationBuilders.terms("datas").field(esRegionIdKey.ofField()).size(esquery.getPageLastItem());
		DateHistogramAggregationBuilder his = AggregationBuilders.dateHistogram("accesstime_his").field("accesstime").dateHistogramInterval(interval);
		his.subAggregation(scoreAgg);
    	his.subAggregation(delayAgg);
    	his.subAggregation(lostAgg);
    	his.subAggregation(userPctAgg);
    	his.subAggregation(regionPctAgg);
    	aggs.subAggregation(his);
    	// The single index is chosen from the interval, not from the dates.
    	String index = EsPeriodType.buildRegionIndex(interval);
    	SearchResponse resp = null;
    	if(isFirstPage){
	    	// The same histogram builder is sent at top level for the overall trend and inside
	    	// each terms bucket.
	    	resp = esClient.searchByAggs(index, EsInit.typePingStatRegion, esquery, his, aggs);
    	} else{
    		resp = esClient.searchByAggs(index, EsInit.typePingStatRegion, esquery, aggs);
    	}
		if(!exist(resp)){
			return list;
		}
		if(isFirstPage){
			EsTrendStatView view = EsTrendStatView.build(resp, interval);
			view.setRegionId(esRegionIdKey.getRegionId());
			if(view.getRegionId()>0){
				view.setShowName(allRegions.get(view.getRegionId()).getName());
			} else{
				view.setShowName("全省");
			}
			list.add(view);
		}

		LongTerms aggDatas = resp.getAggregations().get("datas");
		int end = esquery.getPageLastItem();
		// The overall trend takes the first slot of the first page, so every page reads its buckets
		// one place earlier.
		end = Math.min(end-1, aggDatas.getBuckets().size());
		for (int i = Math.max(esquery.getPageFirstItem()-1, 0); i<end; i++) {
			LongTerms.Bucket bucket = aggDatas.getBuckets().get(i);
			EsTrendStatView view = EsTrendStatView.build(bucket, interval);
			view.setShowName(allRegions.get(view.getRegionId()).getName());
			list.add(view);
		}
		return list;
	}
	// Pages region rows of averages like queryStatRegion, but from one region index chosen from
	// the dates, with an overall entry first on the first page and no level-4 counts.
	private List<EsTopStatView> queryStatTop(EsQuery esquery) {
		List<EsTopStatView> list = Lists.newArrayList();
		boolean isFirstPage = esquery.getPageNum()==1;
		EsRegionIdKey esRegionIdKey = esquery.getEsRegionIdKey();

		AvgAggregationBuilder scoreAgg = AggregationBuilders.avg("score_avg").field("score");
		AvgAggregationBuilder delayAgg = AggregationBuilders.avg("delay_avg").field("delay");
		AvgAggregationBuilder lostAgg = AggregationBuilders.avg("lost_avg").field("lost");
		AvgAggregationBuilder userPctAgg = AggregationBuilders.avg("user_pct_avg").field("user_pct");
		AvgAggregationBuilder regionPctAgg = AggregationBuilders.avg("region_pct_avg").field("region_pct");

		TermsAggregationBuilder aggs = AggregationBuilders.terms("datas").field(esRegionIdKey.ofField()).size(esquery.getPageLastItem());
		aggs.subAggregation(scoreAgg);
		aggs.subAggregation(delayAgg);
		aggs.subAggregation(lostAgg);
		aggs.subAggregation(userPctAgg);
		aggs.subAggregation(regionPctAgg);
		String index = EsPeriodType.buildRegionIndex(new DateTime(esquery.getStartDate()), new DateTime(esquery.getEndDate()));
		SearchResponse resp = null;
		if(isFirstPage){
			resp = esClient.searchByAggs(index, EsInit.typePingStatRegion, esquery, aggs, scoreAgg, delayAgg, lostAgg, userPctAgg, regionPctAgg);
		} else{
			resp = esClient.searchByAggs(index, EsInit.typePingStatRegion, esquery, aggs);
		}
		if(!exist(resp)){
			return list;
		}
		if(isFirstPage){
			EsTopStatView view = EsTopStatView.build(resp);
			view.setRegionId(esRegionIdKey.getRegionId());
			if(view.getRegionId()>0){
				view.setShowName(allRegions.get(view.getRegionId()).getName());
			} else{
				view.setShowName("全省");
			}
			list.add(view);
		}

		LongTerms aggDatas = resp.getAggregations().get("datas");
		int end = esquery.getPageLastItem();
		// The overall entry takes the first slot of the first page, so every page reads its buckets
		// one place earlier.
		end = Math.min(end-1, aggDatas.getBuckets().size());
		for (int i = Math.max(esquery.getPageFirstItem()-1, 0); i<end; i++) {
			LongTerms.Bucket bucket = aggDatas.getBuckets().get(i);
			EsTopStatView view = EsTopStatView.build(bucket);
			view.setShowName(allRegions.get(view.getRegionId()).getName());
			list.add(view);
		}
		return list;
	}
	
	// Pages level-4 rows and names each with its full ancestor chain from allRegions. Each
	// ancestor must be cached, or the parent walk throws.
	private List<EsRegionStatView> queryStatQuality(EsQuery esquery) {
		List<EsRegionStatView> list = Lists.newArrayList();
		
    	AvgAggregationBuilder scoreAgg = AggregationBuilders.avg("score_avg").field("score");
    	AvgAggregationBuilder delayAgg = AggregationBuilders.avg("delay_avg").field("delay");
    	AvgAggregationBuilder lostAgg = AggregationBuilders.avg("lost_avg").field("lost");
    	
    	AvgAggregationBuilder userPctAgg = AggregationBuilders.avg("user_pct_avg").field("user_pct");
    	AvgAggregationBuilder regionPctAgg = AggregationBuilders.avg("region_pct_avg").field("region_pct");

    	TermsAggregationBuilder aggs = AggregationBuilders.terms("datas").field("rid4").size(esquery.getPageLastItem());
    	TermsAggregationBuilder time = AggregationBuilders.terms("time").field("accesstime").size(100);
    	aggs.subAggregation(scoreAgg);
    	aggs.subAggregation(delayAgg);
    	aggs.subAggregation(lostAgg);
    	aggs.subAggregation(userPctAgg);
    	aggs.subAggregation(regionPctAgg);
    	aggs.subAggregation(time);
    	
    	String[] indexs = null;
    	// Here a range of exactly 7 days still reads hourly indices; only longer ranges switch to
    	// daily ones, the opposite boundary of queryStatRegion.
    	if(esquery.getEndDate().getTime() > esquery.getStartDate().getTime()+ 604800000L){
    		indexs = createRegionIndexByDay(EsInit.indexstatRegionByDay, esquery.getStartDate(), esquery.getEndDate());
    	} else{
    		indexs = createQueryRegionByHour(esquery.getStartDate(), esquery.getEndDate());
    	}
    	SearchResponse resp = esClient.searchByAggs(indexs, EsInit.typePingStatRegion, esquery, aggs);
		if(!exist(resp)){
			return list;
		}
    	
    	LongTerms aggDatas = resp.getAggregations().get("datas");
		int end = Math.min(esquery.getPageLastItem(), aggDatas.getBuckets().size());
		for (int i = esquery.getPageFirstItem(); i<end; i++) {
			LongTerms.Bucket bucket = aggDatas.getBuckets().get(i);
			EsRegionStatView view = EsRegionStatView.build(bucket);
			// Walks three parents up from the level-4 id to fill all four level names and the
			// level-1 id.
			EsRegionTree region4 = allRegions.get(view.getRegionId());
			EsRegionTree region3 = allRegions.get(region4.getParentId());
			EsRegionTree region2 = allRegions.get(region3.getParentId());
			EsRegionTree region1 = allRegions.get(region2.getParentId());
			view.setShowName(region4.getName());
			view.setRegion4(region4.getName());
			view.setRegion3(region3.getName());
			view.setRegion2(region2.getName());
			view.setRegion1(region1.getName());
			view.setRid1(region1.getId());
			list.add(view);
		}
		return list;
	}
	// Replaces esquery's query with the time range plus the given rid4 ids, so the caller's
	// regionKey and score filters do not apply to these counts. Terms size equals the number of
	// ids, one bucket per id.
	private Map<Long, EsRegionStatView> queryQualityUserStat(EsQuery esquery, List<Long> region4ids) {
		Map<Long, EsRegionStatView> map = Maps.newHashMap();
		
		CardinalityAggregationBuilder usernameCard = AggregationBuilders.cardinality("username_card").field("username");
		FilterAggregationBuilder scoreFilter = AggregationBuilders.filter("score_filter", QueryBuilders.rangeQuery("score").to(60));
		scoreFilter.subAggregation(usernameCard);
		
		TermsAggregationBuilder aggs = AggregationBuilders.terms("datas").field("rid4").size(region4ids.size());
		aggs.subAggregation(usernameCard);
		aggs.subAggregation(scoreFilter);
		
    	SearchResponse resp = null;
    	// The previous query is overwritten on the shared esquery; after this call it holds this
    	// rid4 filter.
    	BoolQueryBuilder builder3 = QueryBuilders.boolQuery()
				.must(QueryBuilders.rangeQuery("accesstime").from(esquery.getStartDate().getTime()).to(esquery.getEndDate().getTime()));
		builder3.must(QueryBuilders.termsQuery("rid4", region4ids));
		esquery.setQuery(builder3);
		
		String [] indices = EsPeriodType.buildUserIndices(new DateTime(esquery.getStartDate()), new DateTime(esquery.getEndDate()));
    	resp = esClient.searchByAggs(indices, EsInit.typePingStatUser, esquery, aggs);
		if(!exist(resp)){
			return map;
		}
		
		LongTerms aggDatas = resp.getAggregations().get("datas");
		for (int i = 0; i < aggDatas.getBuckets().size(); i++) {
			EsRegionStatView view = new EsRegionStatView();
			LongTerms.Bucket bucket = aggDatas.getBuckets().get(i);
			InternalCardinality card = bucket.getAggregations().get("username_card");
			InternalFilter filter = bucket.getAggregations().get("score_filter");
			InternalCardinality failUserCard = filter.getAggregations().get("username_card");
			view.setTestUserNum(card.getValue());
			view.setTestUserFailNum(failUserCard.getValue());
			view.setRegionPercent();
			map.put(Long.parseLong(bucket.getKeyAsString()), view);
		}
		return map;
	}
	// Resets esquery's query to the time range plus the region key's own clause when one is set,
	// discarding any earlier query.
	private void initQuery(EsQuery esquery) {
		BoolQueryBuilder builder = QueryBuilders.boolQuery()
				.must(QueryBuilders.rangeQuery("accesstime").from(esquery.getStartDate().getTime()).to(esquery.getEndDate().getTime()));
		if(esquery.getEsRegionIdKey()!=null){
			builder.must(esquery.getEsRegionIdKey().ofQuery());
		}
		esquery.setQuery(builder);
	}
	// Returns ids of level-4 regions whose name phrase-matches the key, up to maxPageSize; no hits
	// gives an empty list.
	private List<Long> searchByRegion4(String regionKey){
		List<Long> list = Lists.newArrayList();
		BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
		boolQuery.must(QueryBuilders.termQuery("level", 4));
		boolQuery.must(QueryBuilders.matchPhraseQuery("name", regionKey));
		
		EsQuery esquery = new EsQuery(boolQuery);
		esquery.setPageSize(maxPageSize);
		SearchResponse resp = esClient.search("wasu-region", "region", esquery);
		if(!exist(resp)){
			return list;
		}
		SearchHit [] hits = resp.getHits().getHits();
		for (SearchHit hit : hits) {
			// The id is parsed through its string form, so an integer or long value in the source
			// both give a long.
			list.add(Long.parseLong(hit.getSource().get("id")+""));
		}
		return list;
	}
	// Same lookup as searchByRegion4 but for level-1 regions.
	private List<Long> searchByRegion1(String regionKey){
		List<Long> list = Lists.newArrayList();
		BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
		boolQuery.must(QueryBuilders.termQuery("level", 1));
		boolQuery.must(QueryBuilders.matchPhraseQuery("name", regionKey));
		
		EsQuery esquery = new EsQuery(boolQuery);
		esquery.setPageSize(maxPageSize);
		SearchResponse resp = esClient.search("wasu-region", "region", esquery);
		if(!exist(resp)){
			return list;
		}
		SearchHit [] hits = resp.getHits().getHits();
		for (SearchHit hit : hits) {
			list.add(Long.parseLong(hit.getSource().get("id")+""));
		}
		return list;
	}
	// A response counts only when it is non-null and reports at least one hit, so an aggregation
	// over zero matching documents is treated as absent.
	private boolean exist(SearchResponse resp) {
		return resp != null && resp.getHits() != null && resp.getHits().totalHits > 0;
	}
	
	// Builds a full instance, which loads the region tree, and computes daily index names for a
	// fixed range with an empty prefix; createIndexByDay logs them.
	public static void main(String[] args) throws Exception {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date start = sf.parse("2018-12-15 12:12:12");
		Date end = sf.parse("2018-12-16 13:30:25");
		new EsStatBusiness().createIndexByDay("", start, end);
	}
	
	
	
	// Partially updates one user document, whose id is the username, with a fixed door value.
	private void testUpdateDoor() {
		String index = "wasu-user";
		String type = "user";
		String username = "user0001";
				
		Map<String, Object>map = Maps.newHashMap();
		map.put("door", "华数测试间06-4-0102");
		esClient.update(index, type, username, map);
	}
	
	// Calls updateOrIndex on a fixed user id with a fixed ip and logs the result flag.
	public void testUpdateUser(){
		String index = "wasu-user";
		String type = "user";
		String userName = "a";
		
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("ip", "100.74.127.245");
		boolean success = esClient.updateOrIndex(index, type, userName, map);
		log.info("b:{}",success);
	}
	
	// Indexes one document under a fixed id with a fixed ip, passing null as the fourth argument,
	// and logs the result flag.
	public void testIndexUser(){
		String index = "wasu-user";
		String type = "user";
		
		Map<String, Object> map = Maps.newHashMap();
		map.put("ip", "203.0.113.50");
		// The flag from index is logged, not returned.
		boolean success = esClient.index(index, type, "aaa", null, map);
		log.info("b:{}",success);
	}
	
	// Sends a single-item batch through batchUpdateOrIndex and logs the result flag.
	public void testBatchUpdateOrIndex(){
		List<EsInfo> list = new ArrayList<EsInfo>();
		String index = "wasu-user";
		String type = "user";
		
		Map<String, Object> map = Maps.newHashMap();
		map.put("ip", "203.0.113.50");
		EsInfo esInfo = new EsInfo("aaa",map);
		list.add(esInfo);
		boolean success = esClient.batchUpdateOrIndex(index, type, list);
		log.info("b:{}",success);
	}
	
	// Sends the whole list in one batchUpdateOrIndex call, without the 10000-item slicing addPing
	// uses.
	public void updateUserIp(List<EsInfo> list){
		boolean success = esClient.batchUpdateOrIndex("wasu-user", "user", list);
		log.info("b:{}",success);
	}
	
	// Indexes one sample ping into today's daily index, named with the same yyyyMMdd pattern as
	// addPing.
	public void testBatchIndex(){
		Date now = new Date();
		SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
		String date = sf.format(now);
		String index = "wasu-ping-" + date;
		log.info("index:{}",index);
		String type = "ping";
		List<EsInfo> list = new ArrayList<EsInfo>();
		Map<String, Object> map = Maps.newHashMap();
		map.put("avgtime", 100);
		map.put("lost", 1);
		map.put("ip", "114.114.114.114");
		map.put("completed", 0);
		map.put("accesstime", now);
		map.put("mintime", 100);
		map.put("maxtime", 100);
		EsInfo esInfo = new EsInfo("AWDeoVjX47qzsie7z5Hf", map);
		list.add(esInfo);
		boolean success = esClient.batchIndex(index, type, list);
		log.info("b:{}",success);
	}
	
	// Takes the hour ending at date, parsed as yyyy-MM-dd HH:mm:ss, collects the users of one
	// level-4 region, and returns their average avgtime and loss ratio. A malformed date throws
	// ParseException.
	public Map<String,Object> testCountPing(long rid4, String date) throws ParseException{
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date now = sf.parse(date);
		Calendar cal = Calendar.getInstance();
		cal.setTime(now);
		// Calendar.HOUR steps back one hour regardless of AM or PM, giving a one-hour window.
		cal.add(Calendar.HOUR, -1);
		Date start = cal.getTime();
		
		EsQuery esQuery = new EsQuery();
		esQuery.setStartDate(start);
		esQuery.setEndDate(now);
		
		Set<String> user = testQueryUserByRid4(rid4);
		return testQueryPingUser(esQuery, user);
	}

	// Sums lost and completed and averages avgtime over the users' pings in the window, reading
	// only the daily ping index of the start date.
	private Map<String, Object> testQueryPingUser(EsQuery esQuery, Set<String> user) {
		Map<String,Object> map = Maps.newHashMap();
		SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
		BoolQueryBuilder builder = QueryBuilders.boolQuery();
		builder.must(QueryBuilders.rangeQuery("accesstime").from(esQuery.getStartDate().getTime()).to(esQuery.getEndDate().getTime()));
		// Only pings with avgtime strictly between 0 and 100 count.
		builder.must(QueryBuilders.rangeQuery("avgtime").gt(0).lt(100));
		builder.must(QueryBuilders.termsQuery("username", user));
		esQuery.setQuery(builder);
		
		SumAggregationBuilder lostSum = AggregationBuilders.sum("sum_lost").field("lost");
		SumAggregationBuilder completedSum = AggregationBuilders.sum("sum_completed").field("completed");
		AvgAggregationBuilder avgtimeAvg = AggregationBuilders.avg("avg_avgtime").field("avgtime");
		
		String index = "wasu-ping-" + sf.format(esQuery.getStartDate());
		
		SearchResponse resp = esClient.searchByAggs(index, "ping", esQuery,lostSum,completedSum,avgtimeAvg);
		InternalSum sum = resp.getAggregations().get("sum_completed");
		double sumCompletedValue = sum.getValue();
		InternalSum lost = resp.getAggregations().get("sum_lost");
		double sumLostValue = lost.getValue();
		InternalAvg avgtime = resp.getAggregations().get("avg_avgtime");
		double avgAvgtimeValue = avgtime.getValue();
		log.info("avgAvgtimeValue:{}",avgAvgtimeValue);
		map.put("avgTime", avgAvgtimeValue);
		// The ratio is lost over completed; for example, 3 lost over 150 completed gives 0.02.
		// With no completed pings lost is stored as the integer 0.
		if(sumCompletedValue != 0){
			log.info("lost:{}",sumLostValue / sumCompletedValue);
			map.put("lost", sumLostValue / sumCompletedValue);
		}else{
			map.put("lost", 0);
		}
		return map;
	}

	// Collects usernames from the first 1000 users of one level-4 region; the Set drops
	// duplicates.
	private Set<String> testQueryUserByRid4(long rid4) {
		Set<String> user = new HashSet<String>();
		EsQuery esQuery = new EsQuery();
		BoolQueryBuilder builder = QueryBuilders.boolQuery();
		builder.must(QueryBuilders.termQuery("rid4", rid4));
		
		esQuery.setQuery(builder);
		esQuery.setPageSize(1000);
		
		SearchResponse resp = esClient.search("wasu-user", "user", esQuery);
		SearchHit []hits = resp.getHits().getHits();
		for(SearchHit hit : hits){
			Map<String, Object> map = hit.getSourceAsMap();
			String username = (String) map.get("username");
			user.add(username);
		}
		return user;
	}
	
	// Scrolls users that have an rid4, optionally of one status, 5000 per page, and logs the wall
	// time of the whole scroll.
	public void onlineUserAll(EsQuery esQuery,EsSearchScrollListener listener){
		final BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
		if(esQuery.getStatus()!=null){
			boolQueryBuilder.must(QueryBuilders.termQuery("status", esQuery.getStatus()));
		}
		boolQueryBuilder.must(QueryBuilders.existsQuery("rid4"));
		esQuery.setQuery(boolQueryBuilder);

		final long start = System.currentTimeMillis();
		esClient.searchScroll("wasu-user", "user", 5000, listener, esQuery);
		final long end = System.currentTimeMillis();
		log.info("time:{}",end - start);
	}
	// Writes to one index per day, the online-user prefix plus yyyyMMdd of date, in 10000-item
	// batches; exceptions are logged.
	public void batchIndexOnlineUserByMin(Date date, List<EsInfo> list) {
		boolean success = false;
		try {
			SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
			String index = EsInit.indexRegionStatOnlineUser + sf.format(date);
			String type = EsInit.typeRegionStatByMinute;
			int batchSize = 10000;
			
			// success is passed by value, so each batch's result is only logged and this method
			// keeps no outcome.
			batchIndex(list, batchSize, index, type, success);
		} catch (Exception e) {
			log.error("batchIndexOnlineUser", e);
		}
		
	}

	// Same slicing as addPing: full batches first, then the remainder, each a subList view of the
	// caller's list.
	private void batchIndex(List<EsInfo> list, int batchSize, String index, String type, boolean success) {
		while(list.size() > 0){
			if(list.size() > batchSize){
				success = esClient.batchIndex(index, type, list.subList(0, batchSize));
				log.info("b:{}",success);
				list = list.subList(batchSize, list.size());
			}else{
				success = esClient.batchIndex(index, type, list);
				log.info("b:{}",success);
				list = list.subList(list.size(), list.size());
			}
		}
	}
	// Sums onlineNum per time bucket and, inside each bucket, per region one level below the
	// filtered level, with level 4 staying at 4, up to 1000 regions. With no region ids it groups
	// by the level-1 field. Reads one index per day from start to end.
	public SearchResponse queryOnlineUser(EsQuery esQuery) throws Exception {
		BoolQueryBuilder boolQueryBuilder = QueryBuilders.boolQuery();
		boolQueryBuilder.must(QueryBuilders.rangeQuery("accesstime").from(esQuery.getStartDate().getTime()).to(esQuery.getEndDate().getTime()));
		Region region = esQuery.getRegion();
		TermsAggregationBuilder regionTerms = null;
		if(region != null && region.getIds() != null && region.getIds().size() > 0){
			boolQueryBuilder.must(QueryBuilders.termsQuery(EsConstant.REGION_PREFIX + region.getLevel(), region.getIds()));
			// Example: level 1 ids group by the prefix plus 2; level 4 ids group by the prefix
			// plus 4.
			regionTerms = AggregationBuilders.terms(EsConstant.REGION).field(EsConstant.REGION_PREFIX + (region.getLevel() == 4 ? 4 : (region.getLevel()+1))).size(1000);
		} else{
			regionTerms = AggregationBuilders.terms(EsConstant.REGION).field(EsConstant.REGION_PREFIX + 1).size(1000);
		}
		esQuery.setQuery(boolQueryBuilder);
		
		SumAggregationBuilder onlineNum = AggregationBuilders.sum("online_num").field("onlineNum");
		
		DateHistogramAggregationBuilder his = AggregationBuilders.dateHistogram(EsConstant.HIS_ACCESSTIME).field(EsConstant.F_ACCESSTIME).dateHistogramInterval(esQuery.getTrendInterval());
		his.subAggregation(onlineNum);
		// The same sum builder sits under the histogram and under the region terms, so each time
		// bucket has its own total and per-region totals.
		regionTerms.subAggregation(onlineNum);
		his.subAggregation(regionTerms);
		// A parse failure in createIndexByDay propagates as the declared Exception.
		String [] index = createIndexByDay(EsInit.indexRegionStatOnlineUser, esQuery.getStartDate(), esQuery.getEndDate());
		
		return esClient.searchByAggs(index, EsInit.typeRegionStatByMinute, esQuery, his);
	}
	
	// Yields one name per month, prefix plus yyyy-MM, from start's month through end's month. Both
	// dates are truncated to the first of their month through a format-and-parse round trip.
	// Example: start in March and end in May give March, April and May; start and end in the same
	// month give one name.
	private String[] createRegionIndexByDay(String indexPrefix,Date start, Date end){
		//根据开始时间判断依次递增
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM");
		Calendar startCalendar = Calendar.getInstance();
        try {
			startCalendar.setTime(sf.parse(sf.format(start)));
		} catch (ParseException e) {
			log.error("createRegionIndexByDay",e);
		} 
        Calendar endCalendar = Calendar.getInstance();
       try {
    	   endCalendar.setTime(sf.parse(sf.format(end)));
       } catch (ParseException e){
    	   log.error("createRegionIndexByDay",e);
       }
        // Moving end back one day puts it on the last day of the month before, so the loop stops
        // once start reaches end's month instead of adding the month after it.
        endCalendar.add(Calendar.DATE, -1);  
        List<String> indexs = Lists.newArrayList();
		//如果大于开始时间  那么索引加1
		indexs.add(indexPrefix+sf.format(start));
		// Each pass advances start by one month and adds that month's name.
		while (endCalendar.getTime().after(startCalendar.getTime())) {
			startCalendar.add(Calendar.MONTH, 1); 
			indexs.add(indexPrefix+sf.format(startCalendar.getTime()));
		}
		
		log.info("dateStr:{}",JSON.toJSONString(indexs));
		String [] indexStr = new String[indexs.size()];
		return indexs.toArray(indexStr);
	}
	
	// One name per day, prefix plus yyyyMMdd, from start's day through end's day, both truncated
	// to midnight. Example: a start late on day 3 and an end early on day 4 give two names.
	private String[] createIndexByDay(String indexPrefix,Date start, Date end) throws Exception{
		//根据开始时间判断依次递增
		SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
		Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(sf.parse(sf.format(start)));
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(sf.parse(sf.format(end)));
        List<String> indexs = Lists.newArrayList();
		//如果大于开始时间  那么索引加1
		indexs.add(indexPrefix+sf.format(start));
		// Comparing the truncated days stops the loop once startCalendar reaches end's day, so the
		// last name added is end's day.
		while (endCalendar.getTime().after(startCalendar.getTime())) {
			startCalendar.add(Calendar.DATE, 1); 
			indexs.add(indexPrefix+sf.format(startCalendar.getTime()));
		}
		
		log.info("dateStr:{}",JSON.toJSONString(indexs));
		String [] indexStr = new String[indexs.size()];
		return indexs.toArray(indexStr);
	}
}
