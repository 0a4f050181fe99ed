/*
 * Handles any broadcast it receives by logging it and asking the shared AlarmChannelManager
 * singleton to restart its alarm; the intent's contents are never read.
 */
package com.torbedor.iReader.Platform.msg.channel;

import app.alarm.AlarmChannelManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.tools.LOG;

public class BroadcastReceiverRate extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	LOG.I("LOG","----onReceive-----");
    	AlarmChannelManager.getInstance().restartAlarm(); 
    }   
}
