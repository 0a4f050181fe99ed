package com.torbedor.net;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

import misc.MiscFixture;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityChangeReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        app.unregisterReceiver(APP.connectivityReceiver);
    }

    private void networkBecomes(int type) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        MiscFixture.idle();
    }

    private List<Intent> changes() {
        List<Intent> found = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.torbedor.iReader.net.change".equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void aChangedNetworkIsRecordedAndAnnouncedOnce() {
        // As the app's init registers it.
        APP.registerNetworkChangeReceiver(APP.connectivityReceiver);
        DeviceInfor.setNetType(-1);

        networkBecomes(ConnectivityManager.TYPE_WIFI);
        assertEquals(3, DeviceInfor.getLastNetType(app));
        assertEquals(1, changes().size());
        assertEquals(-1, changes().get(0).getIntExtra("lastType", 0));
        assertEquals(3, changes().get(0).getIntExtra("newType", 0));

        // The same network again changes nothing.
        networkBecomes(ConnectivityManager.TYPE_WIFI);
        assertEquals(1, changes().size());

        networkBecomes(ConnectivityManager.TYPE_MOBILE);
        assertEquals(1, DeviceInfor.getLastNetType(app));
        assertEquals(2, changes().size());
        assertEquals(3, changes().get(1).getIntExtra("lastType", 0));
    }
}
