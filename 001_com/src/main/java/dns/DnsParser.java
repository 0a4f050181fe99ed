package dns;

import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.main.AppServiceHandler;
import app.util.StringUtil;

/**
 * Reads the DNS config, {"value": "[{\"domain\":..., \"ips\":[...]}, ...]", "sign": ...}, into a
 * domain-to-addresses table for DnsCache.
 */
public class DnsParser {

    /**
     * @param verifySign check the signature of value first (for a config fresh from the server);
     *                   false for one that was checked before it was saved
     * @return null when the config cannot be read or its signature does not match
     */
    public static ConcurrentHashMap<String, List<InetAddress>> parse(JSONObject config, boolean verifySign) {
        if (config == null) {
            return null;
        }
        if (verifySign) {
            return AppServiceHandler.parseDnsConfig(config.toString());
        }
        try {
            JSONArray entries = new JSONArray(config.getString("value"));
            ConcurrentHashMap<String, List<InetAddress>> map = new ConcurrentHashMap<String, List<InetAddress>>();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry == null) {
                    continue;
                }
                String domain = entry.optString("domain");
                JSONArray ips = entry.optJSONArray("ips");
                if (TextUtils.isEmpty(domain) || ips == null) {
                    continue;
                }
                List<InetAddress> addresses = new ArrayList<InetAddress>();
                for (int j = 0; j < ips.length(); j++) {
                    String ip = ips.optString(j);
                    // Only literal addresses: getByName then resolves nothing over the network.
                    if (!TextUtils.isEmpty(ip) && StringUtil.isIpAddress(ip)) {
                        try {
                            addresses.add(InetAddress.getByName(ip));
                        } catch (Exception e) {
                            LOG.E("http", "dns config error:" + ip + "|" + e.getMessage());
                        }
                    }
                }
                map.put(domain, addresses);
            }
            return map;
        } catch (Exception e) {
            LOG.E("http", "dns config parse error:" + e.getMessage());
            return null;
        }
    }
}
