package onacct;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torbedor.iReader.ui.view.widget.ZYToast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * What the store/web/account tests share: the app takes a resumed activity as its current one
 * (where its toasts, dialogs and page routes go) only when the task says it is on top; its toasts
 * (ZYToast) carry their text in a view of their own; answers come on OkHttp threads, so tests
 * poll the main looper until the app has acted.
 */
public final class AppUi {

    private AppUi() {
    }

    /** Makes the task's top activity the given class, as APP.isTopActivity checks. */
    public static void onTop(Class<? extends Activity> cls) {
        ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
        info.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), cls);
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(info));
        // No toast of an earlier test counts as still showing (ZYToast drops a repeat within 2 s).
        ZYToast.setCurrentToast(null);
        ZYToast.setCurrentText(null);
    }

    /**
     * Taps the view as a user would after a pause: the app drops a tap that follows another
     * within Util.INTERVAL (wall-clock) as a double tap.
     */
    public static void tap(android.view.View view) throws InterruptedException {
        pauseTaps();
        view.performClick();
    }

    /** Waits until a tap would no longer count as the second of a double tap. */
    public static void pauseTaps() throws InterruptedException {
        long wait = com.torbedor.iReader.tools.Util.lastClickTime + com.torbedor.iReader.tools.Util.INTERVAL + 10 - System.currentTimeMillis();
        if (wait > 0) {
            Thread.sleep(wait);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the latest toast, or null. */
    public static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        if (toast.getView() == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        return ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getText().toString();
    }

    /** Runs the main looper (100 ms of app time a round) until done says so, for up to 15 s of real time. */
    public static boolean await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250; i++) {
            if (done.call()) {
                return true;
            }
            Thread.sleep(60);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return done.call();
    }

    /**
     * The first request to a path starting with pathPrefix, running the main looper while waiting
     * (for requests the app sends from there); null after 15 s without one.
     */
    public static okhttp3.mockwebserver.RecordedRequest awaitRequest(final testsupport.TestServer server, final String pathPrefix) throws Exception {
        final okhttp3.mockwebserver.RecordedRequest[] found = new okhttp3.mockwebserver.RecordedRequest[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (okhttp3.mockwebserver.RecordedRequest r : server.requests()) {
                    if (testsupport.TestServer.url(r).encodedPath().startsWith(pathPrefix)) {
                        found[0] = r;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Waits for a new toast (after the count given) and gives its text; null when none came. */
    public static String awaitToast(final int before) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.shownToastCount() > before;
            }
        });
        return ShadowToast.shownToastCount() > before ? toastText() : null;
    }
}
