/*
 * Waits for a plugin to become available, then moves the user to the page it serves.
 * onActivityCreated reads the url, plugin id and version from the fragment arguments, registers
 * actionReceiver for the download, install and info broadcasts, and asks PluginUpdater for an
 * update check; onResume asks again. Broadcasts for this plugin id are handled on the view's
 * handler. A successful install opens the routed Activity or swaps in the routed Fragment, and a
 * failure falls back to a web page or a retry error. The receiver is unregistered in onDestroy.
 */
package app.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.LoadPluginActivity;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.BaseView;

import app.page.PageRoute;
import app.page.PageRouter;
import app.page.PluginUpdater;
import app.util.StringUtil;

/**
 * 加载插件，下载插件，如果成功则替换Fragment，否则提示
 */
public class LoadPluginPresenter extends FragmentPresenter<LoadPluginFragment> {
    /**
     * These are argument keys read in onActivityCreated. ACTION_SUCCESS_KEY is instead read from
     * the broadcast intent, and a missing extra counts as success.
     */
    public static final String URL_KEY        = "url";
    public static final String PLUGIN_ID_KEY  = "pluginId";
    public static final String PLUGIN_VERSION_KEY  = "pluginVersion";
    public static final String ACTION_SUCCESS_KEY = "actionSuccess";

    public String url;
    public String pluginId;
    public double pluginVersion;
    //避免多次处理插件
    public boolean pluginHandled;

    public LoadPluginPresenter(LoadPluginFragment mView) {
        super(mView);
    }


    /**
     * Only the info and download actions start a new update check; any other action, including
     * null, is ignored.
     */
    public void loadPlugin(String action) {
        if ("action_plugin_info".equalsIgnoreCase(action)
        || "action_plugin_download".equalsIgnoreCase(action)) {
            PluginUpdater.getInstance().checkUpdate(pluginId, pluginVersion, false);
        }
    }

    public ActionObservable.ActionReceiver actionReceiver = new ActionObservable.ActionReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras() == null) return;
            String id = intent.getExtras().getString("pluginId");
            //事件中的插件ID和目标加载插件ID不同，说明不是自己的改变
            if (!id.equalsIgnoreCase(pluginId)) return;
            // The rest runs later on the view's handler, not inside the receive call. A failure
            // goes to handleAction, a successful download or info broadcast matches no branch and
            // does nothing, and only a successful install routes.
            mView.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (mView == null) return;
                    boolean success = intent.getBooleanExtra(ACTION_SUCCESS_KEY, true);
                    //如果不成功则提示无法加载插件
                    if (!success) {
                        handleAction(intent);
                        return;
                    }
                    //如果成功，且是下载，忽略
                    if ("action_plugin_download".equalsIgnoreCase(intent.getAction())) {
                        return;
                    }
                    //如果成功，且是is加载完毕
                    if ("action_plugin_install".equalsIgnoreCase(intent.getAction())) {
                        //避免多次处理插件
                        if (pluginHandled) return;
                        // The route is resolved from the url and the fragment arguments; a null
                        // route leaves pluginHandled false, so a later install broadcast can try
                        // again.
                        PageRoute route = PageRouter.resolvePluginTarget(url, mView.getArguments());
                        if (route == null) return;
                        BaseView view = mView;
                        if (view == null) return;
                        //1表示目标是Activity，2表示目标是Fragment
                        if (1 == route.type && route.targetClass != LoadPluginActivity.class) {
                            ((LoadPluginFragment)view).startActivity(route.createIntent(((LoadPluginFragment) view).getActivity()));
                            // The new Activity starts with no transition. The loader closes 400 ms
                            // later, either by finishing its own LoadPluginActivity or by
                            // finishing just this fragment, and the view is looked up again inside
                            // because it may be gone by then.
                            mView.getActivity().overridePendingTransition(0, 0);
                            mView.getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BaseView mView = LoadPluginPresenter.this.mView;
                                    if (mView == null) return;
                                    if (((LoadPluginFragment) mView).getActivity() instanceof LoadPluginActivity) {
                                        LoadPluginPresenter.this.mView.getActivity().finish();
                                    } else {
                                        LoadPluginPresenter.this.mView.finishWithoutAnimation();
                                    }
                                }
                            }, 400);
                            // The flag is set only after a branch actually ran. A type 1 route
                            // whose target is LoadPluginActivity itself, or a type 2 route
                            // targeting LoadPluginFragment, matches neither branch and leaves it
                            // false.
                            pluginHandled = true;

                        } else if (2 == route.type && route.targetClass != LoadPluginFragment.class) {
                            BaseFragment f = route.createFragment();
                            if (f != null) {
                                f.setRequestCode(mView.getRequestCode());
                                // The plugin fragment takes this loader's place in the cover
                                // stack, or in the tab host that holds it.
                                replaceLoader(f);
                            } else {
                                //如果没找到相应的处理Fragment，则删除此插件
                                PluginUpdater.getInstance().cancelPlugin(pluginId);
                            }
                            pluginHandled = true;
                        }
                    }
                }
            });
        }
    };

    /**
     * Chooses a fallback after a failed broadcast. A web fallback needs a non-empty url and either
     * an info broadcast with noPlugin true or a failed install. A failed download, or an info
     * failure without noPlugin, always shows the retry error with the action name.
     */
    private void handleAction(Intent action) {
        String actionName = action.getAction();
        boolean noPlugin = false;

        if ("action_plugin_info".equalsIgnoreCase(actionName)) {
            noPlugin = action.getBooleanExtra("noPlugin", false);
        }
        if ((("action_plugin_info".equalsIgnoreCase(actionName) && noPlugin) ||
                "action_plugin_install".equalsIgnoreCase(actionName))
                && !StringUtil.isEmpty(url)) {
            // Inside LoadPluginActivity the url goes to ActivityOnline and the loader activity
            // finishes with no transition. Elsewhere a WebFragment built from the same arguments
            // replaces the loader, but only with a cover manager and a url whose lowercase form
            // starts with http, so both HTTP and https prefixes pass while other schemes get the
            // retry error.
            if (mView.getActivity() instanceof LoadPluginActivity) {
                Intent i = new Intent(mView.getActivity(), ActivityOnline.class);
                i.putExtra(URL_KEY, url);
                mView.startActivity(i);
                Util.overridePendingTransition(mView.getActivity(), 0, 0);
                mView.getActivity().finish();
            } else if ( mView.getCoverFragmentManager() != null && url.toLowerCase().startsWith("http")){
                replaceLoader(WebFragment.newInstance(mView.getArguments()));
            } else {
                mView.showErrorWithRetry(action.getAction());
            }
        } else {
            mView.showErrorWithRetry(action.getAction());
        }
    }

    /**
     * A tab's page is in no cover stack: its tab host (the parent fragment) swaps it.
     */
    private void replaceLoader(BaseFragment page) {
        BaseFragment loader = (BaseFragment) mView;
        if (loader.getParentFragment() instanceof BaseFragment) {
            ((BaseFragment) loader.getParentFragment()).replaceFragment(loader, page);
        } else {
            mView.getCoverFragmentManager().replaceFragment(loader, page);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_plugin_download");
        filter.addAction("action_plugin_install");
        filter.addAction("action_plugin_info");
        // The receiver is registered before the arguments are read and stays registered until
        // onDestroy.
        ActionManager.registerBroadcastReceiver(actionReceiver, filter);

        if (mView.getArguments() != null) {
            url = mView.getArguments().getString(URL_KEY);
            pluginId = mView.getArguments().getString(PLUGIN_ID_KEY);
            pluginVersion = mView.getArguments().getDouble(PLUGIN_VERSION_KEY);
        }

        // Without a plugin id there is nothing to wait for, so the loader closes. That is its
        // whole activity when hosted in LoadPluginActivity, and otherwise just this fragment
        // through the cover manager when one exists.
        if (StringUtil.isEmpty(pluginId)) {
            if (mView.getActivity() instanceof LoadPluginActivity) {
                mView.getActivity().finish();
            } else {
                if (mView.getCoverFragmentManager() != null) {
                    mView.getCoverFragmentManager().finishFragment((BaseFragment) mView);
                }
            }
        }
        //检测更新
        if (mView.getArguments() == null || mView.getArguments().getBoolean("isload",true)) {
            // The check runs when there are no arguments or the isload flag is absent or true;
            // only an explicit false skips it.
            PluginUpdater.getInstance().checkUpdate(pluginId,pluginVersion,false);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //注销广播接收器
        ActionManager.unregisterBroadcastReceiver(actionReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume triggers another check, so install broadcasts can repeat; pluginHandled
        // keeps a repeated install from routing twice.
        PluginUpdater.getInstance().checkUpdate(pluginId,pluginVersion,false);

    }
}
