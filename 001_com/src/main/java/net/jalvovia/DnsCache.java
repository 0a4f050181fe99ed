package net.jalvovia;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

/**
 * Resolves hosts from the configured domain-to-address table first and from the system
 * otherwise. The client built by HttpUtils looks every host up here.
 */
public class DnsCache implements Dns {

    public static final DnsCache INSTANCE = new DnsCache();

    private static volatile ConcurrentHashMap<String, List<InetAddress>> dnsMap = new ConcurrentHashMap<String, List<InetAddress>>();

    /**
     * Replaces the whole table; hosts missing from map go back to system lookups.
     */
    public static void setDnsMap(ConcurrentHashMap<String, List<InetAddress>> map) {
        if (map == null) {
            return;
        }
        dnsMap = map;
    }

    public static void update(ConcurrentHashMap<String, List<InetAddress>> map) {
        setDnsMap(map);
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        List<InetAddress> addresses = hostname == null ? null : dnsMap.get(hostname);
        if (addresses != null && !addresses.isEmpty()) {
            return addresses;
        }
        return Dns.SYSTEM.lookup(hostname);
    }
}
