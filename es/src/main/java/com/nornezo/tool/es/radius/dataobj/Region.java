package com.nornezo.tool.es.radius.dataobj;

import java.util.List;

import lombok.Data;

/**
 * A query's region filter: the level (1 to 4) and the region ids at that level.
 */
@Data
public class Region {

	int level;
	List<Long> ids;
}
