/*
 * Wraps an Elasticsearch TransportClient that init builds from a properties file, and runs index
 * administration, single and bulk document writes, lookups, paged and sorted searches, scroll
 * scans and aggregation queries on it. Both constructors call init first, because every other
 * method uses the client field and several use the timeout field it sets. Write and admin methods
 * catch exceptions and report failure as false, and search and aggregation methods return null on
 * error. get and delete let exceptions reach the caller. Scroll scans hand each page to an
 * EsSearchScrollListener and then call its end method with a hit count.
 */
package com.nornezo.tool.es;

import com.google.common.base.Stopwatch;
import com.nornezo.tool.common.util.PropUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.elasticsearch.action.admin.indices.alias.Alias;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequestBuilder;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexResponse;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequest;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequestBuilder;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingResponse;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequestBuilder;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.Nullable;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsClient {

	private static final Logger log = LoggerFactory.getLogger(EsClient.class);

	/**
	 * Created by init and null until then, which is why destroy checks it before closing.
	 */
	protected TransportClient client;

	/**
	 * Default request timeout in milliseconds from the config. update, updateOrIndex, get, delete,
	 * the first scroll scan and the aggregation searches use it, while search, sortQuery and the
	 * filtered scroll scan take theirs from the EsQuery.
	 */
	private TimeValue timeout = null;

	/**
	 * Passed to PropUtil.populate with the es. prefix and then validated by check.
	 */
	EsConfig esConfig = new EsConfig();

	/**
	 * Same as passing es.properties to the other constructor; in both cases the JVM exits if setup
	 * fails.
	 */
	public EsClient() {
		init("es.properties");
	}

	public EsClient(String propFile) {
		init(propFile);
	}

	/**
	 * An empty or null file name falls back to es.properties. A failed config check or any init
	 * exception terminates the JVM with exit status 1.
	 */
	public void init(String propFile) {
		try {
			if (StringUtils.isEmpty(propFile)) {
				propFile = "es.properties";
			}
			PropUtil.load(propFile);
			PropUtil.populate(esConfig, "es.");

			// check runs after populate so it sees the values from the file; on failure the
			// process ends here instead of leaving client null.
			if (!esConfig.check()) {
				log.error("please check " + propFile + ", system will exit");
				System.exit(1);
			}

			// The configured number is taken as milliseconds, e.g. 3000 gives a 3 second default.
			this.timeout = new TimeValue(esConfig.getTimeout());

			// Sniffing lets the transport client find other nodes of the named cluster beyond the
			// configured addresses.
			Settings settings = Settings.builder().put("cluster.name", esConfig.getClusterName())
					.put("client.transport.sniff", true).build();

			client = new PreBuiltTransportClient(settings).addTransportAddresses(esConfig.buildAddress());

			if (log.isInfoEnabled()) {
				log.info("EsClient init success, address:" + esConfig.getAddress());
			}
		} catch (Exception e) {
			log.error("EsClient init error", e);
			System.exit(1);
		}
	}

	/**
	 * 判断索引是否存在
	 * 
	 * @param index
	 * @return
	 */
	public boolean isExistsIndnx(String index) {
		try {
			IndicesExistsResponse existsResp = client.admin().indices()
					.exists(new IndicesExistsRequest().indices(index)).get();

			return existsResp.isExists();
		} catch (Exception e) {
			// Any error during the exists call is reported as "missing", so indexWithMapping will
			// then try to create the index.
			log.error("isExistsIndnx error, index:" + index, e);
			return false;
		}
	}

	/**
	 * 创建索引（可同时创建多个type的映射)
	 * 
	 * @param index
	 * @param mappings
	 * @return
	 */
	public boolean indexWithMapping(String index, EsMapping... mappings) {
		try {
			// An existing index counts as success even if its mappings differ from the ones
			// passed; putMapping adds a type to it.
			if (isExistsIndnx(index)) {
				log.info("indnxWithMapping index:" + index + " isExists");
				return true;
			}

			CreateIndexRequestBuilder builder = client.admin().indices().prepareCreate(index);
			// Each EsMapping adds one type mapping; with no varargs the index is created without
			// mappings.
			for (EsMapping mapping : mappings) {
				builder = builder.addMapping(mapping.getType(), mapping.getSource(), mapping.getXContentType());
			}
			// 给索引加别名
			builder.addAlias(new Alias(index + "_alias"));

			// Sends the create request and waits; the result is whether the cluster acknowledged
			// it.
			CreateIndexResponse response = builder.get();

			log.info("indnxWithMapping index:" + index + ", result:" + response.isAcknowledged());
			return response.isAcknowledged();
		} catch (Exception e) {
			log.error("indnxWithMapping error, index:" + index, e);
			return false;
		}
	}

	/**
	 * 已经创建过索引，给索引添加映射。
	 * 
	 * @param index
	 * @param mapping
	 * @return
	 */
	public boolean putMapping(String index, EsMapping mapping) {
		try {
			// The index must already exist; if it does not, the request throws, which is caught
			// and returns false.
			PutMappingRequestBuilder builder = client.admin().indices().preparePutMapping(index)
					.setType(mapping.getType()).setSource(mapping.getSource(), mapping.getXContentType());

			PutMappingResponse response = builder.get();
			log.info("putMapping " + response.isAcknowledged() + ",index:" + index);
			return response.isAcknowledged();
		} catch (Exception e) {
			log.error("indnxWithMapping error, index:" + index, e);
			return false;
		}
	}

	/**
	 * 删除索引
	 * 
	 * @param index
	 * @return
	 */
	public boolean deleteIndex(String index) {
		try {
			// A missing index makes get throw, which yields false.
			DeleteIndexResponse response = client.admin().indices().prepareDelete(index).get();

			log.info("deleteIndex " + response.isAcknowledged() + ",index:" + index);
			return response.isAcknowledged();
		} catch (Exception e) {
			log.error("deleteIndex error, index:" + index, e);
			return false;
		}
	}

	/**
	 * 索引文档
	 * 
	 * @param index
	 * @param type
	 * @param id
	 * @param parent
	 * @param map
	 * @return
	 */
	public boolean index(String index, String type, @Nullable String id, @Nullable String parent,
			Map<String, Object> map) {
		try {
			log.debug("index index :" + index + ", type:" + type + ", id:" + id);

			// With a null id Elasticsearch assigns one; the parent routes the document to its
			// parent's shard.
			IndexResponse response = client.prepareIndex(index, type, id).setParent(parent).setSource(map).get();

			RestStatus status = response.status();
			if (log.isInfoEnabled()) {
				log.info("status:{}", status);
			}
			// Success follows isSuccess, e.g. CREATED (201) for a new document or OK (200) for a
			// replaced one.
			return isSuccess(status);
		} catch (Exception e) {
			log.error("index error, index:" + index + ", type:" + type, e);
			return false;
		}
	}

	/**
	 * 更新
	 * 
	 * @param index
	 * @param type
	 * @param id
	 * @param map
	 * @return
	 */
	public boolean update(String index, String type, @Nullable String id, Map<String, Object> map) {
		try {
			log.debug("update index :" + index + ", type:" + type + ", id:" + id);

			// doc merges the map's fields into the stored document; if no document has this id the
			// update fails, which is caught and returns false.
			UpdateRequest updateRequest = new UpdateRequest(index, type, id).doc(map);

			// Waits at most the configured timeout; a timeout exception is caught like any other
			// failure.
			UpdateResponse response = client.update(updateRequest).get(timeout.getMillis(), TimeUnit.MILLISECONDS);

			RestStatus status = response.status();

			return isSuccess(status);
		} catch (Exception e) {
			log.error("update error, index:" + index + ", type:" + type, e);
			return false;
		}
	}

	/**
	 * 如果文档不存在，则持久化
	 * 
	 * @param index
	 * @param type
	 * @param id
	 * @param map
	 * @return
	 */
	public boolean updateOrIndex(String index, String type, @Nullable String id, Map<String, Object> map) {
		try {
			log.debug("updateOrIndex index :" + index + ", type:" + type + ", id:" + id);

			IndexRequest indexRequest = new IndexRequest(index, type, id).source(map);

			// upsert indexes map as a new document when the id is absent and merges it as a
			// partial update when present, so both cases write the same fields.
			UpdateRequest updateRequest = new UpdateRequest(index, type, id).doc(map).upsert(indexRequest);

			UpdateResponse response = client.update(updateRequest).get(timeout.getMillis(), TimeUnit.MILLISECONDS);

			RestStatus status = response.status();

			return isSuccess(status);
		} catch (Exception e) {
			log.error("updateOrIndex error, index:" + index + ", type:" + type, e);
			return false;
		}
	}

	/**
	 * 批量更新，如果不存在，则持久化
	 * 
	 * @param index
	 * @param type
	 * @param list
	 * @return
	 */
	public boolean batchUpdateOrIndex(String index, String type, List<EsInfo> list) {
		// result records whether anything failed and is negated on return: no failures gives true.
		boolean result = false;
		Stopwatch sw = Stopwatch.createStarted();
		try {
			// A null or empty list sends nothing and reports success; the finally block still logs
			// size 0.
			if (CollectionUtils.isEmpty(list)) {
				return true;
			}
			BulkRequestBuilder bulkRequest = client.prepareBulk();
			// Each item becomes an upsert like updateOrIndex, carrying its parent so it routes to
			// the parent document's shard.
			for (EsInfo item : list) {
				IndexRequest indexRequest = new IndexRequest(index, type, item.getId()).parent(item.getParent())
						.source(item.getMap());

				UpdateRequest updateRequest = new UpdateRequest(index, type, item.getId()).parent(item.getParent())
						.doc(item.getMap()).upsert(indexRequest);

				bulkRequest.add(updateRequest);
			}
			// execute().get() waits for the whole bulk with no timeout.
			BulkResponse bulkResponse = bulkRequest.execute().get();

			// hasFailures is true if any single item failed, so one bad item makes the whole call
			// return false although the other items are applied independently.
			result = bulkResponse.hasFailures();
			if (result) {
				log.warn(bulkResponse.buildFailureMessage());
			}
		} catch (Exception e) {
			// An exception also counts as failure.
			result = true;
			log.error("batchUpdateOrIndex error, index:" + index + ", type:" + type, e);
		} finally {
			if (log.isInfoEnabled()) {
				log.info("batchUpdateOrIndex index:" + index + ",type:" + type + ",size:"
						+ (list == null ? 0 : list.size()) + ",cost:" + sw.toString());
			}
		}
		return !result;
	}

	/**
	 * 批量请求,只新增，不更新
	 * 
	 * @param index
	 * @param type
	 * @param list
	 * @return
	 */
	public boolean batchIndex(String index, String type, List<EsInfo> list) {
		boolean result = false;
		Stopwatch sw = Stopwatch.createStarted();
		try {
			if (CollectionUtils.isEmpty(list)) {
				return true;
			}
			BulkRequestBuilder bulkRequest = client.prepareBulk();

			// Each item becomes a plain index request, so a document already stored under the same
			// id is replaced whole.
			for (EsInfo item : list) {
				bulkRequest.add(client.prepareIndex(index, type, item.getId()).setParent(item.getParent())
						.setSource(item.getMap()));
			}
			BulkResponse bulkResponse = bulkRequest.execute().get();

			result = bulkResponse.hasFailures();
			if (result) {
				log.warn(bulkResponse.buildFailureMessage());
			}
		} catch (Exception e) {
			result = true;
			log.error("batchIndex error, index:" + index + ", type:" + type, e);
		} finally {
			if (log.isInfoEnabled()) {
				log.info("batchIndex index:" + index + ",type:" + type + ",size:"
						+ (list == null ? 0 : list.size()) + ",cost:" + sw.toString());
			}
		}
		return !result;
	}

	/**
	 * Returns a search builder for index and type that has not been run, for the caller to
	 * complete and execute.
	 */
	public SearchRequestBuilder test(String index, String type) {
		return client.prepareSearch(index).setTypes(type);
	}

	/**
	 * 根据ID获取文档
	 * 
	 * @param index
	 * @param type
	 * @param id
	 * @return
	 */
	public GetResponse get(String index, String type, String id) {
		// Exceptions reach the caller here; a missing document still returns a response whose
		// isExists is false.
		GetResponse response = client.prepareGet(index, type, id).setOperationThreaded(false).get(this.timeout);
		log.debug(response.toString());
		return response;
	}

	/**
	 * 删除文档
	 * 
	 * @param index
	 * @param type
	 * @param id
	 * @param parent
	 * @return
	 */
	public DeleteResponse delete(String index, String type, String id, String parent) {
		// Exceptions reach the caller; parent must match the one used at index time so the delete
		// routes to the same shard.
		DeleteResponse response = client.prepareDelete(index, type, id).setParent(parent).get(this.timeout);
		log.debug(response.toString());
		return response;
	}

	/**
	 * 
	 * @deprecated 未实现
	 */
	@Deprecated
	public void deleteByQuery(String index, String type, int size) {
	}

	/**
	 * 
	 * @deprecated 未实现
	 */
	@Deprecated
	public void deleteByQuerySync(String index, String type, int size) {
	}

	/**
	 * 索引内搜索
	 * 
	 * @param index
	 * @param type
	 * @param query
	 * @return
	 */
	public SearchResponse search(String index, String type, EsQuery query) {
		// Wraps the single index in an array and delegates.
		return search(new String[] { index }, type, query);
	}

	/**
	 * 搜索(多索引)
	 * 
	 * @param indices
	 * @param type
	 * @param query
	 * @return
	 */
	public SearchResponse search(String[] indices, String type, EsQuery query) {
		SearchResponse response = null;
		try {
			SearchRequestBuilder builder = client.prepareSearch(indices).setTypes(type);
			// The source builder is set before the other settings because setSource replaces the
			// request's source, and the later setters then add query, filter and paging to it.
			if (query.getFetchSource() != null) {
				SearchSourceBuilder searchSourceBuilder = SearchSourceBuilder.searchSource();
				searchSourceBuilder.fetchSource(query.getFetchSource().getIncludes(),
						query.getFetchSource().getExcludes());
				builder.setSource(searchSourceBuilder);
			}
			// Paging comes from the query, e.g. first item 20 and size 10 returns hits 21 to 30.
			// The four true flags ignore unavailable indices, allow no matching index and expand
			// wildcards to open and closed indices, so a missing index in the list does not fail
			// the search.
			builder.setQuery(query.getQuery()).setPostFilter(query.getFilter()).setFrom(query.getPageFirstItem())
					.setSize(query.getPageSize()).setExplain(false)
					.setIndicesOptions(IndicesOptions.fromOptions(true, true, true, true));

			for (FieldSortBuilder item : query.getSorts()) {
				builder.addSort(item);
			}
			if (log.isDebugEnabled()) {
				log.debug("indices:{}", indices);
				log.debug("type:{}", type);
				log.debug("builder:{}", builder.toString());
			}
			// The query's own timeout is used here, not the client default, and the total hit
			// count is written back into the query for the caller to read.
			response = builder.get(query.getTimeValue());
			query.setTotalHits(response.getHits().getTotalHits());
		} catch (Exception e) {
			log.error("search error,index:" + ArrayUtils.toString(indices) + ",type:" + type, e);
		}
		// Null after any error.
		return response;
	}

	/**
	 * 搜索排序(单索引)
	 * 
	 * @param index
	 * @param type
	 * @param query
	 * @param sortField
	 * @param sortOrder
	 * @return
	 */
	public SearchResponse sortQuery(String index, String type, EsQuery query, String sortField, SortOrder sortOrder) {
		return sortQuery(new String[] { index }, type, query, sortField, sortOrder);
	}

	/**
	 * 搜索排序(多索引)
	 * 
	 * @param indices
	 * @param type
	 * @param query
	 * @param sortField
	 * @param sortOrder
	 * @return
	 */
	public SearchResponse sortQuery(String[] indices, String type, EsQuery query, String sortField,
			SortOrder sortOrder) {
		SearchResponse response = null;
		try {
			// The explicit sortField is added first, so it ranks ahead of the sorts carried in the
			// query. Unlike search, no source filtering or indices options are set, so a missing
			// index fails the call and returns null.
			SearchRequestBuilder builder = client.prepareSearch(indices).setTypes(type).setQuery(query.getQuery())
					.setPostFilter(query.getFilter()).setFrom(query.getPageFirstItem()).setSize(query.getPageSize())
					.setExplain(false).addSort(sortField, sortOrder);

			for (FieldSortBuilder item : query.getSorts()) {
				builder.addSort(item);
			}
			if (log.isDebugEnabled()) {
				log.debug("indices:{}", indices);
				log.debug("type:{}", type);
				log.debug("builder:{}", builder.toString());
			}
			response = builder.get(query.getTimeValue());
			query.setTotalHits(response.getHits().getTotalHits());
		} catch (Exception e) {
			log.error("search error,index:" + ArrayUtils.toString(indices) + ",type:" + type, e);
		}
		return response;
	}

	/**
	 * 全量扫描
	 * 
	 * @param index
	 * @param type
	 * @param size
	 * @param listener
	 */
	public void searchScroll(String index, String type, int size, EsSearchScrollListener listener) {
		SearchResponse response = null;
		long totalHits = 0;
		try {
			// Each scroll context is kept alive for 20 times the default timeout, e.g. 3000 ms
			// gives 60 seconds between page requests.
			TimeValue scrollTimeout = TimeValue.timeValueMillis(this.timeout.getMillis() * 20);

			response = client.prepareSearch(index).setTypes(type).setSize(size).setScroll(scrollTimeout)
					.setExplain(false).get(this.timeout);

			// Every page, including the final empty one, goes to listener.load, and its return
			// value is ignored. The next scroll page is requested before the empty check, so one
			// more request follows the last page.
			for (int length = 0;;) {
				length = response.getHits().getHits().length;
				totalHits += length;

				listener.load(response.getHits());
				response = client.prepareSearchScroll(response.getScrollId()).setScroll(scrollTimeout).get(this.timeout);

				if (length == 0) {
					break;
				}
			}
			// end receives the number of hits passed to load; after an exception it is not called.
			listener.end(totalHits);
		} catch (Exception e) {
			log.error("query error,index:" + index + ",type:" + type, e);
		}
	}

	/**
	 * 游标查询（指定过滤条件）
	 * 
	 * @param index
	 * @param type
	 * @param size
	 * @param listener
	 * @param query
	 */
	public void searchScroll(String index, String type, int size, EsSearchScrollListener listener, EsQuery query) {
		SearchResponse response = null;
		long totalHits = 0;
		try {
			// The keep-alive comes from the query's timeout, e.g. 2000 ms gives 40 seconds.
			TimeValue scrollTimeout = TimeValue.timeValueMillis(query.getTimeValue().getMillis() * 20);
			SearchRequestBuilder request = client.prepareSearch(index).setTypes(type);

			// Set before the query and filter for the same reason as in search, since setSource
			// replaces the source those setters fill.
			if (query.getFetchSource() != null) {
				SearchSourceBuilder searchSourceBuilder = SearchSourceBuilder.searchSource();
				searchSourceBuilder.fetchSource(query.getFetchSource().getIncludes(),
						query.getFetchSource().getExcludes());

				request.setSource(searchSourceBuilder);
			}

			request.setQuery(query.getQuery()).setPostFilter(query.getFilter()).setSize(size)
					.setScroll(scrollTimeout).setExplain(false);

			if (log.isDebugEnabled()) {
				log.debug("request:{}", request.toString());
			}

			response = request.get(query.getTimeValue());

			// Stops on the first empty page or as soon as load returns false. Unlike the other
			// overload, the empty page is not passed to load and no scroll request follows it.
			for (;;) {
				if (response.getHits().getHits().length <= 0) {
					break;
				}
				totalHits += response.getHits().getHits().length;
				if (log.isDebugEnabled()) {
					log.debug("took:{}, hits:{}", response.getTook(), response.getHits().getHits().length);
				}

				if (!listener.load(response.getHits())) {
					break;
				}

				response = client.prepareSearchScroll(response.getScrollId()).setScroll(scrollTimeout)
						.get(query.getTimeValue());
			}
			// On success end gets the hits loaded so far; on error it gets -1, which differs from
			// 0 for an empty scan.
			listener.end(totalHits);
		} catch (Exception e) {
			log.error("searchScroll error,index:" + index + ",type:" + type, e);
			listener.end(-1);
		}
	}

	/**
	 * 聚合操作
	 * 
	 * @param index
	 * @param type
	 * @param query
	 * @param aggs
	 * @return
	 */
	public SearchResponse searchByAggs(String index, String type, EsQuery query, AggregationBuilder... aggs) {
		return searchByAggs(new String[] { index }, type, query, aggs);
	}

	/**
	 * 聚合操作(多索引)
	 * 
	 * @param indices
	 * @param type
	 * @param query
	 * @param aggs
	 * @return
	 */
	public SearchResponse searchByAggs(String[] indices, String type, EsQuery query, AggregationBuilder... aggs) {
		try {
			// Size 0 returns no hits, only aggregation results. The post filter applies only to
			// hits, so it does not narrow what the aggregations count. This call uses the client
			// default timeout.
			SearchRequestBuilder request = client.prepareSearch(indices).setTypes(type).setSize(0)
					.setSearchType(SearchType.DEFAULT).setQuery(query.getQuery()).setPostFilter(query.getFilter())
					.setIndicesOptions(IndicesOptions.fromOptions(true, true, true, true));

			for (AggregationBuilder agg : aggs) {
				request.addAggregation(agg);
			}
			if (log.isDebugEnabled()) {
				log.debug("indices:{}\ttype:{} ", indices, type);
				log.debug(request.toString());
			}
			return request.get(this.timeout);
		} catch (Exception e) {
			log.error("searchByAggs error,index:" + ArrayUtils.toString(indices) + ",type:" + type, e);
			return null;
		}
	}

	/**
	 * 聚合操作(多索引)
	 * 
	 * @param indices
	 * @param type
	 * @param query
	 * @param sortField
	 * @param sortOrder
	 * @param aggs
	 * @return
	 */
	public SearchResponse searchByAggs(String[] indices, String type, EsQuery query, String sortField,
			SortOrder sortOrder, AggregationBuilder... aggs) {
		try {
			// Same request as the overload above plus a sort on sortField.
			SearchRequestBuilder request = client.prepareSearch(indices).setTypes(type).setSize(0)
					.setSearchType(SearchType.DEFAULT).setQuery(query.getQuery()).setPostFilter(query.getFilter())
					.setIndicesOptions(IndicesOptions.fromOptions(true, true, true, true))
					.addSort(sortField, sortOrder);

			for (AggregationBuilder agg : aggs) {
				request.addAggregation(agg);
			}
			if (log.isDebugEnabled()) {
				log.debug("indices:{}\ttype:{} ", indices, type);
				log.debug(request.toString());
			}
			return request.get(this.timeout);
		} catch (Exception e) {
			log.error("searchByAggs error,index:" + ArrayUtils.toString(indices) + ",type:" + type, e);
			return null;
		}
	}

	/**
	 * Closes the transport client; a second call closes it again.
	 */
	public void destroy() {
		if (client != null) {
			client.close();
		}
	}

	/**
	 * Accepts codes 200 through 300 inclusive, e.g. 201 and 300 pass while 404 and 409 fail.
	 */
	public boolean isSuccess(RestStatus status) {
		return (status.getStatus() >= 200 && status.getStatus() <= 300);
	}
}
