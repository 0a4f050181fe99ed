/*
 * Connects the reader to an audio play list obtained through a UI library proxy, using the source
 * key "reading". Pause, quit and play go straight to that play list when one exists. When play()
 * reports it could not start, requestAudio fetches the chapter's music list over HTTP and, on the
 * main thread, hands the response body to the play list and starts it. Callers share static state:
 * a loading flag that allows one request at a time, the last request, and a reference count whose
 * final release quits the player.
 */
package app.reader;

import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.module.idriver.uiLib.IAudioPlayList;
import com.torbedor.iReader.module.proxy.ProxyFactory;
import com.torbedor.iReader.module.proxy.UiLibProxy;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;

import http.HttpListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import app.reader.util.ApiUrlBuilder;

import org.json.JSONObject;

/**
 * 语音播放帮助类
 * 
 */
public class AudioPlayHelper {
    /**
     * Set when a request starts and cleared only when the listener receives event 5 or 0; while it
     * is true, requestAudio returns at once.
     */
    public static boolean loading = false;// 防重试同时只有一个正在加载
    public static final String AUDIO_SOURCE_KEY = "reading";
    /**
     * Holds only the latest request; each requestAudio call replaces it.
     */
    public static HttpRequest2 request;
    public static int refCount;// 引用计数

    public static boolean setLoading(boolean loading) {
        AudioPlayHelper.loading = loading;
        return AudioPlayHelper.loading;
    }

    /**
     * 获取播放列表
     */
    public static IAudioPlayList getPlayList() {
        return getPlayer();
    }

    /**
     * 是否正在播放
     */
    public static boolean isPlaying() {
        IAudioPlayList audioPlayList = getPlayer();
        if (audioPlayList != null)
            return audioPlayList.isPlaying(AUDIO_SOURCE_KEY);
        return false;
    }

    /**
     * 暂停播放
     */
    public static void pause() {
        IAudioPlayList audioPlayList = getPlayer();
        if (audioPlayList != null)
            audioPlayList.pause();
    }

    /**
     * 播放，播放失败时请求音频数据
     */
    public static void play(int chapterId) {
        IAudioPlayList audioPlayList = getPlayer();
        if (audioPlayList != null) {
            // Only a false result from play() starts a network request; with no player, nothing
            // happens at all.
            if (!audioPlayList.play()) {
                requestAudio(chapterId);
            }
        }
    }

    /**
     * 释放引用，引用全部释放时关闭播放器
     */
    public static void release() {
        refCount--;
        // Uses <= so that a release with no matching acquire still quits the player.
        if (refCount <= 0) {
            AudioPlayHelper.quitPlayer();
        }
    }

    public static void acquire() {
        refCount++;
    }

    /**
     * 关闭播放器
     */
    public static void quitPlayer() {
        IAudioPlayList audioPlayList = getPlayer();
        if (audioPlayList != null) {
            audioPlayList.quit();
        }
    }

    public static void requestAudio(int chapterId) {
        if (loading) {
            return;
        }
        loading = true;
        String readMusicListUrl = ApiUrlBuilder.buildReadMusicListUrl(chapterId);
        request = new HttpRequest2();
        request.setEventListener(new HttpListener() {

            @Override
            public void onHttpEvent(HttpRequest httpRequest, int eventType, Object data) {
                switch (eventType) {
                    // Event 5 carries the response text as a String; loading is cleared before
                    // parsing, so a later call can retry even if parsing throws.
                    case 5:
                        AudioPlayHelper.setLoading(false);
                        try {
                            JSONObject jsonObject = new JSONObject((String) data);
                            int code = jsonObject.optInt("code", -1);
                            // Any other code is dropped without a message; a response that
                            // fails to parse shows the general network error toast.
                            if (code == 0) {
                                JSONObject body = jsonObject.optJSONObject("body");
                                // The play list changes only on the main thread, only with a body,
                                // and only while the reader activity is current, so a response
                                // that arrives after the reader is gone is ignored.
                                IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (body != null && APP.getCurrActivity() != null && APP.getCurrActivity() instanceof Activity_BookBrowser_TXT) {
                                            IAudioPlayList audioPlayList = getPlayList();
                                            if (audioPlayList != null) {
                                                audioPlayList.setData(AUDIO_SOURCE_KEY, body.toString());
                                                audioPlayList.play();
                                            }
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            APP.showToast(R.string.network_general_error);
                        }
                        break;
                    // Event 0 also clears loading and shows the error toast; any other event
                    // leaves loading set.
                    case 0:
                        setLoading(false);
                        APP.showToast(R.string.network_general_error);
                        break;

                    default:
                        break;
                }
            }
        });
        request.getForString(readMusicListUrl);
    }

    /**
     * 获取播放器
     */
    @Nullable
    public static IAudioPlayList getPlayer() {
        // Returns null when the factory yields no UiLibProxy, and every caller in this class
        // checks for that before use.
        UiLibProxy libProxy = ProxyFactory.createProxy(UiLibProxy.class);
        if (libProxy == null)
            return null;
        return libProxy.getAudioPlayList();
    }
}
