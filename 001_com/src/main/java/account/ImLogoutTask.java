/*
 * Posted to the UI thread by ImSessionManager.setImInfo to log the IM client out; it carries the
 * manager and the new info that ImLogoutCallback uses to log in afterwards.
 */
package account;

import com.torbedor.iReader.module.idriver.im.CommonImConnectionListener;
import com.torbedor.iReader.module.idriver.im.IIMClient;
import com.torbedor.iReader.module.idriver.im.bean.ImInfo;
import com.torbedor.iReader.plugin.PluginRely;

/**
 * 必要时初始化 IM client，然后异步登出。
 * */
public class ImLogoutTask implements Runnable {
    public final ImSessionManager manager;
    public final IIMClient imClient;
    public final ImInfo info;

    public ImLogoutTask(ImSessionManager manager, IIMClient imClient, ImInfo info) {
        this.manager = manager;
        this.imClient = imClient;
        this.info = info;
    }

    @Override
    public void run() {
        // ImSessionManager.logout returns early on an uninitialized client; this instead
        // initializes it, so the logout and the following login still run.
        if (!imClient.isInit()) {
            imClient.init(PluginRely.getAppContext(), new CommonImConnectionListener());
        }
        // 退出登录 - 异步
        imClient.logoutAsync(false, new ImLogoutCallback(this));
    }
}
