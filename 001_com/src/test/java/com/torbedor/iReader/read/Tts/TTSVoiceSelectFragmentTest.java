package com.torbedor.iReader.read.Tts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.window.WindowReadTTS;
import com.vellelor.iReaderFree.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.page.PageRouter;

/**
 * The voice list: the reading window's "more" entry opens TTSVoiceSelectFragment with
 * every voice (online ones first, then the local ones); a tap hands the chosen voice to the
 * speech engine (ACTION_TTS_CHANGE_VOICE) and moves the check mark, within the rules of what may
 * be switched while reading and offline.
 */
@RunWith(RobolectricTestRunner.class)
public class TTSVoiceSelectFragmentTest {

    private final List<WindowReadTTS.TTSVoice> chosen = new ArrayList<WindowReadTTS.TTSVoice>();
    private final ActionObservable.ActionReceiver engine = new ActionObservable.ActionReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            chosen.add((WindowReadTTS.TTSVoice) intent.getParcelableExtra("tts_voice"));
        }
    };

    @Before
    public void setUp() {
        ActionManager.observable.registerBroadcastReceiver(engine, new IntentFilter(ActionManager.ACTION_TTS_CHANGE_VOICE));
    }

    @After
    public void tearDown() {
        ActionManager.observable.unregisterBroadcastReceiver(engine);
    }

    /** Opens the voice page the way WindowReadTTS's "more" entry does, with the window's voices. */
    private TTSVoiceSelectFragment openVoices(boolean reading) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WindowReadTTS window = new WindowReadTTS(host, reading);
        window.init(50, new String[] {"local_f", "local_m"}, new String[] {"本地女声", "本地男声"},
                new String[] {"online_f", "online_m", "online_c"}, new String[] {"在线女声", "在线男声", "在线童声"}, 0);
        window.setTTSCheckText(1, "online_m", "在线男声");
        Bundle b = new Bundle();
        b.putParcelableArrayList("tts_voices", window.voices);
        b.putBoolean("isOnlySupportOnline", reading);
        b.putBoolean("newActivity", true);
        PageRouter.openUrl(host, PageRouter.getClassUrl(TTSVoiceSelectFragment.class), b);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertNotNull(started);
        ActivityContainer page = Robolectric.buildActivity(ActivityContainer.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (TTSVoiceSelectFragment) page.getCoverFragmentManager().getTopFragment();
    }

    private static View row(TTSVoiceSelectFragment page, int index) {
        ViewGroup item = (ViewGroup) page.voiceContainer.getChildAt(index);
        return item.getChildAt(item.getChildCount() - 1);
    }

    private static boolean checked(TTSVoiceSelectFragment page, int index) {
        return page.voiceContainer.getChildAt(index).findViewById(R.id.id_tts_voice_select).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tappingAVoiceHandsItToTheEngineAndMovesTheMark() {
        TTSVoiceSelectFragment page = openVoices(false);
        assertEquals(5, page.voiceContainer.getChildCount());
        assertEquals("在线女声", ((TextView) page.voiceContainer.getChildAt(0).findViewById(R.id.id_tts_voice_name)).getText().toString());
        assertEquals("本地男声", ((TextView) page.voiceContainer.getChildAt(4).findViewById(R.id.id_tts_voice_name)).getText().toString());
        assertTrue(checked(page, 1));

        row(page, 4).performClick();
        assertEquals(1, chosen.size());
        assertEquals("local_m", chosen.get(0).id);
        assertEquals(0, chosen.get(0).mode);
        assertTrue(checked(page, 4));
        assertFalse(checked(page, 1));
    }

    @Test
    public void whileReadingOnlyOnlineVoicesAndOnlyOnline() {
        TTSVoiceSelectFragment page = openVoices(true);
        row(page, 3).performClick(); // a local voice
        assertTrue(chosen.isEmpty());
        assertTrue(checked(page, 1));

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        row(page, 2).performClick(); // online, but offline now
        assertTrue(chosen.isEmpty());
        assertTrue(checked(page, 1));
    }
}
