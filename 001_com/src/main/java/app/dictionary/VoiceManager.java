package app.dictionary;

import java.io.File;

/**
 * The unpacked files of a dictionary (voice) package on disk: a file or a directory tree.
 */
public class VoiceManager {

    public final File root;

    public VoiceManager(File root) {
        this.root = root;
    }

    /**
     * Deletes the file, or the directory with everything in it. False when something could not
     * be deleted.
     */
    public boolean delete() {
        return delete(root);
    }

    private static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        boolean ok = true;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                ok &= delete(child);
            }
        }
        return file.delete() && ok;
    }
}
