/*
 * Pre-handles request failures before a subclass sees them. The final onFailed(NetException) runs
 * processError on the exception code, then calls the abstract two-argument onFailed with whether
 * that code was handled. processError covers the company-change, company-expiry and not-logged-in
 * codes by optionally toasting and jumping to the main page, and leaves every other code to the
 * subclass. The toast flag comes from the constructor and is read when the failure arrives.
 */
package com.torbedor.net.netHelper;

import android.os.Bundle;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;

/**
 * 部分错误码之前处理，默认异常提示文案为网络层提供的错误详情，情况特殊可在解析中修改(在onFailed之后回调)
 * 处理如下错误码：
 * 50000//未登录 / 登录过期
 * 100132//公司（企业馆）变更
 * 100133//公司（企业馆）变更
 * 100134//企业馆过期
 */
@VersionCode(20200)
public abstract class ErrPreProcessRequestCallback<T> implements IRequestCallback<T> {

    /**
     * 动作：导航至“我的”TAB
     *
     * @param autoLogin 是否自动登录
     */
    public static void jumpToMineTab(boolean autoLogin) {
        // The Bundle stays null unless auto login is wanted, so the main page gets no extras in
        // that case.
        Bundle b = null;
        if (autoLogin) {
            b = new Bundle();
            b.putBoolean("actionLoginAfterBottomNavi", true);
        }
        PluginRely.jumpToMainPage(PluginRely.getCurrActivity(), 3, b);
    }

    /**
     * 处理错误码，该错误码在此只处理【未登录】【登录过期】【公司变更】三类错误
     *
     * @param code             错误码
     * @param needToastMsg     是否需要提示文案
     * @param autoLoginAfterGo 是否跳转到“我的”后进行自动登录
     * @return true：已处理，false：未处理
     */
    public static boolean processError(int code, boolean needToastMsg, boolean autoLoginAfterGo) {
        // Each listed code toasts only when needToastMsg is set, always jumps to the main page,
        // and ends by returning true.
        switch (code) {
            case 100132://公司（企业馆）变更
            case 100133://公司（企业馆）变更
                if (needToastMsg) {
                    PluginRely.showToast(R.string.tip_company_changed_operate_fail);
                }
                jumpToMineTab(autoLoginAfterGo);
                break;
            case 100134://企业馆过期
                if (needToastMsg) {
                    PluginRely.showToast(R.string.tip_company_expire);
                }
                jumpToMineTab(autoLoginAfterGo);
                break;
            case 50000://未登录 / 登录过期
                if (needToastMsg) {
                    PluginRely.showToast(R.string.tip_not_login);
                }
                jumpToMineTab(autoLoginAfterGo);
                break;
            // Unlisted codes return false with no toast and no navigation. For example, a
            // NetException built from a Throwable keeps code 0 and lands here.
            default:
                return false;
        }

        return true;
    }

    /**
     * Always passes false for auto login, so a handled error never asks the main page to log in
     * after the jump.
     */
    @Override
    public final void onFailed(NetException exception) {
        //跳转后不自动登录
        onFailed(exception, processError(exception.code, mNeedToastWhenHandledError, false));
    }

    /**
     * 网络请求异常回调(在处理错误后回调)
     *
     * @param exception 异常
     * @param autoLogin true：已处理相应事件（跳转至"我的"Tab），false：未处理（需自行处理，如提示等）
     */
    public abstract void onFailed(NetException exception, boolean autoLogin);


    /**
     * Defaults to true, so the no-argument constructor keeps toasts on.
     */
    public boolean mNeedToastWhenHandledError = true;

    /**
     * @param needToastWhenHandledError 在处理错误文案的时候是否需要吐司
     */
    public ErrPreProcessRequestCallback(boolean needToastWhenHandledError) {
        mNeedToastWhenHandledError = needToastWhenHandledError;
    }

    public ErrPreProcessRequestCallback() {
    }
}
