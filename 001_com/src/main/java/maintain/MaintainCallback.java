/*
 * Handles the result of the maintenance-check request started by MaintainManager.checkMaintain,
 * which supplies the manager and context. A failure shows a toast when a context exists. A
 * response is parsed as a JSON envelope, and its "body" object is mapped into a MaintainBodyBean.
 * When isMaintain equals 1, the dialog is posted to the main thread through ShowDialogRunnable and
 * the manager's check flag is cleared.
 */
package maintain;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.maintain.bean.MaintainBean;
import com.torbedor.iReader.maintain.bean.MaintainBodyBean;
import com.torbedor.iReader.plugin.PluginRely;

import http.HttpListener;
import net.jalvovia.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class MaintainCallback implements HttpListener {
    public final Context context;
    public final MaintainManager manager;

    public MaintainCallback(MaintainManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void onHttpEvent(HttpRequest httpRequest, int msg, Object obj) {
        // 0 shows a failure toast, 5 carries the response body
        switch (msg) {
            case 0:
                if (context != null) {
                    PluginRely.showToast(context.getResources().getString(R.string.reminder_update_fail));
                }
                break;

            case 5:
                try {
                    MaintainBean maintainBean = new MaintainBean();
                    // If "code" is missing or not numeric, getInt throws JSONException, which the
                    // catch below handles, so no dialog is shown.
                    JSONObject jsonObject = new JSONObject(obj.toString());
                    maintainBean.code = jsonObject.getInt("code");
                    maintainBean.msg = jsonObject.optString("msg");
                    // optJSONObject yields null when "body" is absent or not an object, which
                    // skips the dialog.
                    JSONObject bodyJson = jsonObject.optJSONObject("body");
                    if (bodyJson != null) {
                        // The body is serialized again and bound to the bean with fastjson.
                        MaintainBodyBean maintainBodyBean = JSON.parseObject(bodyJson.toString(), MaintainBodyBean.class);
                        maintainBean.body = maintainBodyBean;
                        if (maintainBean.body.isMaintain == 1) {
                            IreaderApplication.getInstance().runOnMainThread(new ShowDialogRunnable(this));
                            // Clearing the flag makes later checkMaintain calls return at once.
                            MaintainManager.setOpenMaintain(manager, false);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
