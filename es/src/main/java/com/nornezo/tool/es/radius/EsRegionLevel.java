/*
 * Holds a region level number and a region id; Lombok @Data generates its accessors, equals and
 * hashCode.
 */
package com.nornezo.tool.es.radius;

import lombok.Data;

@Data
public class EsRegionLevel {

    private int level;
    private int regionId;
}
