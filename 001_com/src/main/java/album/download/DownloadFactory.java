/*
 * A lazily created singleton that hands out one shared FileManager and one shared PathProvider per
 * content type. Type 27 gets the album implementations and type 26 the cache ones.
 */
package album.download;

public class DownloadFactory {
    public static final String TAG = "e";
    public FileManager fileManager27;
    public PathProvider pathProvider27;

    public FileManager fileManager26;
    public PathProvider pathProvider26;

    public static volatile DownloadFactory instance;

    public static DownloadFactory getInstance() {
        // Double-checked locking; the volatile field makes other threads see a fully built
        // instance.
        if (instance == null) {
            synchronized (DownloadFactory.class) {
                if (instance == null) {
                    instance = new DownloadFactory();
                }
            }
        }
        return instance;
    }

    public DownloadFactory() {
        // The AlbumFileManager keeps its own AlbumPathProvider, a separate object from
        // pathProvider27.
        fileManager27 = new AlbumFileManager();
        pathProvider27 = new AlbumPathProvider();

        fileManager26 = new AudioAssetCache();
        pathProvider26 = new CachePathProvider();
    }

    public FileManager createFileManager(int type) {
        switch (type) {
            case 27:
                return fileManager27;
            case 26:
                return fileManager26;
        }
        // Any type other than 26 or 27 throws a RuntimeException instead of returning null.
        throw new RuntimeException("createFileManager类型不对");
    }

    public PathProvider createPathProvider(int type) {
        switch (type) {
            case 27:
                return pathProvider27;
            case 26:
                return pathProvider26;
        }
        throw new RuntimeException("createPath类型不对");
    }
}
