/*
 * Pairs a region field name with a region id, plus an optional likeRegion4, with Lombok-generated
 * accessors.
 */
package com.nornezo.tool.es.radius;

import lombok.Data;

@Data
public class EsRegionQuery {
    private long regionId;
    private String regionKey;
    private String likeRegion4;

    public EsRegionQuery(String regionKey, long regionId) {
        this.regionKey = regionKey;
        this.regionId = regionId;
    }
}
