package com.torbedor.iReader.globalDialog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.FloatViewGroup;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.page.PageRouter;

/**
 * Dialogs and floating entries that are configured per page. A configuration entry names the
 * page (fragment class name, and optionally its key), whether it is a "dialog" or a "float", and
 * what it shows and opens. Each dialog is shown at most once; a float stays on its page.
 * <p>
 * The configuration is the JSON array kept under {@link #SP_KEY_CONFIG}; fetchDialogData loads it.
 */
public class GlobalDialogMgr {

    public static final String SP_KEY_CONFIG = "global_dialog_config";
    public static final String SP_KEY_SHOWN = "global_dialog_shown";
    public static final String TYPE_DIALOG = "dialog";
    public static final String TYPE_FLOAT = "float";
    /**
     * Footer event of the confirm button.
     */
    public static final int EVENT_CONFIRM = 11;

    public static class DialogConfig {
        public String id;
        public String type;
        public String page;
        public String key;
        public String title;
        public String content;
        public String image;
        public String url;

        public boolean matches(String pageName, String pageKey) {
            return TextUtils.equals(page, pageName) && (TextUtils.isEmpty(key) || TextUtils.equals(key, pageKey));
        }
    }

    private static final GlobalDialogMgr sInstance = new GlobalDialogMgr();

    public final List<DialogConfig> mConfigs = new ArrayList<>();
    public final HashSet<String> mShownIds = new HashSet<>();

    public static GlobalDialogMgr getInstance() {
        return sInstance;
    }

    /**
     * Loads the page configuration and the ids of dialogs already shown.
     */
    public synchronized void fetchDialogData() {
        mConfigs.clear();
        mShownIds.clear();
        try {
            String json = SPHelperTemp.getInstance().getString(SP_KEY_CONFIG, "");
            if (!TextUtils.isEmpty(json)) {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    DialogConfig config = new DialogConfig();
                    config.id = item.optString("id", "");
                    config.type = item.optString("type", "");
                    config.page = item.optString("page", "");
                    config.key = item.optString("key", "");
                    config.title = item.optString("title", "");
                    config.content = item.optString("content", "");
                    config.image = item.optString("image", "");
                    config.url = item.optString("url", "");
                    mConfigs.add(config);
                }
            }
            String shown = SPHelperTemp.getInstance().getString(SP_KEY_SHOWN, "");
            if (!TextUtils.isEmpty(shown)) {
                for (String id : shown.split(",")) {
                    if (!TextUtils.isEmpty(id)) {
                        mShownIds.add(id);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized DialogConfig find(String type, String pageName, String pageKey, boolean skipShown) {
        for (DialogConfig config : mConfigs) {
            if (type.equals(config.type) && config.matches(pageName, pageKey)
                    && !(skipShown && mShownIds.contains(config.id))) {
                return config;
            }
        }
        return null;
    }

    private synchronized void markShown(DialogConfig config) {
        mShownIds.add(config.id);
        SPHelperTemp.getInstance().setString(SP_KEY_SHOWN, TextUtils.join(",", mShownIds));
    }

    /**
     * Shows the page's configured dialog once, unless another global dialog is showing.
     */
    public void checkToShowDialog(String pageName, String pageKey) {
        if (GlobalFieldRely.isShowingGlobalDialog) {
            return;
        }
        final DialogConfig config = find(TYPE_DIALOG, pageName, pageKey, true);
        if (config == null) {
            return;
        }
        markShown(config);
        GlobalFieldRely.isShowingGlobalDialog = true;
        PluginRely.showDialog(config.title, config.content, new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object obj) {
                GlobalFieldRely.isShowingGlobalDialog = false;
                if (which == EVENT_CONFIRM && !TextUtils.isEmpty(config.url) && APP.getCurrActivity() != null) {
                    PageRouter.openUrl(APP.getCurrActivity(), config.url, null);
                }
            }
        }, null);
    }

    /**
     * Puts the page's configured floating entry on the fragment. It is added once, when the
     * fragment's view is created.
     */
    public void checkToShowFloat(final BaseFragment fragment, String pageName, String pageKey, boolean isCreate) {
        if (fragment == null || !isCreate || fragment.mFloatView != null) {
            return;
        }
        final DialogConfig config = find(TYPE_FLOAT, pageName, pageKey, false);
        if (config == null || !(fragment.getView() instanceof ViewGroup)) {
            return;
        }
        Activity activity = fragment.getActivity();
        if (activity == null) {
            return;
        }
        FloatViewGroup floatView = new FloatViewGroup(activity);
        floatView.setFragment(fragment);
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (!TextUtils.isEmpty(config.image)) {
            PluginRely.loadImage(imageView, config.image, 0, 0, Bitmap.Config.ARGB_8888);
        }
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(config.url) && fragment.getActivity() != null) {
                    PageRouter.openUrl(fragment.getActivity(), config.url, null);
                }
            }
        });
        floatView.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((ViewGroup) fragment.getView()).addView(floatView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fragment.mFloatView = floatView;
    }
}
