/*
 * Holds one set of trend metrics with an optional region id, used both for per-region entries and
 * for whole trend points.
 */
package com.nornezo.tool.es.radius.dataobj;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode
@ToString
public class EsTrendStatDateBase {
    long count;
    int regionId;
    double score;
    double delay;
    double lost;

    double userPct;
    //region acc percent
    double regionPct;

    //test context
    long testUserNum;
    long testUserFailNum;
}
