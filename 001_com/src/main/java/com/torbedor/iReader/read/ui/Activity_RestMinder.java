/*
 * Shows a rest reminder screen that closes itself after a fixed countdown or when the user taps
 * the confirm image. A background thread paces the countdown and sends messages to a Handler on
 * the main thread, which finishes the activity. Ticking the checkbox before tapping sets the
 * rest-remind time to 0 through ConfigChanger. Volume keys are swallowed while the screen is up,
 * and night mode swaps in darker images and background.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;

@SuppressWarnings("deprecation")
public class Activity_RestMinder extends Activity {

    public CheckBox mNoRemindCB;
    public ImageView mYesIV;
    public static final int POLL_INTERVAL_MS = 100;
    public static final int COUNTDOWN_MS = 5000;

    public boolean mFinishing = false;

    /**
     * Loops COUNTDOWN_MS / 50 = 100 times, sleeping 50 ms and sending MSG_UPDATE_BAR with arg1 1
     * each pass, then waits POLL_INTERVAL_MS * 3 = 300 ms and sends MSG_QUIT, so the screen closes
     * about 5.3 seconds after start. An interrupted sleep skips the decrement, so that pass
     * repeats.
     */
    public Thread mThread = new Thread(){

        public void run() {
            int remainingMs = COUNTDOWN_MS, barStep = 1;
            while(remainingMs > 0){
                try {
                    Thread.currentThread().sleep(50);
                    Message sendMsg = new Message();
                    sendMsg.what = MSG_UPDATE_BAR;
                    // 传递数字
                    sendMsg.arg1 = barStep;
                    mHandler.sendMessage(sendMsg);
                    remainingMs -= 50;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
               
            }
            try {
                Thread.currentThread().sleep(POLL_INTERVAL_MS*3);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mHandler.sendEmptyMessage(MSG_QUIT);
        }
    };

    /**
     * Built during activity construction, so the no-argument Handler binds to the main thread's
     * looper and messages from mThread are handled there.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MSG_UPDATE_BAR:
                break;
            // finish runs on the main thread; MSG_UPDATE_BAR falls through with no action.
            case MSG_QUIT:
                finish();
                break;
            }
        }
    };

    private static final int MSG_UPDATE_BAR = 0x1C4;
    private static final int MSG_QUIT = 0x1C5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_restminder);
        mNoRemindCB = (CheckBox) findViewById(R.id.restminder_no_id);
        mYesIV = (ImageView) findViewById(R.id.yes_btn_id);
        mYesIV.setOnClickListener(mOnClickListener);
        // The countdown starts as soon as the views are bound, before night-mode styling is
        // applied.
        mThread.start();
        
        if(ConfigMgr.getInstance().getReadConfig().isNightMode()){
            mYesIV.setImageResource(R.drawable.remind_night_switch_0);
            mNoRemindCB.setBackgroundResource(R.drawable.switch_remain_night_selector);
            ((ImageView)findViewById(R.id.rest_cup)).setImageResource(R.drawable.restreminder_cup_night);
            this.findViewById(R.id.bg_remain).setBackgroundColor(APP.getResources().getColor(R.color.color_read_tip_night));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes volume keys so they do not change the volume while this screen
        // is shown.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        } else
            return super.onKeyUp(keyCode, event);
    }

    private void setRestMinder() {
        ConfigChanger changer = new ConfigChanger();
        changer.restMindTimeTo(0);
    }
    
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
    
        @Override
        public void onClick(View v) {
            // The checkbox is read only at tap time; closing through the countdown never calls
            // setRestMinder.
            if(mNoRemindCB.isChecked()) {
                setRestMinder();
            }
            
            finish();
            
        }};
        
    @Override
    public void onResume() {
        super.onResume();
    }
}
