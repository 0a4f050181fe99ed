/*
 * Drives the listen-aloud player screen. It restores or creates a TtsManager session from a saved
 * bean, which comes from the fragment arguments, the running manager or stored state. It then
 * opens the book through that session and feeds PostedValue fields that the fragment observes for
 * progress, chapter name, chapter list, status and purchase result. User actions such as play,
 * seek, chapter jumps and speed first check whether TTS is forbidden and whether a plugin-backed
 * player is active; when no player is active they fall back to ensurePlayerSession, which may show
 * the plugin update dialog. Handler messages deliver plugin download status, chapter-pack fee
 * results and catalog progress. The session field is set in onViewCreated or ensurePlayerSession,
 * and most other methods use it.
 */
package tts2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import androidx.lifecycle.Observer;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIPositionContent;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.EngineBaseCore;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.fee.RefundManager;
import com.torbedor.iReader.core.valviVio.bean.ChapPackFeeInfo;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.bean.TTSDownloadBean;
import com.torbedor.iReader.read.Tts.bean.TTSPlayPage;
import com.torbedor.iReader.read.Tts.bean.TTSSaveBean;
import com.torbedor.iReader.read.Tts.ui.fragment.TTSPlayerFragment;
import com.torbedor.iReader.read.Tts.utils.MsgLiveData;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.netHelper.NetHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import download.list.DownloadTask;
import app.observable.GuidePopup;
import app.observable.PostedValue;
import app.observable.TtsDownloadController;
import app.observable.TtsUtils;
import app.launch.BookBrowserLauncher;
import app.plugin.dict.PluginChecker;
import app.plugin.dict.PluginInstallManager;
import app.reader.notes.BookSession;
import app.reader.notes.ZyEpubBook;
import app.valvivio.ChapPackDownloadTask;
import app.valvivio.ConfigManager;
import app.valvivio.OnlineDownloadManager;
import app.util.NetworkTools;
import app.util.StringUtil;
import app.voice3.VoicePlayer;
import callback.CallbackTask;
import callback.DownloadCallback;
import listener.PlayStateCallback;
import listener.PluginInstallCallback;
import idea.RequestCallback;
import read.file.ValviVioUtils;
import tts.similar.SimilarBookLoader;

/**
 * Presenter bound to a TTSPlayerFragment through getView(). Many results come back through
 * asynchronous callbacks, so methods recheck isViewAttached or getView() before touching the
 * screen.
 */
public class TtsPlayerPresenter extends FragmentPresenter<TTSPlayerFragment> {

    /**
     * Observable values the fragment reads. They are all created in onCreate, so they are null
     * before it runs.
     */
    public PostedValue<Integer> progressLiveData;
    public PostedValue<TTSPlayPage.VoicePlay> voicePlayLiveData;
    public PostedValue<String> chapterNameLiveData;
    public PostedValue<String> textLiveData;
    public PostedValue<ArrayList<ChapterItem>> chapterListLiveData;
    public PostedValue<Integer> chapterIndexLiveData;
    /**
     * Values posted here: 0 on Stop, 1 one second after Inited, 3 on Play or resume, 4 on Pause.
     * Raw codes from onStatusCode go into the same value, so observers see both kinds.
     */
    public PostedValue<Integer> ttsStatusLiveData;
    /**
     * Holds 2 when RefundManager already reports the asset, -1 when the asset query fails, and
     * otherwise the integer returned by the repository.
     */
    public PostedValue<Integer> buyResultLiveData;

    /**
     * Argument keys read in onViewCreated: the serialized save bean, the name of the opening
     * screen and the book path.
     */
    public static String OPEN_BEAN_DATA_KEY = "tts_open_bean_data";
    public static String OPEN_SCREEN_KEY = "tts_open_screen";
    public static String OPEN_BOOKPATH_KEY = "tts_open_bookpath";

    /**
     * Intent extra holding the session's position key. It is set when the screen returns to the
     * TXT browser it was opened from.
     */
    public static String CLOSE_WITH_POSITION_KEY = "tts_close_with_position";
    /**
     * Repository for related listen info, similar books and asset status. It is created in
     * onCreate and used by the load and buy methods.
     */
    public SimilarBookLoader ttsRepository;

    /**
     * Copied from the session in restorePlayback and null until then. isTtsForbidden returns false
     * while either is null.
     */
    public BookSession bookSource;
    public EngineBaseCore engineCore;

    /**
     * Set when download status 6 arrives and cleared in releaseSession. While true, plugin
     * download messages are not dispatched and status 7 skips the update dialog.
     */
    public boolean pluginReady;
    /**
     * Cached result of the PluginChecker install check. It selects the wording of the installing
     * message.
     */
    public boolean pluginInstalled;
    /**
     * Copied from the save bean in updateVoicePlay, and read by isTtsForbidden and getVoiceName.
     */
    public boolean forbidTts;

    /**
     * Created lazily by their getters, so every chapter-pack dispatch reuses the same two listener
     * instances.
     */
    public DownloadCallback packAcceptCallback;
    public ChapPackDownloadTask.ProgressListener downloadProgressListener;

    /** App lifecycle */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starting values: progress 0, an empty VoicePlay, an empty chapter list and chapter index
        // 0. Chapter name, text, status and buy result stay unset.
        progressLiveData = new PostedValue<>();
        progressLiveData.setValue(0);

        TTSPlayPage.VoicePlay voicePlay = new TTSPlayPage.VoicePlay();
        voicePlayLiveData = new PostedValue<>();
        voicePlayLiveData.setValue(voicePlay);
        chapterNameLiveData = new PostedValue<>();
        textLiveData = new PostedValue<>();

        chapterListLiveData = new PostedValue<>();
        chapterListLiveData.setValue(new ArrayList<>());

        chapterIndexLiveData = new PostedValue<>();
        chapterIndexLiveData.setValue(0);

        ttsStatusLiveData = new PostedValue<>();

        // The repository must exist before initScreenData calls loadRecommendations,
        // loadChapterInfo and refreshBuyState.
        ttsRepository = new SimilarBookLoader();
        buyResultLiveData = new PostedValue<>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The guard is needed because the rest of the method reads getView().
        if (!isViewAttached()) {
            return;
        }

        // Runs only after restorePlayback has set bookSource. updateShelfState fires only when the
        // stored VoicePlay flag differs from a fresh bookshelf check, and the player UI and buy
        // state are always refreshed.
        if (bookSource != null && voicePlayLiveData.getValue() != null) {
            boolean oldValue = voicePlayLiveData.getValue().isInBookShelf;
            boolean newValue = isInBookshelf(bookSource);
            if (oldValue != newValue) {
                getView().updateShelfState(newValue);
            }
            refreshPlayerUi();
            refreshBuyState();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // True only when the arguments carried a save bean. It makes restorePlayback start or
        // resume playback instead of only mirroring the current state.
        boolean isAutoSession = false;
        LOG.D("tts-msg", String.format("onViewCreated::"));
        if (getView() != null && getView().getArguments() != null) {
            saveBean = (TTSSaveBean) getView().getArguments().getSerializable(OPEN_BEAN_DATA_KEY);
            openScreen = getView().getArguments().getString(OPEN_SCREEN_KEY, null);
            bookPath = getView().getArguments().getString(OPEN_BOOKPATH_KEY, null);
        }
        // A running manager for a different file is released, so a fresh manager is built below.
        // For the same file it is kept, and behavior recording is set to notRecord.
        if (saveBean != null) {
            if (TtsManager.getInstance() != null) {
                if (!TtsManager.getInstance().bookState.saveBean.getFilePath().equals(saveBean.getFilePath())) {
                    TtsManager.releaseInstance();
                } else {
                    TtsManager.applyBehavior(BID.RecordType.notRecord);
                }
            }
            isAutoSession = true;
        } else {
            if (TtsManager.getInstance() != null) {
                saveBean = TtsManager.buildSaveBean();
            } else {
                saveBean = TtsUtils.getSavedBean();
            }
            if (saveBean == null) {
                PluginRely.showToast(R.string.str_tts_failed);
                if (isViewAttached()) {
                    getView().finish();
                }
                return;
            }
        }
        // Reuse path: the running manager becomes the session, the bean is restored into it, and
        // restorePlayback runs at once without going through openBook.
        if (TtsManager.getInstance() != null) {
            TtsManager current = TtsManager.getInstance();
            session = current;
            current.restoreBean(saveBean, current);
            updateVoicePlay(session.bookState.bookSource, saveBean);
            restorePlayback(isAutoSession);
            return;
        }
        // New manager path: the manager is registered through addInstance, and a failed
        // restoreBean closes the screen. observeMsgData then opens the book, and restorePlayback
        // runs only when the open reports status 1.
        TtsManager controller = new TtsManager();
        session = controller;
        controller.addInstance(controller);
        if (!session.restoreBean(saveBean, session)) {
            PluginRely.showToast(R.string.str_tts_failed);
            if (isViewAttached()) {
                getView().finish();
            }
            return;
        }
        updateVoicePlay(session.bookState.bookSource, saveBean);
        observeMsgData(isAutoSession);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Each branch sets handled. Anything left unhandled still reaches super.handleMessage
        // through the final OR.
        int what = message.what;
        boolean handled;
        // Code 99999 carries a DownloadTask. It is shown only while the plugin is neither ready
        // nor loaded and no session is active, and only when the literal "plugin_tts" contains the
        // task's pluginId.
        if (what == 99999) {
            if (!(message.obj instanceof DownloadTask) || pluginReady || TtsManager.isPluginLoaded() || isSessionActive()
                    || !"plugin_tts".contains(((DownloadTask) message.obj).pluginId)) {
                handled = false;
            } else {
                dispatchDownloadStatus(TtsDownloadController.getInstance().obtainDownloadBean((DownloadTask) message.obj));
                handled = true;
            }
        } else if (what == 920018) {
            onChapPackFee(message);
            handled = true;
        } else if (what == 90074) {
            if (getView() != null && getView().chapterListHelper != null) {
                getView().chapterListHelper.notifyProgress((Integer) message.obj);
            }
            handled = true;
        } else if (what == 920048) {
            if (isViewAttached() && 2 == ((Integer) message.obj).intValue()) {
                getView().dismissDialog();
            }
            handled = true;
        } else if (what == 8800000) {
            refreshPlayerUi();
            handled = true;
        } else {
            // Codes 111, 112 and 600 are copied before being sent, because a Message that is being
            // dispatched cannot be sent again. The copy goes to the player's handler, and the
            // original is still reported as unhandled.
            if (getPlayerHandler() != null) {
                int type = message.what;
                // forward these messages to the player's handler
                if (type == 111 || type == 112 || type == 600) {
                    Message copy = new Message();
                    copy.copyFrom(message);
                    getPlayerHandler().sendMessage(copy);
                }
            }
            handled = false;
        }
        return handled || super.handleMessage(message);
    }

    /**
     * Maps the bean status onto the view. 1 shows download progress. 5 shows the installing
     * message, worded by pluginInstalled. 6 marks the plugin ready and shows the installed state.
     * 7 dismisses the dialog and, unless the plugin is ready, rechecks installation and shows the
     * update dialog again. Other statuses are ignored.
     */
    private void dispatchDownloadStatus(TTSDownloadBean bean) {
        if (!isViewAttached() || bean == null) {
            return;
        }
        if (bean.getStatus() == 1) {
            getView().onPluginDownloading(bean.getProgress());
        } else if (bean.getStatus() == 5) {
            String action = pluginInstalled ? "更新" : "下载";
            getView().showDownloadMessage("语音朗读插件" + action + "安装中...");
            getView().showDownloadView();
        } else if (bean.getStatus() == 6) {
            pluginReady = true;
            getView().showDownloadView();
            getView().onPluginInstalled();
        } else if (bean.getStatus() == 7) {
            getView().dismissDialog();
            if (pluginReady) {
                return;
            }
            pluginInstalled = checkPluginInstalled();
            // Uses session without a null check, so status 7 requires a bound session.
            session.ttsPlayer.showUpdateDialog(pluginLoadCallback);
        }
    }

    /**
     * Pushes the player's pending chapter index, start and end positions into the voice window,
     * then its pending extra as the voice name. It does nothing when the index is -1 or either
     * position is null. Exceptions are logged and swallowed.
     */
    private void refreshPlayerUi() {
        try {
            if (!isViewAttached()) {
                return;
            }
            TtsManager2 player = getPlayer();
            if (player == null) {
                return;
            }
            int index = player.pendingChapterIndex;
            if (index == -1 || player.pendingStartPos == null || player.pendingEndPos == null) {
                return;
            }

            getView().updateVoiceWindow(player.pendingChapterIndex,
                    player.pendingStartPos,
                    player.pendingEndPos
            );

            getView().updateVoiceName(player.pendingExtra);

        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Manager bound to this screen. It is set in onViewCreated or ensurePlayerSession, and
     * releaseSession clears it only when it is not the global instance.
     */
    public TtsManager session = null;

    /**
     * Bean describing the book and position to play. Later steps read its file path, book ID and
     * chapter name.
     */
    public TTSSaveBean saveBean = null;
    /**
     * Created once per presenter and registered with observeForever, so releaseSession has to
     * remove both observers explicitly.
     */
    public MsgLiveData<Object> msgLiveData;
    public Observer<MsgLiveData.MessageState<Object>> msgObserver;
    public MsgLiveData<ArrayList<ChapterItem>> chapterListData;
    public Observer<MsgLiveData.MessageState<ArrayList<ChapterItem>>> chapterListObserver;
    /**
     * Written by CatalogListener.onChapterChanged.
     */
    public int catalogIndex;
    public int pendingIndex = -1;
    /**
     * Both come from the arguments and are compared in isFromTxtBrowser.
     */
    public String openScreen = null;
    public String bookPath;

    /**
     * Creates and registers the observer only once; later calls only reopen the book. The
     * isAutoSession value is captured when the observer is first created, so later calls with
     * another flag do not change what status 1 passes to restorePlayback.
     */
    private void observeMsgData(boolean isAutoSession) {
        if (msgLiveData == null || msgObserver == null) {
            msgLiveData = new MsgLiveData<>();
            msgObserver = new Observer<MsgLiveData.MessageState<Object>>() {
                @Override
                public void onChanged(MsgLiveData.MessageState<Object> voiceRunnableMessageState) {
                    // Status 1 hides the progress dialog, fills in the chapter name from the
                    // engine when the bean has none, and restores playback. Status 2 shows the
                    // progress dialog. Status 3 shows the given text, or a generic failure when
                    // there is none, and closes the screen.
                    switch (voiceRunnableMessageState.status) {
                        case 1:
                            APP.hideProgressDialog();
                            if (getView() != null) {
                                if (TextUtils.isEmpty(saveBean.getCurChapterName()) && session != null && session.ttsSession != null && session.ttsSession.engine != null) {
                                    getView().updateChapterName(session.ttsSession.engine.getChapterNameCur());
                                }
                            }
                            restorePlayback(isAutoSession);
                            break;
                        case 2:
                            APP.showProgressDialog("");
                            break;
                        case 3:
                            if (voiceRunnableMessageState.text != null && !voiceRunnableMessageState.text.isEmpty()) {
                                PluginRely.showToast(voiceRunnableMessageState.text);
                            } else {
                                PluginRely.showToast(R.string.str_tts_failed);
                            }
                            if (isViewAttached()) {
                                getView().finish();
                            }
                            break;
                    }
                }
            };
            msgLiveData.observeForever(msgObserver);
        }
        // openBook receives msgLiveData, so the session reports the open states back through the
        // observer above.
        if (session != null && session.ttsSession != null) {
            session.ttsSession.openBook(msgLiveData);
        }
    }

    /**
     * Replaces any listener already on the player. releaseSession sets it back to null.
     */
    private void registerPlayerCallback() {
        if (session == null || session.ttsPlayer == null) {
            return;
        }

        session.ttsPlayer.setListener(new PlayStateCallback() {

            @Override
            public void onSpeakStart() {

            }

            @Override
            public void onReady() {
                if (getView() == null) {
                    return;
                }
                showGuide();
                if (getPlayer().pendingExtra != null) {
                    getView().updateVoiceName(getPlayer().pendingExtra);
                } else {
                    getView().updateVoiceName(getVoiceName(ConfigMgr.getInstance().getReadConfig().mTTSMode == 0 ? 0 : 1));
                }
            }

            @Override
            public void onStateChange(TTSStatus status) {
                LOG.D("tts-jump", "onStateChange:" + status.toString());
                if (getView() == null) {
                    return;
                }
                // Inited posts a seek-bar refresh to the UI thread and posts status 1 after 1000
                // ms. Play, Pause and Stop post 3, 4 and 0 right away.
                switch (status) {
                    case Inited:
                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isViewAttached()) {
                                    getView().updateSeekEnabled();
                                }
                            }
                        });

                        ttsStatusLiveData.postValueDelayed(1, 1000L);
                        break;
                    case Play:
                        ttsStatusLiveData.postValue(3);
                        break;
                    case Pause:
                        ttsStatusLiveData.postValue(4);
                        break;
                    case Stop:
                        ttsStatusLiveData.postValue(0);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onStatusCode(int statusCode) {
                ttsStatusLiveData.postValue(statusCode);
            }

            @Override
            public void onVoiceChanged(int position) {
                if (getView() != null) {
                    getView().updateVoiceWindow(position, ConfigMgr.getInstance().getReadConfig().mTTSVoiceL, ConfigMgr.getInstance().getReadConfig().mTTSVoiceO);
                    getView().updateVoiceName(getVoiceName(ConfigMgr.getInstance().getReadConfig().mTTSMode == 0 ? 0 : 1));
                }
            }

            @Override public void onCatalogChanged(int catalogIndex) { }
            @Override public void onTextChanged(String text) { }
        });
    }

    /**
     * Registered with the player in restorePlayback. It pushes the chapter name and catalog index
     * after status or chapter changes, and forwards progress to the fragment. It dereferences
     * session, the engine and bookSource without checks, so restorePlayback must have completed
     * first.
     */
    public class CatalogListener implements TtsListener {

        @Override
        public void onStatusChanged(int status) {
            chapterNameLiveData.setValue(session.ttsSession.engine.getChapterNameCur());
            chapterIndexLiveData.setValue(bookSource.getCurrentCatalogIndex());
        }

        @Override
        public void onProgress(float percent, int fullLength, int playedLength, boolean isChapterEnd) {
            TTSPlayerFragment fragment = getView();
            if (fragment == null) {
                return;
            }
            fragment.onProgressChanged(fullLength, playedLength);
        }

        @Override
        public void onChapterChanged(int index) {
            // A negative index means the session is asked for its current catalog index. Example:
            // index -1 with the session at 4 gives catalogIndex 4 and the update goes on. The
            // method stops only when both values are negative.
            catalogIndex = index < 0 ?
                    session.ttsSession.getCurrentCatalogIndex() : index;
            LOG.E("TTS-CAT", "onCatalogIndexChange:i:" + index + ", c:" + catalogIndex);
            if (index < 0 && catalogIndex < 0) {
                return;
            }
            chapterNameLiveData.setValue(session.ttsSession.engine.getChapterNameCur());
            chapterIndexLiveData.setValue(bookSource.getCurrentCatalogIndex());
        }
    }

    /**
     * Called when the plugin must be installed or updated.
     */
    public final PluginInstallCallback pluginLoadCallback = new PluginInstallCallback() {

        @Override
        public void onInstall() {
            // If an install is already running, a synthetic status 5 shows the installing message
            // and nothing else starts.
            AbsPlugin tts = PluginFactory.createPlugin("plugin_tts");
            if (tts != null && PluginInstallManager.getInstance().isInstalling(tts)) {
                TTSDownloadBean ttsDownloadBean = new TTSDownloadBean();
                ttsDownloadBean.setStatus(5);
                dispatchDownloadStatus(ttsDownloadBean);
                return;
            }
            // With net type -1 or 3, or after an earlier consent to download, the newest plugin
            // version is stored as a float under tts_plug_version and the download check starts.
            // ensurePlayerSession later compares against that stored version.
            if (Device.getNetType() == -1
                    || Device.getNetType() == 3
                    || APP.mIsWifiDownload) {
                double newestVersion = PluginUtil.getPluginNewestVersion(
                        "plugin_tts");
                SPHelperTemp.getInstance().seFloat("tts_plug_version",
                        (float) newestVersion);
                TtsDownloadController.getInstance().checkDownloadState();
                return;
            }
            // Otherwise a dialog asks for consent. Only event type 11 records the consent in
            // APP.mIsWifiDownload and runs the same store-and-check steps.
            APP.showDialog_custom(
                    "",
                    APP.getString(R.string.tts_download_no_wifi_tip),
                    R.array.apk_download_wifi_tips,
                    new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int type, Object arg2) {
                            if (type == 11) {
                                APP.mIsWifiDownload = true;
                                double newestVersion = PluginUtil.getPluginNewestVersion(
                                        "plugin_tts");
                                SPHelperTemp.getInstance().seFloat("tts_plug_version",
                                        (float) newestVersion);
                                TtsDownloadController.getInstance().checkDownloadState();
                            }
                        }
                    },
                    true, null);
        }
    };

    /**
     * Copies the book and engine from the session and closes the screen if either is missing. It
     * then fills the screen and registers both player listeners before any playback is started, so
     * the first callbacks already reach this presenter.
     */
    public void restorePlayback(boolean isAutoSession) {
        bookSource = session.bookState.bookSource;
        engineCore = session.ttsSession.engine;
        if (bookSource == null || engineCore == null) {
            PluginRely.showToast(R.string.str_tts_failed);
            if (isViewAttached()) {
                getView().finish();
            }
            return;
        }
        initScreenData();
        session.ttsPlayer.registerListener(this, new CatalogListener());

        registerPlayerCallback();

        // Auto sessions start or resume playback when TTS is allowed. A non-null player for a
        // paused file is resumed, and one with no player is started. Otherwise only the displayed
        // state follows the current manager: 3 for playing, 4 for paused.
        if (isAutoSession) {
            if (session == TtsManager.getInstance() && isSessionActive()) {
                if (!isTtsForbidden() && !session.ttsPlayer.hasPlayer()) {
                    startPlayWithCallback(null);
                } else if (!isTtsForbidden() && TtsManager.isPausedFile(saveBean.getFilePath())) {
                    session.ttsPlayer.resumePlayer();
                    ttsStatusLiveData.postValue(3);
                }
            } else {
                // Any other auto session becomes the active manager. If TTS is allowed,
                // ensurePlayerSession decides between the update dialog and starting playback.
                TtsManager.activate(session);
                if (!isTtsForbidden()) {
                    ensurePlayerSession();
                }
            }
        } else {
            // A manual session only mirrors the state. While paused, syncReadProgress aligns the
            // reading progress with the player.
            TtsManager.activate(session);
            if (TtsManager.isPlaying()) {
                ttsStatusLiveData.postValue(3);
            } else {
                ttsStatusLiveData.postValue(4);
                session.ttsPlayer.syncReadProgress();
            }
        }
        // Non-TXT books only get a toast, and playback above is not started for them. TXT books
        // get a preview notice when the current page is a fee page.
        if (!bookSource.isTxtFormat()) {
            APP.showToast(R.string.book_forbiden_tts);
        } else {
            if (engineCore.isHtmlFeePageCur()) {
                APP.showToast(R.string.book_pre_read_tts);
            }
        }
    }

    /**
     * Fills the static parts of the screen: chapter name, speed text, chapter list,
     * recommendations, buy state, listen info and the fee and seek controls. It returns early when
     * the view is detached.
     */
    public void initScreenData() {
        if (!isViewAttached()) {
            return;
        }

        // The name is filled only when its current value is an empty string. A value that was
        // never set stays null here.
        if (chapterNameLiveData.getValue() != null && chapterNameLiveData.getValue().isEmpty()) {
            String value = engineCore.getChapterNameCur();
            if (value == null) {
                // Fixed fallback text used when the engine reports no chapter name.
                value = "版权信息";
            }
            chapterNameLiveData.setValue(value);
        }
        getView().updateSpeedText(ConfigMgr.getInstance().getReadConfig().mTTSSpeed);
        // Chapter list loading is posted onto the view's handler. getChapterList can return the
        // list at once or deliver it later through chapterListData with status 1, and both paths
        // post the list and the current catalog index.
        getView().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The chapter list observer is built and registered once. releaseSession removes
                // it.
                if (chapterListData == null) {
                    chapterListData = new MsgLiveData<>();
                    chapterListObserver = new Observer<MsgLiveData.MessageState<ArrayList<ChapterItem>>>() {
                        @Override
                        public void onChanged(MsgLiveData.MessageState<ArrayList<ChapterItem>> arrayListMessageState) {
                            if (arrayListMessageState != null && arrayListMessageState.status == 1 && arrayListMessageState.payload != null) {
                                chapterListLiveData.postValue(arrayListMessageState.payload);
                                chapterIndexLiveData.postValue(bookSource.getCurrentCatalogIndex());
                            }
                        }
                    };
                    chapterListData.observeForever(chapterListObserver);
                }

                ArrayList<ChapterItem> chapterList = bookSource.getChapterList(false, chapterListData);
                if (chapterList != null) {
                    LOG.D("tts_catalog", String.format("initScreenData:%d", chapterList.size()));
                    chapterListLiveData.postValue(chapterList);
                    chapterIndexLiveData.postValue(bookSource.getCurrentCatalogIndex());
                }
            }
        });
        loadRecommendations();
        refreshBuyState();
        loadChapterInfo();

        if (isViewAttached()) {
            getView().updateFeeButton();
            getView().updateSeekEnabled();
        }
    }

    /**
     * The fragment is handed to FragmentPresenter, which provides getView().
     */
    public TtsPlayerPresenter(TTSPlayerFragment fragment) {
        super(fragment);
    }

    /**
     * With a running global manager, the update dialog is shown only when a plugin download task
     * exists, the stored version is below the newest and the checker reports an update; otherwise
     * playback starts. Example: stored 1.0, newest 1.2 and a task present gives the dialog. Once
     * onInstall has stored 1.2, playback starts instead.
     */
    public void ensurePlayerSession() {
        if (TtsManager.getInstance() != null) {
            pluginInstalled = checkPluginInstalled();
            String downloadPath = FileDownloadConfig.getDownloadFullPath("plugin_tts");
            FileDownload fileDownload = FileDownloadManager.getInstance()
                    .getTask(downloadPath);
            float spVer = SPHelperTemp.getInstance().getFloat(
                    "tts_plug_version", 0.0F);
            PluginChecker pluginChecker =
                    new PluginChecker("plugin_tts");
            double newestVersion = PluginUtil.getPluginNewestVersion(
                    "plugin_tts");
            boolean hasPendingDownload = fileDownload != null;
            boolean outdated = spVer < newestVersion;
            boolean needUpdate = pluginChecker.hasUpdate(newestVersion);
            if (hasPendingDownload && outdated && needUpdate) {
                if (session != null && session.ttsPlayer != null) {
                    session.ttsPlayer.showUpdateDialog(pluginLoadCallback);
                }
            } else {
                startPlayWithCallback(pluginLoadCallback);
            }
            return;
        }
        // Without a global manager, a new one is built from the stored bean, or from the current
        // bean if none is stored. observeMsgData(true) then opens the book and starts playback
        // once the open succeeds.
        TtsManager controller = new TtsManager();
        session = controller;
        session.addInstance(controller);
        TTSSaveBean tempSaveBean = TtsUtils.getSavedBean();
        if (tempSaveBean == null) {
            tempSaveBean = saveBean;
        }
        boolean restored = session.restoreBean(tempSaveBean, session);
        if (!restored) {
            PluginRely.showToast(R.string.str_tts_failed);
            if (isViewAttached()) {
                getView().finish();
            }
            return;
        }
        observeMsgData(true);
    }

    /**
     * Attaches only for serialized EPUB books, keyed by the book ID as a string. The chapter is
     * shifted down by one, as in getDownloadListener.
     */
    public void observeDownloadProgress() {
        if (bookSource == null) {
            return;
        }
        BookItem book = bookSource.getBookItem();
        if (book.mType == CONSTANT.BOOKTYPE_SERIALIZED_EPUB) {
            OnlineDownloadManager.getInstance().attachListener(book.mBookID + "",
                    new ChapPackDownloadTask.ProgressListener() {
                        @Override
                        public void onEventProgress(
                                ChapPackDownloadTask.ChapPackProgress cbBean, boolean isComplete) {
                            onDownloadProgress(isComplete, cbBean.endIndex, cbBean.startIndex,
                                    cbBean.currentChapter - 1);
                        }
                    });
        }
    }

    /**
     * Runs on the current activity's UI thread and does nothing when there is no current activity.
     * A complete download shows a toast and the plain download label. Otherwise the percent text
     * is shown, and the chapter value is posted to progressLiveData.
     */
    public void onDownloadProgress(boolean isComplete, int endIndex, int startIndex,
                                    int currentChapter) {
        if (APP.getCurrActivity() != null) {
            APP.getCurrActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isComplete) {
                        APP.showToast(R.string.chap_download_success);
                        showMessage(APP.getString(R.string.download));
                    } else {
                        showMessage(formatPercent(endIndex,
                                startIndex,
                                currentChapter));
                    }
                    progressLiveData.postValue(currentChapter);
                }
            });
        }
    }

    /**
     * Both counts are measured from startIndex. Example: start 10, end 30, current 15 passes a
     * span of 20 and 5 done to StringUtil.percent, then appends a percent sign.
     */
    private String formatPercent(int endIndex, int startIndex, int currentChapter) {
        return StringUtil.percent(endIndex - startIndex, currentChapter - startIndex) + "%";
    }

    public void showMessage(String message) {
        if (getView() == null) {
            return;
        }
        getView().setDownloadText(message);
    }

    /**
     * False while restorePlayback has not set bookSource and engineCore. After that it is true
     * when the bean forbids TTS or the book is not in TXT format.
     */
    public boolean isTtsForbidden() {
        return bookSource != null && engineCore != null && (forbidTts || !bookSource.isTxtFormat());
    }

    public boolean isPluginInstalled() {
        return pluginInstalled;
    }

    /**
     * Asks PluginChecker with version 0.0 and false.
     */
    private boolean checkPluginInstalled() {
        PluginChecker checker = new PluginChecker("plugin_tts");
        return checker.isInstall(0.0, false);
    }

    /**
     * Reads the global manager, not this presenter's session. It is true once the global player
     * reports its plugin as initialized.
     */
    public boolean isSessionActive() {
        return TtsManager.getInstance() != null && TtsManager.getInstance().ttsPlayer != null
                && TtsManager.getInstance().ttsPlayer.isPluginInitialized();
    }

    /**
     * An empty address is ignored.
     */
    public void openActivityOrFragment(String address) {
        if (!isViewAttached()) {
            return;
        }
        if (!TextUtils.isEmpty(address)) {
            PluginRely.startActivityOrFragment(getView().getActivity(), address, null);
        }
    }

    public void showInitProgress() {
        if (session != null && session.ttsPlayer != null) {
            session.ttsPlayer.showInitProgress();
        }
    }

    /**
     * Applies only when the screen was opened from the TXT browser for the same file. The result
     * hands back the session's position key.
     */
    public void setResultWithPosition() {
        if (APP.getCurrActivity() != null && session != null && session.bookState != null) {
            if (isFromTxtBrowser()) {
                Intent intent = new Intent();
                String currentPositionKey = session.bookState.getPositionKeyOrDefault();
                intent.putExtra(CLOSE_WITH_POSITION_KEY, currentPositionKey);
                if (getView() != null) {
                    getView().setResult(Activity.RESULT_OK, intent);
                }
            }
        }
    }

    /**
     * Requires openScreen to end with the TXT browser activity name and bookPath to equal the file
     * of the current book item.
     */
    private boolean isFromTxtBrowser() {
        return !TextUtils.isEmpty(openScreen) && openScreen.endsWith("Activity_BookBrowser_TXT") && bookSource != null && bookSource.getBookItem() != null && bookPath.equals(bookSource.getBookItem().mFile);
    }

    /**
     * If TTS is allowed but no session is active, the player is set up and nothing else happens.
     * Otherwise, when TTS is forbidden or a session is active, the user must be logged in and then
     * the purchase flow starts.
     */
    public void onPlayClick() {
        if (!isTtsForbidden() && !isSessionActive()) {
            ensurePlayerSession();
            return;
        }
        if (!PluginRely.isLoginSuccess()) {
            PluginRely.login(getView().getActivity(), null);
            return;
        }
        if (isViewAttached()) {
            buyBook();
        }
    }

    /**
     * Does nothing when the requested index equals the displayed one and the global player is
     * already playing. Otherwise it speaks from the session's catalog position for that index.
     */
    public void playChapter(int index) {
        if (isTtsForbidden()) {
            APP.showToast(R.string.book_forbiden_tts);
            return;
        }
        if (!isSessionActive()) {
            ensurePlayerSession();
            return;
        }
        if (!isViewAttached()) {
            return;
        }
        if (chapterIndexLiveData != null && chapterIndexLiveData.getValue() != null
                && chapterIndexLiveData.getValue() == index
                && TtsManager.getInstance().ttsPlayer.isInStatus(TTSStatus.Play)) {
            return;
        }

        if (session != null && session.ttsSession != null && session.ttsPlayer != null) {
            String destination = session.ttsSession.getCatalogPosition(index);
            session.ttsPlayer.speak(destination);
        }
    }

    /**
     * Opened from the TXT browser: returns the position key and closes. Otherwise an existing file
     * is opened from the shelf at the current key, starting from the beginning when the book is
     * not in the bookshelf. A deleted file only shows a toast.
     */
    public void openBookOrBrowser() {
        if (APP.getCurrActivity() == null) {
            return;
        }
        if (!isViewAttached()) {
            return;
        }
        if (bookSource == null) {
            return;
        }
        if (isFromTxtBrowser()) {
            Intent intent = new Intent();
            String currentPositionKey = session.bookState.getPositionKeyOrDefault();
            intent.putExtra(CLOSE_WITH_POSITION_KEY, currentPositionKey);
            getView().setResult(Activity.RESULT_OK, intent);
            getView().finish();
        } else {
            if (FILE.isExist(bookSource.getBookItem().mFile)) {
                String currentKey = session.bookState.getPositionKeyOrDefault();
                boolean isFromBeginning = !isInBookshelf(bookSource);
                BookBrowserLauncher.openTxtBookFromShelf(APP.getCurrActivity(), bookSource.getBookItem().mFile, currentKey, isFromBeginning);
            } else {
                APP.showToast("文件已被删除，请点击下方加入书架后重试");
            }
        }
    }

    /**
     * Type 1 reads the O name and type 0 the L name. When the matching configured voice equals the
     * literal ##_##_## and the player lists voices of that kind, the first listed name wins;
     * example: online names A and B give A. An empty result, or forbidden TTS, falls back to a
     * fixed label.
     */
    private String getVoiceName(int type) {
        String voiceName = type == 1 ? ConfigMgr.getInstance().getReadConfig().mTTSNameO : ConfigMgr.getInstance().getReadConfig().mTTSNameL;

        if (getPlayer() != null) {
            if (type == 1 && "##_##_##".equals(ConfigMgr.getInstance().getReadConfig().mTTSVoiceO) && !TtsUtils.isEmptyArray(getPlayer().getOnlineVoiceNames())) {
                voiceName = getPlayer().getOnlineVoiceNames()[0];
            } else if (type != 1 && "##_##_##".equals(ConfigMgr.getInstance().getReadConfig().mTTSVoiceL) && !TtsUtils.isEmptyArray(getPlayer().getLocalVoiceNames())) {
                voiceName = getPlayer().getLocalVoiceNames()[0];
            }
        }

        if (TextUtils.isEmpty(voiceName) || forbidTts) {
            voiceName = "机器朗读";
        }
        return voiceName;
    }

    /**
     * Null when there is no session or no player. Callers such as updateVoicePlay dereference it
     * directly.
     */
    public TtsManager2 getPlayer() {
        if (session != null && session.ttsPlayer != null) {
            return session.ttsPlayer;
        }
        return null;
    }

    /**
     * Seeks forward from positionCache.size by charsToPages(15000). A lastIndex of 0 means there
     * is nothing to seek, and seekToPosition clamps the target to lastIndex.
     */
    public void fastForward() {
        if (isTtsForbidden()) {
            APP.showToast(R.string.book_forbiden_tts);
            return;
        }
        if (!isSessionActive()) {
            ensurePlayerSession();
            return;
        }
        if (!isViewAttached()) {
            return;
        }
        if (session == null || session.bookState == null || session.bookState.positionCache == null) {
            return;
        }
        TtsSession cache = session.bookState;
        if (cache.positionCache.lastIndex == 0) {
            return;
        }
        int newPosition = cache.positionCache.size + TtsUtils.charsToPages(15000);
        seekToPosition(cache, newPosition);
    }

    /**
     * The last-chapter check compares the book state's catalog index with chapterCount - 1. A null
     * next position is ignored silently.
     */
    public void playNextChapter() {
        if (isTtsForbidden()) {
            APP.showToast(R.string.book_forbiden_tts);
            return;
        }
        if (!isSessionActive()) {
            ensurePlayerSession();
            return;
        }
        if (!isViewAttached()) {
            return;
        }
        if (session == null || session.bookState == null || session.ttsSession == null || session.ttsPlayer == null) {
            return;
        }
        int chapterCount = bookSource.getChapterCount();
        if (session.bookState.getCatalogIndex() == chapterCount - 1) {
            APP.showToast(R.string.tts_already_is_last_chapter);
            return;
        }
        String destination = session.ttsSession.getNextChapterPosition();
        if (destination == null) {
            return;
        }
        session.ttsPlayer.speak(destination);
    }

    /**
     * Same gating as playNextChapter. At catalog index 0 it shows the first-chapter toast and does
     * not move.
     */
    public void playPreviousChapter() {
        if (isTtsForbidden()) {
            APP.showToast(R.string.book_forbiden_tts);
            return;
        }
        if (!isSessionActive()) {
            ensurePlayerSession();
            return;
        }
        if (!isViewAttached()) {
            return;
        }
        if (session == null || session.bookState == null || session.ttsSession == null || session.ttsPlayer == null) {
            return;
        }
        if (session.bookState.getCatalogIndex() == 0) {
            APP.showToast(R.string.tts_already_is_first_chapter);
            return;
        }
        String destination = session.ttsSession.getPrevChapterPosition();
        if (destination == null) {
            return;
        }

        session.ttsPlayer.speak(destination);
    }

    /**
     * Seeks back by charsToPages(-15000) from positionCache.size. seekToPosition clamps the result
     * at 0.
     */
    public void rewind() {
        if (isTtsForbidden()) {
            APP.showToast(R.string.book_forbiden_tts);
            return;
        }
        if (!isSessionActive()) {
            ensurePlayerSession();
            return;
        }
        if (!isViewAttached()) {
            return;
        }
        if (session == null || session.bookState == null || session.bookState.positionCache == null) {
            return;
        }
        TtsSession cache = session.bookState;
        if (cache.positionCache.lastIndex == 0) {
            return;
        }
        int newPosition = cache.positionCache.size + TtsUtils.charsToPages(-15000);
        seekToPosition(cache, newPosition);
    }

    /**
     * Maps a fraction onto the cache. Example: 0.25 with lastIndex 400 gives position 100. Unlike
     * the other controls, it does not check whether TTS is forbidden.
     */
    public void seekToProgress(float percent) {
        if (!isViewAttached()) {
            return;
        }
        if (!isSessionActive()) {
            return;
        }
        if (session == null || session.bookState == null || session.bookState.positionCache == null) {
            return;
        }
        TtsSession cache = session.bookState;
        if (cache.positionCache.lastIndex == 0) {
            return;
        }
        int newPosition = Math.round(percent * cache.positionCache.lastIndex);
        seekToPosition(cache, newPosition);
    }

    /**
     * Returns true only when a pause was actually sent to the player.
     */
    public boolean pauseTts() {
        if (isTtsForbidden()) {
            APP.showToast(R.string.book_forbiden_tts);
            return false;
        }
        if (session == null || session.ttsPlayer == null) {
            return false;
        }
        session.ttsPlayer.pausePlayer();
        return true;
    }

    /**
     * With no player yet, it speaks from the saved position key and returns false. Otherwise it
     * pauses VoicePlayer, resumes TTS and returns true; it does not pause.
     */
    public boolean togglePlayback() {
        if (isTtsForbidden()) {
            APP.showToast(R.string.book_forbiden_tts);
            return false;
        }
        if (!isSessionActive()) {
            ensurePlayerSession();
            return false;
        }
        if (session == null || session.ttsPlayer == null) {
            return false;
        }
        if (!session.ttsPlayer.hasPlayer()) {
            session.ttsPlayer.speak(session.bookState.getPositionKeyOrDefault());
            return false;
        }
        VoicePlayer.getInstance().pause();
        session.ttsPlayer.resumePlayer();
        return true;
    }

    /**
     * Clamps the target into 0..lastIndex, then scans entries in iteration order for the last one
     * whose start offset (second) is not past the target. This relies on the entries being ordered
     * by ascending offset. Example: starts 0, 120 and 300 with target 250 pick 120, giving offset
     * 130, capped at the content length minus one.
     */
    private void seekToPosition(TtsSession ttsSession, int newPosition) {
        ttsSession.positionCache.size = Math.min(Math.max(0, newPosition), ttsSession.positionCache.lastIndex);
        Map.Entry<Integer, Pair<JNIPositionContent, Integer>> targetEntry = null;
        for (Map.Entry<Integer, Pair<JNIPositionContent, Integer>> current : ttsSession.positionCache.positions.entrySet()) {
            if (current.getValue().second > ttsSession.positionCache.size) {
                break;
            }
            targetEntry = current;
        }
        if (targetEntry == null) {
            return;
        }
        core coreEngine = session.ttsSession.getEngine();
        int relativeOffset = ttsSession.positionCache.size - targetEntry.getValue().second;
        int normalizedOffset = Math.min(Math.max(0, relativeOffset), targetEntry.getValue().first.content.length() - 1);
        // The new position in milliseconds is stored as the cache version and sent to the fragment
        // with firstIndex as the total. If the view is gone, the method returns before anything is
        // spoken.
        int positionValueInMillis = TtsUtils.pagesToMillis(ttsSession.positionCache.size);
        ttsSession.positionCache.version = positionValueInMillis;
        final TTSPlayerFragment frontEnd = getView();
        if (frontEnd == null) {
            return;
        }
        int totalTime = ttsSession.positionCache.firstIndex;
        frontEnd.onProgressChanged(positionValueInMillis, totalTime);
        // The entry's start plus the local offset is converted into an engine position key. A null
        // key stops here; otherwise the key is saved, spoken and persisted through saveCurrent.
        String convertedOffset = coreEngine.convertPosition(targetEntry.getValue().first.posStart, normalizedOffset);
        if (convertedOffset == null) {
            return;
        }
        ttsSession.setPositionKey(convertedOffset);
        session.ttsPlayer.speak(convertedOffset);
        TtsManager.saveCurrent();
    }

    /**
     * Uses the same gating as the other controls: detached view, forbidden TTS, then an inactive
     * session.
     */
    public void showSpeedSettings() {
        if (!isViewAttached()) {
            return;
        }
        if (isTtsForbidden()) {
            APP.showToast(R.string.book_forbiden_tts);
            return;
        }
        if (!isSessionActive()) {
            ensurePlayerSession();
            return;
        }
        // Called from the voice pill of the player header: it opens the voice list.
        getView().showVoiceWindow();
    }

    /**
     * Pauses without any forbidden or session checks. It is a no-op when there is no player.
     */
    public void suspendPlayback() {
        if (session != null && session.ttsPlayer != null) {
            session.ttsPlayer.pausePlayer();
        }
    }

    /**
     * Removes both observeForever observers and detaches this presenter from the player. The
     * player and session are released only when this session is not the global manager, so the
     * global one keeps running. pluginReady is reset in every case once a session exists.
     */
    public void releaseSession() {
        if (session == null) {
            return;
        }
        if (chapterListData != null && chapterListObserver != null) {
            chapterListData.removeObserver(chapterListObserver);
        }
        if (msgLiveData != null && msgObserver != null) {
            msgLiveData.removeObserver(msgObserver);
        }
        if (session.ttsPlayer != null) {
            session.ttsPlayer.setListener(null);
            session.ttsPlayer.registerListener(this, null);
        }
        if (session != TtsManager.getInstance() && session != null && session.ttsPlayer != null && session.ttsSession != null) {
            session.ttsPlayer.release();
            session.ttsSession.release();
            session = null;
        }
        pluginReady = false;
    }

    /**
     * Builds a fresh VoicePlay from the bean and book and turns a null chapter name into an empty
     * string. It sets forbidTts, which isTtsForbidden and getVoiceName read later. It needs
     * getPlayer() to be non-null.
     */
    public void updateVoicePlay(BookSession bookSource, TTSSaveBean bean) {
        if (bean == null || bookSource == null) {
            return;
        }

        TTSPlayPage.VoicePlay voicePlay = new TTSPlayPage.VoicePlay();
        voicePlay.bookId = String.valueOf(bean.getBookID());
        voicePlay.bookName = bookSource.getBookItem().mName;
        voicePlay.bookCoverUrl = bean.getBookCoverPath();
        voicePlay.chapterName = bean.getCurChapterName();
        if (voicePlay.chapterName == null) {
            voicePlay.chapterName = "";
        }
        voicePlay.isInBookShelf = isInBookshelf(bookSource);
        forbidTts = voicePlay.isForbidTTS = bean.isForbid();
        if (getPlayer().pendingExtra != null) {
            voicePlay.voiceName = getPlayer().pendingExtra;
        } else {
            voicePlay.voiceName = getVoiceName(ConfigMgr.getInstance().getReadConfig().mTTSMode == 0 ? 0 : 1);
        }
        voicePlayLiveData.setValue(voicePlay);
        chapterNameLiveData.setValue(voicePlay.chapterName);
    }

    /**
     * Only marks player initialization as in progress and does not restart playback.
     */
    public void resumePlayback() {
        if (session != null && session.ttsPlayer != null) {
            session.ttsPlayer.markInitInProgress();
        }
    }

    /**
     * The stored sp_tts_isaddshelf value has the form id-flag, as written by addToBookShelf. For a
     * matching ID the result is true only when the flag is false and the book is on the shelf.
     * Example: 123-false with book 123 on the shelf gives true, and 123-true gives false. Other
     * IDs fall back to the shelf check.
     */
    public boolean isInBookshelf(BookSession bookSource) {
        if (bookSource == null) {
            return false;
        }
        String isAddShelf = SPHelperTemp.getInstance().getString("sp_tts_isaddshelf",
                null);
        boolean isBookShelf = PluginRely.isExistInBookshelf(
                bookSource.getBookItem().mFile,
                String.valueOf(
                        bookSource.getBookItem().mBookID));
        if (TextUtils.isEmpty(isAddShelf)) {
            return isBookShelf;
        }
        String[] split = isAddShelf.split("-");
        if (String.valueOf(bookSource.getBookItem().mBookID).equals(split[0])) {
            if (!Boolean.parseBoolean(split[1]) && isBookShelf) {
                return true;
            }
            return false;
        }
        return isBookShelf;
    }

    /**
     * Saves the speed to the read config first, then applies it to the player. A bound session is
     * required.
     */
    public void setSpeed(int progress) {
        ConfigMgr.getInstance().getReadConfig()
                .changeTTSSpeedTo(progress);
        session.ttsPlayer.setSpeed(progress);
    }

    /**
     * A positive book ID is added to the shelf by ID; otherwise the local item is inserted into
     * the database. Afterwards id-false is recorded, for example 0-false for a local book, which
     * isInBookshelf reads.
     */
    public boolean addToBookShelf() {
        if (bookSource == null) {
            return false;
        }
        if (!isViewAttached()) {
            return false;
        }

        if (NetworkTools.isUnknownDevice()) {
            APP.showToast(getView().getContext().getResources().getString(R.string.network_general_error));
            return false;
        }

        if(bookSource.getBookItem().mBookID > 0){
            PluginRely.addToBookShelf(bookSource.getBookItem().mBookID);
        }else{
            DBAdapter.getInstance().insertBook(bookSource.getBookItem());
        }
        SPHelperTemp.getInstance().setString("sp_tts_isaddshelf",
                bookSource.getBookItem().mBookID + "-" + false);
        return true;
    }

    /**
     * Shows the related listen count when it arrives. Errors are ignored.
     */
    public void loadChapterInfo() {
        ttsRepository.queryRelatedListenInfo(saveBean.getBookID(), new RequestCallback<Integer>() {
            @Override
            public void onSuccess(Integer data) {
                if (isViewAttached()) {
                    getView().updateManRead(data);
                }
            }

            @Override
            public void onError(int code, String message) {

            }
        });
    }

    /**
     * Adds the similar-books block to the fragment when data arrives and the view is still
     * attached. Errors are ignored.
     */
    public void loadRecommendations() {
        ttsRepository.loadSimilarBooks(String.valueOf(saveBean.getBookID()), new RequestCallback<TTSPlayPage.RecommendBean>() {

            @Override
            public void onSuccess(TTSPlayPage.RecommendBean data) {
                if (!isViewAttached()) {
                    return;
                }
                if (data != null && getView() != null) {
                    getView().addHolderBean(data);
                }
            }

            @Override
            public void onError(int code, String message) {

            }
        });
    }

    /**
     * A locally known asset short-circuits the network query with 2. Otherwise the query result,
     * or -1 on error, goes to buyResultLiveData.
     */
    public void refreshBuyState() {
        if (getView() == null) {
            return;
        }
        if (bookSource == null || bookSource.getBookItem() == null) {
            return;
        }
        if (RefundManager.hasAsset(bookSource.getBookItem().mBookID)) {
            buyResultLiveData.setValue(2);
            return;
        }
        ttsRepository.queryAssetStatus(bookSource.getBookItem().mBookID, new RequestCallback<Integer>() {
            @Override
            public void onError(int code, String desc) {
                buyResultLiveData.setValue(-1);
            }

            @Override
            public void onSuccess(Integer data) {
                buyResultLiveData.setValue(data);
            }
        });
    }

    /**
     * Same short-circuit as refreshBuyState, plus a toast. The network result -1 opens the fee
     * screen, 1 or 2 shows the already-bought toast and 0 the free toast; every result is stored.
     */
    public void buyBook() {
        if (getView() == null) {
            return;
        }
        if (bookSource == null || bookSource.getBookItem() == null) {
            return;
        }
        if (RefundManager.hasAsset(bookSource.getBookItem().mBookID)) {
            buyResultLiveData.setValue(2);
            APP.showToast(R.string.tips_already_buy_book);
            return;
        }
        PluginRely.showProgressDialog(APP.getString(R.string.common_loadind_desc));
        ttsRepository.queryAssetStatus(bookSource.getBookItem().mBookID, new RequestCallback<Integer>() {
            @Override
            public void onError(int code, String desc) {
                PluginRely.hideProgressDialog();
                // Login errors are left to NetHelper. Other errors show their description when it
                // is not empty.
                if (!NetHelper.handleLogin(code)) {
                    if (!TextUtils.isEmpty(desc)) {
                        APP.showToast(desc);
                    }
                }
            }

            @Override
            public void onSuccess(Integer data) {
                PluginRely.hideProgressDialog();
                if (data == -1) {
                    // buy
                    if (isViewAttached()) {
                        getView().openFeeActivity();
                    }
                } else if (data == 2 || data == 1) {
                    APP.showToast(R.string.tips_already_buy_book);
                } else if (data == 0) {
                    APP.showToast(R.string.tips_buy_free);
                }
                buyResultLiveData.setValue(data);
            }
        });
    }

    /**
     * Only for ZyEpubBook sources, and not while either download step task exists for the book.
     * The scan walks forward from the current chapter to the first missing catalog entry and adds
     * one. Example: current 5 with chapter 7 missing gives start 8; with none missing the start is
     * chapterCount + 1.
     */
    public void buyRemainingChapters() {
        if (PluginRely.isNetInvalid()) {
            APP.showToast(R.string.network_general_error);
            return;
        }

        if (bookSource == null) {
            return;
        }
        BookItem book = bookSource.getBookItem();

        if (!(bookSource instanceof ZyEpubBook)) {
            return;
        }

        String bookId = book.mBookID + "";
        boolean bDownloading = ConfigManager.getInstance().hasTask(ValviVioUtils.getTaskIdStep1(bookId));
        if (!bDownloading) {
            bDownloading = ConfigManager.getInstance().hasTask(ValviVioUtils.getTaskIdStep2(bookId));
        }
        if (bDownloading) {
            APP.showToast(R.string.chap_download_ing);
            return;
        }
        int startIndex = bookSource.getCurrentChapterIndex();
        ZyEpubBook bookHelper = (ZyEpubBook) bookSource;
        while (startIndex < bookSource.getChapterCount()) {
            if (bookHelper.isCatalogMissing(startIndex)) {
                break;
            }
            startIndex++;
        }

        startIndex++;

        ChapPackFeeInfo info = new ChapPackFeeInfo();
        info.bookId = book.mBookID;
        info.bookName = book.mName;
        info.startIndex = startIndex;
        String urlStr = buildDownloadUrl(info.bookId);
        OnlineDownloadManager.getInstance().dispatchChapPackDownload(1, urlStr, info, getPackAcceptListener(), getDownloadListener());
    }

    /**
     * Starts the player, then tells the book state's listener about Play directly instead of
     * waiting for the player to report it.
     */
    public void startPlayWithCallback(PluginInstallCallback callback) {
        if (session != null && session.ttsPlayer != null) {
            session.ttsPlayer.startPlayer(callback);
            if (session != null && session.bookState != null) {
                TtsEventListener eventListener = session.bookState.listener;
                if (eventListener != null) {
                    eventListener.onStatusChanged(TTSStatus.Play);
                }
            }
        }
    }

    /**
     * Only for serialized EPUB books and ChapPackFeeInfo payloads. A start after the end shows a
     * failure toast, and the fee screen opens only when the catalog count is positive and the
     * start does not exceed it.
     */
    private void onChapPackFee(Message msg) {
        if (!isChapPackBook()) {
            return;
        }
        if (!(msg.obj instanceof ChapPackFeeInfo)) {
            return;
        }
        ChapPackFeeInfo info = (ChapPackFeeInfo) msg.obj;
        if (info.startIndex > info.endIndex) {
            APP.showToast(APP.getResources().getString(R.string.chap_download_buy_fail));
            int count = session.ttsSession.engine.getCatalogCount();
            if (count <= 0) {
                return;
            }
            if (info.startIndex > count) {
                return;
            }
            if (isViewAttached()) {
                getView().openFeeActivity();
            }
            return;
        }
        // A true result from isAlreadyDownloaded opens the fee screen. Otherwise the chapter pack
        // is dispatched with an empty URL.
        boolean missingFound = isAlreadyDownloaded(info);
        if (missingFound) {
            if (isViewAttached()) {
                getView().openFeeActivity();
            }
            return;
        }
        OnlineDownloadManager.getInstance().dispatchChapPackDownload(1, "",
                info, getPackAcceptListener(), getDownloadListener());
    }

    private boolean isChapPackBook() {
        return bookSource != null && bookSource.getBookItem() != null && bookSource.getBookItem().mType == CONSTANT.BOOKTYPE_SERIALIZED_EPUB;
    }

    /**
     * Converts the chapter of each progress event down by one before passing it to
     * onDownloadProgress.
     */
    public ChapPackDownloadTask.ProgressListener getDownloadListener() {
        if (downloadProgressListener == null) {
            downloadProgressListener = new ChapPackDownloadTask.ProgressListener() {
                @Override
                public void onEventProgress(ChapPackDownloadTask.ChapPackProgress cbBean, boolean isComplete) {
                    onDownloadProgress(isComplete, cbBean.endIndex, cbBean.startIndex, cbBean.currentChapter - 1);
                }
            };
        }
        return downloadProgressListener;
    }

    /**
     * Only failures are handled: the progress dialog is hidden and a toast is shown.
     */
    public DownloadCallback getPackAcceptListener() {
        if (packAcceptCallback == null) {
            packAcceptCallback = new DownloadCallback() {
                @Override
                public void update(CallbackTask task, boolean isSuc, Object obj) {
                    if (!isSuc) {
                        APP.hideProgressDialog();
                        APP.showToast(APP.getString(R.string.pack_accept_fail));
                    }
                }
            };
        }
        return packAcceptCallback;
    }

    /**
     * Parses assetInfo as comma-separated start-end ranges. Ranges ending before startIndex are
     * skipped, and starts are raised to startIndex. Each number n is checked as catalog n - 1. The
     * flag is inverted at the end, so the method returns true when no owned chapter is missing.
     * Example: 1-10 from 5 with all present gives true. Empty info gives false, and a parse error
     * returns the flag as it stood.
     */
    private boolean isAlreadyDownloaded(ChapPackFeeInfo cbBean) {
         boolean missingFound = false;
        try {
            String assetInfo = cbBean.assetInfo;
            if (!StringUtil.isEmpty(assetInfo)) {
                String[] ranges = cbBean.assetInfo.split(",");
                for (String range : ranges) {
                    String[] startEnd = range.split("-");
                    if (startEnd.length != 2) {
                        continue;
                    }
                    int endIndex = Integer.parseInt(startEnd[1].trim());
                    if (endIndex < cbBean.startIndex) {
                        continue;
                    }
                    int start = Integer.parseInt(startEnd[0].trim());
                    if (start > endIndex) {
                        continue;
                    }
                    if (start <= cbBean.startIndex) {
                        start = cbBean.startIndex;
                    }
                    while (start <= endIndex) {
                        if (((ZyEpubBook) bookSource).isCatalogMissing(start - 1)) {
                            missingFound = true;
                            break;
                        }
                        start++;
                    }
                    if (missingFound) {
                        break;
                    }
                }
                missingFound = !missingFound;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return missingFound;
    }

    /**
     * Starts from the key-download base plus the book ID and appends the common parameters. Then
     * it adds the signed usr and bookId parameters after ? or &, depending on whether the base
     * already contains a question mark.
     */
    public String buildDownloadUrl(int bookId) {
        String base = URL.URL_EBK3_KEY_DOWNLOAD + bookId;
        base = URL.appendURLParam(base);
        Map<String, String> params = new HashMap<>();
        params.put("bookId", String.valueOf(bookId));
        final String username = PluginRely.getUserName();
        if (!TextUtils.isEmpty(username)) {
            params.put("usr", username);
        }
        PluginRely.addSignParam(params);
        String paramStr = PluginRely.getUrledParamStr(params,
                "usr",
                "bookId");
        if (!TextUtils.isEmpty(base)) {
            if (base.contains("?")) {
                base = base + "&" + paramStr;
            } else {
                base = base + "?" + paramStr;
            }
        }
        return base;
    }

    /**
     * Buy action of the screen, which starts the remaining-chapters download.
     */
    public void onBuyClick() {
        buyRemainingChapters();
    }

    /**
     * Marks the chapter being listened to in the chapter list and scrolls to it.
     */
    public void locateCurrentChapter() {
        if (bookSource != null) {
            chapterIndexLiveData.setValue(bookSource.getCurrentCatalogIndex());
        }
    }

    /**
     * The plugin was installed and listening starts: the voice choice and the seek bar follow.
     */
    public void refreshAfterInstall() {
        refreshPlayerUi();
        if (isViewAttached()) {
            getView().updateSeekEnabled();
        }
    }

    /**
     * Handler that handleMessage forwards player messages to. It is null while no session or TTS
     * session exists.
     */
    public Handler getPlayerHandler() {
        if (session != null && session.ttsSession != null) {
            return session.ttsSession.getHandler();
        }
        return null;
    }

    /**
     * Shows the new-voice guide at most once: the preference flag is set before the delayed post,
     * so a run that bails out is not retried. It skips when another activity is current or this
     * one is finishing, and rechecks both after 100 ms.
     */
    private void showGuide() {
        if (getView() == null) {
            return;
        }
        View anchor = getView().getVoiceView();
        if (getView() == null || getView().getActivity() == null || getView().getActivity().isFinishing()) {
            return;
        }

        if (IreaderApplication.getInstance().getHandler() == null) {
            return;
        }

        if (APP.getCurrActivity() != null
                && APP.getCurrActivity() != getView().getActivity()) {
            return;
        }

        if (SPHelperTemp.getInstance().getBoolean("sp_tts_guide_new_voice",
                false)) {
            return;
        }

        SPHelperTemp.getInstance().setBoolean("sp_tts_guide_new_voice",
                true);
        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getView() == null || getView().getActivity() == null || getView().getActivity().isFinishing()) {
                    return;
                }
                if (APP.getCurrActivity() != null
                        && APP.getCurrActivity() != getView().getActivity()) {
                    return;
                }
                if (anchor.getParent() != null && anchor.getVisibility() == View.VISIBLE) {
                    int[] location = new int[2];
                    anchor.getLocationOnScreen(location);
                    int parentWidth = APP.getResources().getDimensionPixelSize(R.dimen.guide_voice_width);
                    // Centers a popup of guide_voice_width over the anchor. If that goes past the
                    // left edge, the popup aligns to the anchor instead, with the arrow at half
                    // the anchor width. Example: x 20, width 60, popup 200 gives -50, so left
                    // becomes 20 and arrowRight 30.
                    int parentLeft = location[0] - ((parentWidth - anchor.getWidth()) / 2);
                    int arrowRight = 0;
                    if (parentLeft < 0) {
                        parentLeft = location[0];
                        arrowRight = anchor.getWidth() / 2;
                    }
                    GuidePopup.getInstance().showNewVoiceGuide(getView().getActivity(),
                            getView().getActivity().getWindow().getDecorView(),
                            parentLeft,
                            location[1],
                            arrowRight);
                }
            }
        }, 100L);

    }
}
