/*
 * Stores per-audio download assets on disk at paths built by a CachePathProvider, and refreshes an
 * album's pack file. Tokens and URLs pass through Util.encrypt both when saveAssetBean writes them
 * and when loadAssetBean reads them back. Tokens that fail to decode fall back to being read as
 * plain text. Downloaded state means only that the .abk audio file exists, which isAudioDownloaded
 * and filterDownloaded both check, while deleteAudio and deleteBook remove files again. packBatch
 * does its disk work on a thread of its own and reports through the callback.
 */
package album.download;

import android.text.TextUtils;

import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.MediaDataResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.util.JsonMapper;
import app.util.StringUtil;
import app.voice3.VoicePlayer;
import app.storage.OldFileCleaner;

public class AudioAssetCache implements FileManager {

    public static final String TAG = "l";
    /**
     * Limits handed to OldFileCleaner after each pack rewrite in packBatch.
     */
    public static final int ASSET_FILE_MAX_COUNT = 1000;
    public static final int DELETE_FILE_COUNT = 10;
    public MediaDataResult mediaData;
    public static Object LOCK = new Object();
    /**
     * Set in the constructor; every path below is built from it, so replacing it moves the whole
     * cache.
     */
    public PathProvider pathProvider;

    public AudioAssetCache() {
        pathProvider = new CachePathProvider();
    }

    @Override
    public void packBatch(final String bookId, final BatchDownloaderManager.PackCallback callback) {
        final String path = pathProvider.getBookPackPath(bookId);
        final File packFile = new File(path);
        // The callback is invoked on this new thread, not on the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A missing or empty pack file is not an error: control falls through to
                // onComplete with nothing written.
                if (packFile.exists()) {
                    String bookInfoApi = FILE.read(path);
                    if (!TextUtils.isEmpty(bookInfoApi)) {
                        try {
                            JSONObject json = new JSONObject(bookInfoApi);
                            JSONObject bookInfoObj = json.optJSONObject("bookInfo");
                            if (bookInfoObj != null) {
                                bookInfoObj.put("timeStamp", System.currentTimeMillis());
                            }
                            File file = FILE.createDirWithFile(path);
                            FILE.writeFile(json.toString().getBytes(), path);
                            // The ".a" suffix is shared by the _bk.a pack names and the _cp.a
                            // checkpoint names that CachePathProvider uses in info/.
                            new OldFileCleaner(file, ".a",
                                    ASSET_FILE_MAX_COUNT, DELETE_FILE_COUNT).deleteOldFiles();
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onError();
                            return;
                        }
                    }
                }
                callback.onComplete();
            }
        }).start();
    }

    @Override
    public void deleteBook(String bookId) {
        // Same files/<bookId> folder that getAudioFilePath and getTokenPath put per-audio files
        // in.
        String dir = pathProvider.getRootDir() + "files/" + bookId + "";
        FILE.deleteDirectorySafe(new File(dir));
        FILE.delete(pathProvider.getPlayTaskIndexPath(bookId));
        // Only a non-empty id reaches VoicePlayer, and it must then be a decimal int or
        // Integer.parseInt throws.
        if (!StringUtil.isEmptyNull(bookId)) {
            VoicePlayer.getInstance().remove(26, Integer.parseInt(bookId));
        }
    }

    @Override
    public AlbumAssetBean loadAssetBean(int albumId, int audioId) {
        String tokenPath = null, urlPath = null;
        AlbumAssetBean item = null;
        try {
            tokenPath = pathProvider.getTokenPath(String.valueOf(albumId), audioId);
            urlPath = pathProvider.getOnlineMarkerPath(String.valueOf(albumId), audioId);
            // saveAssetBean writes the token file through Util.encrypt and reading passes it through
            // the same call. A bean whose ids differ from the requested pair yields null.
            item = JsonMapper.fromJson(Util.encrypt(FILE.read(tokenPath)), AlbumAssetBean.class);
            if (item != null && item.mAlbumId == albumId && item.mAudioId == audioId) {
                item.mUrl = Util.encrypt(FILE.read(urlPath));
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // fall back to the token file stored as plain text
            if (!TextUtils.isEmpty(tokenPath) && FILE.isExist(tokenPath)) {
                try {
                    item = new AlbumAssetBean();
                    item.mToken = FILE.read(tokenPath);
                    item.mAlbumId = albumId;
                    item.mAudioId = audioId;
                    item.mTokenType = "3";
                    if (item.mAlbumId == albumId && item.mAudioId == audioId) {
                        // The URL is read raw too, and only if its file exists, so mUrl may stay
                        // unset.
                        if (!TextUtils.isEmpty(urlPath) && FILE.isExist(urlPath)) {
                            item.mUrl = FILE.read(urlPath);
                        }
                    } else {
                        item = null;
                    }
                } catch (Exception ex) {
                    e.printStackTrace();
                }
            }
        }
        return item;
    }

    @Override
    public void saveAssetBean(AlbumAssetBean bean) {
        if (bean == null) {
            return;
        }
        String urlPath = pathProvider.getOnlineMarkerPath(String.valueOf(bean.mAlbumId), bean.mAudioId);
        String tokenPath = pathProvider.getTokenPath(String.valueOf(bean.mAlbumId), bean.mAudioId);
        FILE.createDir(urlPath);
        FILE.createDir(tokenPath);
        // The whole bean goes into the token file, which lets loadAssetBean compare its ids with
        // the request.
        FILE.writeFile(Util.encrypt(JsonMapper.toJson(bean)).getBytes(), tokenPath);
        // An empty URL leaves any earlier .online2 file in place, and loadAssetBean still reads
        // it.
        if (!StringUtil.isEmpty(bean.mUrl)) {
            FILE.writeFile(Util.encrypt(bean.mUrl).getBytes(), urlPath);
        }
    }

    @Override
    public boolean isAudioDownloaded(int albumId, int audioId) throws Exception {
        // Only the finished .abk counts; a .abk.tmp from a partial download does not.
        return FILE.isExist(pathProvider.getAudioFilePath(String.valueOf(albumId), audioId));
    }

    @Override
    public void deleteAudio(String albumId, int audioId) {
        String abk = pathProvider.getAudioFilePath(albumId, audioId);
        String token = pathProvider.getTokenPath(albumId, audioId);
        // Same name as getAudioTempPath, so a partial download goes too.
        String tmpAbk = abk + ".tmp";
        FILE.delete(abk);
        FILE.delete(token);
        FILE.delete(tmpAbk);
    }

    @Override
    public List<Integer> filterDownloaded(int albumId, List<Integer> audioIds) {
        // Keeps the order and any duplicates of audioIds. For album 7 and ids [3, 5], the result
        // is [5] when only files/7/5.abk exists.
        List<Integer> downAudioIds = new ArrayList<>();
        for (int audioId : audioIds) {
            String path = pathProvider.getAudioFilePath(String.valueOf(albumId), audioId);
            if (FILE.isExist(path)) {
                downAudioIds.add(audioId);
            }
        }
        return downAudioIds;
    }

}
