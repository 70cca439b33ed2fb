package com.nornezo.tool.es;

import java.util.Map;

import lombok.Data;

/**
 * One document for EsTaskManager: id (null lets Elasticsearch choose), source map and parent.
 */
@Data
public class EsInfo {

	String id;
	Map<String, Object> map;
	String parent;

	public EsInfo(String id, Map<String, Object> map) {
		this(id, map, null);
	}

	public EsInfo(String id, Map<String, Object> map, String parent) {
		this.id = id;
		this.map = map;
		this.parent = parent;
	}
}
