// Stand-in for the Taobao ACCS push channel service, which no registry serves. The app only names this
// service to stop it (stopService(new Intent(ctx, ChannelService.class))); it has no work of its own here.
package com.taobao.accs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ChannelService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
