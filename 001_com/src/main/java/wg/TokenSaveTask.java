/*
 * Runs on the manager's handler after DrmTokenListener receives a token, storing the token and
 * restarting playback with it.
 */
package wg;

import com.torbedor.iReader.voice.entity.AlbumAssetBean;

import album.download.DownloadFactory;

public class TokenSaveTask implements Runnable {
    public final DrmTokenListener listener;
    public final String token;
    public final String tokenType;

    public TokenSaveTask(DrmTokenListener listener, String token, String tokenType) {
        this.listener = listener;
        this.token = token;
        this.tokenType = tokenType;
    }

    @Override
    public void run() {
        // The reply is applied only while the manager's current book and chapter still form the
        // key the request was made for; after a chapter switch the token is discarded.
        if (this.listener.playKey.equals(VoiceManager.getBookId(this.listener.manager) + "_" + VoiceManager
                .getCurrentChapterId(this.listener.manager) + "_play")) {
            // 更新drm信息
            AlbumAssetBean assetBean = new AlbumAssetBean();
            assetBean.mAlbumId = VoiceManager.getBookId(this.listener.manager);
            assetBean.mAudioId = VoiceManager.getCurrentChapterId(this.listener.manager);
            assetBean.mToken = this.token;
            assetBean.mTokenType = this.tokenType;
            // Quality and VIP code go into the asset bean too, so doResolvePlay restores them
            // along with the token.
            assetBean.mQuality = this.listener.quality;
            assetBean.mVipCode = VoiceManager.getVipCode(this.listener.manager);
            DownloadFactory.getInstance().createFileManager(VoiceManager.getChapterType(this.listener.manager))
                    .saveAssetBean(assetBean);
            VoiceManager.setTokenType(this.listener.manager, this.tokenType);
            this.listener.manager.currentChapter.mToken = this.token;

            // reloadMedia plays the local file or media URL from the saved position with the new
            // token.
            VoiceManager.reloadMedia(this.listener.manager);
        }
    }
}
