/*
 * Checks whether a file holds a small JSON reply with code 70001 in place of real content. If so,
 * it deletes the file and reacts: it may close the current reader page, then either starts the
 * login flow or logs out a signed-in user. handle is the default that both closes the page and
 * starts login.
 */
package app.reader;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.net.netHelper.NetHelper;

import org.json.JSONObject;

/**
 * 过期登录处理（文件方式）：文件内容 code 为 70001 时视为过期响应。
 */
public class ExpiredResponseHandler {

    /**
     * 检查指定文件是否为过期响应，是则触发登录。
     *
     * @param filePath 文件路径
     * @return true=已处理（已触发登录/退出）；false=正常文件
     */
    public static boolean handle(String filePath) {
        return handleWithOptions(filePath, true, true);
    }

    /**
     * @param needFinishReading true=关闭当前阅读页
     * @param needLogin true=触发登录处理；false=已登录时退出登录态
     */
    public static boolean handleWithOptions(String filePath, boolean needFinishReading, boolean needLogin) {
        long fileSize = FILE.getSize(filePath);
        logDebug(filePath + ", fileSize=" + fileSize + ", needFinishReading=" + needFinishReading);
        // Only files of 1 to 999 bytes are read and parsed, so empty files and full-size content
        // count as normal.
        if (fileSize > 0 && fileSize < 1000) {
            String content = FILE.read(filePath);
            logDebug("content=" + content);
            if (!TextUtils.isEmpty(content)) {
                try {
                    JSONObject json = new JSONObject(content);
                    if (json.optInt("code") == 70001) {
                        logDebug("已处理");
                        // The file is deleted before reacting so that a later check does not
                        // handle the same file again.
                        FILE.deleteFileSafe(filePath);
                        if (needFinishReading && APP.getCurrActivity() instanceof Activity_BookBrowser_TXT) {
                            ((Activity_BookBrowser_TXT) APP.getCurrActivity()).finishWithoutAnimation();
                        }
                        // With needLogin false, logout happens only for a user who is signed in;
                        // either way the method returns true.
                        if (needLogin) {
                            NetHelper.doHandleLogin();
                        } else if (PluginRely.isLoginSuccess()) {
                            Account.getInstance().logout();
                        }
                        return true;
                    }
                } catch (Exception e) {
                    // 非 JSON 或解析失败 => 正常文件
                }
            }
        }
        return false;
    }

    /**
     * 调试日志，当前不输出
     */
    public static void logDebug(String message) {
    }
}
