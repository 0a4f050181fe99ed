/*
 * Maps album book and audio ids to file locations under an album folder of the app's work
 * directory. Per-audio files live in files/<bookId>/, named by the audio id with the suffix .abk,
 * .abk.tmp, .token or .online. Per-book records live flat in info/ as <bookId> plus a suffix. The
 * three list methods scan those folders by suffix, so they and the path getters must agree on the
 * same names.
 */
package album.download;

import com.torbedor.iReader.app.PATH;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AlbumPathProvider implements PathProvider {
    @Override
    public String getTokenPath(String bookId, int resId) {
        // For bookId 12 and resId 5 this gives <root>files/12/5.token, next to 5.abk and 5.online.
        return getRootDir() + "files" + File.separator + bookId + File.separator + resId + ".token";
    }

    @Override
    public String getCheckpointPath(String bookId) {
        return getRootDir() + "info" + File.separator + bookId + "_cp.a";
    }

    @Override
    public List<Integer> listDownloadedIds(String bookId) {
        List<Integer> result = new ArrayList<>();
        String bookPath = getRootDir() + "files" + File.separator + bookId;
        File bookFolder = new File(bookPath);
        if (bookFolder.isDirectory()) {
            for (File file : bookFolder.listFiles()) {
                // Only names ending in .abk are taken, so 5.abk.tmp, which ends in .tmp, is
                // skipped. 5.abk yields 5 by cutting at the last dot, and a prefix that is not an
                // integer makes parseInt throw.
                if (file.getName().endsWith(".abk"))
                    result.add(Integer.parseInt(file.getName().substring(0, file.getName().lastIndexOf("."))));
            }
        }
        return result;
    }

    @Override
    public String getFilesDir() {
        return getRootDir() + "files" + File.separator;
    }

    @Override
    public List<String> listCheckpointPaths() {
        List<String> result = new ArrayList<>();
        String infoPathString = getRootDir() + "info" + File.separator;
        File infoFile = new File(infoPathString);
        if (infoFile.isDirectory()) {
            for (File file : infoFile.listFiles()) {
                // Matches what getCheckpointPath builds, so 12_cp.a is listed by its full path.
                if (file.getName().endsWith("_cp.a"))
                    result.add(file.getPath());
            }
        }
        return result;
    }

    @Override
    public String getPlayTaskIndexPath(String bookId) {
        return getRootDir() + "info" + File.separator + bookId + "_playtasker.i";
    }

    @Override
    @Deprecated
    public String getLegacyDownlistPath() {
        return getRootDir() + "downlist.info";
    }

    @Override
    public String getPlayTaskInfoPath(int bookId) {
        return getRootDir() + "info" + File.separator + bookId + "_playtasker.info";
    }

    @Override
    public String getRootDir() {
        // Ends with a separator, so every caller appends names directly without adding one.
        return PATH.getWorkDir() + "album" + File.separator;
    }

    @Override
    @Deprecated
    public List<String> listBookInfoPaths() {
        List<String> result = new ArrayList<>();
        String infoPathString = getRootDir() + "info" + File.separator;
        File infoFile = new File(infoPathString);
        if (infoFile.isDirectory()) {
            for (File file : infoFile.listFiles()) {
                if (file.getName().endsWith("_book.info"))
                    result.add(file.getPath());
            }
        }
        return result;
    }

    @Override
    public String getAudioFilePath(String bookId, int resId) {
        return getRootDir() + "files" + File.separator + bookId + File.separator + resId + ".abk";
    }

    @Override
    public String getAudioTempPath(String bookId, int resId) {
        // Same as getAudioFilePath plus .tmp, which is also how AlbumFileManager.deleteAudio
        // builds the temp name.
        return getRootDir() + "files" + File.separator + bookId + File.separator + resId + ".abk" + ".tmp";
    }

    @Override
    public String getBookPackPath(String bookId) {
        // The pack file that packBatch timestamps; listBookPackPaths finds these files by the
        // _bk.a suffix.
        return getRootDir() + "info" + File.separator + bookId + "_bk.a";
    }

    @Override
    public List<String> listBookPackPaths() {
        List<String> result = new ArrayList<>();
        String infoPathString = getRootDir() + "info" + File.separator;
        File infoFile = new File(infoPathString);
        if (infoFile.isDirectory()) {
            for (File file : infoFile.listFiles()) {
                if (file.getName().endsWith("_bk.a"))
                    result.add(file.getPath());
            }
        }
        return result;
    }

    @Override
    public String getOnlineMarkerPath(String bookId, int resId) {
        return getRootDir() + "files" + File.separator + bookId + File.separator + resId + ".online";

    }

    @Override
    @Deprecated
    public String getLegacyBookInfoPath(int bookId) {
        return getRootDir() + "info" + File.separator + bookId + "_book.info";

    }

    @Override
    @Deprecated
    public String getLegacyChaptersPath(int bookId) {
        return getRootDir() + "info" + File.separator + bookId + "_chapters.info";

    }

}
