package voice;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.voice.entity.ChapterBean;

import app.voice3.BasePlayerListener;
import app.voice3.VoicePlayer;

/**
 * Keeps an audio book playing while the app is in the background: while it plays there, the CPU
 * and the Wi-Fi are held awake; any other state, or the app coming back, lets them go.
 */
public class VoiceCallback extends BasePlayerListener {

    private static final String TAG = "iReader:voice";

    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private boolean background;

    public void setBackground(boolean background) {
        this.background = background;
        update(VoicePlayer.getInstance().getStatus());
    }

    @Override
    public void onPlayerStateChanged(ChapterBean bean, String msg, int status) {
        update(status);
    }

    @Override
    public void onCompletion(ChapterBean chapterBean) {
        update(0);
    }

    @Override
    public void onMediaError(int type, int step, Exception e) {
        update(0);
    }

    @Override
    public void cancel(int type, int bookID) {
        update(0);
    }

    private void update(int status) {
        if (background && status == 3) {
            acquire();
        } else {
            release();
        }
    }

    private void acquire() {
        Context context = IreaderApplication.getInstance();
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                wakeLock.setReferenceCounted(false);
            }
        }
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
                wifiLock.setReferenceCounted(false);
            }
        }
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        if (wifiLock != null && !wifiLock.isHeld()) {
            wifiLock.acquire();
        }
    }

    public void release() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }
}
