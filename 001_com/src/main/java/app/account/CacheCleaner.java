/*
 * Gives one lazily created shared instance whose clearCacheFiles collects the checkpoint paths
 * reported by DownloadFactory path providers 27 and 26 and shifts each path's timestamp back. No
 * file is deleted here; only modification times change.
 */
package app.account;

import com.torbedor.iReader.voice.util.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import album.download.DownloadFactory;

public class CacheCleaner {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    public static volatile CacheCleaner instance;

    public static CacheCleaner getInstance() {
        if (instance == null) {
            synchronized (CacheCleaner.class) {
                if (instance == null) {
                    instance = new CacheCleaner();
                }
            }
        }
        return instance;
    }

    // Moves the last-modified time of every listed path 13 hours back
    public synchronized void clearCacheFiles() {
        // Null or empty lists from either provider are skipped, and when both are empty the method
        // returns without touching any file.
        List<String> firstDirList = DownloadFactory.getInstance().createPathProvider(27).listCheckpointPaths();
        List<String> allDirPathList = new ArrayList<>();
        if (firstDirList != null && !firstDirList.isEmpty()) {
            allDirPathList.addAll(firstDirList);
        }
        List<String> secondDirList = DownloadFactory.getInstance().createPathProvider(26).listCheckpointPaths();
        if (secondDirList != null && !secondDirList.isEmpty()) {
            allDirPathList.addAll(secondDirList);
        }
        if (allDirPathList.isEmpty()) {
            return;
        }
        for (String path : allDirPathList) {
            File dir = new File(path);
            // The boolean from setLastModified is ignored, so a path that cannot be changed is
            // passed over silently.
            dir.setLastModified(dir.lastModified() - TimeUtils.hour2Millisecond(13));
        }
    }

}
