package net.jalvovia;

import okhttp3.OkHttpClient;

/**
 * Holds what every request shares: the OkHttp client it sends through and the network it was
 * created on.
 */
public abstract class BaseRequest {

    public OkHttpClient client;

    public NetworkInfo2 networkInfo;

    /**
     * All requests share one client, so connections and threads are pooled across them.
     */
    public OkHttpClient createClient() {
        return HttpUtils.createClient();
    }

    public NetworkInfo2 getNetworkInfo() {
        return NetworkInfo2.getInstance();
    }
}
