/*
 * Returns the free bytes on the file system that holds path, computed as block size times
 * available blocks, or 0 for a null path.
 */
package app.storage;

import android.os.StatFs;

public class StorageUtils {

  public static long getAvailableBytes(String path) {
    if (path == null) return 0L;
    StatFs fs = new StatFs(path);
    return ((long) fs.getBlockSize()) * ((long) fs.getAvailableBlocks());
  }
}
