/*
 * Keeps album audio downloads on disk, taking every location from an AlbumPathProvider: each audio
 * id has an audio file, a token file and an optional online-marker file, and each book has a pack
 * file and a play-task index. Asset beans are written and read through Util.encrypt, with a
 * raw-text fallback when that read throws. packBatch works on a fresh thread and reports through
 * its callback from there, while the other methods touch the disk on the caller's thread.
 */
package album.download;

import android.text.TextUtils;

import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;

import app.storage.OldFileCleaner;
import app.util.JsonMapper;
import app.util.StringUtil;
import app.voice3.VoicePlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AlbumFileManager implements FileManager {
    /**
     * Every path below comes from this public field, so replacing it moves all files this manager
     * reads, writes and deletes.
     */
    public PathProvider pathProvider = new AlbumPathProvider();

    @Override
    public void packBatch(final String bookId, final BatchDownloaderManager.PackCallback callback) {
        final String bookPackPath = pathProvider.getBookPackPath(bookId);
        final File packFile = new File(bookPackPath);
        // The callback runs on this new thread. onComplete is also sent when the pack file is
        // missing or empty, and onError only when parsing or writing throws.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (packFile.exists()) {
                    String s = FILE.read(bookPackPath);
                    if (!TextUtils.isEmpty(s))
                        try {
                            JSONObject json = new JSONObject(s);
                            JSONObject bookInfo = json.optJSONObject("bookInfo");
                            if (bookInfo != null) {
                                // Only timeStamp changes; a pack without a bookInfo object is
                                // written back as it was.
                                bookInfo.put("timeStamp", System.currentTimeMillis());
                            }
                            // OldFileCleaner is given this pack file, the .a suffix and the two
                            // PACK_ constants, and runs only after the rewrite.
                            File realFile = FILE.createDirWithFile(bookPackPath);
                            FILE.writeFile(json.toString().getBytes(), bookPackPath);
                            //缓存清理
                            new OldFileCleaner(realFile, ".a", PACK_BLOCK_SIZE, PACK_THREAD_COUNT).deleteOldFiles();
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onError();
                            return;
                        }
                }
                callback.onComplete();
            }
        }).start();
    }

    public static final String TAG = "b";
    public static final int PACK_BLOCK_SIZE = 1000;
    public static final int PACK_THREAD_COUNT = 10;

    @Override
    public void deleteBook(String bookId) {
        String downloadLessonBook = pathProvider.getRootDir() + "info" + File.separator + bookId;
        String downloadLesson = pathProvider.getRootDir() + "files" + File.separator + bookId;
        // Only the files/<bookId> folder and the play-task index are removed; info files such as
        // the pack stay.
        File file = new File(downloadLesson);
        FILE.deleteDirectorySafe(file);
        FILE.delete(pathProvider.getPlayTaskIndexPath(bookId));
        // bookId must be numeric, or Integer.parseInt throws NumberFormatException after the files
        // above are already gone. The player is always called with type 26.
        if (!StringUtil.isBlank(bookId)){
            VoicePlayer.getInstance().removeBook(26,Integer.parseInt(bookId));
        }
    }

    @Override
    public AlbumAssetBean loadAssetBean(int albumId, int audioId) {
        AlbumAssetBean bean = null;
        String tokenFilePath = null;
        String onlineAssetPath = null;
        try {
            tokenFilePath = pathProvider.getTokenPath(String.valueOf(albumId), audioId);
            onlineAssetPath = pathProvider.getOnlineMarkerPath(String.valueOf(albumId), audioId);
            // Primary read: the token text is passed through Util.encrypt and parsed as JSON. A
            // bean whose ids differ from the request gives null without trying the fallback.
            bean = JsonMapper.fromJson(Util.encrypt(FILE.read(tokenFilePath)), AlbumAssetBean.class);
            if (bean != null && bean.mAlbumId == albumId && bean.mAudioId == audioId) {
                bean.mUrl = Util.encrypt(FILE.read(onlineAssetPath));
                return bean;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when the primary read threw. The raw token text becomes mToken with token
        // type 3, and the raw marker text, if that file exists, becomes mUrl.
        if (!TextUtils.isEmpty(tokenFilePath) && FILE.isExist(tokenFilePath)) {
            try {
                bean = new AlbumAssetBean();
                bean.mToken = FILE.read(tokenFilePath);
                bean.mAlbumId = albumId;
                bean.mAudioId = audioId;
                bean.mTokenType = "3";
                if (albumId == bean.mAlbumId && audioId == bean.mAudioId) {
                    if (!TextUtils.isEmpty(onlineAssetPath) && FILE.isExist(onlineAssetPath)) {
                        bean.mUrl = FILE.read(onlineAssetPath);
                    }
                } else {
                    bean = null;
                }
            } catch (Exception e2) {
                // If a read throws here, the bean already created is returned with the fields set
                // so far.
                e2.printStackTrace();
            }
        }
        return bean;
    }

    @Override
    public void saveAssetBean(AlbumAssetBean bean) {
        if (bean == null) return;
        String onlineMarkPath = pathProvider.getOnlineMarkerPath(String.valueOf(bean.mAlbumId), bean.mAudioId);
        String tokenPath = pathProvider.getTokenPath(String.valueOf(bean.mAlbumId), bean.mAudioId);
        FILE.createDir(onlineMarkPath);
        FILE.createDir(tokenPath);
        FILE.writeFile(Util.encrypt(JsonMapper.toJson(bean)).getBytes(), tokenPath);
        // With an empty mUrl no marker is written, so a marker left by an earlier save stays.
        if (!StringUtil.isEmpty(bean.mUrl)) {
            FILE.writeFile(Util.encrypt(bean.mUrl).getBytes(), onlineMarkPath);
        }
    }

    @Override
    public boolean isAudioDownloaded(int albumId, int audioId) throws Exception {
        String audioLocalPath = pathProvider.getAudioFilePath(String.valueOf(albumId), audioId);
        return FILE.isExist(audioLocalPath);
    }

    @Override
    public void deleteAudio(String path, int resId) {
        String download = pathProvider.getAudioFilePath(path, resId);
        String token = pathProvider.getTokenPath(path, resId);
        String tmp = download + ".tmp";
        FILE.delete(download);
        FILE.delete(token);
        FILE.delete(tmp);
    }

    @Override
    public List<Integer> filterDownloaded(int albumId, List<Integer> idsFrom) {
        List<Integer> downloaded = new ArrayList<>();
        // Keeps input order and duplicates, with one file lookup per id.
        for (int i : idsFrom) {
            if (FILE.isExist(pathProvider.getAudioFilePath(String.valueOf(albumId), i))){
                downloaded.add(i);
            }
        }
        return downloaded;
    }
}
