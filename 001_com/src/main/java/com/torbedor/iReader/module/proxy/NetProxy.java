package com.torbedor.iReader.module.proxy;

/**
 * Network access of the modules; callers use its cache modes.
 */
public class NetProxy {

    /**
     * How a request may use the response cache. getRequstType() gives the cacheType bits that
     * PluginRely.getUrlString takes (GET_URL_USE_CACHE 1, GET_URL_REQUEST 2, GET_URL_SAVE_CACHE 8).
     */
    public enum CacheMode {
        /**
         * Always from the network, nothing cached.
         */
        NET_ONLY(2),
        /**
         * The cached answer first, then the network, whose answer is cached.
         */
        CACHE_THEN_NET(1 | 2 | 8);

        private final int requestType;

        CacheMode(int requestType) {
            this.requestType = requestType;
        }

        public int getRequstType() {
            return requestType;
        }
    }
}
