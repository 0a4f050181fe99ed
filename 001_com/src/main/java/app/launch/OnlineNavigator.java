/*
 * Opens web content in ActivityOnline, ActivityWeb or ActivityWebNoTitle, or routes "page:" and
 * "plugin:" URLs to PageRouter. Every entry point, directly or by delegation, returns when the
 * activity is null and calls APP.clearBookStatus before launching. The activity comes either from
 * the caller or from APP.getCurrActivity(). ActivityOnline is always started for result with code
 * 4099, and the ActivityWeb variants with 24576, except openPageOrWeb, which uses plain
 * startActivity. The wrappers differ only in the extras they add and the transition they set.
 */
package app.launch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.online.ui.ActivityWebNoTitle;
import com.torbedor.iReader.tools.Util;
import app.page.PageRouter;

/**
 * 在线网页打开入口
 */
public class OnlineNavigator {
    /** 在线 Activity 使用的 key */
    public static final String IS_ONLINE_KEY = "isOnline";
    /** 不指定导航索引 */
    public static final int NAVI_INDEX_NONE = -1;

    public static final void openOnlineWithRightText(final Activity activity, final String url,
                                                  final String rightStr) {
        if (activity == null) {
            return;
        }
        // Cleared before building the intent, so the book status is reset even though the launch
        // itself happens afterwards.
        APP.clearBookStatus();
        Intent intent = new Intent(activity, ActivityOnline.class);
        intent.putExtra("url", url);
        intent.putExtra("rightStr", rightStr);
        // Shares request code 4099 with every ActivityOnline launch here, so the caller's
        // onActivityResult cannot tell these wrappers apart by code.
        activity.startActivityForResult(intent, 4099);
        Util.setStartActivitTransition(activity);
    }

    public static final void openWebPage(final Activity activity, final String url, final boolean haveDownloadManager) {
        if (activity == null) {
            return;
        }
        APP.clearBookStatus();
        // runOnUiThread runs the launch at once when already on the main thread and otherwise
        // posts it, so these web openers can be called from any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, ActivityWeb.class);
                intent.putExtra("url", url);
                intent.putExtra("haveDownloadManager", haveDownloadManager);
                activity.startActivityForResult(intent, 24576);
                Util.setStartActivitTransition(activity);
            }
        });
    }

    public static final void openWebPageImmediate(final Activity activity, final String url, final boolean haveDownloadManager, final boolean immediate) {
        if (activity == null) {
            return;
        }
        APP.clearBookStatus();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, ActivityWeb.class);
                intent.putExtra("url", url);
                intent.putExtra("haveDownloadManager", haveDownloadManager);
                // The only ActivityWeb launch that sets "immediate"; the others leave it absent.
                intent.putExtra("immediate", immediate);

                activity.startActivityForResult(intent, 24576);
                Util.setStartActivitTransition(activity);
            }
        });
    }

    public static final void openWebPageNoTitle(final Activity activity, final String url) {
        if (activity == null) {
            return;
        }
        APP.clearBookStatus();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The URL passes through URL.appendURLParam only on this path; the other openers
                // in this class pass it unchanged.
                Intent intent = new Intent();
                intent.setClass(activity, ActivityWebNoTitle.class);
                // 统一添加URL参数
                intent.putExtra("url", URL.appendURLParam(url));
                activity.startActivityForResult(intent, 24576);
                Util.setStartActivitTransition(activity);
            }
        });
    }

    public static final void openOnlineUrl(Activity activity, String url) {
        if (activity == null) {
            return;
        }
        APP.clearBookStatus();
        Intent intent = new Intent(activity, ActivityOnline.class);
        intent.putExtra("url", url);
        activity.startActivityForResult(intent, 4099);
        Util.setStartActivitTransition(activity);
    }

    public static final void openOnlineWithExtras(Activity activity, String url, boolean startShelef, Bundle b) {
        if (activity == null) {
            return;
        }
        APP.clearBookStatus();
        Intent intent = new Intent(activity, ActivityOnline.class);
        intent.putExtra("url", url);
        intent.putExtra("startShelef", startShelef);
        // Bundle extras are copied after "url" and "startShelef", so a bundle holding either key
        // overrides the argument.
        intent.putExtras(b);
        activity.startActivityForResult(intent, 4099);
        Util.setStartActivitTransition(activity);

    }

    public static final void openOnlineWithBackAction(Activity activity, String url, int gotochap, int backAction) {
        if (activity == null) {
            return;
        }
        APP.clearBookStatus();
        Intent intent = new Intent(activity, ActivityOnline.class);
        intent.putExtra("url", url);
        intent.putExtra("backAction", backAction);
        // Only "url" and "backAction" are sent.
        activity.startActivityForResult(intent, 4099);
        Util.setStartActivitTransition(activity);
    }

    public static final void openPageOrWeb(final Activity activity, final String url, final boolean needBookShelf, final boolean needCreateLocalBook, final int modifyType) {
        if (activity == null) {
            return;
        }
        APP.clearBookStatus();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A URL starting with "page:" or "plugin:" goes to PageRouter, with the shelf flag
                // under "startShelef". Any other URL, including null, opens ActivityWeb. For
                // example, "page:x" never reaches ActivityWeb.
                if (url != null && (url.startsWith("page:") || url.startsWith("plugin:"))) {
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("startShelef", needBookShelf);
                    PageRouter.openUrl(activity, url, bundle);
                } else {
                    Intent intent = new Intent(activity, ActivityWeb.class);
                    intent.putExtra("url", url);
                    intent.putExtra("needStartBookShelf", needBookShelf);
                    // Started without a request code, unlike the other ActivityWeb launches, so no
                    // result returns to the caller.
                    activity.startActivity(intent);
                    Util.setStartActivitTransition(activity);
                }
            }
        });
    }

    public static final void openOnlineFromCurrent(String url) {
        // An empty right string gives the same intent as openOnlineWithRightStr(url, "").
        openOnlineWithRightStr(url, "");
    }

    public static final void openOnlineWithNavi(String url, int naviIndex,
                                            String rightStr) {
        Activity activity = APP.getCurrActivity();
        if (activity == null) {
            return;
        }
        APP.clearBookStatus();
        Intent intent = new Intent(activity, ActivityOnline.class);
        intent.putExtra("url", url);
        // Passing NAVI_INDEX_NONE (-1) gives the same extras that openOnlineFull sets.
        intent.putExtra("naviIndex", naviIndex);
        intent.putExtra("rightStr", rightStr);
        activity.startActivityForResult(intent, 4099);
        Util.setStartActivitTransition(activity);
    }

    public static final void openOnlineWithRightStr(String url, String rightStr) {
        Activity activity = APP.getCurrActivity();
        if (activity == null) {
            return;
        }
        APP.clearBookStatus();
        Intent intent = new Intent(activity, ActivityOnline.class);
        intent.putExtra("url", url);
        intent.putExtra("rightStr", rightStr);
        activity.startActivityForResult(intent, 4099);
        Util.setStartActivitTransition(activity);
    }

    public static final void openOnlineWithCloseBack(String url, boolean edit) {
        // edit becomes the "closeback" flag, with backfrom false, from "" and the normal
        // transition.
        openOnlineFull(url, edit, false, "", true);
    }

    public static final void openOnlineFull(String url, boolean closeback,
                                        boolean backfrom, String from, boolean anim) {
        Activity activity = APP.getCurrActivity();
        if (activity == null) {
            return;
        }
        APP.clearBookStatus();
        Intent intent = new Intent(activity, ActivityOnline.class);
        intent.putExtra("url", url);
        intent.putExtra("naviIndex", NAVI_INDEX_NONE);
        intent.putExtra("rightStr", "");
        intent.putExtra("closeback", closeback);
        intent.putExtra("backfrom", backfrom);
        intent.putExtra("from", from);
        activity.startActivityForResult(intent, 4099);
        // When anim is false, zero-duration animations replace the transition, so the page appears
        // without animation.
        if (anim) {
            Util.setStartActivitTransition(activity);
        } else {
            Util.overridePendingTransition(activity, 0, 0);
        }
    }
}
