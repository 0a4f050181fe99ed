/*
 * Fetches the startup configuration and stores its tts and booknews switches in SPHelperTemp,
 * retrying through the main Handler with a doubling delay until a response parses. run issues a
 * network-only GET. When a non-empty body parses, the switches are written and paused becomes
 * true, which turns schedule and cancel into no-ops. An empty body, a parse exception, or a
 * failure other than 404 hides the TTS entrance and reposts this Runnable after retryIntervalMs,
 * then doubles that delay. A 404 removes pending posts and does not retry. The delay is static, so
 * it keeps growing across calls for the life of the process.
 */
package app.reader.util;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.netHelper.IRequestCallback;
import com.torbedor.net.netHelper.NetException;
import com.torbedor.net.netHelper.NetHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ConfigPoller implements Runnable {
    /**
     * Starts at one minute and doubles: 60000, 120000 and so on up to 3840000, then 7680000. It
     * stops doubling there because it is no longer below maxRetryIntervalMs (7200000).
     */
    public static int retryIntervalMs = 60000;
    public static int maxRetryIntervalMs = 2 * 60 * 60 * 1000;
    /**
     * true only after a successful parse. Every failure path resets it to false, so schedule and
     * cancel act again.
     */
    public boolean paused = false;

    public static final class InstanceHolder {
        public static final ConfigPoller INSTANCE = new ConfigPoller();

        public static ConfigPoller getInstance() {
            return INSTANCE;
        }
    }

    public static ConfigPoller getInstance() {
        return InstanceHolder.getInstance();
    }

    public ConfigPoller() {
        paused = false;
    }

    private void scheduleWithBackoff() {
        // The entrance flag is turned off before waiting, so the TTS entry stays hidden until a
        // later fetch succeeds.
        disableTtsEntrance();

        // The current delay is posted first and doubled afterwards, so the first retry waits 60000
        // ms and the second 120000 ms.
        scheduleDelayed(retryIntervalMs);
        if (retryIntervalMs < maxRetryIntervalMs) {
            retryIntervalMs = retryIntervalMs * 2;
        }
    }

    public void fetchNow() {
        // Starts the request directly instead of waiting for the Handler. Any run that is already
        // posted stays queued.
        this.run();
    }

    public void cancel() {
        if (!paused) {
            IreaderApplication.getInstance().getMainHandler().removeCallbacks(this);
        }
    }

    public void schedule() {
        if (!paused) {
            scheduleDelayed(retryIntervalMs);
        }
    }

    public void disableTtsEntrance() {
        SPHelperTemp.getInstance().setBoolean("KEY_SHOW_tts_ENTRANCE", false);

    }

    public void scheduleDelayed(long delayMs) {
        IreaderApplication.getInstance().getMainHandler().postDelayed(this, delayMs);
    }

    @Override
    public void run() {
        String url = URL.URL_START_CONFIG + "tts," + "booknews";
        Map<String, String> mapPostParam = new HashMap<String, String>();
        mapPostParam.put("usr", PluginRely.getUserName());

        IRequestCallback<String> listener = new IRequestCallback<String>() {

            @Override
            public void onSuccess(String bean, boolean fromCache) {
                if (TextUtils.isEmpty(bean)) {
                    paused = false;
                    scheduleWithBackoff();
                } else {
                    try {
                        LOG.E("启动配置信息 = ", bean + "");
                        JSONObject jsonObject = new JSONObject(bean);
                        boolean ttsmode = jsonObject.optBoolean("tts", false);
                        SPHelperTemp.getInstance().setBoolean("KEY_SHOW_tts_ENTRANCE", ttsmode);

                        JSONObject bookNews = jsonObject.optJSONObject("booknews");
                        if (bookNews != null) {
                            boolean open = bookNews.optBoolean("open");
                            // isCompanyOpen falls back to open when its key is absent.
                            // canPostBookNews falls back to false.
                            boolean isCompanyOpen = bookNews.optBoolean("isCompanyOpen", open);
                            boolean canPostBookNews = bookNews.optBoolean("canPostBookNews", false);

                            SPHelperTemp.getInstance().setBoolean("KEY_BOOK_NEWS_OPEN", open);
                            SPHelperTemp.getInstance().setBoolean("KEY_BOOK_NEWS_COMPANY_OPEN", isCompanyOpen);
                            SPHelperTemp.getInstance().setBoolean("KEY_BOOK_NEWS_CAN_POST", canPostBookNews);

                            boolean isShowLocalPosition = bookNews.optBoolean("show");
                            PluginRely.updateBookNewsModeLocalPosition(isShowLocalPosition, true);
                        }

                        paused = true;
                    } catch (Exception e) {
                        paused = false;
                        scheduleWithBackoff();
                    }
                }
            }

            @Override
            public void onFailed(NetException e) {
                paused = false;
                // A 404 is treated as final: pending posts of this Runnable are removed and no
                // retry is scheduled.
                if (e.code == 404) {
                    IreaderApplication.getInstance().getMainHandler().removeCallbacks(ConfigPoller.this);
                } else {
                    scheduleWithBackoff();
                }
            }
        };
        NetHelper.getInstance().get(url, listener, mapPostParam, NetProxy.CacheMode.NET_ONLY);
    }
}
