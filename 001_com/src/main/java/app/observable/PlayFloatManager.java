/*
 * Shows a floating play button over activities, either for an album or audiobook task or for a
 * saved text-to-speech session. A lazily created singleton picks the mode in getPlayState, using
 * the live entry state in AudioPlayEntryUtils or the last task saved in SPHelperTemp.
 * createFloatView builds the view, wires its click handlers and calls updateFloatView to fill in
 * the cover and play state. The play icon leads to playTts, which either resumes voice playback or
 * starts a new TtsManager session and watches it through mLiveData; removeFloatView detaches that
 * listener and observer again. Static state shared by all callers includes sStarting, which stops
 * a second speech start while one is pending, and the set of excluded page names checked before
 * showing the view.
 */
package app.observable;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.account.ui.activity.LoginActivity;
import com.torbedor.iReader.account.ui.fragment.LoginFragment;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.manage.TeenagerModeManager;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Tts.bean.TTSSaveBean;
import com.torbedor.iReader.read.Tts.ui.fragment.TTSPlayerFragment;
import com.torbedor.iReader.read.Tts.ui.view.PlayFloatView;
import com.torbedor.iReader.read.Tts.utils.MsgLiveData;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.thirdplatform.barcode.ui.CaptureActivity;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.HashSet;
import java.util.Set;

import app.playback2.AudioPlayEntryUtils;
import app.plugin.dict.PluginChecker;
import app.page.PageRouter;
import app.voice3.VoicePlayer;
import app.bookshelf2.BookUtils;
import tts2.TtsListener;
import tts2.TtsManager;

public class PlayFloatManager {
    /**
     * Values returned by getPlayState: STATE_TTS when an album task exists, STATE_ALBUM when only
     * a saved speech session exists, and -1 when there is neither.
     */
    public static final int STATE_TTS = 2;
    public static final int STATE_ALBUM = 1;

    /**
     * Translation that createFloatView restores when restorePos is set; the close button stores
     * (-1, -1), which means no saved position, so the next view uses the default margins.
     */
    public Point mFloatPosition = new Point();
    public boolean dismissed = false;
    /**
     * Set to true before a new TtsManager session opens in playTts and cleared on status 1, on
     * status 3 or when the restore fails; while it is true, another play click sends the play
     * broadcast instead of opening a second session.
     */
    public static boolean sStarting = false;
    /**
     * Created for each new speech start in playTts; removeFloatView removes the observer and sets
     * both fields back to null.
     */
    public MsgLiveData<Object> mLiveData = null;
    public Observer<MsgLiveData.MessageState<Object>> mObserver = null;
    /**
     * Set through setTag; isNameExcluded treats a null or empty tag as excluded, which suppresses
     * the show-or-hide broadcast in saveLastTaskAndNotify.
     */
    public String mPageTag;
    /**
     * Matched against simple class names of the current activity or its top cover fragment, so any
     * class with the same simple name is excluded too; the repeated entry adds nothing because a
     * set keeps one copy.
     */
    public static final Set<String> sExcludedActivityNames = new HashSet<String>() {
        {
            add(TTSPlayerFragment.class.getSimpleName());
            //登录界面不显示
            add(LoginActivity.class.getSimpleName());
            add(Activity_BookBrowser_TXT.class.getSimpleName());
            add(TTSPlayerFragment.class.getSimpleName());
            //需要购买的
            add(ActivityFee.class.getSimpleName());
            add(ActivityReFee.class.getSimpleName());
            add("VoicePlayFragment");
            add("VoicePlayControlFragment");
            add("VoicePlayListFragment");
            add("ActivityPDF2");
            add(CaptureActivity.class.getSimpleName());
            add(ClubPlayerActivity.class.getSimpleName());
        }
    };
    /**
     * 音频浮标宽度
     */
    public static int sFloatWidth = Util.dipToPixel2(127);

    /**
     * 音频浮标高度
     */
    public static int sFloatHeight = Util.dipToPixel2(48);
    /**
     * 浮标左边距
     */
    public int mMarginLeft = Util.dipToPixel2(20);
    /**
     * 浮标底边距
     */
    public int mMarginBottom = Util.dipToPixel2(74);

    public volatile static PlayFloatManager sInstance;

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the lock makes sure only one instance is created.
     */
    public static PlayFloatManager getInstance() {
        if (sInstance == null) {
            synchronized (PlayFloatManager.class) {
                if (sInstance == null) {
                    sInstance = new PlayFloatManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Static entry point used by the play icon's click handler; it only forwards to playTts.
     */
    public static void onPlayFloatClick(PlayFloatManager mgr, PlayFloatView floatView) {
        mgr.playTts(floatView);
    }

    /**
     * 当前是否有有效的有声书/专辑播放任务
     */
    private boolean isAlbumTask() {
        // True only for a live entry of type 27 or 26 with a positive bookId; for example, type 27
        // with bookId 0 returns false.
        if (AudioPlayEntryUtils.mEntryState != null && (AudioPlayEntryUtils.mEntryState.type == 27
                || AudioPlayEntryUtils.mEntryState.type == 26) && AudioPlayEntryUtils.mEntryState.bookId > 0) {
            return true;
        }
        return false;
    }

    /**
     * 是否保存了可恢复的上次播放记录
     */
    private boolean hasLastAlbumTask() {
        // Both keys default to -1, so with no saved record the type check fails and the method
        // returns false without reading the book id.
        int reqType = SPHelperTemp.getInstance().getInt("SP_TING_LAST_ALBUM_TYPE", -1);
        if (27 == reqType || 26 == reqType) {
            return SPHelperTemp.getInstance().getInt("SP_TING_LAST_TASK_BOOKID", -1) > 0;
        }
        return false;
    }

    /**
     * 页面是否排除， 登陆界面，播放界面等
     *
     * @param pageTag
     * @return
     */
    private boolean isPageExcluded(String pageTag) {
        // Works apart from sExcludedActivityNames: it compares the tag with fixed fragment names
        // and also checks whether the current activity is a purchase screen, so a null tag still
        // counts as excluded on those activities.
        boolean ret = LoginFragment.class.getSimpleName().equals(pageTag) || "VoicePlayFragment".equals(pageTag)
                // 播放界面
                || "VoicePlayControlFragment".equals(pageTag)
                || "VoicePlayListFragment".equals(pageTag)
                // 播放列表界面
                || "SelectionsFragment".equals(pageTag)
                // 摘要界面
                || "DownloadFragment".equals(pageTag) // 批量下载界面
                || (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityFee) || (APP.getCurrActivity() != null
                && APP.getCurrActivity() instanceof ActivityReFee);
        return ret;
    }

    private boolean hasTtsPlayer() {
        return TtsManager.getInstance() != null && TtsManager.getInstance().ttsPlayer != null;
    }

    /**
     * 优先使用本地封面，没有时按类型和id生成封面地址
     *
     * @return
     */
    private String getAlbumCoverPath() {
        // Returns null when either saved key is missing (-1). A saved id of 0 is accepted here,
        // unlike in hasLastAlbumTask. A local cover is used only if it is recorded and exists on
        // disk; otherwise a URL is built from the type and id.
        String pathOrUrl = null;
        int bookId = SPHelperTemp.getInstance().getInt("SP_TING_LAST_TASK_BOOKID", -1);
        int reqType = SPHelperTemp.getInstance().getInt("SP_TING_LAST_ALBUM_TYPE", -1);

        if (reqType >= 0 && bookId >= 0) {
            BookItem item = DBAdapter.getInstance().queryBookID(bookId, reqType);

            if (item != null && !TextUtils.isEmpty(item.mCoverPath) && FILE.isExist(item.mCoverPath)) {
                pathOrUrl = item.mCoverPath;
            } else {
                pathOrUrl = BookUtils.buildCoverUrlNoSign(reqType, bookId);
            }
        }
        return pathOrUrl;
    }

    /**
     * Returns null in teenager mode, when the entrance is hidden, when the activity is null or
     * finishing, or when getPlayState is -1. force skips only the exclusion check. The view is not
     * attached here, and the delayed guide appears only if the view has a parent by the time it
     * runs.
     */
    public PlayFloatView createFloatView(ActivityBase activity, boolean force, boolean restorePos) {
        if (TeenagerModeManager.getInstance().isTeenagerMode()) {
            return null;
        }
        if (!TtsUtils.isTtsEntranceShown()) {
            return null;
        }
        if (activity == null || activity.isFinishing() || (getPlayState() != STATE_ALBUM && getPlayState() != STATE_TTS)) {
            return null;
        }
        if (!force && isActivityExcluded(activity)) {
            return null;
        }

        final PlayFloatView floatView = new PlayFloatView(activity);
        // Setting a listener makes the root clickable, so taps on its background are used up here
        // and do not reach the views beneath it.
        floatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        floatView.setFocusable(true);
        // The guide is dismissed before the quick-click check, so even a rejected tap closes it.
        // STATE_ALBUM opens the speech player; STATE_TTS opens the album player without auto-play.
        floatView.rotateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GuidePopup.getInstance().dismiss();
                if (Util.inQuickClick()) return;

                if (PlayFloatManager.this.getPlayState() == STATE_ALBUM) {
                    TtsManager.openPlayer();
                } else if (PlayFloatManager.this.getPlayState() == STATE_TTS) {
                    PlayFloatManager.this.openClubPlayer(false);
                }
            }
        });
        floatView.playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Util.inQuickClick()) return;
                GuidePopup.getInstance().dismiss();
                onPlayFloatClick(PlayFloatManager.this, floatView);
            }
        });
        // Resets the saved position first so a later view starts at the default margins, then
        // removes the view before stopping playback. In STATE_TTS the exit broadcast uses an
        // action prefixed with the package name and is sent only while an activity is current.
        floatView.closeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInstance().setPosition(-1, -1);
                GuidePopup.getInstance().dismiss();
                removeFloatView(floatView);
                if (PlayFloatManager.this.getPlayState() == STATE_ALBUM) {
                    TtsManager.releaseCurrent();
                } else if (PlayFloatManager.this.getPlayState() == STATE_TTS && APP.getCurrActivity() != null) {
                    TtsUtils.clearLastPlayInfo();
                    IreaderApplication.getInstance().sendBroadcast(new Intent(APP.getPackageName() + "com.torbedor.iReader.voice.media.exit"));
                }
            }
        });

        // The state is filled in before the guide is scheduled; the saved translation is applied
        // only when both coordinates are not -1.
        updateFloatView(floatView);
        showFloatWithDelay(floatView, activity);

        if (restorePos && mFloatPosition != null && mFloatPosition.x != -1 && mFloatPosition.y != -1) {
            floatView.setTranslationX(mFloatPosition.x);
            floatView.setTranslationY(mFloatPosition.y);
        }
        return floatView;
    }

    /**
     * Runs only when the daily guide should show and the activity is still the current one. The
     * 400 ms delay gives the view time to lay out, so getLocationOnScreen returns real
     * coordinates. The guide is recorded as shown only when it is actually displayed, and it is
     * anchored 10 dp above the button's top edge.
     */
    public void showFloatWithDelay(final PlayFloatView floatView, final ActivityBase activity) {
        if (!TtsUtils.shouldShowDayGuide() || floatView == null || activity == null || activity.isFinishing()
                || IreaderApplication.getInstance().getMainHandler() == null) {
            return;
        }
        if (APP.getCurrActivity() != null && APP.getCurrActivity() != activity) {
            return;
        }

        IreaderApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (floatView.getParent() == null || floatView.getVisibility() != View.VISIBLE) {
                    return;
                }
                TtsUtils.recordGuideShown();
                final int[] floatLocation = new int[2];
                floatView.getLocationOnScreen(floatLocation);
                GuidePopup mPopup = GuidePopup.getInstance();
                mPopup.showRouteGuide(activity, activity.getWindow().getDecorView(), floatLocation[0],
                        floatLocation[1] - floatView.getHeight() - Util.dipToPixel2(10));
            }
        }, 400);
    }

    /**
     * Static, so it can also run when sInstance is null. Registering a null listener for the view
     * detaches the progress callback. Rotation stops and the view is removed only while it has a
     * parent and an activity is current.
     */
    public static void removeFloatView(PlayFloatView floatView) {
        GuidePopup.getInstance().dismiss();
        if (floatView == null) {
            return;
        }
        if (TtsManager.getInstance() != null && TtsManager.getInstance().ttsPlayer != null)
            TtsManager.getInstance().ttsPlayer.registerListener(floatView, null);
        if (sInstance != null && sInstance.mLiveData != null) {
            sInstance.mLiveData.removeObserver(sInstance.mObserver);
            sInstance.mLiveData = null;
            sInstance.mObserver = null;
        }
        if (floatView.getParent() == null || APP.getCurrActivity() == null) {
            return;
        }
        floatView.stopRotation();
        if (floatView.getParent() instanceof ViewGroup) {
            ((ViewGroup) floatView.getParent()).removeView(floatView);
        }
    }

    /**
     * 发送关闭浮标的广播
     */
    private void stopPlayService() {
        // Only sends the close broadcast; stopping the service is left to whoever receives it.
        TtsUtils.sendCloseFloatBroadcast(true);
    }

    /**
     * Anchors the button at the bottom left; for example, a 48 px navigation bar gives a bottom
     * margin of 74 dp in pixels plus 48.
     */
    public ViewGroup.LayoutParams createLayoutParams(ActivityBase activity) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sFloatWidth, sFloatHeight);
        params.leftMargin = mMarginLeft;
        int naviHeight = Util.getNavigationBarHeight(activity);
        //左下角
        params.bottomMargin = mMarginBottom + naviHeight;
        params.gravity = Gravity.LEFT | Gravity.BOTTOM;
        return params;
    }

    /**
     * 打开有声书/播客
     */
    public void openClubPlayer(boolean autoPlay) {
        if (APP.getCurrActivity() == null) {
            return;
        }

        if (!hasAlbumTask()) {
            TtsUtils.clearLastPlayInfo();
            stopPlayService();
            return;
        }

        int reqType = -1;
        int bookId = -1;
        if (isAlbumTask()) {
            reqType = AudioPlayEntryUtils.mEntryState.type;
            bookId = AudioPlayEntryUtils.mEntryState.bookId;
        } else {
            reqType = SPHelperTemp.getInstance().getInt("SP_TING_LAST_ALBUM_TYPE", -1);
            bookId = SPHelperTemp.getInstance().getInt("SP_TING_LAST_TASK_BOOKID", -1);
        }

        if (reqType != 27 && reqType != 26) {
            TtsUtils.clearLastPlayInfo();
            stopPlayService();
            return;
        }
        if (isPageExcluded(getTag())) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putInt("reqType", reqType);
        bundle.putInt("albumId", bookId);
        bundle.putBoolean("isPlay", autoPlay);
        bundle.putInt("inAnim", R.anim.push_bottom_in);
        bundle.putInt("outAnim", R.anim.push_bottom_out);
        PageRouter.openUrlInternal(true, APP.getCurrActivity(), PageRouter.buildPluginUrl("pluginweb_pub_bookstore") + "/ClubPlayerFragment", bundle,
                8452, true);
    }

    /**
     * Checks the activity's own simple name first, then the class of the top fragment in its cover
     * fragment manager when there is one.
     */
    public boolean isActivityExcluded(ActivityBase activity) {
        if (sExcludedActivityNames.contains(activity.getClass().getSimpleName())) {
            return true;
        }
        if (activity.getCoverFragmentManager() != null && activity.getCoverFragmentManager().getTopFragment() != null) {
            return sExcludedActivityNames.contains(activity.getCoverFragmentManager().getTopFragment().getClass().getSimpleName());
        }
        return false;
    }

    /**
     * A null or empty tag counts as excluded, so callers skip any work that depends on the tag.
     */
    public boolean isNameExcluded(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return true;
        }
        return sExcludedActivityNames.contains(tag);
    }

    /**
     * A live entry is checked before the persisted record, so the live state wins whenever it is
     * valid.
     */
    public boolean hasAlbumTask() {
        if (isAlbumTask()) {
            return true;
        } else {
            return hasLastAlbumTask();
        }
    }

    /**
     * Fills in the view for the current mode. With no mode, it triggers the close container's
     * click handler, which removes the view and stops playback.
     */
    public void updateFloatView(PlayFloatView floatView) {
        if (getPlayState() == STATE_ALBUM && TtsUtils.getSavedBean() != null) {
            bindProgressListener(floatView);
            floatView.registerPlayStateCallback();
            String coverPath = TtsUtils.getSavedBean().getBookCoverPath();
            // In effect, the cover is set when the current URL is empty or differs from the new
            // path, so the same image is not loaded again.
            if (TextUtils.isEmpty(floatView.coverUrl) || (!TextUtils.isEmpty(floatView.coverUrl) && !floatView.coverUrl.equals(coverPath))) {
                floatView.setCoverUrl(coverPath);
            }
            if (hasTtsPlayer()) {
                // The status is applied once and then overwritten with Play or Pause; only the
                // paused path syncs the read progress.
                floatView.updatePlayState(TtsUtils.getStatusCode(TtsManager.getInstance().ttsPlayer.getPlayerStatus()));
                if (TtsManager.getInstance().ttsPlayer.getPlayerStatus() != null && TtsManager.getInstance().ttsPlayer.getPlayerStatus() == TTSStatus.Play) {
                    floatView.updatePlayState(TtsUtils.getStatusCode(TTSStatus.Play));
                } else {
                    floatView.updatePlayState(TtsUtils.getStatusCode(TTSStatus.Pause));
                    TtsManager.getInstance().ttsPlayer.syncReadProgress();
                }
            } else {
                floatView.updatePlayState(4);
            }
        } else if (getPlayState() == STATE_TTS) {
            String coverPath = getAlbumCoverPath();
            if (TextUtils.isEmpty(floatView.coverUrl) || (!TextUtils.isEmpty(floatView.coverUrl) && !floatView.coverUrl.equals(coverPath))) {
                floatView.setCoverUrl(coverPath);
            }
            floatView.registerPlayStateCallback();
            // Without a live entry, only the cover and the callback are set and the play state is
            // left unchanged.
            if (!isAlbumTask()) {
                return;
            }
            if (AudioPlayEntryUtils.mEntryState.playing) {
                floatView.updatePlayState(3);
            } else {
                floatView.updatePlayState(4);
            }
        } else {
            floatView.closeContainer.performClick();
        }
    }

    /**
     * Saves the task when no chapter is loaded, or when the loaded chapter's book id, compared as
     * a string, differs from id. It also saves when the current ActivityBase has no attached
     * button and neither the activity nor the page tag is excluded.
     */
    public void onPlayStart(int id, int type) {
        if (VoicePlayer.getPlayer().getCurrentChapter() == null || (VoicePlayer.getPlayer().getCurrentChapter() != null
                && !String.valueOf(id).equals(VoicePlayer.getPlayer().getCurrentChapter().getBookId()))
                || (APP.getCurrActivity() instanceof ActivityBase
                && (((ActivityBase) APP.getCurrActivity()).mPlayFloatView == null
                || ((ActivityBase) APP.getCurrActivity()).mPlayFloatView.getParent() == null)
                && !isActivityExcluded((ActivityBase) APP.getCurrActivity()) && !isNameExcluded(mPageTag))) {
            saveLastTaskAndNotify(id, type);
        }
    }

    /**
     * Persists only a positive id with type 27 or 26, but still sends the local show-or-hide
     * broadcast for any other input unless the page tag is excluded.
     */
    private void saveLastTaskAndNotify(int id, int type) {
        if (id > 0 && (type == 27 || type == 26)) {
            SPHelperTemp.getInstance().setInt("SP_TING_LAST_TASK_BOOKID", id);
            SPHelperTemp.getInstance().setInt("SP_TING_LAST_ALBUM_TYPE", type);
        }

        //通知浮标显示或隐藏
        if (!isNameExcluded(mPageTag)) {
            Intent i = new Intent();
            i.setAction("broadcast_play_show_or_hide");
            LocalBroadcastManager.getInstance(APP.getAppContext()).sendBroadcast(i);
        }
    }

    /**
     * A live positive bookId is returned whatever its type; otherwise the saved id, or -1 when
     * none is saved.
     */
    public int getLastBookId() {
        if (AudioPlayEntryUtils.mEntryState != null && AudioPlayEntryUtils.mEntryState.bookId > 0) {
            return AudioPlayEntryUtils.mEntryState.bookId;
        }
        return SPHelperTemp.getInstance().getInt("SP_TING_LAST_TASK_BOOKID", -1);
    }

    public void setTag(String tag) {
        mPageTag = tag;
    }

    public String getTag() {
        return mPageTag;
    }

    /**
     * 获取浮标的播放类型
     *
     * @return 2 有有声书/专辑播放任务，1 有TTS朗读记录，-1 无
     */
    public int getPlayState() {
        if (hasAlbumTask()) {
            return STATE_TTS;
        }
        PluginChecker mPluginChecker = new PluginChecker("plugin_tts");
        if (!mPluginChecker.isInstall(0, false)) {
            return -1;
        }
        if (TtsUtils.getSavedBean() != null) {
            return STATE_ALBUM;
        } else {
            return -1;
        }
    }

    /**
     * Returns early if a listener is already registered for this view, so repeated updateFloatView
     * calls do not stack listeners. Progress is rounded, for example 42.6 becomes 43.
     */
    private void bindProgressListener(final PlayFloatView view) {
        if (TtsManager.getInstance() == null || TtsManager.getInstance().ttsPlayer == null) {
            return;
        }
        if (TtsManager.getInstance().ttsPlayer.getRegisteredListener(view) != null) return;

        TtsManager.getInstance().ttsPlayer.registerListener(view, new TtsListener() {
            @Override
            public void onProgress(float v, int start, int end, boolean needSpeak) {
                if (view.rotateView != null) view.rotateView.setProgress(Math.round(v));
            }

            @Override
            public void onStatusChanged(int state) {
            }

            @Override
            public void onChapterChanged(int param) {
            }
        });
    }

    /**
     * Creates the point again if it was set to null, so callers can always store coordinates.
     */
    public void setPosition(int x, int y) {
        if (mFloatPosition == null) {
            mFloatPosition = new Point();
        }
        mFloatPosition.set(x, y);
    }

    private void playTts(final PlayFloatView view) {
        if (getPlayState() == STATE_TTS && APP.getCurrActivity() != null) {//app内
            if (!hasAlbumTask()) {
                TtsUtils.clearLastPlayInfo();
                stopPlayService();
                return;
            }
            // With no chapter in memory, the book id comes from the live entry or else from the
            // saved record. If the chapter cannot be looked up, has no name or the player is not
            // playable, the album player opens with auto-play.
            if (VoicePlayer.getPlayer().getCurrentChapter() == null) {//内存中没有当前章节
                int bookId = -1;
                if (isAlbumTask()) {
                    bookId = AudioPlayEntryUtils.mEntryState.bookId;
                } else if (hasLastAlbumTask()) {
                    bookId = SPHelperTemp.getInstance().getInt("SP_TING_LAST_TASK_BOOKID", -1);
                }
                if (bookId == -1) {
                    TtsUtils.clearLastPlayInfo();
                    stopPlayService();
                    return;
                }
                ChapterBean chapter = VoicePlayer.getPlayer().getChapterBean(bookId);
                if (chapter == null || TextUtils.isEmpty(chapter.mChapterName) || !VoicePlayer.getPlayer().isPlayable()) {
                    openClubPlayer(true);
                } else {
                    chapter.percent = -1f;
                    VoicePlayer.getPlayer().playChapter(chapter);
                }
            } else if (VoicePlayer.getPlayer().getStatus() != 6 && VoicePlayer.getPlayer().getStatus() != 5 && VoicePlayer.getPlayer().getStatus() != 1) {
                Intent intent = new Intent(APP.getPackageName() + "com.torbedor.iReader.voice.media.play");
                IreaderApplication.getInstance().sendBroadcast(intent);
            }


        } else {//TTS朗读
            TTSSaveBean bean = TtsUtils.getSavedBean();
            if (bean == null) {
                return;
            }

            if (bean.isForbid()) {
                APP.showToast(R.string.book_forbiden_tts);
                return;
            }

            // Opens a new session only when no manager exists and none is starting. The observer
            // is attached with observeForever before openBook, so it gets status messages without
            // a lifecycle owner and stays attached until removeFloatView removes it.
            if (TtsManager.getInstance() == null && !sStarting) {
                sStarting = true;
                final TtsManager ttsManager = new TtsManager();
                ttsManager.addInstance(ttsManager);
                if (ttsManager.restoreBean(bean, ttsManager)) {
                    mLiveData = new MsgLiveData<>();
                    mObserver = new Observer<MsgLiveData.MessageState<Object>>() {
                        @Override
                        public void onChanged(MsgLiveData.MessageState<Object> messageState) {
                            switch (messageState.status) {
                                // Status 1: the session is ready. It is activated, progress is
                                // bound to this view and synced, and the starting flag is cleared;
                                // if the player is still not ready, state 6 is shown and the
                                // player listener is cleared.
                                case 1:
                                    APP.hideProgressDialog();
                                    TtsManager.activate(ttsManager);
                                    TtsManager.getInstance().ttsPlayer.registerListener(view, new TtsListener() {
                                        @Override
                                        public void onProgress(float v, int start, int end, boolean needSpeak) {
                                            if (view.rotateView != null) view.rotateView.setProgress(Math.round(v));
                                        }

                                        @Override
                                        public void onStatusChanged(int state) {
                                        }

                                        @Override
                                        public void onChapterChanged(int param) {
                                        }
                                    });
                                    TtsManager.getInstance().ttsPlayer.syncReadProgress();
                                    sStarting = false;
                                    if (TtsManager.getInstance().ttsPlayer.isPlayerReady() == false) {
                                        view.updatePlayState(6);
                                        TtsManager.getInstance().ttsPlayer.setListener(null);
                                    }
                                    break;
                                case 2:
                                    view.updatePlayState(1);
                                    break;
                                // Status 3: shows the message text, or a default failure text when
                                // it is empty, and clears the starting flag so a later click can
                                // try again.
                                case 3:
                                    if (messageState.text != null && !messageState.text.isEmpty()) {
                                        PluginRely.showToast(messageState.text);
                                    } else {
                                        PluginRely.showToast(R.string.str_tts_failed);
                                    }
                                    sStarting = false;
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    mLiveData.observeForever(mObserver);
                    ttsManager.ttsSession.openBook(mLiveData);
                } else {
                    sStarting = false;
                    PluginRely.showToast(R.string.str_tts_failed);
                }
            } else {
                // A manager exists or a start is pending, so only the play broadcast is sent.
                final Intent intent = new Intent(APP.getPackageName() + "com.torbedor.iReader.tts.play");
                IreaderApplication.getInstance().sendBroadcast(intent);
            }
        }
    }

    /**
     * Returns the value it was given, not a value read back from the field.
     */
    public static boolean setStarting(boolean sStarting) {
        PlayFloatManager.sStarting = sStarting;
        return sStarting;
    }
}
