/*
 * Builds every on-disk location of the audiobook cache from one root, the work directory plus
 * "ting/". Per-audio files live in files/<album>/ as <audio>.abk, .abk.tmp, .token and .online2.
 * Per-album records sit flat in info/ and are told apart by suffix. The list methods scan those
 * folders by suffix and return an empty list when the folder does not exist.
 */
package album.download;

import com.torbedor.iReader.app.PATH;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CachePathProvider implements PathProvider {
    @Override
    public String getTokenPath(String mAlbumId, int mAudioId) {
        // For album "12" and audio 5 this gives <root>files/12/5.token, next to the 5.abk from
        // getAudioFilePath.
        return getRootDir() + "files/" + mAlbumId + "/" + mAudioId + ".token";
    }

    @Override
    public String getCheckpointPath(String mAlbumId) {
        return getRootDir() + "info/" + mAlbumId + "_cp.a";
    }

    @Override
    public List<Integer> listDownloadedIds(String mAlbumId) {
        List<Integer> infos = new ArrayList<>();
        String dir = getRootDir() + "files/" + mAlbumId;
        File rootDir = new File(dir);
        if (!rootDir.isDirectory()) {
            return infos;
        }
        File[] albumDirs = rootDir.listFiles();
        // Only names ending in .abk count, so 5.abk.tmp and 5.token are skipped. The part before
        // the last dot must parse as an int, as 5.abk gives 5, or parseInt throws.
        for (File file : albumDirs) {
            if (file.getName().endsWith(".abk")) {
                infos.add(Integer.parseInt(file.getName().substring(0, file.getName().lastIndexOf("."))));
            }
        }
        return infos;
    }

    @Override
    public String getFilesDir() {
        return getRootDir() + "files/";
    }

    @Override
    public List<String> listCheckpointPaths() {
        // Collects full paths, not ids, of every _cp.a file in info/.
        List<String> infos = new ArrayList<>();
        String dir = getRootDir() + "info/";
        File rootDir = new File(dir);
        if (!rootDir.isDirectory()) {
            return infos;
        }
        File[] albumInfos = rootDir.listFiles();
        for (File file : albumInfos) {
            if (file.getName().endsWith("_cp.a")) {
                infos.add(file.getPath());
            }
        }
        return infos;
    }

    @Override
    public String getPlayTaskIndexPath(String albumId) {
        return getRootDir() + "info/" + albumId + "_playtasker.i";
    }

    @Override
    @Deprecated
    public String getLegacyDownlistPath() {
        return getRootDir() + "downlist.info";
    }

    @Override
    public String getPlayTaskInfoPath(int albumId) {
        // Differs from getPlayTaskIndexPath only by ".info" versus ".i"; deleteAlbum removes only the
        // ".i" file.
        return getRootDir() + "info/" + albumId + "_playtasker.info";
    }

    @Override
    public String getRootDir() {
        // Re-read from PATH.getWorkDir() on each call and never stored, so every path follows a
        // change of work directory.
        return PATH.getWorkDir() + "ting/";
    }

    @Override
    @Deprecated
    public List<String> listBookInfoPaths() {
        List<String> infos = new ArrayList<>();
        String dir = getRootDir() + "info/";
        File rootDir = new File(dir);
        if (!rootDir.isDirectory()) {
            return infos;
        }
        File[] albumInfos = rootDir.listFiles();
        for (File file : albumInfos) {
            if (file.getName().endsWith("_book.info")) {
                infos.add(file.getPath());
            }
        }
        return infos;
    }

    @Override
    public String getAudioFilePath(String mAlbumId, int mAudioId) {
        return getRootDir() + "files/" + mAlbumId + "/" + mAudioId + ".abk";
    }

    @Override
    public String getAudioTempPath(String mAlbumId, int mAudioId) {
        // Equals getAudioFilePath plus ".tmp", the same name that deleteAudio in AudioAssetCache
        // builds by hand.
        return getRootDir() + "files/" + mAlbumId + "/" + mAudioId + ".abk.tmp";
    }

    @Override
    public String getBookPackPath(String mAlbumId) {
        return getRootDir() + "info/" + mAlbumId + "_bk.a";
    }

    @Override
    public List<String> listBookPackPaths() {
        List<String> infos = new ArrayList<>();
        String dir = getRootDir() + "info/";
        File rootDir = new File(dir);
        if (!rootDir.isDirectory()) {
            return infos;
        }
        File[] albumInfos = rootDir.listFiles();
        for (File file : albumInfos) {
            // The _bk.a suffix matches getBookPackPath, whose file packBatch reads and rewrites.
            if (file.getName().endsWith("_bk.a")) {
                infos.add(file.getPath());
            }
        }
        return infos;
    }

    @Override
    public String getOnlineMarkerPath(String mAlbumId, int mAudioId) {
        return getRootDir() + "files/" + mAlbumId + "/" + mAudioId + ".online2";
    }

    @Override
    @Deprecated
    public String getLegacyBookInfoPath(int albumId) {
        return getRootDir() + "info/" + albumId + "_book.info";
    }

    @Override
    @Deprecated
    public String getLegacyChaptersPath(int albumId) {
        return getRootDir() + "info/" + albumId + "_chapters.info";
    }

}
