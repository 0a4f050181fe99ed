/*
 * Completes the account switch begun by ImLogoutTask: once its asynchronous IM logout succeeds, it
 * logs in with the task's new ImInfo.
 */
package account;

import com.torbedor.iReader.module.idriver.im.IMCallBack;
import com.torbedor.iReader.plugin.PluginRely;

public class ImLogoutCallback implements IMCallBack {
    public final ImLogoutTask task;

    public ImLogoutCallback(ImLogoutTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess() {
        if (!PluginRely.isIMSupport()) {
            return;
        }
        task.manager.login(task.info.userName, task.info.password);
    }

    @Override
    public void onError(int code, String msg) {
        // 0x03 is ImSessionManager.MSG_APPLY_INFO, which reruns setImInfo with the stored imInfo a
        // minute later and repeats the logout and then the login.
        task.manager.handler.sendEmptyMessageDelayed(0x03, 60 * 1000);
    }

    @Override
    public void onProgress(int progress, String msg) {

    }
}
