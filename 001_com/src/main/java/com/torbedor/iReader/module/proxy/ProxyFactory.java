/*
 * Keeps one cached instance per proxy class, built by reflection on the first request and returned
 * unchanged after that.
 */
package com.torbedor.iReader.module.proxy;

import java.util.concurrent.ConcurrentHashMap;

public class ProxyFactory {

    public static ConcurrentHashMap<Class<?>, Proxy> sCacheClzProxy;

    public static synchronized <T extends Proxy> T createProxy(Class<T> clz) {
        if (sCacheClzProxy == null) {
            sCacheClzProxy = new ConcurrentHashMap<>();
        }

        Proxy proxy = sCacheClzProxy.get(clz);
        if (null == proxy) {
            // If reflection fails, the error is printed and null is returned without being cached,
            // so a later call tries again.
            try {
                proxy = clz.getConstructor().newInstance();
                sCacheClzProxy.put(clz, proxy);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return (T) proxy;
    }
}
