/*
 * Pairs a type name with its mapping source; the content type is JSON unless a setter changes it.
 */
package com.nornezo.tool.es;

import lombok.Data;

import org.elasticsearch.common.xcontent.XContentType;

/**
 * A type's mapping as JSON source.
 */
@Data
public class EsMapping {

	String type;
	String source;
	XContentType xContentType = XContentType.JSON;

	public EsMapping(String type, String source) {
		this.type = type;
		this.source = source;
	}
}
