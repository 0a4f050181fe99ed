/*
 * Singleton that tracks battery temperature, charge status and level from ACTION_BATTERY_CHANGED
 * broadcasts. The constructor builds the receiver and filter, register() attaches them to the app
 * context once, and each broadcast overwrites the public fields. Until the first broadcast
 * arrives, the fields hold their defaults.
 */
package perf.monitor.device.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import log.Logger;

import common.AppHolder;

public class BatteryMonitor {

    public boolean registered; //是否已经注册
    //电池温度
    public float temperature;
    //充电状态
    public int status;
    //电量百分比
    public float percent;

    // 电量状态改变的Receiver
    public BroadcastReceiver receiver;
    public IntentFilter intentFilter;

    public static BatteryMonitor getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public BatteryMonitor() {
        initReceiver();
    }

    // 初始化广播接收者
    public final void initReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null)
                    return;
                // 电池的温度(单位为摄氏度)
                int temp = intent.getIntExtra("temperature", 0);
                // The extra is in tenths of a degree, so 325 becomes 32.5.
                temperature = temp / 10.0F;
                // 电池充电状态
                status = intent.getIntExtra("status", 1);
                // 电池充电的类型
                intent.getIntExtra("plugged", -1);

                // 当前电池的电量，已达到的多少，获得电池满值的大小
                int currentLevel = intent.getIntExtra("level", -1);
                // The level is scaled to the full value, so level 45 of scale 50 gives 90.0.
                int total = intent.getIntExtra("scale", -1);
                // 转换为相对精确的电量百分比(浮点型)
                percent = (currentLevel * 100) / (float) total;

                Logger.log("percent:" + percent + " level:" + currentLevel + " scale:" + total);
            }
        };
        intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    }


    /**
     * Synchronized and guarded by the flag, so repeated calls register only once; on failure the
     * flag stays false and a later call can retry.
     */
    public synchronized void register() {
        if (registered) {
            return;
        }
        try {
            AppHolder.context.registerReceiver(receiver, intentFilter);
            this.registered = true;
        } catch (Exception e) {
            Logger.log("register battery receiver failed: " + e);
        }
    }

    /**
     * The holder class creates the instance on the first getInstance call.
     */
    public static class InstanceHolder {
        public static final BatteryMonitor INSTANCE = new BatteryMonitor();
    }


}
