package app.main;

import android.text.TextUtils;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import app.charge.DownloadCommandHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 从远端接口拉取 JS 命令，并执行返回结果中第一条非空的 cmd。
 * 请求失败或解析出错时，通过 DownloadCommandHandler 发送失败状态。
 */
public class JsCommandLoader {

    /**
     * 加载并执行远端JS命令
     *
     * @param url    命令JSON的HTTP地址
     * @param bookId 失败时随状态一同发送的ID
     */
    public static void loadCommands(String url, int bookId) {
        HttpRequest2 httpRequest = new HttpRequest2();
        httpRequest.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int event, Object data) {
                switch (event) {
                    case 5: // 数据返回
                        if (data == null) {
                            return;
                        }
                        try {
                            String result = (String) data;
                            JSONObject jSONObject = new JSONObject(result);
                            String code = jSONObject.optString("code");
                            if ("0".equals(code)) {
                                JSONArray jSONArray = jSONObject.getJSONArray("body");
                                if (jSONArray == null) {
                                    return;
                                }
                                for (int i = 0; i < jSONArray.length(); i++) {
                                    String cmd = ((JSONObject) jSONArray.get(i)).getString("cmd");
                                    if (!TextUtils.isEmpty(cmd)) {
                                        //调用加载脚本
                                        PluginRely.invokeJavascriptActionDoCommend(cmd);
                                        return;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            DownloadCommandHandler.sendBookStatus(bookId, false);
                        }
                        break;
                    case 0: // 请求失败
                        DownloadCommandHandler.sendBookStatus(bookId, false);
                        break;
                }
            }
        });
        httpRequest.getForString(URL.appendURLParamNoSign(url));
    }
}
