/*
 * A lazily created singleton runs a maintenance check and shows a dialog inviting the user to edit
 * their profile. checkMaintain sends an HttpRequest2 to the maintain URL with a MaintainCallback.
 * On a positive answer, the callback reaches the static showDialog through ShowDialogRunnable on
 * the main thread. The fields isOpenMaintain and dialog are shared with that path: the callback
 * clears the flag, and a visible dialog blocks new checks.
 */
package maintain;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import net.jalvovia.HttpRequest2;

import app.reader.util.ApiUrlBuilder;

public class MaintainManager {
    /**
     * Created on first getInstance call under the class lock.
     */
    public static MaintainManager instance;
    public AlertDialogController dialog;
    /**
     * Starts true, so the first check runs; setOpenMaintain(false) from the callback stops further
     * requests.
     */
    public boolean isOpenMaintain = true;
    public HttpRequest2 request;

    public static void showDialog(MaintainManager manager, Context context) {
        manager.showMaintainDialog(context);
    }

    public static boolean setOpenMaintain(MaintainManager manager, boolean open) {
        manager.isOpenMaintain = open;
        return open;
    }

    public static synchronized MaintainManager getInstance() {
        if (instance == null) {
            instance = new MaintainManager();
        }
        return instance;
    }

    /**
     * Returns the context only when it is an Activity that is neither finishing nor destroyed; any
     * other context gives null.
     */
    private Activity resolveActivity(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (!activity.isFinishing()) {
                if (!activity.isDestroyed()) {
                    return activity;
                }
                return null;
            }
            return null;
        }
        return null;
    }

    private void showMaintainDialog(@Nullable final Context context) {
        // The field is replaced even when the dialog ends up not shown, so the isShowing test in
        // checkMaintain sees this new instance.
        dialog = new AlertDialogController();
        dialog.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object msg) {
                // 11 opens the profile editor, 12 dismisses the dialog
                switch (which) {
                    case 11:
                        String url = PluginUtil.makePluginUrl("pluginweb_pub_mine", "EditProfileFragment");
                        // With a non-Activity context this is null, so the profile editor is not
                        // opened.
                        Activity activity = resolveActivity(context);
                        if (activity != null) {
                            PluginRely.startActivityOrFragment(activity, url, null);
                        }
                        break;
                    case 12:
                        dialog.dismiss();
                        break;
                }
            }
        });
        // Non-Activity contexts such as the application context pass, and so do live activities; a
        // finishing or destroyed activity shows nothing.
        if (context != null && !(context instanceof Activity && resolveActivity(context) == null)) {
            // Title comes from a string resource, the message is empty, and the two buttons read
            // "later" and "go set up".
            dialog.showDialog(context, context.getString(R.string.maintain_personal_information), "", context.getString(R.string.later), context.getString(R.string.go_set_up),true,true);
        }
    }

    public synchronized void checkMaintain(@Nullable Context context) {
        if (!isOpenMaintain) {
            return;
        }
        // A dialog already on screen means the user is still answering, so no new request is sent.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        // Only one request is kept: an earlier one still held is cancelled before its reference is
        // replaced.
        if (request != null) {
            request.cancel();
        }
        request = new HttpRequest2();
        request.setListener(new MaintainCallback(MaintainManager.this, context));
        request.sendRequest(ApiUrlBuilder.buildMaintainUrl());
    }

    /**
     * A null fragment is ignored; a fragment whose getContext is null still starts a check with a
     * null context, which suppresses the toast and dialog.
     */
    public synchronized void checkMaintainFromFragment(@Nullable BaseFragment fragment){
        if (fragment != null) {
            checkMaintain(fragment.getContext());
        }
    }
}
