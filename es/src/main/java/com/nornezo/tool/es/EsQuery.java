/*
 * Carries the paging, sorting, timeout, region, date-range and field-selection settings for one
 * Elasticsearch search. Query defaults to match-all and the sort list starts empty, so neither is
 * null. After a search, setTotalHits records the hit count, and the page getters derive the
 * offset, size and page count from pageNum, pageSize and totalItem.
 */
package com.nornezo.tool.es;

import com.google.common.collect.Lists;
import com.nornezo.tool.es.radius.EsRegionIdKey;
import com.nornezo.tool.es.radius.EsRegionLevel;
import com.nornezo.tool.es.radius.dataobj.Region;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lombok.Data;

import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.bucket.histogram.DateHistogramInterval;
import org.elasticsearch.search.sort.FieldSortBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

/**
 * 查询参数对象
 */
@Data
public class EsQuery implements Serializable {

	private static final long serialVersionUID = 36641694783048665L;

	/** 总数量 */
	private Integer totalItem = 0;
	/** 每页的记录数 */
	private Integer pageSize = 10;
	/** 当前页次 */
	private Integer pageNum = 1;
	/** 查询超时时间(毫秒) */
	private Integer timeout = 10000;
	/** 排序规则, id asc或id desc */
	private String orderBy = "id desc";

	/** 查询实体 */
	private QueryBuilder query = QueryBuilders.matchAllQuery();
	/** 过滤实体 */
	private QueryBuilder filter;
	/** 排序实体 */
	private List<FieldSortBuilder> sorts = Lists.newArrayList();

	/** 城市地区名称标识 */
	private String regionKey;

	/** 城市地区id标识 */
	private EsRegionIdKey esRegionIdKey = new EsRegionIdKey();

	/** 城市地区等级标识 */
	private EsRegionLevel esRegionLevel = new EsRegionLevel();

	/** 查询范围起始日期 */
	private Date startDate;
	/** 查询范围结束日期 */
	private Date endDate;
	/** stat趋势统计时间间隔 */
	private DateHistogramInterval trendInterval = DateHistogramInterval.DAY;
	/** 查询最大分数 */
	private double maxScore;

	/** 用户名称 */
	private String username;
	/** 城市地区id列表 */
	private List<Integer> regionIds;
	/** 状态 */
	private String status;
	/** 查询ip列表 */
	private List<Long> ips;
	/** 查询起始ip列表 */
	private List<Long> beginIps;
	/** 查询结束ip列表 */
	private List<Long> endIps;
	/** 城市地区id */
	private Integer regionId;

	/** 城市地区对象 */
	private Region region;

	/** Source字段 */
	private FetchSource fetchSource;

	/**
	 * Source字段
	 */
	@Data
	public static class FetchSource {

		/** includes字段 */
		private String[] includes;
		/** excludes字段 */
		private String[] excludes;

		/**
		 * Empty arrays rather than null leave both lists defined when no fields are named.
		 */
		public FetchSource() {
			includes = new String[0];
			excludes = new String[0];
		}

		public FetchSource(String[] includes, String[] excludes) {
			this.includes = includes;
			this.excludes = excludes;
		}

		/**
		 * Only includes is given, so excludes becomes an empty array.
		 */
		public FetchSource(String[] includes) {
			this.includes = includes;
			this.excludes = new String[0];
		}

	}

	public EsQuery() {
	}

	public EsQuery(QueryBuilder query) {
		this.query = query;
	}

	public EsQuery(int pageSize) {
		this.pageSize = pageSize;
	}

	public EsQuery(QueryBuilder query, int pageSize) {
		this.query = query;
		this.pageSize = pageSize;
	}

	/**
	 * This is ceiling division, e.g. totalItem 25 and pageSize 10 give (24)/10+1 = 3 pages; a null
	 * or zero pageSize returns 0 and avoids dividing by zero.
	 */
	public int getTotalPage() {
		if (totalItem == null || pageSize == null || pageSize == 0)
			return 0;
		return (totalItem - 1) / pageSize + 1;
	}

	/**
	 * 分页Offset/From
	 */
	public int getPageFirstItem() {
		// pageNum counts from 1, so pageNum 3 with pageSize 10 skips 20 records.
		return (pageNum - 1) * pageSize;
	}

	/**
	 * 当前页末项位置
	 */
	public int getPageLastItem() {
		// Unlike getPageEndItem, this is not limited by totalItem.
		return pageNum * pageSize;
	}

	/**
	 * 分页Size/To
	 */
	public int getPageEndItem() {
		// The result is capped at the hit count, e.g. pageNum 3, pageSize 10 and totalItem 25 give
		// min(30, 25) = 25.
		return Math.min(pageNum * pageSize, totalItem);
	}

	public void setCurrentPage(int num) {
		this.pageNum = num;
	}

	/**
	 * The timeout field holds milliseconds, and this wraps it as a TimeValue.
	 */
	public TimeValue getTimeValue() {
		return TimeValue.timeValueMillis(timeout);
	}

	public void setTotalHits(long hits) {
		// totalItem is an Integer, so larger long counts are clamped to Integer.MAX_VALUE instead
		// of wrapping negative in the cast.
		this.totalItem = hits > Integer.MAX_VALUE ? Integer.MAX_VALUE : ((int) hits);
	}

	/**
	 * Sorts are appended in call order, and returning this lets calls be chained.
	 */
	public EsQuery addSort(FieldSortBuilder sortBuilder) {
		sorts.add(sortBuilder);
		return this;
	}

	public EsQuery addSort(String name) {
		return addSort(SortBuilders.fieldSort(name));
	}

	public EsQuery addSort(String name, SortOrder order) {
		return addSort(SortBuilders.fieldSort(name).order(order));
	}

}
