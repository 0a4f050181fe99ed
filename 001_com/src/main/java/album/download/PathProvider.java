/*
 * Contract for where one content type keeps its download files. It gives per-audio paths for the
 * audio, temp, token and online-marker files, and per-book paths for the checkpoint, pack and
 * play-task files. Its scan methods list what is already on disk. Members marked deprecated cover
 * older file layouts, and some members carry a VersionCode number.
 */
package album.download;

import com.torbedor.iReader.reject.VersionCode;

import java.util.List;

public interface PathProvider {
    String getTokenPath(String bookId,int resId);
    String getCheckpointPath(String bookId);
    List<Integer> listDownloadedIds(String bookId);
    String getFilesDir();
    @VersionCode(11520)
    List<String> listCheckpointPaths();
    String getPlayTaskIndexPath(String bookId);
    @Deprecated
    @VersionCode(710)
    String getLegacyDownlistPath();
    @Deprecated
    String getPlayTaskInfoPath(int bookId);
    String getRootDir();

    @Deprecated
    List<String> listBookInfoPaths();

    String getAudioFilePath(String bookId, int resId);
    String getAudioTempPath(String bookId, int resId);

    String getBookPackPath(String bookId);

    List<String> listBookPackPaths();

    String getOnlineMarkerPath(String bookId, int resId);

    @Deprecated
    String getLegacyBookInfoPath(int bookId);

    @Deprecated
    String getLegacyChaptersPath(int bookId);

}
