/*
 * Loads users by key from a fixed Elasticsearch index and type into a local cache capped at a
 * million entries.
 */
package com.nornezo.tool.es.cache;

import com.nornezo.tool.es.EsClient;
import com.nornezo.tool.es.radius.dataobj.EsUser;

import org.elasticsearch.action.get.GetResponse;

public class EsUserCache extends LocalCache<String, EsUser> {

    EsClient esClient;

    public EsUserCache(EsClient esClient) {
        setCacheSize(1000000);          // 最大缓存用户数
        setExpireTime(21600);

        this.esClient = esClient;
    }

    @Override
    protected EsUser fetch(String key) throws Exception {
        GetResponse getResponse = esClient.get("wasu-user", "user", key);
        // A missing document yields an empty EsUser rather than null.
        if (!getResponse.isExists()) {
            // 查询不到时返回空用户
            return new EsUser();
        }

        return EsUser.build(getResponse.getSource());
    }
}
