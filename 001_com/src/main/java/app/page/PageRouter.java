package app.page;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;

import com.torbedor.iReader.account.ui.fragment.AccountsAndSafetyFragment;
import com.torbedor.iReader.account.ui.fragment.CompanyListFragment;
import com.torbedor.iReader.account.ui.fragment.LoginPcodeFragment;
import com.torbedor.iReader.account.ui.fragment.LoginRegisterFragment;
import com.torbedor.iReader.account.ui.fragment.LoginSetpwdFragment;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.batch.ui.SelectionsFragment;
import com.torbedor.iReader.cloud3.fragment.BookNoteDetailFragment;
import com.torbedor.iReader.module.ModuleManager;
import com.torbedor.iReader.module.idriver.IModule;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.dync.PluginHolder;
import com.torbedor.iReader.read.Tts.ui.fragment.TTSPlayerFragment;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.fragment.DgConfigFragment;
import com.torbedor.iReader.ui.fragment.DgViewFragment;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.MessageFragment;
import com.torbedor.iReader.ui.fragment.NoteDetailFragment;
import com.torbedor.iReader.ui.fragment.RefundFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.lang.reflect.Method;
import java.net.URI;

import app.plugin.PluginInfo;

import app.plugin.dict.PluginBase;

import app.util.StringUtil;

/**
 * 页面路由，通过类似URL的链接跳转页面，
 * 跳转的页面是通过Activity还是Fragment实现的，调用方无需考虑。
 */
public final class PageRouter
{

    public static final String notFullscreenKey = "BUNDLE_KEY_NOT_FULLSCREEN";

    public static final String skipStartActivityKey = "BUNDLE_KEY_SKIP_START_ACTIVITY";

    public static final String notFullscreenTitleKey        = "BUNDLE_KEY_NOT_FULLSCREEN_TITLE";    // 非全屏标题
    /**
     * 以新的Activity打开页面
     */
    public static final String newActivityKey               = "newActivity";
    /**
     * pluginKey and pageKey are the scheme names written by buildPluginUrl and buildPageUrl;
     * resolveUrl matches pageKey ignoring case.
     */
    public static final String enableGestureKey             = "isEnableGuesture";
    public static final String pluginKey                    = "plugin";
    public static final String pageKey                      = "page";
    /**
     * 类链接，形如 class://类名
     */
    @VersionCode(11200)
    public static final String classKey                     = "class";

    /**
     * 从链接打开小程序
     */
    @VersionCode(10400)
    public static final String launchMiniProgramPathKey = "BUNDLE_KEY_LAUNCH_MINIPROGRAM_PATH";

    /**
     * 定位指定tab
     */
    @VersionCode(11500)
    public static final String locateHomeTabKey = "BUNDLE_KEY_LOCATE_HOME_TAB";// 定位tab Key

    /**
     * resolveUrl compares these schemes ignoring case, but the startsWith checks in
     * openUrlInternal are case-sensitive.
     */
    public static final String httpScheme  = "http";
    public static final String httpsScheme = "https";

    public static ArrayMap<String, String> fragmentClassNames = new ArrayMap<>();

    static {
        fragmentClassNames.put("MessageFragment", MessageFragment.class.getName());
        fragmentClassNames.put("ClubPlayerActivity", ClubPlayerActivity.class.getName());
        fragmentClassNames.put("SelectionsFragment", SelectionsFragment.class.getName());
        fragmentClassNames.put("ActivityFee", ActivityFee.class.getName());
        fragmentClassNames.put("AccountsAndSafetyFragment", AccountsAndSafetyFragment.class.getName());
        fragmentClassNames.put("LoginPcodeFragment", LoginPcodeFragment.class.getName());
        fragmentClassNames.put("LoginSetpwdFragment", LoginSetpwdFragment.class.getName());
        fragmentClassNames.put("LoginRegisterFragment", LoginRegisterFragment.class.getName());
        fragmentClassNames.put("RefundFragment", RefundFragment.class.getName());
        fragmentClassNames.put("BookNoteDetailFragment", BookNoteDetailFragment.class.getName());
        fragmentClassNames.put("DgConfigFragment", DgConfigFragment.class.getName());
        fragmentClassNames.put("DgViewFragment", DgViewFragment.class.getName());
        fragmentClassNames.put("CompanyListFragment", CompanyListFragment.class.getName());
        fragmentClassNames.put("NoteDetailFragment", NoteDetailFragment.class.getName());
        fragmentClassNames.put("TTSPlayerFragment", TTSPlayerFragment.class.getName());
    }

    /**
     * 创建一个fragment
     *
     * @param url     链接地址
     * @param bundle  参数
     * @return 解析失败时返回null
     */
    public static BaseFragment createFragment(String url, Bundle bundle) {
        // The url is added only when absent, so a url the caller already put in the bundle wins.
        // The result is null when no route resolves.
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (!bundle.containsKey("url")) {
            bundle.putString("url", url);
        }
        PageRoute pageRoute = resolveUrl(url, bundle);
        if (pageRoute != null) {
            return pageRoute.createFragment();
        }
        return null;
    }

    /**
     * Returns null when no plugin claims the url, which lets resolveUrl go on to the other
     * schemes. Otherwise it returns a route to the plugin page, or to LoadPluginFragment when the
     * plugin is not installed.
     */
    public static PageRoute resolvePluginTarget(String url, Bundle bundle) {
        PluginHolder pluginHolder = queryPluginHolder(url, bundle);
        if (pluginHolder != null) {
            PageRoute pageRoute = null;
            // The id "main" means a built-in page: mPageName is passed straight to createTarget as
            // a class name, with the holder's bundle rather than the caller's.
            if ("main".equals(pluginHolder.mPluginId)) {
                // 内置页面 plugin://main/PageName
                pageRoute = PageRouter.createTarget(pluginHolder.mPageName, pluginHolder.bundle);
            } else {
                //获取外置插件
                if (bundle != null && !TextUtils.isEmpty(pluginHolder.mExtra)) {
                    // The extra string is copied into the caller's bundle, not into the holder's
                    // bundle that the routes below use.
                    bundle.putString("extra", pluginHolder.mExtra);
                }
                // A plugin_version in the caller's bundle overrides the version carried by the
                // holder.
                if (bundle != null && bundle.containsKey("plugin_version")) {
                    pluginHolder.mPluginVersion = bundle.getInt("plugin_version");
                }

                // When the requested version equals PluginUpdater.maxVersion, the install check
                // defers to PluginUpdater.isVersionAtLeast instead of comparing numbers here.
                if (pluginHolder.mPluginVersion == PluginUpdater.maxVersion) {
                    pluginHolder.mIsInstalled = PluginManager.isInstall(pluginHolder.mPluginId) && PluginUpdater.getInstance().isVersionAtLeast(pluginHolder.mPluginId, pluginHolder.mPluginVersion);
                } else {
                    // The installed version must be at least the requested one: requesting 3 with
                    // 5 installed counts as installed, while requesting 6 does not.
                    pluginHolder.mIsInstalled = PluginManager.isInstall(pluginHolder.mPluginId) && pluginHolder.mPluginVersion <= PluginManager.getPluginVersion(pluginHolder.mPluginId);
                    // A plugin that fails the version check but is in the default plugin table
                    // gets a second chance: a fresh instance is asked whether it is installed.
                    if (!pluginHolder.mIsInstalled && PluginManager.getDefaultPlugin().get(pluginHolder.mPluginId) != null) {
                        AbsPlugin defaultPlugin = PluginFactory.createPlugin(pluginHolder.mPluginId);
                        pluginHolder.mIsInstalled = ((PluginBase) defaultPlugin).isInstalled();
                    }
                }

                // When the plugin is missing, the route points at LoadPluginFragment, with the
                // plugin id and version added to the holder's bundle (or a new one).
                if (!pluginHolder.mIsInstalled) {
                    pageRoute = new PageRoute();
                    pageRoute.targetClass = LoadPluginFragment.class;
                    pageRoute.type = 2; // Fragment
                    pageRoute.args = pluginHolder.bundle;
                    if (pageRoute.args == null) {
                        pageRoute.args = new Bundle();
                    }

                    if (!pageRoute.args.containsKey("url")) {
                        pageRoute.args.putString("url", url);
                    }

                    pageRoute.args.putString("pluginId", pluginHolder.mPluginId);
                    // The version is stored as a double, so readers of this argument must use
                    // getDouble.
                    pageRoute.args.putDouble("pluginVersion", pluginHolder.mPluginVersion);
                } else {
                    // 如果已安装插件,使用插件配置文件打开特定页面
                    AbsPlugin plugin = PluginFactory.createPlugin(pluginHolder.mPluginId);
                    // The installed path yields a route only for PluginBase plugins whose
                    // loadDiffPlugin succeeds; otherwise pageRoute stays null.
                    if (plugin instanceof PluginBase) {
                        if (PluginManager.loadDiffPlugin(pluginHolder.mPluginId)) {
                            // A registered module maps the page name to its entry class through
                            // getEnterName. Otherwise the plugin info's getPageClassName supplies
                            // the class, and a null plugin info leaves no route.
                            if (ModuleManager.instance().isModule(pluginHolder.mPluginId)) {
                                IModule iModule = ModuleManager.instance().getModule(pluginHolder.mPluginId);
                                if (iModule != null) {
                                    pageRoute = PageRouter.createTarget(iModule.getEnterName(pluginHolder.mPageName), pluginHolder.bundle);
                                } else {
                                    PluginInfo pluginInfo = ((PluginBase) plugin).getPluginInfo();
                                    if (pluginInfo != null) {
                                        pageRoute = PageRouter.createTarget(pluginInfo.getPageClassName(pluginHolder.mPageName), pluginHolder.bundle);
                                    }
                                }
                            } else {
                                PluginInfo pluginInfo = ((PluginBase) plugin).getPluginInfo();
                                if (pluginInfo != null) {
                                    pageRoute = PageRouter.createTarget(pluginInfo.getPageClassName(pluginHolder.mPageName), pluginHolder.bundle);
                                }
                            }
                        }
                    }
                }

                // pageRoute非null,需要设置插件的pageId
                if (pageRoute != null) {
                    // Any route from an external plugin, including the LoadPluginFragment one, is
                    // tagged with the plugin id; built-in "main" routes are not.
                    pageRoute.pageId = pluginHolder.mPluginId;
                }
            }
            return pageRoute;
        }
        return null;
    }

    public static BaseFragment createPluginFragment(String url, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (!bundle.containsKey("url")) {
            bundle.putString("url", url);
        }
        PageRoute pageRoute = resolvePluginTarget(url, bundle);
        if (pageRoute != null) {
            return pageRoute.createFragment();
        }
        return null;
    }

    /**
     * Check if <code>target</code> extends <code>parent</code>.
     *
     * @param target The target class.
     * @return True if target class extends parent class, return false otherwise.
     */
    public static boolean isSubclassOf(Class<?> target, Class<?> parent) {
        // Only the superclass chain is checked; interfaces are not considered, so an interface
        // target yields false.
        if (target == parent) {
            return true;
        } else if (target == Object.class) {
            return !target.isPrimitive();
        } else if (target.isArray()) {
            if (target.isArray()) {
                Class<?> targetComponetType = target.getComponentType();
                Class<?> typeComponentType = parent.getComponentType();
                if (isSubclassOf(targetComponetType, typeComponentType)) {
                    return true;
                } else {
                    return false;
                }
            }
        } else if (target.isInterface()) {
            // 不判断interface类型
        } else {
            // For class C extends B extends Fragment, the loop checks B, then Fragment, and
            // returns true; it stops with false after Object, whose superclass is null.
            Class<?> supclass = target.getSuperclass();
            while (supclass != null) {
                if (supclass == parent) {
                    return true;
                }
                supclass = supclass.getSuperclass();
            }
        }
        return false;
    }

    /**
     * 通过class获取到对应的类链接
     * @param cls   cls对应的类，必须是class://对应的类
     * @return class://类链接
     */
    @VersionCode(11200)
    public static String getClassUrl(Class<?> cls){
        // A null class gives an empty string rather than a link.
        return cls == null ? "" : buildClassUrl(cls.getName());
    }

    /**
     * 通过类名构建类链接
     *
     * @param className 类名
     * @return class://类链接
     */
    @VersionCode(11200)
    public static String buildClassUrl(String className) {
        return classKey + "://" + className;
    }

    /**
     * Loads the class with the application class loader. A class that is neither a Fragment nor an
     * Activity keeps PageRoute's default type.
     */
    public static PageRoute createTarget(String targetClassName, Bundle bundle) {
        PageRoute pageRoute = new PageRoute();
        try {
            Class targetClass = IreaderApplication.getInstance().getClassLoader().loadClass(targetClassName);
            pageRoute.targetClass = targetClass;
            if (isSubclassOf(targetClass, Fragment.class)) {
                pageRoute.type = 2; // Fragment
            } else if (isSubclassOf(targetClass, Activity.class)) {
                pageRoute.type = 1; // Activity
            }
            pageRoute.args = bundle;
            return pageRoute;
        } catch (Exception e) {
            e.printStackTrace();

            // If the class fails to load, a non-empty bundle still yields a route carrying only
            // the args, with targetClass never assigned. An empty or null bundle yields null.
            if (bundle != null && bundle.size() > 0) {
                pageRoute.args = bundle;
                return pageRoute;
            } else {
                return null;
            }

        }
    }

    public static String buildPageUrl(String pageName) {
        //page://main/MessageFragment
        return pageKey + "://" + "main" + "/" + pageName;
    }

    /**
     * Whether such a link opens anything depends on the plugin config that queryPluginHolder
     * consults.
     */
    public static String buildPluginUrl(String pluginId) {
        //plugin://pluginId
        return pluginKey + "://" + pluginId;
    }

    /**
     * 在外部浏览器打开链接
     * @param activity activity
     * @param url 链接地址
     */
    public static boolean openInExternalBrowser(Activity activity, String url){
        // Returns true even when activity is null and nothing is started. It returns false only
        // when parsing or starting throws, e.g. when no app handles the intent.
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if(activity != null) {
                activity.startActivity(intent);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static PageRoute resolveUrl(String url, Bundle bundle) {
        if (StringUtil.isEmpty(url)) {
            return null;
        }
        PageRoute pageRoute = null;
        try {
            url = url.replace(" ", "");//URI.create解析url不能包含空格
            URI uri = URI.create(url);
            String scheme = uri.getScheme();

            pageRoute = resolvePluginTarget(url, bundle);
            if (pageRoute == null) {
                String host = uri.getAuthority();
                if (pageKey.equalsIgnoreCase(scheme)) {
                    // page协议
                    String class_name = uri.getPath();
                    if (!StringUtil.isEmpty(class_name)) {
                        // Strips the leading slash, so the path "/MessageFragment" becomes the
                        // table key "MessageFragment".
                        class_name = class_name.substring(1, class_name.length());
                    }
                    // The host is matched ignoring case, but the table lookup is case-sensitive.
                    if ("main".equalsIgnoreCase(host) && fragmentClassNames.containsKey(class_name)) {
                        // "page://main/AccountsAndSafetyFragment"
                        pageRoute = PageRouter.createTarget(fragmentClassNames.get(class_name), bundle);
                    }

                } else if (classKey.equalsIgnoreCase(scheme)) {
                    // class协议
                    // "class://com.torbedor.iReader.account.ui.fragment.AccountsAndSafetyFragment"
                    pageRoute = PageRouter.createTarget(host, bundle);
                }
            }

            // The web route keeps the bundle as args; the page URL reaches WebFragment only
            // through the "url" key that callers such as openUrlInternal put there.
            if (pageRoute == null && (httpScheme.equalsIgnoreCase(scheme) || httpsScheme.equalsIgnoreCase(scheme))) {
                pageRoute = new PageRoute();
                pageRoute.args = bundle;
                pageRoute.type = 2; // Fragment
                pageRoute.targetClass = WebFragment.class;
            }
        } catch (Exception e) {
            // A malformed URL makes URI.create throw; the exception is swallowed and whatever
            // route was set before it, usually null, is returned.
            e.printStackTrace();
        }
        return pageRoute;
    }

    /**
     * Only works while the pluginweb_pub_config plugin loads. Its static
     * queryPluginFromUrl(String, Bundle) is found and invoked by reflection, and any failure
     * returns null, which callers treat as "no plugin route".
     */
    public static PluginHolder queryPluginHolder(String url, Bundle bundle) {
        try {
            if (PluginManager.loadDiffPlugin("pluginweb_pub_config")) {
                Class PluginConfig = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.iReader.plugin.config.PluginConfig");
                Method queryPluginMethod = PluginConfig.getDeclaredMethod("queryPluginFromUrl", String.class, Bundle.class);
                PluginHolder pluginHolder = (PluginHolder) queryPluginMethod.invoke(null, url, bundle);
                return pluginHolder;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean openUrl(Activity activity, String url, Bundle bundle) {
        // Opens with animation and without forcing a new Activity.
        return openUrlAtRequestCode(activity, url, bundle, -1);
    }

    /**
     * 打开Url，startWebFragment决定是否用startWebFragment方式打开web链接
     */
    public static boolean openUrlUseWebFragment(Activity activity, String url, Bundle bundle, boolean startWebFragment) {
        return openUrlUseWebFragmentWithAnim(true, activity, url, bundle, startWebFragment);
    }

    /**
     * 打开Url，startWebFragment决定是否用startWebFragment方式打开web链接
     */
    public static boolean openUrlUseWebFragmentWithAnim(boolean anim, Activity activity, String url, Bundle bundle, boolean startWebFragment) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        // openUrlInternal reads this flag: with false, a WebFragment route starts only when
        // newActivity is set in the bundle.
        bundle.putBoolean("startWebFragment", startWebFragment);
        return openUrlWithRequestCode(anim, activity, url, bundle, -1);
    }

    /**
     * 通过startActivityForResult打开Url
     */
    public static boolean openUrlAtRequestCode(Activity activity, String url, Bundle bundle, int requestCode) {
        // These wrappers differ only in the anim and newActivity values they pass on.
        return openUrlInternal(true, activity, url, bundle, requestCode, false);
    }

    /**
     * 通过startActivityForResult打开Url
     */
    public static boolean openUrlFromPage(Activity activity, String url, Bundle bundle, int requestCode, boolean newActivity) {
        return openUrlInternal(true, activity, url, bundle, requestCode, newActivity);
    }

    /**
     * 通过startActivityForResult打开Url
     */
    public static boolean openUrlWithRequestCode(boolean anim, Activity activity, String url, Bundle bundle, int requestCode) {
        return openUrlInternal(anim, activity, url, bundle, requestCode, false);
    }

    /**
     * @param anim        打开时是否有动画
     * @param activity    context
     * @param url         跳转链接
     * @param bundle      参数
     * @param requestCode activity转场需要用到的code，如果是fragment不需传
     * @param newActivity 强制以新的ativity打开Fragment
     */
    public static boolean openUrlInternal(boolean anim, Activity activity, String url, Bundle bundle, int requestCode, boolean newActivity) {
        // Returns true only when a route resolved and startForResultWithFlag reported success.
        // Bundle keys the caller already set take precedence over the defaults added here.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // 这两类插件链接不在此处打开
        if (url.startsWith("plugin://pluginwebdiff_") || url.startsWith("plugin://pluginweb_search")) {
            return false;
        }

        // http、https链接包含launch=outside时，用系统浏览器打开
        if ((url.startsWith(httpScheme + "://") || url.startsWith(httpsScheme + "://")) && url.toLowerCase().contains("launch=outside")) {
            return openInExternalBrowser(activity, url);
        }

        if (bundle == null) {
            bundle = new Bundle();
        }
        // http of https
        if (url.startsWith(httpScheme + "://") || url.startsWith(httpsScheme + "://")) {
            // appBackType=1 always sets newActivity to true, overriding the newActivity argument,
            // because the check below then finds the key present.
            if (url.contains("appBackType=1")) {
                // 允许标题栏关闭页面，并以新的Activity打开
                bundle.putBoolean("isTitleNaviClose", true);
                bundle.putBoolean(PageRouter.newActivityKey, true);
            }
        }

        // The url is stored with spaces removed, matching the string resolveUrl parses.
        if (!bundle.containsKey("url")) {
            bundle.putString("url", url.replace(" ", ""));
        }
        // A newActivity value already in the bundle wins over the parameter.
        if (!bundle.containsKey(PageRouter.newActivityKey)) {
            bundle.putBoolean(PageRouter.newActivityKey, newActivity);
        }

        PageRoute pageRoute = resolveUrl(url.replace(" ", ""), bundle);

        //默认为true，如果有startWebFragment字段，则用于解析是否使用startWebFragment方式打开web链接
        if (bundle.getBoolean("startWebFragment", true)) {
            return pageRoute != null && pageRoute.startForResultWithFlag(anim, activity, requestCode);
        }

        return pageRoute != null
                && (pageRoute.targetClass != WebFragment.class || bundle.getBoolean(PageRouter.newActivityKey, false))
                && pageRoute.startForResultWithFlag(anim, activity, requestCode);
    }

}
