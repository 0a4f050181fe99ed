/*
 * Backs the home settings screen: each public action returns early unless the fragment view is
 * attached, and then opens another page, shows a dialog or starts background work. Cache cleaning
 * is the one piece of shared state: startCacheClean stores a CacheCleaner in cacheTask, and
 * handleMessage clears it when message 900 arrives, so at most one cleaner is started at a time.
 * imSupported is read once in onCreate and decides whether the cache action opens a plugin page
 * instead of cleaning. Logout, backup and restore act only from dialog callbacks, which re-check
 * the view wherever they touch it.
 */
package settings.presenter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import androidx.collection.ArrayMap;

import account.LoginHelper;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.setting.model.SettingHelper;
import com.torbedor.iReader.setting.ui.fragment.HomeSettingFragment;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.BottomMenuDialogHelper;

import app.bookshelf2.BookshelfSync;
import app.main.NpsDialogHelper;
import app.page.PageRouter;
import cache.CacheCleaner;

import java.util.Map;

public class HomeSettingPresenter extends FragmentPresenter<HomeSettingFragment> {

    /**
     * Keys of the backup/restore menu map; onItemClick casts the clicked row's id to int and
     * compares it with these, so any other id, MENU_CANCEL included, only dismisses the dialog.
     */
    public static final int MENU_BACKUP = 1;
    public static final int MENU_RESTORE = 2;
    public static final int MENU_CANCEL = 4;
    /**
     * Set in onCreate; when true, startCacheClean opens the plugin settings page and never creates
     * a cleaner.
     */
    public boolean imSupported;
    /**
     * Non-null while a clean is running; startCacheClean refuses to start a second cleaner while
     * it is set, and handleMessage resets it to null on completion.
     */
    public CacheCleaner cacheTask;

    public HomeSettingPresenter(HomeSettingFragment fragment) {
        super(fragment);
    }

    public void openAboutUs() {
        if (!isViewAttached()) {
            return;
        }
        String url = PluginUtil.makePluginUrl("pluginweb_pub_mine", "AboutUsFragment");
        PageRouter.openUrl(getView().getActivity(), url, null);
    }

    public void openAccountsAndSafety() {
        if (!isViewAttached()) {
            return;
        }
        // The Runnable runs separately from the attach check above, so it checks the view and its
        // activity again before navigating.
        LoginHelper.requireLogin(getView().getActivity(), new Runnable() {
            @Override
            public void run() {
                if (getView() != null && getView().getActivity() != null) {
                    PageRouter.openUrl(getView().getActivity(), PageRouter.buildPageUrl("AccountsAndSafetyFragment"), null);
                }
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            // cache cleaning finished
            case 900:
                // Cleared first so that a later startCacheClean can launch a new cleaner.
                cacheTask = null;
                APP.sendEmptyMessage(4);
                APP.showToast(R.string.clean_cache_succ);
                // The fragment may have gone away while cleaning ran; in that case only the
                // refresh is skipped, and the message still counts as handled.
                if (getView() != null) {
                    getView().refreshCacheSize();
                }
                handled = true;
                break;
        }
        // Codes not matched above fall through to the superclass, so the base presenter still
        // receives them.
        return handled ? handled : super.handleMessage(msg);
    }

    public void startCacheClean() {
        if (!isViewAttached()) {
            return;
        }
        if (imSupported) {
            PluginRely.startActivityOrFragment(getView().getActivity(), PluginUtil.makePluginUrl("pluginweb_pub_im", "SettingsFragment"), null);
        } else {
            // The cleaner is given the view's handler and the cache directory; a second tap while
            // cacheTask is set does nothing.
            if (cacheTask == null) {
                cacheTask = new CacheCleaner(getView().getHandler(), PATH.getCacheDir());
                cacheTask.start();
            }
        }
    }

    public void confirmLogout() {
        if (!isViewAttached()) {
            return;
        }
        // The cast requires the host activity to be an ActivityBase; the listener is set before
        // showDialog so the dialog's footer events reach it.
        AlertDialogController controller = ((ActivityBase) getView().getActivity()).getAlertDialogController();
        controller.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object msg) {
                // Only footer event 11 logs out; any other event leaves the account and the screen
                // untouched.
                boolean isOk = which == 11;
                if (isOk) {
                    // Downloads are stopped before the account logs out, and the bookshelf sync
                    // cache is cleared after it; then the screen hides its logout entry and
                    // closes.
                    BatchDownloaderManager.instance().stopAllDownloads();
                    Account.getInstance().logout();
                    BookshelfSync.clearCache();
                    if (getView() != null) {
                        getView().setLogoutVisible(false);
                        getView().finish();
                    }
                }
            }
        });
        String tips = APP.getString(R.string.logout_account_tip);
        String btnCancel = APP.getString(R.string.cancel);
        String btnOk = APP.getString(R.string.btn_signout);
        controller.showDialog(getView().getActivity(), tips, "", btnCancel, btnOk, true);
    }

    public void openUrl(final String url, boolean isCheckLogin) {
        if (!isViewAttached()) {
            return;
        }
        // With isCheckLogin, navigation is deferred into doWithCheckLogin's callback, which
        // re-checks attachment; otherwise the url opens at once.
        if (isCheckLogin) {
            PluginRely.doWithCheckLogin(getView().getActivity(), new Runnable() {
                @Override
                public void run() {
                    if (!isViewAttached()) {
                        return;
                    }
                    PageRouter.openUrl(getView().getActivity(), url, null);
                }
            });
        } else {
            PageRouter.openUrl(getView().getActivity(), url, null);
        }
    }

    public void rateApp() {
        if (!isViewAttached()) {
            return;
        }
        // Without a network neither branch runs; only a toast is shown.
        if (PluginRely.isNetInvalid()) {
            PluginRely.showToast(R.string.network_general_error);
            return;
        }
        // If the NPS survey may be shown, its page opens with pulling disabled and the title
        // shown; otherwise a market: uri for this package is opened.
        if (NpsDialogHelper.getInstance().canShowNps()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isEnablePull", false);
            bundle.putBoolean("isShowTitleName", true);
            PluginRely.startActivityOrFragment(getView().getActivity(), URL.URL_CHECK_NPS_SETTING, bundle);
        } else {
            // Any failure to start the market activity, such as no app handling market: links,
            // becomes a toast instead of a crash.
            try {
                Uri uri = Uri.parse("market://details?id=" + APP.getPackageName());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getView().getActivity().startActivity(intent);
            } catch (Exception e) {
                PluginRely.showToast(R.string.jump_market_fail);
            }
        }

    }

    public void openPushSetting() {
        if (!isViewAttached()) {
            return;
        }
        SettingHelper.startPushSetting(getView().getActivity());
    }

    public void openReadSetting() {
        if (!isViewAttached()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("isNightMode", false);
        // Opened with night mode off; 8483 is the request code that the result comes back under.
        PluginRely.jumpReadSettingForResult(bundle, 8483);
    }

    public void showBackupRestoreMenu() {
        if (!isViewAttached()) {
            return;
        }
        Map<Integer, String> map = new ArrayMap<>();
        map.put(MENU_BACKUP, APP.getString(R.string.setting_shelf_data_backup));
        map.put(MENU_RESTORE, APP.getString(R.string.setting_shelf_data_restore));
        map.put(MENU_CANCEL, APP.getString(R.string.cancel));
        BottomMenuDialogHelper helper = new BottomMenuDialogHelper(map);
        helper.showExistLine();
        // helper is captured by the listener so that the handler can dismiss the same dialog it
        // built.
        helper.buildDialog(getView().getActivity(), new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog zyDialog, AdapterView<?> parent, View view, int position, long id) {
                // The menu closes before any choice is acted on, so the cancel entry needs no
                // case.
                helper.dismissDialog();
                switch ((int) id) {
                    case MENU_BACKUP:
                        // The first backup shows an explanatory dialog and records the flag right
                        // after showing it, whether or not the user confirms; every later backup
                        // starts the sync directly.
                        boolean hasShow = SPHelperTemp.getInstance().getBoolean("KEY_SHOW_SYNC_TIP", false);
                        if (!hasShow) {
                            APP.showDialog(APP.getString(R.string.setting_shelf_data_backup), APP.getString(R.string.bookshelf_sync_tip_content), R.array
                                    .shelf_sync_tip, new IDefaultFooterListener() {

                                @Override
                                public void onEvent(int which, Object msg) {
                                    // Sync starts only for footer event 11.
                                    if (which == 11) {
                                        BookshelfSync.startAutoSync(false);
                                    }
                                }
                            }, null);
                            SPHelperTemp.getInstance().setBoolean("KEY_SHOW_SYNC_TIP", true);
                        } else {
                            BookshelfSync.startAutoSync(false);
                        }
                        break;
                    case MENU_RESTORE:
                        // Restore follows the same one-time tip pattern with its own flag, but it
                        // calls scheduleSync instead of startAutoSync.
                        boolean hasShowRestore = SPHelperTemp.getInstance().getBoolean("KEY_SHOW_SYNC_RESTORE_TIP", false);
                        if (!hasShowRestore) {
                            APP.showDialog(APP.getString(R.string.setting_shelf_data_restore), APP.getString(R.string.bookshelf_sync_restore_content),
                                    R.array
                                            .shelf_sync_tip, new IDefaultFooterListener() {

                                @Override
                                public void onEvent(int which, Object msg) {
                                    if (which == 11) {
                                        BookshelfSync.scheduleSync(false);
                                    }
                                }
                            }, null);
                            SPHelperTemp.getInstance().setBoolean("KEY_SHOW_SYNC_RESTORE_TIP", true);
                        } else {
                            BookshelfSync.scheduleSync(false);
                        }
                        break;
                }
            }
        });
        helper.showDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once here and then reused by every startCacheClean call.
        imSupported = PluginRely.isIMSupport();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void openTeenagerMode() {
        if (!isViewAttached()) {
            return;
        }
        // Same pattern as openUrl with a login check: the plugin url is built only once the
        // callback runs and the view is still attached.
        PluginRely.doWithCheckLogin(getView().getActivity(), new Runnable() {
            @Override
            public void run() {
                if (!isViewAttached()) {
                    return;
                }
                String url = PluginUtil.makePluginUrl("pluginweb_pub_mine", "TeenagerModeFragment");
                PageRouter.openUrl(getView().getActivity(), url, null);
            }
        });
    }

    /**
     * Sums the sizes of both cache directories from PATH and formats the total once; for example,
     * sizes of 300 and 100 yield one formatted string for 400.
     */
    public String getCacheSize() {
        long size = 0;
        size = size + FILE.getSizeDir(PATH.getCacheDir());
        size = size + FILE.getSizeDir(PATH.getCacheDirInternal());
        return FILE.getFormatSize(size);
    }
}
