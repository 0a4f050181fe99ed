/*
 * Coordinates one active text-to-speech reading session through static state: mInstance is the
 * active manager, and its bookState, ttsSession and ttsPlayer hold the book session, the engine
 * controller and the player. restoreBean builds those three from a saved bean. activate then
 * releases every other registered manager, saves and releases any previous active one, clears
 * files of a previously saved book that has no database record, and saves the new position. Most
 * static queries and commands go through getInstance and return false or null, or do nothing, when
 * no manager is active. Positions are persisted as TtsUtils saved beans and copied into the book's
 * database record by saveBean, and per-file listeners are kept in mCallbackMap.
 */
package tts2;

import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import app.bookshelf.LocalBook;
import app.reader.notes.BookSession;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.UICore;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.engine.JNIPositionContent;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.Plug.Tts.LoadDirction;
import com.torbedor.iReader.Plug.Tts.TTSStatus;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CODE;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Tts.bean.TTSSaveBean;
import com.torbedor.iReader.read.Tts.ui.fragment.TTSPlayerFragment;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import callback.CallbackTask;
import callback.DownloadCallback;

import app.valvivio.OnlineDownloadManager;

import app.observable.TtsUtils;

import app.page.PageRouter;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TtsManager {

    public static boolean isTtsSdkInstanceExist = false;
    /**
     * Listening stops at the end of the current chapter: the sleep timer's "end of chapter"
     * option is on. TtsManager2 clears it once that end is reached.
     */
    public static boolean sInitialized;
    /**
     * Set only by setPendingFile and read by isPendingFile, which compares it with equals, so a
     * null value never matches.
     */
    public static String mPendingFileName;
    /**
     * Listeners keyed by book file path; a second putCallback for the same path replaces the
     * first.
     */
    public static HashMap<String, TtsEventListener> mCallbackMap = new HashMap<>();
    public static TtsManager mInstance = null;
    /**
     * Managers registered through addInstance, without duplicates; releaseOthers walks it, and
     * removeInstance drops the released active manager from it.
     */
    public static CopyOnWriteArrayList<TtsManager> mInstanceList = new CopyOnWriteArrayList<>();
    public TtsController ttsSession = null;
    public TtsSession bookState = null;
    public TtsManager2 ttsPlayer = null;
    /**
     * Together with chapterIndex, records the book and chapter that handleHashFailure
     * re-downloaded; isPendingChapter matches against them and reset sets both to -1, while
     * chapterIndex starts at the int default 0 until then.
     */
    public int serializedBookId = -1;
    public int chapterIndex;

    /**
     * True only when a manager is active, its player is in Pause status, and fileName is non-empty
     * and equal to the mFile of the session book's item.
     */
    public static boolean isPausedFile(String fileName) {
        return getInstance() != null && getInstance().ttsPlayer.isInStatus(TTSStatus.Pause)
            && !TextUtils.isEmpty(fileName) && fileName.equals(getInstance().bookState.bookSource
            .getBookItem().mFile);
    }

    public static boolean hasSavedState() {
        return TtsUtils.getSavedBean() != null;
    }

    public static boolean isSpeaking() {
        return getInstance() != null && getInstance().ttsPlayer.isPlaying();
    }

    /**
     * Whether the active session's plugin player is loaded and initialised.
     */
    public static boolean isPluginLoaded() {
        return getInstance() != null && getInstance().ttsPlayer != null && getInstance().ttsPlayer.isPluginInitialized();
    }

    /**
     * A null path returns false, and a null pending name never equals a non-null path.
     */
    public static boolean isPendingFile(String mCurrentBookPath) {
        return mCurrentBookPath != null && mCurrentBookPath.equals(mPendingFileName);
    }

    /**
     * 是否在阅读页栈顶
     *
     * @return 是否在阅读页栈顶
     */
    public static boolean isBookBrowserTop() {
        // True only when the current activity is the TXT reader and its cover fragment manager has
        // a BookBrowserFragment on top.
        return APP.getCurrActivity() != null && APP.getCurrActivity() instanceof Activity_BookBrowser_TXT
            && ((ActivityBase) APP.getCurrActivity()).getCoverFragmentManager().getTopFragment() instanceof
            BookBrowserFragment;
    }

    public static boolean isPaused() {
        return getInstance() != null && getInstance().ttsPlayer.isInStatus(TTSStatus.Pause);
    }

    /**
     * Same check as isBookBrowserTop, but for any ActivityBase whose top fragment is the TTS
     * player fragment.
     */
    public static boolean isTtsPlayerTop() {
        return APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase
            && ((ActivityBase) APP.getCurrActivity()).getCoverFragmentManager().getTopFragment() instanceof
            TTSPlayerFragment;
    }

    public static boolean isPlaying() {
        return getInstance() != null && getInstance().ttsPlayer.isInStatus(TTSStatus.Play);
    }

    /**
     * Adds a TTS mark on the reader page for the content span at the saved position, doing nothing
     * without a UICore or a saved bean.
     */
    public static void markCurrentTtsPlay(UICore mUICore) {
        if (mUICore == null) return;
        TTSSaveBean saveBean = TtsUtils.getSavedBean();
        if (saveBean == null) {
            return;
        }
        LOG.E("tts_plug::pos", String.format("markCurtTTSPlay:%s", saveBean.getCurPositon()));
        core positionCore;
        // The active session's engine is preferred for position lookups and the passed UICore is
        // the fallback; the mark itself is always added through mUICore.
        if (getInstance() != null && getInstance().ttsSession != null && getInstance().ttsSession.engine !=
            null) {
            positionCore = getInstance().ttsSession.engine;
        } else {
            positionCore = mUICore;
        }
        ZLError zlError = new ZLError();
        String posPos = saveBean.getCurPositon();
        // The first lookup snaps the saved position to the start of the content span that holds
        // it, when the engine finds one.
        JNIPositionContent[] contents = positionCore.getTTSContent(saveBean.getCurPositon(), zlError);
        if (contents != null && contents.length > 0) {
            posPos = contents[0].posStart;
        }
        zlError = new ZLError();
        // One span is then fetched going next_here from that start; if none comes back, one is
        // fetched going pre from the raw saved position, and the method returns if both fail.
        contents = positionCore.getTTSContent(posPos, LoadDirction.next_here.ordinal(), 1, 1,
            false, zlError);
        if (contents == null || contents.length == 0) {
            contents = positionCore.getTTSContent(saveBean.getCurPositon(), LoadDirction.pre
                .ordinal(), 1, 1, false, zlError);
        }
        if (contents == null || contents.length == 0) {
            return;
        }
        JNIPositionContent jniPositionContent = contents[0];
        // The last flag is false only when the saved position is off the current page but the
        // span's end is on it; both other cases pass true.
        if (mUICore.isPositionInCurPage(saveBean.getCurPositon())) {
            mUICore.addTTSMark(jniPositionContent.posStart, jniPositionContent.posEnd, true);
        } else if (mUICore.isPositionInCurPage(jniPositionContent.posEnd)) {
            mUICore.addTTSMark(jniPositionContent.posStart, jniPositionContent.posEnd, false);
        } else {
            mUICore.addTTSMark(jniPositionContent.posStart, jniPositionContent.posEnd, true);
        }
    }

    /**
     * The engine's tip about listening on the page shown (its text), until hideTip.
     */
    public static Toast sTip;

    /**
     * The previous tip is always cancelled first, so at most one toast stays referenced; null or
     * empty text only hides it.
     */
    public static void showTip(String text) {
        hideTip();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        sTip = Toast.makeText(APP.getAppContext(), text, Toast.LENGTH_LONG);
        sTip.show();
    }

    public static void hideTip() {
        if (sTip != null) {
            sTip.cancel();
            sTip = null;
        }
    }

    /**
     * Pauses rather than stops the player, so resumeSpeaking can continue from the same place.
     */
    public static void stopSpeaking() {

        if (getInstance() != null && getInstance().ttsPlayer != null) {
            getInstance().ttsPlayer.pausePlayer();
        }
    }

    /**
     * The position is saved first because buildSaveBean reads chapter name and index from the
     * session engine, which is released right after; the static lock is reentrant, so activate and
     * releaseAll can call this while holding it.
     */
    public static synchronized void releaseInstance() {
        if (getInstance() == null) {
            return;
        }
        saveCurrent();
        getInstance().ttsPlayer.release();
        getInstance().ttsSession.release();
        mInstance.removeInstance(mInstance);
        mInstance = null;

        LOG.D("tts_log", String.format("releaseInstance"));
    }

    /**
     * Releases the player and session of every registered manager except the given one, but leaves
     * them in mInstanceList and does not touch mInstance.
     */
    public static void releaseOthers(TtsManager manager) {
        if (mInstanceList.size() > 0) {
            for (TtsManager tiManager : mInstanceList) {
                if (tiManager == manager) {
                    continue;
                }
                if (tiManager.ttsPlayer != null) {
                    tiManager.ttsPlayer.release();
                }
                if (tiManager.ttsSession != null) {
                    tiManager.ttsSession.release();
                }
            }
        }
    }

    /**
     * Closes the floating TTS window as well, but only when a manager is active; with none it does
     * nothing.
     */
    public static synchronized void releaseAll() {
        if (getInstance() == null) {
            return;
        }
        releaseInstance();
        TtsUtils.closeTtsFloat();
    }

    private void removeInstance(TtsManager manager) {
        if (mInstanceList.size() > 0) {
            mInstanceList.remove(manager);
        }
    }

    public static void resumeSpeaking() {
        if (getInstance() != null && getInstance().ttsPlayer != null) {
            getInstance().ttsPlayer.resumePlayer();
        }
    }

    public static void saveCurrent() {
        if (getInstance() == null) {
            return;
        }
        TTSSaveBean bean = buildSaveBean();
        saveBean(bean);
    }

    /**
     * Moves the session to the given position, then saves a bean whose position is overwritten
     * with the same value before it is persisted.
     */
    public static void updateReadPosition(String position) {
        if (getInstance() == null) {
            return;
        }
        getInstance().bookState.setBookPath(position);
        TTSSaveBean bean = buildSaveBean();
        if (bean != null) {
            bean.setCurPositon(position);
            saveBean(bean);
        }
    }

    /**
     * Persists the bean, then mirrors it into the book's database record only if the record exists
     * and the active engine accepts the position through onGotoPosition; that step reads the
     * active instance, so it expects one to exist.
     */
    public static void saveBean(TTSSaveBean bean) {
        if (bean == null) {
            return;
        }
        LOG.E("tts_plug::pos", String.format("saveCurtInstanceBean::%s", bean.getCurPositon()));
        TtsUtils.saveBean(bean);
        //更新阅读进度
        BookItem bookItem = DBAdapter.getInstance().queryBook(bean.getFilePath());
        if (bookItem == null) {
            return;
        }
        if (getInstance().ttsSession.getEngine().onGotoPosition(bean.getCurPositon())) {
            // Read percent comes from the engine for the same position, and records whose mID is
            // -1 are not written; with time sorting on the shelf the book is also moved to first
            // place.
            bookItem.mReadPosition = bean.getCurPositon();
            bookItem.mReadPercent = getInstance().ttsSession.getEngine().getPercentByPosition(bean
                .getCurPositon());
            bookItem.mReadTime = System.currentTimeMillis();
            if (bookItem.mID != -1) {
                DBAdapter.getInstance().updateBook(bookItem);
                if (BookSHUtil.isTimeSort()) {
                    DBAdapter.getInstance().pushBookToFirstOrder(bookItem.mID);
                }
            }
        }
    }

    /**
     * The listener is also attached to the active session right away when filePath is the saved
     * bean's file.
     */
    public static void putCallback(String filePath, TtsEventListener listener) {
        mCallbackMap.put(filePath, listener);
        if (getInstance() != null && getInstance().bookState != null && isCurrentFile(filePath)) {
            getInstance().bookState.listener = listener;
        }
    }

    /**
     * Other managers are released before any previous active one is saved and released, and
     * prepareBook runs before mInstance changes and saveCurrent overwrites the saved bean with the
     * new book's position.
     */
    public static synchronized void activate(TtsManager manager) {
        releaseOthers(manager);
        if (mInstance != null && manager != mInstance) {
            releaseInstance();
        }
        prepareBook(manager);
        mInstance = manager;
        saveCurrent();
    }

    public static void setPendingFile(String fileName) {
        mPendingFileName = fileName;
    }

    public static void applyBehavior(BID.Behavior behavior) {

        if (getInstance() != null && getInstance().ttsPlayer != null) {
            getInstance().ttsPlayer.stopPlayer(behavior, true);
        }
    }

    /**
     * Does nothing when there is no saved bean or it names the manager's own file. Otherwise, if
     * the saved bean's book has no database record, its files are deleted on a pool thread.
     */
    public static void prepareBook(final TtsManager manager) {
        if (manager == null) {
            return;
        }
        // The saved bean read here still belongs to the previous session, because activate calls
        // this before saving the new one.
        TTSSaveBean bean = TtsUtils.getSavedBean();
        if (bean == null) {
            return;
        }
        if (bean.getFilePath().equals(manager.bookState.getSaveBean().getFilePath())) {
            return;
        }
        final String previousPath = bean.getFilePath();
        BookItem book = DBAdapter.getInstance().queryBook(previousPath);
        // With no database record for the previous book, a minimal BookItem carrying its path,
        // type and book id is built so its files can be deleted on a pool thread.
        if (book == null) {
            final BookItem previous = new BookItem(previousPath);
            previous.mType = LocalBook.typeFromPath(previousPath);
            previous.mBookID = bean.getBookID();
            ThreadPool.submit(new Runnable() {
                @Override
                public void run() {
                    BookSession.deleteBookFiles(previous);
                }
            });
        }
    }

    /**
     * Besides dropping the map entry, detaches the listener from the active session when filePath
     * matches that session's saved bean path.
     */
    public static void removeCallback(String filePath) {
        mCallbackMap.remove(filePath);
        if (getInstance() != null && getInstance().bookState != null && filePath != null &&
            getInstance().bookState.getSaveBean().getFilePath().equals(filePath)) {
            getInstance().bookState.listener = null;
        }
    }

    /**
     * Opens the player with no bean, adding it to the back stack and finishing the current page.
     */
    public static void openPlayer() {
        openPlayerFragment(null, true, true);
    }

    /**
     * @param bean            要朗读的书
     */
    public static void openPlayerFragment(TTSSaveBean bean, boolean isAddBackStack, boolean
        isFinishCurrent) {
        // The bean is optional; the bundle also carries the current activity's simple class name
        // and, from the TXT reader, the reader fragment's current selection as the book path.
        Bundle bundle = new Bundle();
        if (bean != null) {
            bundle.putSerializable(TtsPlayerPresenter.OPEN_BEAN_DATA_KEY, bean);
        }
        if (APP.getCurrActivity() != null) {
            bundle.putString(TtsPlayerPresenter.OPEN_SCREEN_KEY, APP.getCurrActivity().getClass()
                .getSimpleName());
        }
        if (APP.getCurrActivity() instanceof Activity_BookBrowser_TXT && ((Activity_BookBrowser_TXT)
            APP.getCurrActivity()).getReaderFragment() != null) {
            bundle.putString(TtsPlayerPresenter.OPEN_BOOKPATH_KEY, ((Activity_BookBrowser_TXT)
                APP.getCurrActivity()).getReaderFragment().getCurrentSelection());
        }
        bundle.putInt("inAnim", R.anim.push_bottom_in);
        bundle.putInt("outAnim", R.anim.push_bottom_out);
        // Routed with CODE_TTS_ACTIVITY as the request code and bottom push animations for entry
        // and exit.
        PageRouter.openUrlInternal(isFinishCurrent, APP.getCurrActivity(), "page://main/TTSPlayerFragment",
                bundle, CODE.CODE_TTS_ACTIVITY, isAddBackStack);
    }

    /**
     * Calls onStart on the listener registered for the saved bean's file, if there is one; any
     * exception is logged and swallowed.
     */
    public static void notifyCallback() {

        try {
            TTSSaveBean saveBean = TtsUtils.getSavedBean();
            if (saveBean == null || TextUtils.isEmpty(saveBean.getFilePath())) {
                return;
            }
            if (mCallbackMap == null || mCallbackMap.size() == 0 || !mCallbackMap.containsKey
                (saveBean.getFilePath())) {
                return;
            }
            if (mCallbackMap.get(saveBean.getFilePath()) != null) {
                mCallbackMap.get(saveBean.getFilePath()).onStart();
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Without an active manager only the saved file's listener is notified before the cache is
     * cleared; with one, releaseInstance saves and releases it first.
     */
    public static synchronized void releaseCurrent() {

        if (getInstance() == null) {
            notifyCallback();
            TtsUtils.clearTtsCache();
            return;
        }
        releaseInstance();
        TtsUtils.clearTtsCache();
    }

    /**
     * Prefers the active session's bean, falls back to the persisted bean, else null; for example,
     * book id 1234 becomes "1234".
     */
    public static String currentBookId() {
        if (getInstance() != null && getInstance().bookState != null && getInstance().bookState
            .saveBean != null) {
            return String.valueOf(getInstance().bookState.saveBean.getBookID());
        } else if (TtsUtils.getSavedBean() != null) {
            return String.valueOf(TtsUtils.getSavedBean().getBookID());
        }
        return null;
    }

    public static String currentPosition() {
        if (getInstance() != null && getInstance().bookState != null) {
            return getInstance().bookState.getPositionKeyOrDefault();
        }
        return null;
    }

    public static TtsEventListener getCallback(String filePath) {
        if (mCallbackMap.containsKey(filePath)) {
            return mCallbackMap.get(filePath);
        }
        return null;
    }

    public static synchronized TtsManager getInstance() {
        return mInstance;
    }

    /**
     * Returns the session's tokenFile when non-empty, otherwise falls back to currentPosition().
     */
    public static String currentBookName() {
        if (getInstance() != null && getInstance().bookState != null) {
            if (!TextUtils.isEmpty(getInstance().bookState.tokenFile)) {
                return getInstance().bookState.tokenFile;
            }
            return currentPosition();
        }
        return null;
    }

    /**
     * Same fallback as currentBookName, using chapterFile instead of tokenFile.
     */
    public static String currentBookAuthor() {
        if (getInstance() != null && getInstance().bookState != null) {
            if (!TextUtils.isEmpty(getInstance().bookState.chapterFile)) {
                return getInstance().bookState.chapterFile;
            }
            return currentPosition();
        }
        return null;
    }

    /**
     * Id, path, cover and forbid flag come from the session's bean, the position from bookState,
     * and chapter name and index from the engine at call time, so it must run before the session
     * is released.
     */
    public static TTSSaveBean buildSaveBean() {
        if (getInstance() == null) {
            return null;
        }
        TTSSaveBean bean = new TTSSaveBean();
        bean.setBookID(getInstance().bookState.saveBean.getBookID());
        bean.setFilePath(getInstance().bookState.saveBean.getFilePath());
        bean.setBookCoverPath(getInstance().bookState.saveBean.getBookCoverPath());
        bean.setCurPositon(getInstance().bookState.getPositionKeyOrDefault());
        bean.setCurChapterName(getInstance().ttsSession.getEngine().getChapterNameCur());
        bean.setCurChapterIndex(getInstance().ttsSession.getEngine().getChapIndexCur());
        bean.setForbid(getInstance().bookState.saveBean.isForbid());
        return bean;
    }

    /**
     * Both voice setters forward the value unchanged to the active player and do nothing without
     * one.
     */
    public static void setVoiceName(String voiceName) {
        if (getInstance() != null) {
            getInstance().ttsPlayer.speak(voiceName);
        }
    }

    public static void setVoiceType(String voiceType) {
        if (getInstance() != null) {
            getInstance().ttsPlayer.speakFromLocation(voiceType);
        }
    }

    /**
     * A new bean starting at core.createPosition(0, 0, false), with the cover path derived from
     * filePath, is persisted before the player opens without back stack and without finishing the
     * current page.
     */
    public static void createBookAndOpen(String filePath, int bookId, BaseFragment fragment) {
        APP.hideProgressDialog();
        String coverPath = PATH.getCoverPathName(filePath);
        TTSSaveBean bean = TtsUtils.createSaveBean(bookId, filePath, core
            .createPosition(0, 0, false), 0, "", false, coverPath);
        TtsUtils.saveBean(bean);
        openPlayerFragment(bean, false, false);
        if (fragment != null) {
            fragment.finishWithoutAnimation();
        }
    }

    /**
     * Compares with the persisted saved bean, not with the active session, so it can be true with
     * no manager active.
     */
    public static boolean isCurrentFile(String filePath) {
        return TtsUtils.getSavedBean() != null && !TextUtils.isEmpty(filePath) && filePath.equals
            (TtsUtils.getSavedBean().getFilePath());
    }

    /**
     * Uses the player's isPlaying(), while isPlayingFile checks for Play status; both then match
     * filePath against the session book's mFile.
     */
    public static boolean isSpeakingFile(String filePath) {
        return getInstance() != null && getInstance().ttsPlayer.isPlaying() && !TextUtils.isEmpty
            (filePath) && filePath.equals(getInstance().bookState.bookSource.getBookItem().mFile);
    }

    public static boolean isPlayingFile(String filePath) {
        return getInstance() != null && getInstance().ttsPlayer.isInStatus(TTSStatus.Play) && !TextUtils
            .isEmpty(filePath) && filePath.equals(getInstance().bookState.bookSource
            .getBookItem().mFile);
    }

    public boolean isPendingChapter(int serializedBookId) {
        return serializedBookId == this.serializedBookId && chapterIndex != -1;
    }

    /**
     * Duplicates are skipped, so each manager appears in mInstanceList at most once.
     */
    public void addInstance(TtsManager manager) {
        if (mInstanceList.contains(manager)) return;
        mInstanceList.add(manager);
    }

    public void reset() {
        this.serializedBookId = -1;
        this.chapterIndex = -1;
    }

    /**
     * Acts only when bookId is the session book's id; the chapter is the catalog index for the
     * hash plus one, so catalog index 4 gives chapter 5 for both the file path and the download.
     */
    public void handleHashFailure(int bookId, final int hash) {
        if (bookState != null && bookState.bookSource != null && bookState.bookSource.getBookItem() != null
            && bookState.bookSource.getBookItem().mBookID == bookId) {
            final int chapter = bookState.bookSource.toCatalogIndex(hash) + 1;
            String path = PATH.getValviVioChapPathName(bookState.bookSource.getBookItem().mBookID, chapter);
            // With no cached chapter file there is nothing to delete and no download is requested.
            if (!FILE.isExist(path)) return;
            LOG.D("aboutHashFail", "遇到 hash 问题，删除章节，然后重新下载章节开始:" + hash);
            FILE.deleteFileSafe(path);
            OnlineDownloadManager.getInstance().requestChapFee(bookState.bookSource.getBookItem().mBookID,
                chapter, true, null, null, new DownloadCallback() {
                    @Override
                    public void update(CallbackTask callbackTask, boolean success, Object result) {
                        if (success) {
                            LOG.D("aboutHashFail", "重新缓存章节成功:" + hash + "；；" + chapter + ";;" + result + ";;" + (Looper
                                .myLooper() == Looper.getMainLooper()));
                            // On success the player reloads the chapter, the book and chapter are
                            // recorded for isPendingChapter, and a reader fragment on top is told
                            // the chapter was re-cached.
                            if (ttsPlayer != null) {
                                ttsPlayer.reloadChapter(chapter);
                            }
                            // 记录重新缓存的书籍和章节
                            serializedBookId = bookState.bookSource.getBookItem().mBookID;
                            chapterIndex = chapter;
                            if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof
                                ActivityBase && ((ActivityBase) APP.getCurrActivity())
                                .getCoverFragmentManager() != null && ((ActivityBase) APP.getCurrActivity
                                ()).getCoverFragmentManager().getTopFragment() instanceof
                                BookBrowserFragment) {
                                ((BookBrowserFragment) ((ActivityBase) APP.getCurrActivity()).getCoverFragmentManager()
                                    .getTopFragment()).onChapterRecached();
                            }
                        }
                    }
                });
        }
    }

    public void onTtsMessage(final int id, String extras) {

        // For this id, extras must split on '|' into exactly three fields; any other count leaves
        // the pending fields unchanged.
        if (id == 8800000) {
            String[] items = extras.split("\\|");
            if (items.length == 3) {
                // Any first field other than "offline" selects the online voice lists; for
                // example, "offline|a|b" selects local voices and searches for "a".
                boolean isFromOnline = !items[0].equals("offline");
                ttsPlayer.pendingChapterIndex = isFromOnline ? 1 : 0;
                ttsPlayer.pendingStartPos = items[1];
                ttsPlayer.pendingEndPos = items[2];
                String[] voiceIDs = null;
                if (isFromOnline) {
                    voiceIDs = ttsPlayer.getOnlineVoiceIds();
                } else {
                    voiceIDs = ttsPlayer.getLocalVoiceIds();
                }
                String[] voiceNames = isFromOnline ? ttsPlayer.getOnlineVoiceNames() : ttsPlayer
                    .getLocalVoiceNames();
                // The online case searches the third field and the offline case the second; the
                // name at the matching index of the parallel names array goes to pendingExtra.
                String search = isFromOnline ? items[2] : items[1];
                for (int i = 0; i < voiceIDs.length; i++) {
                    if (voiceIDs[i].equals(search)) {
                        ttsPlayer.pendingExtra = voiceNames[i];
                        break;
                    }
                }
            }
        }
        // Every message id is forwarded, whether or not it was parsed above.
        APP.sendEmptyMessage(id);
    }

    /**
     * Returns -1 when this manager has no player.
     */
    public int getChapterIndex() {
        return ttsPlayer != null ? ttsPlayer.getCurrentChapterIndex() : -1;
    }

    /**
     * Unlike getChapterIndex, this and getChapterName ask the active instance's player, not this
     * manager's.
     */
    public int getPositionIndex(int type) {
        return getInstance() != null && getInstance().ttsPlayer != null ? getInstance()
            .ttsPlayer.getChapterVersion(type) : -1;
    }

    public String getChapterName(int chapIndex) {
        return getInstance() != null && getInstance().ttsPlayer != null ? getInstance()
            .ttsPlayer.getNextChapterStart(chapIndex) : null;
    }

    public int findChapterIndex(String hash) {
        return ttsPlayer != null ? ttsPlayer.getContentHash(hash) : -1;
    }

    /**
     * With an existing session only the bean, listener and position are reattached and true is
     * returned, without rebuilding anything.
     */
    public boolean restoreBean(TTSSaveBean saveBean, TtsManager currentManager) {
        if (bookState != null) {
            bookState.setSaveBean(saveBean);
            bookState.listener = getCallback(saveBean.getFilePath());
            bookState.setBookPath(saveBean.getCurPositon());
            return true;
        }
        TtsManager.releaseOthers(currentManager);
        bookState = new TtsSession();
        bookState.listener = getCallback(saveBean.getFilePath());
        bookState.setSaveBean(saveBean);
        bookState.setBookPath(saveBean.getCurPositon());
        // Shelf membership is checked before createBook, and a book absent beforehand has its
        // record deleted after the player is built.
        boolean isExistInShelf = PluginRely.isExistInBookshelf(saveBean.getFilePath(), String.valueOf
            (saveBean.getBookID()));
        bookState.bookSource = BookSession.createBook(saveBean.getFilePath());
        // When no book can be created, false is returned with bookState kept but ttsSession and
        // ttsPlayer left unset.
        if (bookState.bookSource == null) {
            return false;
        }
        ttsSession = new TtsController(bookState);
        ttsPlayer = new TtsManager2(APP.getAppContext(), ttsSession.getEngine(), bookState
            .bookSource.getBookItem(), this);
        ttsPlayer.loadVoiceConfig();
        if (!isExistInShelf) {
            BookSession.deleteBookRecord(bookState.bookSource.getBookItem());
        }
        return true;
    }
}
