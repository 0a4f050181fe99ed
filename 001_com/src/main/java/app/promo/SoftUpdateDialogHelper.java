/*
 * Builds an update notice from a JSON array of message lines and shows it through the welfare
 * dialog, with a button that opens the update page. When the update is forced, a secondary action
 * exits the app; otherwise no secondary action is given.
 */
package app.promo;

import android.view.View;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;

import org.json.JSONArray;

import hotfix.HotfixManager;

import app.util.StringUtil;

public class SoftUpdateDialogHelper {
    /**
     * 从 JSON 数组字符串创建文案并展示弹窗
     *
     * @param updateMsgJsonArr 更新说明的 JSON 数组字符串，每项一行
     */
    public static void showUpdateDialog(String updateMsgJsonArr) {
        // 创建 dialog 文案
        String dialogMsg = "";
        // Elements are joined with CRLF. Example: ["a","b"] gives a, CRLF, b. Invalid JSON keeps
        // whatever text was built before the error.
        try {
            JSONArray array = new JSONArray(updateMsgJsonArr);
            for (int i = 0, len = array.length(); i < len; ++i) {
                if (i > 0)
                    dialogMsg += "\r\n";
                dialogMsg += array.get(i);
            }
        } catch (Exception e) {
        }
        // An empty result, such as an empty array or unparseable input, shows nothing.
        if (StringUtil.isEmpty(dialogMsg)) {
            return;
        }
        // 创建 dialog 按钮回调
        View.OnClickListener primaryCallback = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                HotfixManager.openUpdatePage(v.getContext());
			}
		};
        // Null when the update is not forced.
        View.OnClickListener secondaryCallback = HotfixManager.isForceUpdate() ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                APP.onAppExit();
            }
        } : null;
        // 展示 dialog
        NewWelfareDialogs.showWelfareDialog(false, "", dialogMsg, 3, APP.getString(R.string.soft_update_btn_txt),
                primaryCallback, secondaryCallback);
    }
}
