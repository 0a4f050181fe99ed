package net.jalvovia;

import com.torbedor.iReader.app.Device;

/**
 * The current network as the requests see it. Each call asks the system again, so a request made
 * after a network change sees the new type.
 */
public class NetworkInfo2 {

    private static final NetworkInfo2 INSTANCE = new NetworkInfo2();

    public static NetworkInfo2 getInstance() {
        return INSTANCE;
    }

    /**
     * -1: no network, 3: WIFI, other values: a mobile bearer (see Device.getNetType).
     */
    public int getNetworkType() {
        return Device.getNetType();
    }
}
