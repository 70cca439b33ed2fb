/*
 * Subclasses supply fetch, and the Guava cache is built lazily on the first get or clearAll using
 * the current size and expiry. Because of this, setCacheSize and setExpireTime take effect only if
 * they are called before that first use. A failed load, or a fetch that returns null, makes get
 * log the error and return null, and nothing is cached for that key.
 */
package com.nornezo.tool.es.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A cache bounded in size and in time (seconds after write) that calls fetch on a miss.
 */
public abstract class LocalCache<K, V> {

    private static final Logger log = LoggerFactory.getLogger(LocalCache.class);

    private long cacheSize = 10000;
    private long expireTime = 3600;
    private LoadingCache<K, V> cache;

    public void setCacheSize(long cacheSize) {
        this.cacheSize = cacheSize;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    protected abstract V fetch(K key) throws Exception;

    /**
     * synchronized so that threads making the first call together build a single cache.
     */
    private synchronized LoadingCache<K, V> cache() {
        if (cache == null) {
            cache = CacheBuilder.newBuilder().maximumSize(cacheSize)
                    .expireAfterWrite(expireTime, TimeUnit.SECONDS).build(new CacheLoader<K, V>() {
                        @Override
                        public V load(K key) throws Exception {
                            return fetch(key);
                        }
                    });
        }
        return cache;
    }

    /**
     * Returns null when fetch fails.
     */
    public V get(K key) {
        try {
            // Guava wraps the exceptions that fetch throws and rejects a null result; both end in
            // the catch below.
            return cache().get(key);
        } catch (Exception e) {
            log.error("cache get error, key:" + key, e);
            return null;
        }
    }

    public void clearAll() {
        // Builds the cache first if nothing has used it yet.
        cache().invalidateAll();
    }
}
