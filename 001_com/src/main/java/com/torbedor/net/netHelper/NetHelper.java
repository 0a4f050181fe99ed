/*
 * Singleton that sends GET and POST requests through PluginRely and hands the results to an
 * IRequestCallback. The public get and post overloads find the callback's generic type by
 * reflection. execGet and execPost then build a network listener and a cache listener, decorate
 * the URL and start the request. Both network and cached replies go through processResult, which
 * parses NetData and dispatches via onSuccess or onFailed on the main-thread handler. Dialog state
 * is shared by all requests, so setShowDialog must precede the request it should cover.
 */
package com.torbedor.net.netHelper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import account.AccountTaskBase;
import account.LoginHelper;

import com.alibaba.fastjson.JSON;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网络访问封装类
 */
@VersionCode(11200)
public final class NetHelper {

    /**
     * Bound to the main looper, so every success and failure callback runs on the UI thread,
     * whichever thread delivered the reply.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because main-thread runnables and dialog cancel clear it while request methods read
     * it; each request snapshots it once at start.
     */
    public volatile boolean mShowDialog = false;
    public volatile boolean mIsDialogShowing = false;
    /**
     * Zero or less means not yet resolved; getVersionCode fills it lazily.
     */
    public static int mVersionCode;

    public String mDialogText = "";

    private NetHelper() {
    }

    /**
     * The holder class is initialized on the first getInstance call, which creates the single
     * instance.
     */
    public static final class SingletonHolder {
        public static final NetHelper mInstance = new NetHelper();
    }

    public static NetHelper getInstance() {
        return SingletonHolder.mInstance;
    }

    /**
     * The flag stays on for later requests until a dialog is hidden or cancelled, or until
     * showDialogIfNeeded resets it. Null or empty text falls back to "处理中...".
     */
    public void setShowDialog(boolean show, String text) {
        mShowDialog = show;
        mDialogText = TextUtils.isEmpty(text) ? "处理中..." : text;
    }

    private <T> PluginRely.HttpChannelContainer execGet(String url, final IRequestCallback<T> callback, final Class clazz, NetProxy.CacheMode mode, Map<String, String> params) {
        // With NET_ONLY and no network, the callback gets CODE_ERROR_NETWORK at once and no
        // request is made. Other modes go ahead so a cached copy can still answer.
        if (PluginRely.isNetInvalid() && mode == NetProxy.CacheMode.NET_ONLY) {
            onFailed(callback, NetData.CODE_ERROR_NETWORK, APP.getString(R.string.network_general_error), false); //无网 只缓存模式
            return null;
        }
        // The snapshot ties the dialog shown for this request to the hide when its reply arrives,
        // even if setShowDialog changes meanwhile.
        final boolean showDialog = mShowDialog;
        PluginRely.IPluginHttpListener iPluginHttpListener = new PluginRely.IPluginHttpListener() {
            @Override
            public void onHttpEvent(int event, Object msg, Object... args) {
                // Only events 5 and 0 are handled; any other event leaves the callback and the
                // dialog untouched.
                switch (event) {
                    case 5://联网成功
                        hideDialogIfNeeded(showDialog);
                        processResult(msg, clazz, callback, false);
                        break;
                    case 0://联网返回错误(因网络连接失败)
                        hideDialogIfNeeded(showDialog);
                        // A String message ending in "404" maps to CODE_ERROR_NOT_FOUND and
                        // anything else to CODE_ERROR_NETWORK. The message is null, so toast
                        // helpers fall back to default text.
                        onFailed(callback, msg instanceof String && (((String) msg).endsWith("404")) ? NetData.CODE_ERROR_NOT_FOUND : NetData.CODE_ERROR_NETWORK, null, false);
                        break;
                }
            }
        };

        PluginRely.IPluginHttpCacheListener httpCacheListener = new PluginRely.IPluginHttpCacheListener() {
            @Override
            public boolean isCacheAvailable(String netData, Object... args) {
                // Each cached reply reaches the callback with isCache true. The return value is
                // true only when the cached JSON carried code 0.
                return processResult(netData, clazz, callback, true);
            }
        };

        // Must run before getUrlString so the signature and plugin parameters are part of the
        // requested URL.
        url = attachGetCommonInfo(url, params);
        PluginRely.HttpChannelContainer channelContainer = PluginRely.getUrlString(mode.getRequstType(), url, iPluginHttpListener, httpCacheListener);
        // Shown after the request starts because the dialog's cancel action needs the container.
        showDialogIfNeeded(showDialog, channelContainer);
        return channelContainer;
    }

    /**
     * 给GET请求加上通用的参数
     */
    private String attachGetCommonInfo(String url, Map<String, String> params) {
        url = appendPluginInfo(url);
        // putSignature fills params before appendSignParamIfNeed copies them into the query, so
        // this order keeps the signature in the URL. appendURLParam runs last, on the finished
        // URL.
        AccountTaskBase.putSignature(params);
        url = appendSignParamIfNeed(url, params);
        url = PluginRely.appendURLParam(url);
        return url;
    }

    public <T> PluginRely.HttpChannelContainer get(String url, IRequestCallback<T> callback) {
        return get(url, callback, NetProxy.CacheMode.CACHE_THEN_NET);
    }

    public <T> PluginRely.HttpChannelContainer get(String url, IRequestCallback<T> callback, NetProxy.CacheMode mode) {
        // The "" mapper yields an empty parameter map, since convertArray2Map skips empty keys.
        return get(url, callback, mode, "");
    }

    /**
     * 紧缺情况下使用，正常情况下不推荐使用该方法
     *
     * @param strMapper 需要从url中保留的参数列表
     */
    @Deprecated
    public <T> PluginRely.HttpChannelContainer get(String url, IRequestCallback<T> callback, String... strMapper) {
        return get(url, callback, NetProxy.CacheMode.CACHE_THEN_NET, strMapper);
    }

    /**
     * 紧缺情况下使用，正常情况下不推荐使用该方法
     *
     * @param strMapper 需要从url中保留的参数列表
     */
    @Deprecated
    public <T> PluginRely.HttpChannelContainer get(String url, IRequestCallback<T> callback, NetProxy.CacheMode mode, String... strMapper) {
        // Only the listed keys are copied from the URL into the map used for signing. Keys already
        // present in the URL are not appended a second time.
        Map<String, String> params = convertArray2Map(url, strMapper);
        return get(url, callback, params, mode);
    }

    public <T> PluginRely.HttpChannelContainer get(String url, IRequestCallback<T> callback, final Map<String, String> ps) {
        return get(url, callback, ps, NetProxy.CacheMode.CACHE_THEN_NET);
    }

    public <T> PluginRely.HttpChannelContainer get(String url, IRequestCallback<T> callback, final Map<String, String> params, NetProxy.CacheMode mode) {
        // A null callback gives a null type. processResult still runs, but onSuccess and onFailed
        // drop the result.
        Class clazz = callback != null ? getSuperInterfaceGenericType(callback.getClass()) : null;
        return execGet(url, callback, clazz, mode, params);
    }

    @Nullable
    private <T> PluginRely.HttpChannelContainer execPost(String url, Map<String, String> ps, final IRequestCallback<T> callback, final Class clazz, NetProxy.CacheMode mode) {
        if (PluginRely.isNetInvalid() && mode == NetProxy.CacheMode.NET_ONLY) {
            onFailed(callback, NetData.CODE_ERROR_NETWORK, APP.getString(R.string.network_general_error), false); //无网 只缓存模式
            return null;
        }

        final boolean showDialog = mShowDialog;
        PluginRely.IPluginHttpListener iPluginHttpListener = new PluginRely.IPluginHttpListener() {
            @Override
            public void onHttpEvent(int event, Object msg, Object... args) {
                switch (event) {
                    case 5://联网成功
                        hideDialogIfNeeded(showDialog);
                        processResult(msg, clazz, callback, false);
                        break;
                    case 0://联网返回错误(因网络连接失败)
                        hideDialogIfNeeded(showDialog);
                        onFailed(callback, msg instanceof String && (((String) msg).endsWith("404")) ? NetData.CODE_ERROR_NOT_FOUND : NetData.CODE_ERROR_NETWORK, null, false);
                        break;
                }
            }
        };

        PluginRely.IPluginHttpCacheListener httpCacheListener = new PluginRely.IPluginHttpCacheListener() {
            @Override
            public boolean isCacheAvailable(String netData, Object... args) {
                return processResult(netData, clazz, callback, true);
            }
        };

        try {
            // Unlike GET, only the plugin info is added to the URL. Parameters travel as the body
            // built by getStringFromMap, and caching is requested for every mode except NET_ONLY.
            url = appendPluginInfo(url);
            PluginRely.HttpChannelContainer channelContainer = PluginRely.postUrlString(mode != NetProxy.CacheMode.NET_ONLY,
                url, iPluginHttpListener, httpCacheListener, getStringFromMap(ps));
            showDialogIfNeeded(showDialog, channelContainer);
            return channelContainer;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    public <T> PluginRely.HttpChannelContainer post(String url, Map<String, String> ps, IRequestCallback<T> callback) {
        // POST defaults to NET_ONLY, while get defaults to CACHE_THEN_NET.
        return post(url, ps, callback, NetProxy.CacheMode.NET_ONLY);
    }

    @Nullable
    public <T> PluginRely.HttpChannelContainer post(String url, Map<String, String> ps, IRequestCallback<T> callback,
                                                    NetProxy.CacheMode mode) {
        return execPost(url, ps, callback, callback != null ? getSuperInterfaceGenericType(callback.getClass()) : null,
                mode);
    }

    private Class getSuperInterfaceGenericType(Class c) {
        return getSuperInterfaceGenericType(c, 0);
    }

    /**
     * 通过反射, 获得定义 Class 时 iterface 中声明的带泛型的 interface的泛型的实际类型
     *
     * @param clazz 要获取class
     * @param index 第 index 个 泛型 class
     */
    private Class getSuperInterfaceGenericType(Class clazz, int index) {
        // Only the first declared interface is checked, then the direct superclass. Example: new
        // IRequestCallback<JSONObject>(){} yields JSONObject.class. An anonymous subclass of
        // RequestCallbackAdapter<Foo> has no interfaces of its own, so its superclass
        // RequestCallbackAdapter<Foo> yields Foo.
        Type[] genType = clazz.getGenericInterfaces();
        Type type = null;
        if (genType != null && genType.length > 0) {
            type = genType[0];
        }
        if (!(type instanceof ParameterizedType)) {
            // 接口中没有找到泛型声明，再找父类
            type = clazz.getGenericSuperclass();
            if (!(type instanceof ParameterizedType)) {
                return null;
            }
        }

        // 返回表示此类型实际类型参数的 Type 对象的数组.
        Type[] params = ((ParameterizedType) type).getActualTypeArguments();
        if (index >= params.length || index < 0) {
            return null;
        }

        // A nested generic such as List<Foo>, or a type variable, is not a Class. Null is then
        // returned and processResult passes the raw reply string.
        if (!(params[index] instanceof Class)) {
            return null;
        }

        if (params[index] == Object.class) {
            return null;
        }
        return (Class) params[index];
    }

    private String getStringFromMap(Map<String, String> ps) {
        if (null == ps || ps.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder(10);
        sb.setLength(0);
        for (Map.Entry<String, String> entry : ps.entrySet()) {
            if (entry == null) {
                continue;
            }
            String key = entry.getKey();
            String value = entry.getValue();
            // Entries with an empty key or value are dropped, and only values are URL-encoded.
            // Example: {a:"x y", b:""} becomes "a=x+y".
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                sb.append(entry.getKey());
                sb.append("=");
                sb.append(URLEncoder.encode(entry.getValue()));
                sb.append("&");
            }

        }
        String temp = sb.toString();
        if (temp.length() < 1) {
            return "";
        }
        return temp.substring(0, temp.length() - 1);
    }

    /**
     * 将url中列出的参数转换成Map
     */
    private Map<String, String> convertArray2Map(String url, String[] strMapper) {
        Map<String, String> ps = new HashMap<String, String>();
        Map<String, String> psFromUrl = Util.convertUrl2Map(url);

        if (strMapper == null || strMapper.length == 0) {
            return ps;
        }
        for (String key : strMapper) {
            String value = psFromUrl.get(key);
            if ("usr".equals(key)) {// usr 参数强制使用当前用户名
                ps.put(key, PluginRely.getUserName());
            } else if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                ps.put(key, value);
            }
        }
        return ps;
    }

    /**
     * 补全并追加 数据
     *
     * @param params 与参数
     */
    private String appendSignParamIfNeed(String url, Map<String, String> params) {
        if (params == null || params.size() == 0) {
            return url;
        }

        Map<String, String> paramInUrl = Util.convertUrl2Map(url);

        StringBuilder sbTemp = new StringBuilder(params.size());
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            // Skipped are keys already set to a non-empty value in the URL, null keys and null
            // values; an empty value is still appended as "key=". Example: url "p?x=1" with
            // {x:"1", sign:"s"} becomes "p?x=1&sign=s".
            if ((paramInUrl != null && !TextUtils.isEmpty(paramInUrl.get(key))) || key == null || entry.getValue() == null) { //存在不用追加
                continue;
            }
            sbTemp.append(key);
            sbTemp.append("=");
            sbTemp.append(URLEncoder.encode(entry.getValue()));
            sbTemp.append("&");
        }

        String tempParams = sbTemp.toString();
        if (tempParams.length() < 1) {
            return url;
        }
        tempParams = tempParams.substring(0, tempParams.length() - 1);

        // Picks "&" or "?" so the suffix joins an existing query or starts a new one.
        if (url.indexOf('?') >= 0) {
            url += "&" + tempParams;
        } else {
            url += "?" + tempParams;
        }
        return url;
    }

    private Map<String, String> addSignParam(Map<String, String> params, String... param) {
        if (params == null || params.size() == 0
                || param == null || param.length == 0) {
            return params;
        }
        Map<String, String> finalParams = new HashMap<>(param.length);
        for (int i = 0; i < param.length; i++) {
            finalParams.put(param[i], params.get(param[i]));
        }
        PluginRely.addSignParam(finalParams);
        params.putAll(finalParams);
        return params;
    }

    private void onFailed(final IRequestCallback callback, final int code, final String errMsg,
                          final boolean isCache) {
        if (callback == null) {
            return;
        }
        // Posting runs the callback on the main thread, after processResult has returned.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailed(new NetException(code, errMsg, isCache));
            }
        });
    }

    private <T> void onSuccess(final IRequestCallback<T> callback, final Object t,
                               final boolean isCache) {
        if (callback == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The cast is unchecked; the value matches T only as far as the reflected class
                // does.
                callback.onSuccess((T) t, isCache);
            }
        });
    }

    /**
     * Returns true for any reply with code 0, including the two branches that report a body
     * mismatch. Only a non-zero code or an exception gives false.
     */
    private <T> boolean processResult(Object msg, Class clazz, IRequestCallback<T> callback, boolean isCache) {
        boolean processSuc = false;
        try {
            String str = String.valueOf(msg);
            NetData data = NetData.parse(str);
            if (data.isCodeOk()) {
                if (clazz != null) {
                    if (clazz == String.class) {
                        onSuccess(callback, data.getBodyString(), isCache);
                    } else if (clazz == JSONObject.class && data.body != null) {
                        onSuccess(callback, data.body, isCache);
                    } else if (clazz == JSONArray.class && data.bodyArray != null) {
                        onSuccess(callback, data.bodyArray, isCache);
                    } else {
                        // Other classes are mapped from the body object with fastjson; a mapping
                        // error lands in the catch below as CODE_ERROR_UNKNOWN.
                        if (data.body != null) {
                            onSuccess(callback, JSON.parseObject(data.body.toString(), clazz), isCache);
                        } else if (data.bodyArray != null) {
                            onFailed(callback, data.code, "返回了数组，请修改调用参数", isCache);
                        } else {
                            onFailed(callback, data.code, "返回空，检查调用参数", isCache);
                        }
                    }
                } else {
                    // Without a reflected type, the whole reply string is passed, not just the
                    // body.
                    onSuccess(callback, str, isCache);
                }
                processSuc = true;
            } else {
                // The account is cleared before the callback hears of CODE_ERROR_ACCOUNT_INVALID.
                if (data.code == NetData.CODE_ERROR_ACCOUNT_INVALID) {
                    Account.getInstance().clearAccount();
                }
                //自定义异常
                onFailed(callback, data.code, data.msg, isCache);
            }

        } catch (Exception e) {
            e.printStackTrace();
            //解析异常
            onFailed(callback, NetData.CODE_ERROR_UNKNOWN, e.getMessage(), isCache);
        }
        return processSuc;
    }


    private void showDialogIfNeeded(boolean showDialog, final PluginRely.HttpChannelContainer container) {
        // With no container or no network, both flags are reset, so the pending dialog request is
        // dropped and no dialog appears.
        if (container == null || PluginRely.isNetInvalid()) {
            mShowDialog = false;
            mIsDialogShowing = false;
            return;
        }

        // mIsDialogShowing keeps a second request from opening another dialog while one is already
        // shown.
        if (showDialog && !mIsDialogShowing) {
            mIsDialogShowing = true;
            PluginRely.showProgressDialog(mDialogText, new PluginRely.IPluginOnDialogEventListener() {
                @Override
                public void onCancel(Object o) {
                    // Cancelling clears both flags and cancels only the request that opened the
                    // dialog.
                    mShowDialog = false;
                    mIsDialogShowing = false;
                    container.cancel();
                }
            });
        }
    }

    private void hideDialogIfNeeded(boolean showDialog) {
        // Only requests that snapshotted the flag hide the dialog. The reset runs on the main
        // thread and clears the shared flags for all requests.
        if (showDialog) {
            Util.postMainThread(new Runnable() {
                @Override
                public void run() {
                    mShowDialog = false;
                    mIsDialogShowing = false;
                    PluginRely.hideProgressDialog();
                }
            });
        }
    }

    /**
     * Default callback whose onFailed shows a toast; subclasses supply onSuccess. The generic
     * argument of the subclass is what getSuperInterfaceGenericType reads.
     */
    @VersionCode(20100)
    public static abstract class RequestCallbackAdapter<T> implements IRequestCallback<T> {

        public FragmentPresenter mPresenter;
        public String mDefaultErrorToast;

        public RequestCallbackAdapter() {
            this(null, null);
        }

        public RequestCallbackAdapter(String defaultErrorToast) {
            this(null, defaultErrorToast);
        }

        public RequestCallbackAdapter(FragmentPresenter presenter, String defaultErrorToast) {
            mPresenter = presenter;
            mDefaultErrorToast = defaultErrorToast;
        }

        @Override
        public void onFailed(NetException e) {
            handleFailedByToast(mPresenter, e, mDefaultErrorToast);
        }
    }

    /**
     * 如果错误码为50000 则处理相应的登录逻辑，并返回true，否则返回false
     */
    @VersionCode(20100)
    public static boolean handleLogin(NetException exception) {
        // A null exception maps to -1, which is not handled.
        return handleLogin(exception == null ? -1 : exception.code);
    }

    @VersionCode(20400)
    public static boolean handleLogin(int code) {
        // 未登录
        if (code == 50000) {
            doHandleLogin();
            return true;
        }
        return false;
    }

    /**
     * 弹出登录框
     */
    @VersionCode(20400)
    public static void doHandleLogin() {
        PluginRely.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An active login is logged out first, so the login flow starts from a logged-out
                // state.
                if (PluginRely.isLoginSuccess()) {
                    // 登陆状态,需清理在执行登陆流程
                    Account.getInstance().logout();
                }
                LoginHelper.startLogin(APP.getCurrActivity());
            }
        });
    }

    /**
     * 统一处理失败的文案提示
     *
     * @param presenter         fragmentPresenter 有其代表要关联生命周期（不传则不关联）
     * @param exception         通常为服务端给客户端返回的异常
     * @param defaultErrorToast 当 exception == null || TextUtils.isEmpty(exception.msg) 时的默认提示
     */
    @VersionCode(20100)
    public static void handleFailedByToast(FragmentPresenter presenter, NetException exception,
                                    String defaultErrorToast) {
        // With no presenter the toast always shows; with a presenter whose view is detached,
        // nothing is shown.
        if (null != presenter && !presenter.isViewAttached()) {
            return;
        }//如果指明关联生命周期，而视图已不再关联，则消息也不提示了

        // The exception's msg comes first, then defaultErrorToast, then network_general_error.
        // Example: a network failure carries a null msg, so the default text is shown.
        String msg = exception == null ? "" : exception.msg;
        if (!TextUtils.isEmpty(msg)) {
            //如果服务端有提供异常文案，则优先使用
            PluginRely.showToast(msg);
        } else {
            if (TextUtils.isEmpty(defaultErrorToast)) {
                defaultErrorToast = APP.getString(R.string.network_general_error);
            }
            PluginRely.showToast(defaultErrorToast);
        }
    }

    public static int getVersionCode() {
        // Tries PluginRely.getAPIVersion first, then the package versionCode. If both fail, the
        // field stays at zero or less and the next call tries again.
        if (mVersionCode <= 0) {
            try {
                mVersionCode = PluginRely.getAPIVersion();
            } catch (Exception eClient) {
                LOG.E("iReader_log", "Could not get versionCode:" + eClient);
            }
            if (mVersionCode <= 0) {
                Context context = PluginRely.getAppContext();
                try {
                    PackageInfo pi = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);
                    mVersionCode = pi.versionCode;
                } catch (Exception eClient) {
                    LOG.E("iReader_log", "Could not get versionCode:" + eClient);
                }
            }
        }
        return mVersionCode;
    }

    public static String appendPluginInfo(String url) {
        // URLs that fail the host check are returned unchanged.
        if (TextUtils.isEmpty(url) || !PluginRely.isIreaderHost(url)) {
            //非自有域名不加入版本号
            return url;
        }
        String defaultParam = "plugin_name=main&plugin_ver=";
        defaultParam += getVersionCode();
        // Skips URLs that already carry the same parameters, for example when a caller appended
        // them before get or post did.
        if (url.contains(defaultParam)) {
            return url;
        } else {
            if (url.indexOf('?') >= 0) {
                url += "&" + defaultParam;
            } else {
                url += "?" + defaultParam;
            }
        }
        return url;
    }
}
