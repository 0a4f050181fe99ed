/*
 * Receives the outcome of one DownloadController.requestPlay call made by VoiceManager.doFeePlay,
 * and holds the chapter, request code and start fraction that call was made with. Apart from the
 * token type and VIP code stored on success, each callback acts only when the reported book and
 * chapter still match its chapter. Success stores the token, URL and quality, then plays from a
 * local file or a stream, or in mode 1 with DRM status 3 resumes the stream. Failure goes through
 * the manager's error path, which may start a DRM token request.
 */
package wg;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.ClubFeeBean;

import album.download.DownloadFactory;
import app.observable.PlayFloatManager;
import app.voice2.BookInfo2;
import app.voice2.ClubFeeFilter;
import app.util.StringUtil;

public class FeePlayCallback extends ClubFeeFilter {
    public final VoiceManager manager;
    public final ChapterBean chapter;
    public final int mode;
    public final float progress;

    public FeePlayCallback(VoiceManager manager, ChapterBean chapter, int mode, float progress) {
        this.manager = manager;
        this.chapter = chapter;
        this.mode = mode;
        this.progress = progress;
    }

    @Override
    public boolean matchesFee(ClubFeeBean fee) {
        // A reply for a chapter that is no longer current returns true with no side effects.
        if (VoiceManager.getBookId(this.manager) != this.chapter.mBookId || VoiceManager.getCurrentChapterId(this
                .manager) != this.chapter.mChapterId) {
            return true;
        }

        // Every status except 2 is recorded in playedKeys, which later sends the chapter down
        // startPlay's asset-bean path.
        if (fee.mStatus != 2) {
            VoiceManager.recordPlayed(this.manager, this.chapter.mBookId, this.chapter.mChapterId, fee.mStatus);
        }

        // Only mode 7, the code startPlay uses, goes on to preview or free-play handling, and only
        // for status 2.
        if (this.mode != 7 || fee.mStatus != 2) {
            return false;
        }

        this.chapter.isPreview = "Y".equals(fee.isPreview);
        if (this.chapter.isPreview && !StringUtil.isEmpty(fee.preAudioUrl)) {
            String preUrl = this.chapter.preAudioUrl = fee.preAudioUrl;
            int duration = this.chapter.preAudioDuration = fee.preAudioDuration;
            this.chapter.mDuration = fee.audioDuration;
            // Maps the full-chapter fraction onto the preview clip: 0.5 of a 600-unit chapter with
            // a 120-unit preview gives 0.5*600/120 = 2.5, past the clip's end, so the guide plays
            // and playback is cancelled.
            float preProgress = this.chapter.percent * this.chapter.mDuration / duration;
            if (preProgress >= 0.99999F) {
                this.manager.playGuide(1, true);
                if (this.chapter != null) {
                    PlayFloatManager.getInstance().dismissed = true;
                    VoiceManager.cancelPlay(this.manager, this.chapter.mBookId, this.chapter.mChapterId);
                }
                return false;
            }
            this.manager.player.playLocal(preUrl, preProgress);
            return true;
        }
        // Free-play chapters post PlayAfterFeeTask, which cancels the play on a later handler
        // turn.
        if (this.chapter.playFree) {
            VoiceManager.getHandler(this.manager).post(new PlayAfterFeeTask(this));
            return true;
        }

        return false;
    }

    @Override
    public void onActionCancel(BookInfo2 bookInfo2) {
        if (this.chapter.mBookId != bookInfo2.bookId || this.chapter.mChapterId != bookInfo2.getChapterId()
                || this.manager.player.getState() == 3) {
            return;
        }
        PlayFloatManager.getInstance().dismissed = true;
        VoiceManager.cancelPlay(this.manager, bookInfo2.bookId, bookInfo2.getChapterId());
    }

    @Override
    public void onActionFailed(BookInfo2 bookInfo2) {
        if ((bookInfo2.bookId != this.chapter.mBookId) || (bookInfo2.getChapterId() != this.chapter.mChapterId)) {
            return;
        }

        VoiceManager.notifyMediaError(this.manager, this.chapter.mBookId, this.chapter.mChapterId, bookInfo2.exception);
    }

    @Override
    public void onActionSuccess(BookInfo2 bookInfo2) {
        if (bookInfo2 != null) {
            VoiceManager.setTokenType(this.manager, bookInfo2.tokenType);
            VoiceManager.setVipCode(this.manager, bookInfo2.vipCode);
        }
        if ((this.chapter.mBookId != bookInfo2.bookId) || (this.chapter.mChapterId != bookInfo2.getChapterId())) {
            return;
        }
        this.chapter.mToken = bookInfo2.token;
        this.chapter.mMediaUrl = bookInfo2.mediaUrl;
        this.chapter.mAssetStatus = 1;
        this.chapter.mQuality = bookInfo2.quality;
        VoiceManager.setQuality(this.manager, this.chapter.mQuality);
        // A stop requested while the fee request was in flight wins: the token stays on the
        // chapter but playback is cancelled.
        if (VoiceManager.isStopRequested(this.manager)) {
            PlayFloatManager.getInstance().dismissed = true;
            VoiceManager.cancelPlay(this.manager, bookInfo2.bookId, bookInfo2.getChapterId());
            return;
        }
        this.manager.notifyFeeLoaded(this.chapter);
        if ((this.manager.player.getPlayModeValue() == 1) && (bookInfo2.drmStatus == 3)) {
            if (this.manager.player.getState() == 3) {
                this.manager.player.play(this.chapter.mMediaUrl, this.chapter.mToken, this.progress);
            } else {
                this.manager.player.stop();
            }
        } else if (FILE.isExist(this.chapter.mFilePath)) {
            // 更新drm信息
            AlbumAssetBean assetBean = new AlbumAssetBean();
            // The stored asset bean for the current book and chapter gets the new token and token
            // type, which doResolvePlay reads back when a chapter has no token.
            assetBean.mAlbumId = VoiceManager.getBookId(this.manager);
            assetBean.mAudioId = VoiceManager.getCurrentChapterId(this.manager);
            assetBean.mToken = this.chapter.mToken;
            assetBean.mTokenType = VoiceManager.getTokenType(this.manager);
            DownloadFactory
                    .getInstance()
                    .createFileManager(VoiceManager.getChapterType(this.manager)).saveAssetBean(assetBean);

            this.manager.player.play(this.chapter.mFilePath, this.chapter.mToken, this.progress);
        } else {
            this.manager.player.playInternal(this.chapter.mMediaUrl, this.chapter.mToken, this.progress, 0, false);
            this.manager.player.setSwitchable(bookInfo2.switchable);
        }
    }
}
