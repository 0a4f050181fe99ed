package com.torbedor.iReader.read.ui;

import static com.torbedor.iReader.read.ui.ReaderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNIMessageStrs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.reader.util.MusicPlayer;
import app.server.ServerUrlProvider;
import reader.overlay.AudioPlayerController;

/**
 * A sound stored in an EPUB plays when the engine reports a tap on it (the message
 * 90028 with the sound's path): the book's file is served on this machine, the player bar shows
 * over the page, a second tap pauses, and its stop button ends it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTestSupport.SizedPicture.class)
public class PageAudioTest {

    private static final byte[] SOUND = "ID3-not-really-a-sound".getBytes();

    @Before
    public void setUp() {
        prepareDevice();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @Test
    public void tappedSoundIsServedFromTheBookAndPlaysWithAPlayerBar() throws Exception {
        File book = writeEpub("Sound.epub", "OEBPS/sound.mp3", SOUND);
        ActivityController<Activity_BookBrowser_TXT> reader = startReader(importAndOpen(book));
        BookBrowserFragment fragment = reader.get().bookBrowserFragment;
        LayoutCore core = fragment.layoutCore;

        tapSound(core);
        AudioPlayerController audio = fragment.actionMenu;
        assertNotNull(audio);
        MediaPlayer player = MusicPlayer.getInstance().getPlayer();
        assertTrue(player.isPlaying());
        assertEquals("OEBPS/sound.mp3", audio.currentUrl);
        assertNotNull(fragment.nightFrame.findViewById(AudioPlayerController.viewId));

        // What the player is given is the book's own file, served on this machine.
        URL served = new URL(ServerUrlProvider.getInstance().getBaseUrl() + "/?path=OEBPS%2Fsound.mp3");
        HttpURLConnection connection = (HttpURLConnection) served.openConnection();
        assertArrayEquals(SOUND, readAll(connection.getInputStream()));

        // The second tap pauses the same player; the bar stays for a third to resume.
        tapSound(core);
        assertSame(audio, fragment.actionMenu);
        assertSame(player, MusicPlayer.getInstance().getPlayer());
        assertFalse(player.isPlaying());
        assertNotNull(fragment.nightFrame.findViewById(AudioPlayerController.viewId));
        tapSound(core);
        assertTrue(player.isPlaying());
        shadowIdle();
        audio.audioView.mStopView.performClick();
        shadowIdle();
        assertNull(fragment.nightFrame.findViewById(AudioPlayerController.viewId));
    }

    @Test
    public void soundThePlayerCannotLoadGivesBackTheAudioFocus() throws Exception {
        File book = writeEpub("Sound.epub", "OEBPS/sound.mp3", SOUND);
        ActivityController<Activity_BookBrowser_TXT> reader = startReader(importAndOpen(book));
        BookBrowserFragment fragment = reader.get().bookBrowserFragment;
        ShadowMediaPlayer.setMediaInfoProvider(source -> null); // setDataSource throws

        tapSound(fragment.layoutCore);
        AudioManager audioManager = (AudioManager) reader.get().getSystemService(Context.AUDIO_SERVICE);
        // No bar to stop it, so nothing is kept: the focus goes back and the next tap starts anew.
        assertNull(fragment.nightFrame.findViewById(AudioPlayerController.viewId));
        assertNotNull(shadowOf(audioManager).getLastAbandonedAudioFocusListener());
        assertNull(fragment.actionMenu);
    }

    @Test
    public void volumeLoweredForAnotherAppComesBackWhenTheSoundEnds() throws Exception {
        File book = writeEpub("Sound.epub", "OEBPS/sound.mp3", SOUND);
        ActivityController<Activity_BookBrowser_TXT> reader = startReader(importAndOpen(book));
        BookBrowserFragment fragment = reader.get().bookBrowserFragment;
        AudioManager audioManager = (AudioManager) reader.get().getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);

        tapSound(fragment.layoutCore);
        // Another app may play over it at a lower volume: the music volume is halved meanwhile.
        shadowOf(audioManager).getLastAudioFocusRequest().listener
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // The sound (3 s) ends before the focus comes back.
        shadowIdleFor(3000);
        assertNull(fragment.nightFrame.findViewById(AudioPlayerController.viewId));
        assertEquals(8, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private static void tapSound(LayoutCore core) {
        JNIMessageStrs strs = new JNIMessageStrs();
        strs.str1 = "OEBPS/sound.mp3";
        core.postMessage(90028, 0, 0, strs);
        shadowIdleFor(100);
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
