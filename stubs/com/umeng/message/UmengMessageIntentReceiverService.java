// Stand-in for the Umeng push SDK's message receiver service, which no registry serves. The app only names this
// service to stop it (stopService(new Intent(ctx, UmengMessageIntentReceiverService.class))); it has no work of its own here.
package com.umeng.message;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UmengMessageIntentReceiverService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
