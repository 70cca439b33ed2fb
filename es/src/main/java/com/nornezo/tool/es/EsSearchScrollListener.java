/*
 * A callback: load takes each batch of hits and end takes the total count.
 */
package com.nornezo.tool.es;

import org.elasticsearch.search.SearchHits;

/**
 * es搜索滚动监听器
 */
public interface EsSearchScrollListener {

	public boolean load(SearchHits hits);

	public void end(long total);

}
