// Stand-in for the Taobao ACCS message distribution service, which no registry serves. The app only names this
// service to stop it (stopService(new Intent(ctx, MsgDistributeService.class))); it has no work of its own here.
package com.taobao.accs.data;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MsgDistributeService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
