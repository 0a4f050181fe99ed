package perf.alive.check.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.service.ScreenFilterService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.Collections;

import misc.MiscFixture;
import task.TaskRunner;

@RunWith(RobolectricTestRunner.class)
public class AliveCheckReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ConfigMgr.getInstance().getReadConfig().mProtectEyes = true;
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        APP.currActivity = null;
        ConfigMgr.getInstance().getReadConfig().mProtectEyes = false;
    }

    private void importance(int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = android.os.Process.myPid();
        info.processName = app.getPackageName();
        info.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    /** Sends the check to the manifest receiver and waits for its worker to finish. */
    private void check() throws Exception {
        app.sendBroadcast(new Intent(app, AliveCheckReceiver.class));
        MiscFixture.idle();
        final boolean[] done = new boolean[1];
        TaskRunner.Holder.INSTANCE.execute(() -> done[0] = true);
        MiscFixture.waitFor(() -> done[0]);
    }

    @Test
    public void checkRestartsTheEyeFilterOnlyWhileTheAppIsSeen() throws Exception {
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        check();
        assertNull(shadowOf(app).getNextStartedService());

        // In front: the process is foreground and one of its activities is the current one.
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        APP.currActivity = Robolectric.buildActivity(Activity.class).setup().get();
        check();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ScreenFilterService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("update", false));
    }
}
