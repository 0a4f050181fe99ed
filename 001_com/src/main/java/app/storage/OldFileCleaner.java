/*
 * Keeps the files in one directory with a given extension in check by deleting the oldest ones,
 * judged by last-modified time, once their number reaches a limit.
 */
package app.storage;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;

public class OldFileCleaner {

  public File directory;
  public String extension;
  public int maxCount;
  public int cleanCount;

  public OldFileCleaner(File directory, String extension, int maxCount, int cleanCount) {
    this.directory = directory;
    this.extension = extension;
    this.maxCount = maxCount;
    this.cleanCount = cleanCount;
    // Keeping cleanCount at or below maxCount ensures the delete loop never indexes past the
    // listed files.
    if (cleanCount > maxCount) {
      throw new IllegalArgumentException("清理长度大于总长度");
    }
  }

  // Once at least maxCount matching files exist, deletes the cleanCount oldest ones
  public void deleteOldFiles() {
    File[] files = directory.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File file, String s) {
        return s.endsWith(extension);
      }
    });
    // For example, with maxCount 10 and cleanCount 3, nine files are left alone, while ten trigger
    // deletion of the three oldest.
    if (files == null || files.length < maxCount) return;
    Arrays.sort(files, new Comparator<File>() {
      @Override
      public int compare(File f1, File f2) {
        return Long.compare(f1.lastModified(), f2.lastModified());
      }
    });
    for (int i = 0; i < cleanCount; i++) {
      files[i].delete();
    }
  }
}
