package cache;

import android.os.Handler;

import java.io.File;

/**
 * Empties a cache directory. Run as a thread (start()) it cleans dir and then sends
 * MSG_CLEAN_DONE to the handler; clean() does the same work on the caller's thread.
 */
public class CacheCleaner extends Thread {
    public static final int MSG_CLEAN_DONE = 900;

    public Handler handler;
    public String dir;

    public CacheCleaner() {
    }

    public CacheCleaner(Handler handler, String dir) {
        this.handler = handler;
        this.dir = dir;
    }

    @Override
    public void run() {
        clean(dir, false);
        if (handler != null) {
            handler.sendEmptyMessage(MSG_CLEAN_DONE);
        }
    }

    /**
     * Deletes everything under path; the directory itself only when deleteSelf is set.
     */
    public void clean(String path, boolean deleteSelf) {
        if (path == null) {
            return;
        }
        File root = new File(path);
        File[] children = root.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (deleteSelf) {
            root.delete();
        }
    }

    private void delete(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        file.delete();
    }
}
