// Stand-in for the Umeng push SDK's vendor-channel click activity, which no registry serves. A
// vendor push starts the activity with the push in its intent; this base hands that intent to
// onMessage, which subclasses override to handle the push (later intents reach onNewIntent).
package com.umeng.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UmengNotifyClickActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onMessage(getIntent());
    }

    public void onMessage(Intent intent) {
    }
}
