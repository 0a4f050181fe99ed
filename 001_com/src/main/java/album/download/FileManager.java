/*
 * Contract for per-type storage of downloaded audio. It covers packing a book's metadata file,
 * deleting books and single audios, saving and loading an asset bean, and checking which audio ids
 * are on disk. DownloadFactory hands out one implementation per type.
 */
package album.download;

import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;

import java.util.List;

public interface FileManager {
    void packBatch(String bookId, final BatchDownloaderManager.PackCallback callback);

    void deleteBook(String albumId);

    AlbumAssetBean loadAssetBean(int albumid,int audioId);

    void saveAssetBean(AlbumAssetBean bean);

    boolean isAudioDownloaded(int albumId,int audioId) throws Exception;

    void deleteAudio(String audioFileDir,int audioId);

    List<Integer> filterDownloaded(int albumId, List<Integer> idsFrom);

}
