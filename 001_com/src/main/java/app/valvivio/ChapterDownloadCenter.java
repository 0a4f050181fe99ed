package app.valvivio;

import read.file.ValviVioDownloadManager;

/**
 * Gives access to the downloader that holds the book files of serialized (chapter-by-chapter)
 * books.
 */
public final class ChapterDownloadCenter {

    private static final ChapterDownloadCenter INSTANCE = new ChapterDownloadCenter();

    private ChapterDownloadCenter() {
    }

    public static ChapterDownloadCenter getInstance() {
        return INSTANCE;
    }

    public ValviVioDownloadManager getDownloader() {
        return ConfigManager.getInstance().getDownloadManager();
    }
}
