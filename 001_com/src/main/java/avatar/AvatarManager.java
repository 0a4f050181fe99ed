package avatar;

import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.MineRely;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import org.json.JSONObject;

/**
 * The signed-in user's avatar frame. It is kept per user in the preferences; the first time it
 * is asked for a user it is also fetched from the server, and the request listener is told when
 * that is done. A page that changes the frame hands the new one over (applyAvatarFrame).
 */
public class AvatarManager {
    private static final String PREFS_NAME = "avatar_frame";

    public static AvatarManager instance;

    public AvatarFrame avatarFrame;
    public String loadedUser;
    public MineRely.IRequestListener requestListener;

    public static synchronized AvatarManager getInstance() {
        if (instance == null) {
            instance = new AvatarManager();
        }
        return instance;
    }

    public void setRequestListener(MineRely.IRequestListener listener) {
        requestListener = listener;
    }

    private SharedPreferences getPreferences() {
        return APP.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The current user's frame; null when the user has none.
     */
    public synchronized AvatarFrame getAvatarFrame() {
        String userName = Account.getInstance().getUserName();
        if (userName == null) {
            userName = "";
        }
        if (!userName.equals(loadedUser)) {
            loadedUser = userName;
            avatarFrame = AvatarFrame.parse(getPreferences().getString(userName, null));
            requestAvatarFrame(userName);
        }
        return avatarFrame;
    }

    /**
     * The page set a new frame (its json): it is kept for the current user.
     */
    public void applyAvatarFrame(String json) {
        AvatarFrame frame = AvatarFrame.parse(json);
        if (frame == null) {
            return;
        }
        saveFrame(Account.getInstance().getUserName(), frame);
    }

    private synchronized void saveFrame(String userName, AvatarFrame frame) {
        if (userName == null) {
            userName = "";
        }
        getPreferences().edit().putString(userName, frame.toJson()).apply();
        if (userName.equals(loadedUser)) {
            avatarFrame = frame;
        }
    }

    private void requestAvatarFrame(final String userName) {
        HttpRequest2 request = new HttpRequest2();
        request.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest src, int event, Object data) {
                if (event == 5) {
                    try {
                        JSONObject json = new JSONObject((String) data);
                        if (json.optInt("code", -1) == 0) {
                            JSONObject body = json.optJSONObject("body");
                            AvatarFrame frame = body == null ? null : AvatarFrame.parse(body.toString());
                            if (frame != null) {
                                saveFrame(userName, frame);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (event != 0) {
                    return;
                }
                IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (requestListener != null) {
                            requestListener.onLoadComplete();
                        }
                    }
                });
            }
        });
        request.getForString(URL.appendURLParam(URL.URL_AVATAR_FRAME));
    }
}
