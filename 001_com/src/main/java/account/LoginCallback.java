package account;

/**
 * 登录流程回调。
 */
public interface LoginCallback {
    /**
     * 登录完成。
     *
     * @param success 是否登录成功
     */
    void onLoginFinished(boolean success, String uin, int code, String msg);

    /**
     * 登录开始。
     */
    void onLoginStart();
}
