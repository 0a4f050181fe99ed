/*
 * Sends a JSON payload as a broadcast limited to this app's package. On receipt it parses the
 * payload and hands the body content to PushManager, but only when the message is recent and both
 * its type and its body type are 1.
 */
package com.torbedor.iReader.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.function.Predicate;
import com.torbedor.iReader.app.APP;
import push.PushManager;
import com.torbedor.iReader.tools.Util;

import nocket.NocketMessage;

public class NocketBroadcastReceiver extends BroadcastReceiver {

	public static final String TAG = "NocketBroadcastReceiver";

	public NocketBroadcastReceiver() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// 处理notify广播
		if ((APP.getPackageName() + "nocket_notify").equals(action)) {
			String msgJson = intent.getStringExtra("content");
			NocketMessage msg = NocketMessage.parse(msgJson, true);

			// A null parse result fails here first. Fresh means less than 300000 ms old: a
			// timestamp of 1000000 passes while the current time is below 1300000.
			boolean valid = msg != null
					&& Util.getServerTimeOrPhoneTime() < msg.timestamp + 300000L;

			if (valid
					&& msg.type == 1
					&& msg.body.type == 1) {
				PushManager.getInstance().handleNocketMessage(msg.body.content);
			}
			return;
		}
	}

	public static void sendNocketNotify(String json) {
		Intent intent = new Intent(
				APP.getPackageName() + "nocket_notify");
		intent.putExtra("content", json);
		// Limits delivery to this app's own receivers.
		intent.setPackage(APP.getPackageName());

		APP.getAppContext().sendBroadcast(intent);
	}
}
