/*
 * Remembers, for each download URL, whether its server supported resuming. The map is kept in a
 * LinkedHashMap and saved with Java serialization to the file PATH.getDownloadAtt() names. The
 * single instance from getInstance reads that file once, when it is built. After that,
 * recordResumeSupport and isResumeSupported work only in memory, and nothing reaches disk until
 * saveCache rewrites the whole map.
 */
package app.download;

import com.torbedor.iReader.app.PATH;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;

public class DownloadAttCache {

    /**
     * Insertion-ordered, so the first key returned by the iterator is the oldest URL; re-putting a
     * URL that is already present does not move it.
     */
    public LinkedHashMap<String, Boolean> cacheMap;

    public DownloadAttCache() {
        cacheMap = new LinkedHashMap<>();
        cacheMap.putAll(loadCache());
    }

    public static volatile DownloadAttCache instance;

    /**
     * Double-checked locking on the volatile field, so only one thread builds the instance and
     * reads the file.
     */
    public static DownloadAttCache getInstance() {
        if (instance == null) {
            synchronized (DownloadAttCache.class) {
                if (instance == null) {
                    instance = new DownloadAttCache();
                }
            }
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    public LinkedHashMap<String, Boolean> loadCache() {
        LinkedHashMap<String, Boolean> val = null;
        ObjectInputStream dis = null;
        FileInputStream fis = null;
        try {
            // A missing, unreadable or mismatched file only prints the stack trace, and the method
            // falls back to an empty map.
            fis = new FileInputStream(PATH.getDownloadAtt());
            dis = new ObjectInputStream(fis);
            val = (LinkedHashMap<String, Boolean>) dis.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
            try {
                fis.close();
            } catch (Exception e) {
            }
        }
        return val == null ? new LinkedHashMap<String, Boolean>() : val;
    }

    public void recordResumeSupport(String url, boolean supportResume) {
        // 超过10条时移除最早的记录
        if (cacheMap.size() > 10) {
            // Once the map already holds 11 entries, the oldest is dropped before the put, so a
            // new URL keeps the size at 11.
            cacheMap.remove(cacheMap.keySet().iterator().next());
        }
        cacheMap.put(url, supportResume);
    }

    public boolean isResumeSupported(String url) {
        if (cacheMap.containsKey(url)) {
            return cacheMap.get(url);
        }
        // A URL that has never been recorded is assumed to support resuming.
        return true;
    }

    public void saveCache() {
        ObjectOutputStream dis = null;
        try {
            dis = new ObjectOutputStream(new FileOutputStream(PATH.getDownloadAtt()));
            dis.writeObject(cacheMap);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }

}
