/*
 * Handles the reply to the DRM token POST sent by VoiceManager.handleDrmError for one book/chapter
 * key and quality. A parsed success code with a non-empty token goes to TokenSaveTask on the
 * manager's main-looper handler. Any other reply becomes either a 412 message for the manager's
 * DrmMessageCallback dialog or a PlayRetryTask that cancels playback, depending on whether the
 * download controller reports the book available. A state 0 event only shows a failure toast.
 */
package wg;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.valviVio.bean.DrmResultInfo;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

import app.voice2.DownloadController;

public class DrmTokenListener implements HttpEventListener {
    public final VoiceManager manager;
    /**
     * Key in the form bookId_chapterId_play; it is copied into the manager when a reply arrives,
     * so a later DRM error for the same chapter is reported instead of triggering another token
     * request.
     */
    public final String playKey;
    public final int quality;

    public DrmTokenListener(VoiceManager manager, String playKey, int quality) {
        this.manager = manager;
        this.playKey = playKey;
        this.quality = quality;
    }

    @Override
    public void onHttpEvent(HttpRequest sender, int state, Object obj) {
        if (state == 0) {
            APP.showToast(R.string.drm_alubum_requst_token_fail);
            return;
        }

        // States other than 0 and 5 are ignored.
        if (state != 5) {
            return;
        }
        VoiceManager.setPlayKey(manager, playKey);
        String message = "";
        int retCode = 0;
        String info = "";
        String type = "";
        int vipStatus = 0;
        try {
            // A malformed body leaves retCode 0 and an empty token, which takes the failure branch
            // below.
            JSONObject json = new JSONObject((String) obj);
            retCode = json.optInt("code");
            message = json.optString("msg");
            JSONObject body = json.optJSONObject("body");
            if (body != null) {
                vipStatus = body.optInt("vipStatus");
                VoiceManager.setVipCode(manager, body.optString("vipCode"));
                info = body.optString("token");
                type = body.optString("type");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 存储token
        if (retCode == 0 && !TextUtils.isEmpty(info)) {
            VoiceManager.getHandler(manager).post(new TokenSaveTask(this, info, type));
        } else {
            final DrmResultInfo result = new DrmResultInfo(
                    retCode, message, VoiceManager.getBookId(manager),
                    VoiceManager.getCurrentChapterId(manager), vipStatus
            );
            Message retMessage = Message.obtain();
            retMessage.what = 412;
            retMessage.arg1 = result.bookId;
            retMessage.arg2 = result.chapterId;
            Bundle drmBundle = new Bundle();
            drmBundle.putString("KEY_TOKEN_INVALID_MSG", result.msg);
            // Code 50000 makes the dialog offer a login button instead of the usual retry button.
            drmBundle.putBoolean("KEY_TOKEN_UN_LOGIN", retCode == 50000);
            drmBundle.putInt("KEY_DRM_STATUS", result.mStatus);
            retMessage.setData(drmBundle);

            if (DownloadController.getInstance().isBookAvailable(VoiceManager.getBookId(manager))) {
                VoiceManager.getHandler(manager).sendMessage(retMessage);
            } else {
                VoiceManager.getHandler(manager).post(new PlayRetryTask(this));
            }
        }
    }
}
