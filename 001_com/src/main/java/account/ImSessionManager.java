/*
 * Keeps one IM session in step with the app account. fetchImInfo pulls the user's IM info from the
 * server and then calls login, logout or setImInfo, depending on IM support and the current
 * session. A failed step is retried by posting a what code to a main-looper handler, which calls
 * the same method back, so a retry reads the latest userName, password and imInfo fields when it
 * fires. login and logout clear each other's pending retries. setImInfo works through ImLogoutTask
 * and ImLogoutCallback, which log out first and then log in with the new info.
 */
package account;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.idriver.im.CommonImConnectionListener;
import com.torbedor.iReader.module.idriver.im.IIMClient;
import com.torbedor.iReader.module.idriver.im.IMCallBack;
import com.torbedor.iReader.module.idriver.im.bean.ImInfo;
import com.torbedor.iReader.module.proxy.IMProxy;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.net.netHelper.IRequestCallback;
import com.torbedor.net.netHelper.NetException;
import com.torbedor.net.netHelper.NetHelper;

import app.util.RsaUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * IM 登录态管理：负责 IM 登录、登出以及 IM 用户信息拉取。
 * <p>
 * 失败重试都在本类 {@link #handler} 内部管理（{@code MSG_LOGIN} 上限 5 次，其余间隔 1 分钟重试）。
 */
public class ImSessionManager {

    public static final int RETRY_DELAY_MS = 60 * 1000;

    /** IM 登录失败后延迟重试登录。 */
    public static final int MSG_LOGIN = 0x01;
    /** IM 登出失败后延迟重试登出。 */
    public static final int MSG_LOGOUT = 0x02;
    /** 登出失败后延迟重新应用 imInfo。 */
    public static final int MSG_APPLY_INFO = 0x03;
    /** 延迟拉取 IM 用户信息。 */
    public static final int MSG_REFRESH_INFO = 0x04;

    /** 后台接口 errorCode：收到后不再重试拉取。 */
    public static final int ERROR_CODE_SPECIAL = 100122;
    /** IM 登录失败最大重试次数（每次失败后延迟 {@link #RETRY_DELAY_MS} 再尝试） */
    public static final int MAX_RETRY_COUNT = 5;

    /**
     * These are the last credentials passed to login, and MSG_LOGIN retries reuse them. password
     * stays in its Base64, RSA-encrypted form and is decrypted only inside the login task.
     */
    public String userName;
    public String password;
    /** 用户 IM 信息 */
    public ImInfo imInfo;
    /** 后台 imInfo 请求是否已结束且无需再重试 */
    public boolean mImInfoRequestSuccess = false;

    /**
     * Counts failed logins for the current userName. With MAX_RETRY_COUNT at 5, failures seen at
     * counts 0 to 4 each queue a retry, and the failure at count 5 queues none, so there are at
     * most six attempts in all.
     */
    public int retryCount = 0;

    /**
     * Runs on the main looper, so every delayed retry or refresh runs on the main thread. Each
     * what code calls back the method that queued it.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOGIN:
                    login(userName, password);
                    break;
                case MSG_LOGOUT:
                    logout();
                    break;
                case MSG_APPLY_INFO:
                    setImInfo(imInfo);
                    break;
                case MSG_REFRESH_INFO:
                    fetchImInfo();
                    break;
            }
        }
    };

    /**
     * Returns the instance held by SessionHolder, which is created when that holder class is first
     * initialized.
     */
    public static ImSessionManager getInstance() {
        return SessionHolder.get2();
    }

    public static final class SessionHolder {
        public static final ImSessionManager INSTANCE = new ImSessionManager();
        public static ImSessionManager get2() {
            return INSTANCE;
        }
    }

    public ImSessionManager() {
    }

    /**
     * Gives false when the proxy or the client is missing; otherwise the client must be both
     * initialized and logged in.
     */
    public boolean isImLoggedIn() {
        IMProxy proxy = ProxyFactory.createProxy(IMProxy.class);
        if (proxy != null) {
            IIMClient imClient = proxy.getIMClient();
            if (imClient != null) {
                return imClient.isInit() && imClient.isLogin();
            }
        }
        return false;
    }

    /**
     * 清除挂起的登录 / 登出消息，保存账号与密码，并在 UI 线程上初始化 IM 后登录；失败时延迟重试。
     */
    public void login(String userName, String password) {
        // Clearing both message types first means a new login cancels a queued logout retry, and
        // logout does the reverse, so the two never fire together.
        handler.removeMessages(MSG_LOGIN);
        handler.removeMessages(MSG_LOGOUT);

        // Only a different user restarts the retry budget; MSG_LOGIN retries pass the same
        // userName, so the count keeps growing.
        if (!TextUtils.equals(this.userName, userName)) {
            retryCount = 0;
        }
        this.userName = userName;
        this.password = password;
        // The credentials are saved even when IM is unsupported or no client exists, but then no
        // login is attempted.
        if (PluginRely.isIMSupport()) {
            IMProxy proxy = ProxyFactory.createProxy(IMProxy.class);
            if (proxy != null) {
                IIMClient imClient = proxy.getIMClient();
                if (imClient != null) {
                    PluginRely.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!imClient.isInit()) {
                                imClient.init(PluginRely.getAppContext(), new CommonImConnectionListener());
                            }

                            // The stored password is Base64-decoded and then decrypted with the
                            // embedded RSA public key before the client receives it.
                            String decryptedPassword = RsaUtil.decryptWithPublicKey(BASE64.decode(password),
                                    "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDK4eB6nUMQKpRJim9NFCTHgkQMDFIkW181RHhsqYq1hf5ZmHkyDdlDKZJJB8rpnAfZZV4VkX+PNli/+F0OZr7H/0bXmqUqchvb0ZyfB1D2YzQ8gReUHyo+s/IWfHA0xcHqN/leLF7zIarBn6guIE+Fspjn7Fgp5fYit0Uvuy/PSQIDAQAB");

                            // The app user name is mapped to its IM user name through the client;
                            // fetchImInfo compares against this same mapping.
                            imClient.login(queryImUserName(userName), decryptedPassword, new IMCallBack() {
                                @Override
                                public void onError(int i, String s) {
                                    // Clearing first keeps at most one MSG_LOGIN pending, even
                                    // after several failed login calls.
                                    handler.removeMessages(MSG_LOGIN);
                                    if (retryCount < MAX_RETRY_COUNT) {
                                        handler.sendEmptyMessageDelayed(MSG_LOGIN, RETRY_DELAY_MS);
                                        retryCount++;
                                    }
                                }

                                @Override
                                public void onSuccess() {
                                    retryCount = 0;
                                }

                                @Override
                                public void onProgress(int i, String s) {
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    /**
     * 清除挂起的登录 / 登出消息并异步登出 IM；失败时延迟重试。
     */
    public void logout() {
        handler.removeMessages(MSG_LOGIN);
        handler.removeMessages(MSG_LOGOUT);
        if (PluginRely.isIMSupport()) {
            IMProxy proxy = ProxyFactory.createProxy(IMProxy.class);
            if (proxy != null) {
                IIMClient imClient = proxy.getIMClient();
                if (imClient != null) {
                    // A client that was never initialized has nothing to log out of, so nothing is
                    // sent and no retry is queued.
                    if (!imClient.isInit()) {
                        return;
                    }
                    imClient.logoutAsync(false, new IMCallBack() {
                        @Override
                        public void onError(int code, String msg) {
                            // Logout retries have no cap: each failure queues another MSG_LOGOUT
                            // until a logout succeeds or a login call clears it.
                            handler.sendEmptyMessageDelayed(MSG_LOGOUT, RETRY_DELAY_MS);
                        }

                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onProgress(int progress, String detail) {

                        }
                    });
                }
            }
        }
    }

    /** 取消挂起的延迟刷新；imInfo 请求已结束时忽略。 */
    public void cancelRefresh() {
        // Once mImInfoRequestSuccess is true, this method and scheduleRefresh do nothing;
        // fetchImInfo itself has no such check.
        if (mImInfoRequestSuccess) {
            return;
        }
        handler.removeMessages(MSG_REFRESH_INFO);
    }

    /** 安排一次 1 分钟后的延迟刷新；imInfo 请求已结束时忽略。 */
    public void scheduleRefresh() {
        if (mImInfoRequestSuccess) {
            return;
        }
        // This does not remove an earlier MSG_REFRESH_INFO, so two calls can queue two refreshes;
        // the first to run clears the rest on entry.
        handler.sendEmptyMessageDelayed(MSG_REFRESH_INFO, RETRY_DELAY_MS);
    }

    /**
     * 拉取 IM 用户信息，并据此登录、登出或重新登录 IM；失败时延迟重试。
     * */
    public void fetchImInfo() {
        // Clearing pending refreshes keeps at most the one retry that this call may queue on
        // failure.
        handler.removeMessages(MSG_REFRESH_INFO);

        //未登录则直接返回
        if (!PluginRely.isLoginSuccess()){
            return;
        }

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("usr", PluginRely.getUserName());
        headerMap.put("imUser", PluginRely.getUserName());
        headerMap.put("companyId", PluginRely.getUserCompanyId());

        NetHelper.getInstance().get(URL.URL_IM_USER_INFO, new IRequestCallback<ImInfo>() {
            @Override
            public void onSuccess(ImInfo data, boolean fromCache) {
                // The flag is set before the branches, so once any response succeeds,
                // scheduleRefresh stops queuing refreshes, whatever then happens to the IM
                // session.
                mImInfoRequestSuccess = true;
                // 写入 Account
                Account.getInstance().setImInfo(data);
                // If IM is unsupported but still logged in, it logs out. If it is supported and
                // logged in as user A while data maps to user B, setImInfo logs out and back in as
                // B. If it is supported but not logged in, it logs in with the fetched
                // credentials.
                if(!PluginRely.isIMSupport()) {
                    if (isImLoggedIn()) {
                        logout();
                    }
                } else {
                    if (isImLoggedIn()){
                        // 检查IM用户名是否变化了，如果变化了，要重新登陆
                        if (!TextUtils.equals(queryCurUserName(), queryImUserName(data.userName))) {
                            setImInfo(data);
                        }
                    } else {
                        // login Base64-decodes and RSA-decrypts the password it receives, so
                        // data.password is used in that encrypted form.
                        login(data.userName, data.password);
                    }
                }
            }

            @Override
            public void onFailed(NetException e) {
                int code = e.code;
                // errorCode=100122 或 errorCode=404 时不再重试
                if (code == ERROR_CODE_SPECIAL || code == 404) {
                    // Marking the request finished also turns scheduleRefresh and cancelRefresh
                    // into no-ops.
                    mImInfoRequestSuccess = true;
                } else {
                    // Any other failure clears the flag and retries after one minute, with no
                    // limit.
                    mImInfoRequestSuccess = false;
                    handler.removeMessages(MSG_REFRESH_INFO);
                    handler.sendEmptyMessageDelayed(MSG_REFRESH_INFO, RETRY_DELAY_MS);
                }
            }
        }, headerMap, NetProxy.CacheMode.NET_ONLY);
    }

    /** 保存 imInfo，并在 UI 线程上先登出 IM，登出成功后用新的账号重新登录。 */
    private void setImInfo(ImInfo imInfo) {
        // The field is stored before the support check, so a later MSG_APPLY_INFO can reuse it.
        this.imInfo = imInfo;
        if (!PluginRely.isIMSupport()) {
            return;
        }
        // Only one apply retry stays queued; ImLogoutCallback queues a new one if this logout
        // fails.
        handler.removeMessages(MSG_APPLY_INFO);
        IMProxy proxy = ProxyFactory.createProxy(IMProxy.class);
        if (proxy != null) {
            IIMClient imClient = proxy.getIMClient();
            if (imClient != null) {
                PluginRely.runOnUiThread(new ImLogoutTask(this, imClient, imInfo));
            }
        }
    }

    /**
     * Gives an empty string unless a proxy and client exist and the client is initialized and
     * logged in.
     */
    private String queryCurUserName() {
        String userName = "";
        IMProxy proxy = ProxyFactory.createProxy(IMProxy.class);
        if (proxy != null) {
            IIMClient imClient = proxy.getIMClient();
            if (imClient != null) {
                if (imClient.isInit() && imClient.isLogin()) {
                    userName = imClient.getCurUserName();
                }
            }
        }
        return userName;
    }

    /**
     * Gives an empty string when the proxy or the client is missing.
     */
    private String queryImUserName(String userName) {
        IMProxy proxy = ProxyFactory.createProxy(IMProxy.class);
        if (proxy != null) {
            IIMClient imClient = proxy.getIMClient();
            if (imClient != null) {
                return imClient.getImUserName(userName, false);
            }
        }
        return "";
    }
}
