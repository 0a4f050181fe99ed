/*
 * Mirrors playback events onto the voice notification held by VoiceNotifier. Each handled event
 * wraps its notifier call in a Runnable passed to IreaderApplication.runOnMainThread. Completion,
 * media errors and cancel set status 0, and fee loading sets status 5. A finished play-task load
 * shows a fresh notification with status 0. State changes either update the notification already
 * shown or show a new one.
 */
package app.voice3;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.voice.entity.ChapterBean;

import app.bookshelf2.BookUtils;
import app.util.StringUtil;

public class NotificationPlayerListener extends BasePlayerListener {
    @Override
    public void onCompletion(ChapterBean chapterBean) {
        updateNotificationStatus(0);
    }

    @Override
    public void onMediaError(int type, int step, Exception e) {
        updateNotificationStatus(0);
    }

    @Override
    public void onPlayerStateChanged(ChapterBean bean, String msg, int status) {
        refreshNotification(bean, msg, status);
    }

    @Override
    public void loadPlayTaskerFinish(ChapterBean chapterBean, String bookName) {
        showNotification(chapterBean, bookName, 0);
    }

    @Override
    public void loadFeeTasker(ChapterBean bean) {
        updateNotificationStatus(5);
    }

    @Override
    public void cancel(int type, int bookID) {
        updateNotificationStatus(0);
    }

    /**
     * Builds the notification from the chapter: the cover URL comes from its type and book id, and
     * the title is the chapter's own book name unless that is empty, in which case bookName is
     * used. chapterBean is read inside the posted Runnable, not at call time, and must be
     * non-null.
     */
    private void showNotification(ChapterBean chapterBean, String bookName,int status){
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                int bookId = chapterBean.mBookId;
                String coverUrl = BookUtils.buildCoverUrl(chapterBean.mType,bookId);
                String name = StringUtil.isEmpty(chapterBean.mBookName) ? bookName : chapterBean.mBookName;
                VoiceNotifier.getInstance().showNotification(
                        bookId,coverUrl,name,chapterBean.mChapterName,status,chapterBean.mType);
            }
        });
    }

    private void updateNotificationStatus(int status) {
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                VoiceNotifier.getInstance().updateNotification(status);
            }
        });
    }

    /**
     * If the notifier already matches this book id and type, only its status changes. When a new
     * notification is shown, a non-empty msg replaces the book name as the title. A null bean or a
     * null notifier makes the posted task do nothing.
     */
    private void refreshNotification(ChapterBean bean, String msg, int status) {
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                VoiceNotifier notifier = VoiceNotifier.getInstance();
                if (notifier != null && bean != null) {
                    if (notifier.matches(bean.mBookId, bean.mType)) {
                        notifier.updateNotification(status);
                        return;
                    }
                    // 当前未展示该书时，仅在状态 1、3 下重新展示
                    if (status == 1 || status == 3) {
                        int bookId = bean.mBookId;
                        String coverUrl = BookUtils.buildCoverUrl(bean.mType, bookId);
                        String name = StringUtil.isEmpty(msg) ? bean.mBookName : msg;
                        notifier.showNotification(
                                bookId,coverUrl,name,bean.mChapterName,status,bean.mType);
                    }
                }
            }
        });
    }

}
