package com.torbedor.iReader.read.ui;

import static com.torbedor.iReader.read.ui.ReaderTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ActivityContainer;

import java.io.File;

import okhttp3.mockwebserver.RecordedRequest;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import testsupport.TestServer;
import tts2.TtsManager;

/** The reader's way into TTS, shared by the TTS tests: its TTS button and the page it opens. */
final class TtsTestSupport {

    private TtsTestSupport() {
    }

    /**
     * Lets the app-wide double-tap guard (Util.inQuickClick, 500 ms of the wall clock, which
     * Robolectric does not move) pass the next tap, as a user's pause between taps would.
     */
    static void pastQuickClickGuard() throws InterruptedException {
        long left = Util.INTERVAL - (System.currentTimeMillis() - Util.lastClickTime);
        if (left >= 0) {
            Thread.sleep(left + 1);
        }
    }

    /**
     * No TTS session yet, as in a new process (Robolectric keeps the statics between tests), and
     * the start config's "tts": true, which makes the reader show its TTS button.
     */
    static void freshTts() {
        TtsManager.mInstance = null;
        TtsManager.mInstanceList.clear();
        TtsManager.mCallbackMap.clear();
        APP.mIsWifiDownload = false; // downloads off Wi-Fi not allowed yet
        SPHelperTemp.getInstance().setBoolean("KEY_SHOW_tts_ENTRANCE", true);
    }

    /**
     * Opens a TXT of three chapters in the reader, opens its menu, taps the TTS button (shown
     * when the start config says "tts": true) and returns the intent of the page it asks for.
     */
    static Intent tapTtsButton() throws Exception {
        File book = writeTxt("Listen.txt", 3, 30);
        ActivityController<Activity_BookBrowser_TXT> reader = startReader(importAndOpen(book));
        BookBrowserFragment fragment = reader.get().bookBrowserFragment;
        View page = fragment.contentRoot;
        tap(page, page.getWidth() / 2, page.getHeight() / 2);
        waitFor(() -> fragment.readMenuBar != null && fragment.readMenuBar.mTTSView != null);
        pastQuickClickGuard();
        fragment.readMenuBar.mTTSView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(reader.get()).getNextStartedActivity();
        assertNotNull("the TTS button starts the player page", started);
        return started;
    }

    /** Starts the page the TTS button asked for, in front. */
    static ActivityController<ActivityContainer> startPage(Intent intent) {
        onTop(ActivityContainer.class);
        return Robolectric.buildActivity(ActivityContainer.class, intent).setup();
    }

    static boolean requested(TestServer server, String pathPrefix) {
        for (RecordedRequest request : server.requests()) {
            if (TestServer.url(request).encodedPath().startsWith(pathPrefix)) {
                return true;
            }
        }
        return false;
    }

    /** Every text shown under the view, one a line. */
    static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                sb.append(texts(group.getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
