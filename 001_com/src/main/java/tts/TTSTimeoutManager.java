package tts;

import app.observable.TtsUtils;
import app.voice3.SleepTimer;

/**
 * The listening sleep timer as the TTS windows show it. The countdown itself is the shared
 * SleepTimer (started through PluginRely.startAlarmClock); the chosen option is the one
 * PlayClockView stores in TtsUtils.
 */
public class TTSTimeoutManager {

    /**
     * Milliseconds left of the running countdown, 0 when none runs.
     */
    public static long remainingTime;

    static {
        remainingTime = SleepTimer.getInstance().getRemainingMillis();
        SleepTimer.getInstance().addListener(new SleepTimer.ClockListener() {
            @Override
            public void clockTimer(long millis) {
                remainingTime = millis;
            }

            @Override
            public void clockTimerFinish() {
                remainingTime = 0;
            }
        });
    }

    /**
     * The timer option in the windows' codes: 0 off, 1..4 for 15/30/60/90 minutes, 5 end of
     * chapter. PlayClockView lists them as 0 off, 1 end of chapter, 2..5 for 15..90 minutes.
     */
    public int getTimeoutType() {
        int selected = TtsUtils.getSelectedType();
        if (selected == 1) {
            return 5;
        }
        if (selected >= 2 && selected <= 5) {
            return selected - 1;
        }
        return 0;
    }
}
