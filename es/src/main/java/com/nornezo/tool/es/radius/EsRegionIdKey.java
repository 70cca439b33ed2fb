/*
 * Identifies a region by four numeric levels, with rid1 the top and rid4 the deepest. From the
 * deepest positive level it derives a term query, the region id and the field name of the next
 * level down, and values of zero or below count as unset. Equality and hashing use all four ids,
 * so instances can key maps, as EsStatInfo does.
 */
package com.nornezo.tool.es.radius;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.nornezo.tool.es.radius.dataobj.EsUser;

import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;

/**
 * 地区统计的key
 */
public class EsRegionIdKey {
    private long rid1;
    private long rid2;
    private long rid3;
    private long rid4;

    public EsRegionIdKey() {
    }

    public EsRegionIdKey(long rid1, long rid2, long rid3, long rid4) {
        this.rid1 = rid1;
        this.rid2 = rid2;
        this.rid3 = rid3;
        this.rid4 = rid4;
    }

    public EsRegionIdKey(EsUser user) {
        this.rid1 = user.getRid1();
        this.rid2 = user.getRid2();
        this.rid3 = user.getRid3();
        this.rid4 = user.getRid4();
    }

    /**
     * False only when every level is zero or negative.
     */
    public boolean hasValue() {
        return (rid1>0 || rid2>0 || rid3>0 || rid4>0);
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = Maps.newHashMap();
        map.put("rid1", rid1);
        map.put("rid2", rid2);
        map.put("rid3", rid3);
        map.put("rid4", rid4);
        return map;
    }

    public List<Long> toList() {
        List<Long> list = Lists.newArrayList();
        list.add(rid1);
        list.add(rid2);
        list.add(rid3);
        list.add(rid4);
        return list;
    }

    /**
     * Example: rid1=5, rid2=12, rid3=0, rid4=0 gives a term query on rid2 for 12; with all levels
     * unset every document matches.
     */
    public QueryBuilder ofQuery() {
        QueryBuilder query;
        if (rid4 > 0) {
            query = QueryBuilders.termQuery("rid4", rid4);
        } else if (rid3 > 0) {
            query = QueryBuilders.termQuery("rid3", rid3);
        } else if (rid2 > 0) {
            query = QueryBuilders.termQuery("rid2", rid2);
        } else if (rid1 > 0) {
            query = QueryBuilders.termQuery("rid1", rid1);
        } else {
            query = QueryBuilders.matchAllQuery();
        }
        return query;
    }

    /**
     * For the same key as in ofQuery this returns 12; it returns 0 when no level is positive.
     */
    public long getRegionId(){
        if (rid4 > 0) {
            return rid4;
        } else if (rid3 > 0) {
            return rid3;
        } else if (rid2 > 0) {
            return rid2;
        } else if (rid1 > 0) {
            return rid1;
        }
        return 0L;
    }

    /**
     * 返回下一级地区的字段名，最低一级返回自身
     */
    public String ofField() {
        // Continuing the same example, with rid2 as the deepest set level the result is "rid3"; a
        // set rid3 or rid4 both yield "rid4", since there is no fifth level.
        String field;
        if (rid4 > 0) {
            field = "rid4";
        } else if (rid3 > 0) {
            field = "rid4";
        } else if (rid2 > 0) {
            field = "rid3";
        } else if (rid1 > 0) {
            field = "rid2";
        } else {
            field = "rid1";
        }
        return field;
    }


    /**
     * Compares through the other key's getters, so all four ids must match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof EsRegionIdKey)) {
            return false;
        }

        EsRegionIdKey other = (EsRegionIdKey)obj;

        return rid1 == other.getRid1()
                && rid2 == other.getRid2()
                && rid3 == other.getRid3()
                && rid4 == other.getRid4();
    }

    /**
     * Consistent with equals; changing an id through a setter after the key is stored in a hash
     * map makes that entry unreachable by lookup.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(rid1, rid2, rid3, rid4);
    }

    @Override
    public String toString() {
        return "{rid1:" + rid1 + ",rid2:" + rid2 + ",rid3:" + rid3 + ",rid4:" + rid4 + "}";
    }

    public long getRid1() {
        return rid1;
    }

    public long getRid2() {
        return rid2;
    }

    public long getRid3() {
        return rid3;
    }

    public long getRid4() {
        return rid4;
    }

    public void setRid1(long rid1) {
        this.rid1 = rid1;
    }

    public void setRid2(long rid2) {
        this.rid2 = rid2;
    }

    public void setRid3(long rid3) {
        this.rid3 = rid3;
    }

    public void setRid4(long rid4) {
        this.rid4 = rid4;
    }
}
