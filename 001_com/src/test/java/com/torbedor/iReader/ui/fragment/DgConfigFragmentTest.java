package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.plugin.PluginUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.reader.util.DgConfig;
import misc.MiscFixture;
import testsupport.FreshStart;

@RunWith(RobolectricTestRunner.class)
public class DgConfigFragmentTest {

    @Before
    public void setUp() {
        FreshStart.reset();
    }

    @Test
    public void theChosenEnvironmentIsKeptForTheNextStart() {
        int urlType = DgConfig.urlType;
        String protocol = DgConfig.httpProtocol;
        String channel = Device.channel;
        try {
            DgConfigFragment page = MiscFixture.open(PluginUtil.makePageUrl("DgConfigFragment"), null);
            page.huiduRadio.performClick();
            page.httpRadio.performClick();
            page.channelEdit.setText("8888");
            page.commitButton.performClick();
            MiscFixture.idle();
            assertTrue(MiscFixture.container.get().isFinishing());

            SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(DgConfig.prefsName, Context.MODE_PRIVATE);
            assertEquals(1, prefs.getInt(DgConfig.urlTypeKey, 0));
            assertEquals("8888", prefs.getString(DgConfig.channelKey, ""));
            // Read back at the next start.
            DgConfig.loadPrefs();
            assertEquals(1, DgConfig.urlType);
            assertEquals("http", DgConfig.httpProtocol);
            assertEquals("8888", Device.channel);
        } finally {
            DgConfig.urlType = urlType;
            DgConfig.httpProtocol = protocol;
            Device.channel = channel;
        }
    }
}
