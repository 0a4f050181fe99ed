// Stand-in for the Umeng push SDK's resource download service, which no registry serves. The app only names this
// service to stop it (stopService(new Intent(ctx, UmengDownloadResourceService.class))); it has no work of its own here.
package com.umeng.message;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UmengDownloadResourceService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
