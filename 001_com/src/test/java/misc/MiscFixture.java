package misc;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.ui.activity.ActivityContainer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import app.page.PageRouter;

/** Opens pages the way the program does and waits for work done on other threads. */
public final class MiscFixture {

    private MiscFixture() {
    }

    /** The ActivityContainer of the last page opened. */
    public static ActivityController<ActivityContainer> container;

    /** Opens url as a page from a plain activity (PageRouter into a new ActivityContainer) and returns the page. */
    @SuppressWarnings("unchecked")
    public static <T> T open(String url, Bundle bundle) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(PageRouter.openUrlFromPage(from, url, bundle, 0, true));
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        onTop(ActivityContainer.class);
        container = Robolectric.buildActivity(ActivityContainer.class, intent).setup();
        idle();
        return (T) container.get().getCoverFragmentManager().getTopFragment();
    }

    public static <T> T open(Class<T> fragmentClass, Bundle bundle) {
        return open(PluginUtil.makeClassUrl(fragmentClass), bundle);
    }

    /** Makes cls the task's top activity, which APP checks before it takes an activity as current. */
    public static void onTop(Class<? extends Activity> cls) {
        ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
        info.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), cls);
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(info));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until check answers true (10 s at most). */
    public static void waitFor(Callable<Boolean> check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (check.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The texts of every toast shown so far (the app's toasts carry their text in a custom view). */
    public static List<String> toasts() {
        List<String> texts = new ArrayList<String>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            View view = toast.getView();
            if (view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof TextView) {
                texts.add(((TextView) ((ViewGroup) view).getChildAt(0)).getText().toString());
            }
        }
        return texts;
    }

    /** Clicks the view showing text in the latest dialog (its buttons or menu rows); fails when none shows it. */
    public static void clickInDialog(String text) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        View found = find(dialog.getWindow().getDecorView(), text);
        assertNotNull("no '" + text + "' in the dialog", found);
        while (!found.isClickable() && found.getParent() instanceof View) {
            found = (View) found.getParent();
        }
        found.performClick();
        idle();
    }

    /** The first shown view under root whose text is text. */
    public static View find(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The fields of a form-encoded request body. */
    public static java.util.Map<String, String> form(okhttp3.mockwebserver.RecordedRequest request) throws Exception {
        java.util.Map<String, String> fields = new java.util.LinkedHashMap<String, String>();
        for (String pair : request.getBody().clone().readUtf8().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(java.net.URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    /** Lays the activity's window out on a 1080x1920 screen, as a device does before it draws. */
    public static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        idle();
    }
}
