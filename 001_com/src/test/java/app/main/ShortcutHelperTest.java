package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.torbedor.iReader.DB.SPHelper;
import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.vellelor.iReaderFree.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.FreshStart;

/**
 * On its first start the app asks the launcher for a home-screen shortcut that opens it
 * as the launcher icon does; later starts ask no more.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortcutHelperTest {

    static final String INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    Application app;

    @Before
    public void setUp() {
        FreshStart.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstStartAsksTheLauncherForAShortcutThatStartsTheApp() {
        ShortcutHelper.getInstance().addShortcut(app);

        List<Intent> sent = shortcutBroadcasts();
        assertEquals(1, sent.size());
        Intent request = sent.get(0);
        assertEquals(app.getString(R.string.app_name), request.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertFalse(request.getBooleanExtra("duplicate", true));
        Intent.ShortcutIconResource icon = request.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(app.getPackageName(), icon.packageName);
        Intent launch = request.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The shortcut's intent reaches the launcher activity of this app.
        ResolveInfo target = app.getPackageManager().resolveActivity(launch, 0);
        assertEquals(WelcomeActivity.class.getName(), target.activityInfo.name);
        assertTrue(SPHelper.getInstance().getBoolean("HasAddShorCut", false));

        // Later starts send nothing more.
        ShortcutHelper.getInstance().addShortcut(app);
        assertEquals(1, shortcutBroadcasts().size());
    }

    List<Intent> shortcutBroadcasts() {
        List<Intent> all = new java.util.ArrayList<>(shadowOf(app).getBroadcastIntents());
        all.removeIf(intent -> !INSTALL_SHORTCUT.equals(intent.getAction()));
        return all;
    }
}
