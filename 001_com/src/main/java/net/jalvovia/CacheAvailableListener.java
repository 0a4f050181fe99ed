package net.jalvovia;

/**
 * Shown the cached body of a request before it goes to the network; returning true means the
 * cache was usable.
 */
public interface CacheAvailableListener {

    boolean isCacheAvailable(String cachedData);
}
