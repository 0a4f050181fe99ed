package testsupport;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.view.widget.ZYToast;

import java.io.File;
import java.util.Collections;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import app.db.BookDbHelper;
import app.page.PluginUpdater;
import app.reader.util.ActivityTracker;
import app.util.StorageUtils;
import local.shelf.LocalBookImporter;
import privacy.PrivacyDialogHelper;

/**
 * A first start of the app, for tests that go through its start-up (WelcomeActivity,
 * APP.initAPPOnWelcome/initOnThread, the privacy step). Robolectric gives every test a new
 * Application and data dir but keeps the static state of the app's classes from the tests run
 * before in the same JVM: the preference singletons still hold the last test's
 * SharedPreferences and database, APP's once-per-process flags are already set, and so on. Nor
 * does it clear the app's files outside the test's own dirs: its own folder (PATH's
 * "/data/data/", see ShadowPATH) and its work folder, which stays where StorageUtils first found
 * it in the JVM. Call {@link #reset()} first thing in the test (or in a @Before).
 */
public final class FreshStart {

    private FreshStart() {
    }

    /**
     * Makes cls the top activity of the task, as the system reports it to the app (APP takes an
     * activity as current only when it is on top, and getRunningTasks is empty under Robolectric).
     */
    public static void onTop(Class<? extends Activity> cls) {
        ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
        info.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), cls);
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        Shadows.shadowOf(manager).setTasks(Collections.singletonList(info));
    }

    public static void reset() {
        // The files of earlier tests go (plug-ins, downloads, caches), and the plug-in registries
        // read the empty folders again.
        FILE.deleteDirectory(new File(ShadowPATH.DATA_DATA));
        for (String storage : new String[] {StorageUtils.selfDir, StorageUtils.sdRootDir}) {
            if (storage != null) {
                FILE.deleteDirectory(new File(storage, PATH.FOLDER_NAME));
            }
        }
        PluginManager.sInstalledPlugins = null;
        PluginManager.sLoadedDiffPlugins.clear();
        PluginFactory.pluginCache.clear();

        // The singletons reopen their files in this test's app on the next read.
        SPHelper.getInstance().prefs = null;
        SPHelper.getInstance().editor = null;
        SPHelper.getInstance().cacheMap.clear();
        SPHelperTemp.getInstance().prefs = null;
        SPHelperTemp.getInstance().editor = null;
        ConfigMgr.getInstance().generalConfig = null;
        // The adapter of the last test's database is closed (the app's own close drops it), so
        // the next DBAdapter.getInstance() creates the database in this test's app.
        DBAdapter.getInstance().close();
        BookDbHelper.instance = null;
        LocalBookImporter.instance = null;

        APP.isInitialized = false;
        APP.isInitializing = false;
        APP.isThreadInitStarted = false;
        APP.appIsLock = false;
        APP.welcomeActivity = null;
        APP.setCurrActivity(null);

        // Plug-in checks of earlier tests may still be waiting for their (closed) server.
        PluginUpdater.getInstance().pendingIds.clear();
        // A phone with its storage mounted; the answer is cached once per process.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageUtils.mountState = -1;
        // Tracks this test's activities (APP takes the tracked one as current).
        ActivityTracker.instance = null;
        ActivityTracker.getInstance().startTracking(RuntimeEnvironment.getApplication());

        // The last test's toast is never hidden (its looper is gone), and a toast of the same
        // text would be taken for it and dropped.
        ZYToast.currentToast = null;
        ZYToast.currentText = null;

        // IreaderApplication.onCreate loaded it from the old preferences.
        PrivacyDialogHelper.dialogController = null;
        PrivacyDialogHelper.loadAgreedState();
    }
}
