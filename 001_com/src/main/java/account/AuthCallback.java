package account;

/**
 * 第三方授权回调。
 */
public interface AuthCallback {
    /**
     * 授权开始。
     */
    void onAuthStart();

    /**
     * 授权完成。
     *
     * @param success 是否成功
     * @param type    授权类型
     * @param msg     结果信息
     */
    void onAuthFinished(boolean success, int type, String msg);

    /**
     * 用户取消授权操作。
     */
    void onAuthCancel();
}
