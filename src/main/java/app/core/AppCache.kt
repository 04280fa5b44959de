/*
 * Keeps two in-memory LRU stores, one for page values and one for session values, and every method
 * picks one by the string "page" or "session". All callers share the single instance that
 * AppCacheCompanion.getCache returns from InstanceHolder, which is created on first access. Any
 * other cacheType string makes puts, evictions and resizes do nothing, and makes reads return
 * null.
 */
package app.core

import android.util.LruCache

/**
 * Page and session scoped LRU caches, shared through a single instance.
 */
class AppCache {
    // Singleton holder
    private object InstanceHolder {
            private val cache = AppCache()
            fun getCache() = cache
   }

    /**
     * This limit counts entries, because LruCache's default sizeOf counts each entry as 1. Both
     * caches start at this limit until resizeCache changes one of them.
     */
    private val capacity = 1024
    private val pageCache = LruCache<String, Any>(capacity)
    private val sessionCache = LruCache<String, Any>(capacity)

    companion object AppCacheCompanion {
        fun getCache(): AppCache {
            return InstanceHolder.getCache()
        }
    }

    fun evictCache(cacheType: String) {
        if(cacheType == "page") {
            pageCache.evictAll()
        } else if(cacheType == "session") {
            sessionCache.evictAll()
        }
    }

    fun clearAll() {
        pageCache.evictAll()
        sessionCache.evictAll()

    }

    fun getCached(cacheType: String, key: String): Any? {
        var object1: Any? = null

        if (cacheType == "page") {
            if (pageCache.size() > 0) {
                object1 = pageCache.get(key)
            }
        } else if(cacheType == "session") {
            if (sessionCache.size() > 0) {
                object1 = sessionCache.get(key)
            }
        }
        return object1
    }

    fun reset() {
        clearAll()
    }

    fun putCached(cacheType: String, key: String, value: Any) {
        if(cacheType == "page") {
            pageCache.put(key, value)
        } else if(cacheType == "session") {
            sessionCache.put(key, value)
        }
    }

    fun resizeCache(cacheType: String, size: Int) {
        if(cacheType == "page") {
            pageCache.resize(size)
        } else if(cacheType == "session") {
            sessionCache.resize(size)
        }
    }
}
