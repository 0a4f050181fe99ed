package app.voice2;

import java.io.File;

import album.download.DownloadFactory;
import album.download.PathProvider;

/**
 * Keeps the audio books' play cache small: once a chapter's play task is loaded, the partly
 * fetched audio of the book's other chapters is deleted.
 */
public class TTSManager {

    private static final TTSManager sInstance = new TTSManager();

    private static final int[] TYPES = {26, 27};

    public static TTSManager getInstance() {
        return sInstance;
    }

    public void clearPlayCache(int bookId, int chapterId) {
        for (int type : TYPES) {
            PathProvider provider = DownloadFactory.getInstance().createPathProvider(type);
            File keep = new File(provider.getAudioTempPath(String.valueOf(bookId), chapterId));
            File[] files = keep.getParentFile() == null ? null : keep.getParentFile().listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                if (file.getName().endsWith(".tmp") && !file.getName().equals(keep.getName())) {
                    file.delete();
                }
            }
        }
    }
}
