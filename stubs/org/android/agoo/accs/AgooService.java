// Stand-in for the agoo push service on Taobao ACCS, which no registry serves. The app only names this
// service to stop it (stopService(new Intent(ctx, AgooService.class))); it has no work of its own here.
package org.android.agoo.accs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AgooService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
