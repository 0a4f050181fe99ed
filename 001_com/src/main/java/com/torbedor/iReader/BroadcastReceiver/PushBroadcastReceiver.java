/*
 * Handles one broadcast action that either refreshes or requests the message-center count through
 * PushManager, with static helpers that send that action within this app's package. The presence
 * of the "num" extra picks the branch: notifyMsgCenterNum sets it and leads to
 * refreshMsgCenterNum, while requestMsgCenter leaves it out and leads to requestMsgCenterNum with
 * a URL and a module list.
 */
package com.torbedor.iReader.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.function.Predicate;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import push.PushManager;

public class PushBroadcastReceiver extends BroadcastReceiver {

	public PushBroadcastReceiver() {
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		/*获取未读消息个数*/
		if ((APP.getPackageName() + "pull_msgcenter_num").equals(action)) {
			if (intent.hasExtra("num")){
				intent.getIntExtra("num", 0);
				PushManager.getInstance().refreshMsgCenterNum();
			}
			else {
				String url = intent.getStringExtra("url");
				String module_type = intent.getStringExtra("module_type");
				// Missing or empty extras fall back to the default message URL and to the three
				// modules common, remind and recommend.
				if (TextUtils.isEmpty(url)) {
					url = URL.URL_GET_MSG_NUM_NEW + "?ca=ClientApi_Message.HasNew";
				}
				
				if (TextUtils.isEmpty(module_type)) {
					module_type = "common,remind,recommend";
				}
				PushManager.getInstance().requestMsgCenterNum(url, module_type);   
			}
			
			return;
		}
	}
	
	/**
	 * 请求消息中心数据  
	 */
	public static void requestMsgCenter(Context context,String url,String module_type){
		// A null context sends nothing and reports no error.
		if (context != null) {
			Intent intent = new Intent();
			intent.setAction(APP.getPackageName() + "pull_msgcenter_num");
			intent.setPackage(context.getPackageName());
			intent.putExtra("url", url);
			intent.putExtra("module_type", module_type);
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * 通知消息中心数据 
	 */
	public static void notifyMsgCenterNum(Context context,int num){
		if (context != null) {
			Intent intent = new Intent();
			intent.setAction(APP.getPackageName() + "pull_msgcenter_num");
			intent.setPackage(context.getPackageName());
			intent.putExtra("num", num);
			context.sendBroadcast(intent);
		}
	}

}
