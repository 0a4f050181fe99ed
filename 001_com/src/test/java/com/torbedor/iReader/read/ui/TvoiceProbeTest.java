package com.torbedor.iReader.read.ui;

import static com.torbedor.iReader.read.ui.ReaderTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.torbedor.iReader.app.APP;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReaderTestSupport.SizedPicture.class)
public class TvoiceProbeTest {
    @Rule public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        prepareDevice();
    }

    @Test
    public void probe() throws Exception {
        File book = writeTxt("Tts.txt", 3, 30);
        ActivityController<Activity_BookBrowser_TXT> reader = startReader(importAndOpen(book));
        BookBrowserFragment fragment = reader.get().bookBrowserFragment;
        fragment.menuBarListener.onMenuBar(-1, 35, 0, 0);
        for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        System.out.println("PROBE cur=" + APP.getCurrActivity() + " toast=" + latestToast());
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("PROBE dialog=" + d);
        System.out.println("PROBE frags=" + reader.get().getCoverFragmentManager().getTopFragment());
        System.out.println("PROBE reqs=" + server.requests());
        android.content.Intent in = shadowOf(reader.get()).getNextStartedActivity();
        onTop(com.torbedor.iReader.ui.activity.ActivityContainer.class);
        ActivityController<com.torbedor.iReader.ui.activity.ActivityContainer> c = org.robolectric.Robolectric.buildActivity(com.torbedor.iReader.ui.activity.ActivityContainer.class, in).setup();
        for (int i = 0; i < 100; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        System.out.println("PROBE top=" + c.get().getCoverFragmentManager().getTopFragment() + " toast=" + latestToast() + " dialog=" + ShadowDialog.getLatestDialog() + " started=" + shadowOf(c.get()).getNextStartedActivity());
        System.out.println("PROBE reqs=" + server.requests());
        Dialog dd = ShadowDialog.getLatestDialog();
        android.widget.TextView msg = dd.findViewById(android.R.id.message);
        System.out.println("PROBE msg=" + (msg == null ? null : msg.getText()) + " showing=" + dd.isShowing());
        System.out.println("PROBE net=" + com.torbedor.iReader.app.Device.getNetType());
        android.widget.Button b1 = dd.findViewById(android.R.id.button1);
        android.widget.Button b2 = dd.findViewById(android.R.id.button2);
        System.out.println("PROBE b1=" + (b1==null?null:b1.getText()) + " b2=" + (b2==null?null:b2.getText()));
        dumpTexts(dd.getWindow().getDecorView(), "");
        int before = server.requests().size();
        b1.performClick();
        for (int i = 0; i < 100; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20); }
        System.out.println("PROBE after=" + server.requests().subList(before, server.requests().size()));
        System.out.println("PROBE prop=" + app.plugin.dict.PluginManager2.getInstance().getPluginProperty("plugin_tts"));
        System.out.println("PROBE toast=" + latestToast() + " dlg=" + ShadowDialog.getLatestDialog() + " " + ShadowDialog.getLatestDialog().isShowing());
    }
    static void dumpTexts(android.view.View v, String ind) {
        if (v instanceof android.widget.TextView) System.out.println("PROBE text " + ind + ((android.widget.TextView) v).getText());
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dumpTexts(((android.view.ViewGroup) v).getChildAt(i), ind + " ");
    }
}
