/*
 * Acts as the landing screen for vendor-channel push notifications. onMessage and onNewIntent both
 * pass the intent to handlePushIntent, which reads the msg field nested in the JSON body extra and
 * forwards it to PushUtil. The activity finishes on every path.
 */
package com.torbedor.iReader.thirdplatform.push;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.vellelor.iReaderFree.R;
import com.umeng.message.UmengNotifyClickActivity;

import org.json.JSONObject;

import push.PushManager;
import push.PushUtil;

public class MipushTestActivity extends UmengNotifyClickActivity {

    public static void log(String message) {
        PushManager.logDebug("MipushTestActivity, " + message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mipush);
        log("onCreate");
    }

    @Override
    public void onMessage(Intent intent) {
        super.onMessage(intent);

        log("====== onMessage ======");
        handlePushIntent(intent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see this push rather than the one
        // that first started the activity.
        setIntent(intent);

        log("====== onNewIntent ======");
        handlePushIntent(intent);
    }


    // 处理厂商通道push
    public void handlePushIntent(Intent intent) {
        if (intent == null) {
            log("intent is null, finish activity");
            finish();
            return;
        }

        // Expected shape of this extra: a JSON string like {"body":{"extra":{"msg":"..."}}}; only
        // the msg value is forwarded.
        String body = intent.getStringExtra("body");
        if (TextUtils.isEmpty(body)) {
            log("body is empty");
            finish();
            return;
        }

        log("----- body ----- \n" + body + "\n\n");
        try {
            JSONObject bodyJson = new JSONObject(body);
            JSONObject bodyBodyJson = bodyJson.optJSONObject("body");
            // If the inner body object is absent, this call throws NullPointerException, and the
            // catch below still finishes the activity.
            JSONObject extraJson = bodyBodyJson.optJSONObject("extra");
            String pushMessage = (extraJson != null) ? extraJson.optString("msg") : null;

            if (!TextUtils.isEmpty(pushMessage)) {
                PushUtil.handleVendorPushMessage(this, pushMessage, "");
            } else {
                log("处理厂商通道push发生错误：pushMessage 为空\n");
            }

            finish();
        } catch (Exception e) {
            log("处理厂商通道push发生错误：\n" + e.getMessage());
            finish();
        }
    }

}
