/*
 * Handles failures when a book is opened. From the scene's parameter map it reads a numeric scene
 * reason, the book path and id, and a flag for the serialized-epub layout. getReportLevel maps the
 * reason and the current network or SD card state to a user message and a report level. cleanCache
 * deletes the log directories, book files or chapter files tied to that reason. Both methods
 * switch on Integer.valueOf(sceneReason), so a missing or non-numeric reason throws.
 */
package upload;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.Map;

import app.log.ReportLevel;
import app.util.StringUtil;
import context.SceneContext;
import drm.path.DrmPaths;
import read.file.ValviVioUtils;
import scene.BaseScene;
import scene.EnvUtils;

public class SceneCacheCleaner extends BaseScene {

    public static final String KEY_BOOK_PATH = "bookPath";
    public static final String KEY_CHAP_PATH = "chapPath";
    public static final String KEY_BOOK_ID = "book_id";
    public static final String KEY_CHAPTER_ID = "chapter_id";
    public static final String KEY_RES_TYPE = "res_type";
    public static final String KEY_SERIALIZED_EPUB_MARK = "serialized_epub_mark";
    public static final String KEY_IS_OPEN_BOOK = "isOpenBook";

    /**
     * Reason codes matched against scene_reason; SCENE_NET_FAIL and SCENE_NO_AUTHOR share the
     * value 2.
     */
    public static final int SCENE_LOG_CLEAN = 1;
    public static final int SCENE_NET_FAIL = 2;
    public static final int SCENE_NO_AUTHOR = 2;
    public static final int SCENE_NO_AUTHOR_SD = 3;
    public static final int SCENE_SD_FAIL = 4;
    public static final int SCENE_CHAP_SD = 5;
    public static final int SCENE_SERIALIZED_FAIL = 6;
    public static final int SCENE_SERIALIZED_OTHER = 7;
    public static final int SCENE_ERROR = 8;


    public String sceneReason;
    public String bookPath;
    public String bookId;
    /**
     * True only when serialized_epub_mark parses to exactly 1; an empty mark, another number or a
     * non-numeric mark gives false.
     */
    public boolean isValviVio;

    public SceneCacheCleaner(SceneContext context, Map<String, String> params) {
        super(context, params);
        sceneReason = params.get("scene_reason");
        bookPath = params.get(KEY_BOOK_PATH);
        bookId = params.get(KEY_BOOK_ID);
        String valviVioMark = params.get(KEY_SERIALIZED_EPUB_MARK);
        try {
            // The emptiness check runs first, so a missing mark never reaches parseInt.
            if (StringUtil.isEmpty(valviVioMark) || Integer.parseInt(valviVioMark) != 1) {
                isValviVio = false;
            } else {
                isValviVio = true;
            }
        } catch (NumberFormatException e) {
            isValviVio = false;
            e.printStackTrace();
        }
    }

    @Override
    public ReportLevel getReportLevel() {
        // Each case sets the message that goes with its level. Example: reason 4 with no SD card
        // gives the no-sdcard message at INFO, and with a card present it gives the
        // append-chapter-failure message at WARNING. Reason 8 returns ERROR without a message, and
        // an unlisted reason falls through to INFO with no message.
        switch (Integer.valueOf(sceneReason)) {
            case SCENE_LOG_CLEAN:
            case SCENE_NET_FAIL:
                if (!EnvUtils.isNetworkAvailable()) {
                    setMessage(APP.getString(R.string.open_book_drm_no_net));
                    return ReportLevel.INFO;
                }
                setMessage(APP.getString(R.string.open_book_no_author));
                return ReportLevel.WARNING;
            case SCENE_NO_AUTHOR_SD:
                setMessage(APP.getString(R.string.open_book_no_author));
                return ReportLevel.WARNING;
            case SCENE_SD_FAIL:
            case SCENE_CHAP_SD:
                if (!EnvUtils.isSdcardAvailable()) {
                    setMessage(APP.getString(R.string.open_book_no_sdcard));
                    return ReportLevel.INFO;
                } else {
                    setMessage(APP.getString(R.string.append_chap_fail));
                    return ReportLevel.WARNING;
                }
            case SCENE_SERIALIZED_FAIL:
            case SCENE_SERIALIZED_OTHER:
                if (!EnvUtils.isSdcardAvailable()) {
                    setMessage(APP.getString(R.string.open_book_no_sdcard));
                    return ReportLevel.INFO;
                } else {
                    setMessage(APP.getString(R.string.open_book_fail));
                    return ReportLevel.WARNING;
                }
            case SCENE_ERROR:
                return ReportLevel.ERROR;
        }
        return ReportLevel.INFO;
    }

    @Override
    public void cleanCache() {
        // Reasons 1, 2 and 3 delete the two monitor log directories and then the book cache; 4 and
        // 5 delete the book file and the chapter file; 6 and 7 delete the book cache only; any
        // other reason deletes nothing.
        switch (Integer.valueOf(sceneReason)) {
            case SCENE_LOG_CLEAN:
            case SCENE_NET_FAIL:
            case SCENE_NO_AUTHOR_SD:
                String monitorLogPathName = PATH.getMonitorLogPath();
                String httpLogPathName = PATH.getMonitorHttpChannelErrLogPath();
                if (FILE.isDirExist(monitorLogPathName)) {
                    deleteFile(new File(monitorLogPathName));
                }
                if (FILE.isDirExist(httpLogPathName)) {
                    deleteFile(new File(httpLogPathName));
                }
                deleteBookCache();
                break;
            case SCENE_SD_FAIL:
            case SCENE_CHAP_SD:
                // Records the book id in the scene parameters before any file is removed.
                putParam(KEY_BOOK_ID, bookId);
                if (FILE.isExist(bookPath)) {
                    deleteFile(new File(bookPath));
                }
                String chapPath = params.get(KEY_CHAP_PATH);
                if (FILE.isExist(chapPath)) {
                    deleteFile(new File(chapPath));
                }
                break;
            case SCENE_SERIALIZED_FAIL:
            case SCENE_SERIALIZED_OTHER:
                deleteBookCache();
                break;
        }
    }

    /**
     * Records the id first, then needs a numeric book id, and in the serialized layout also a
     * numeric chapter_id; if either fails to parse, the method returns and deletes nothing, not
     * even bookPath.
     */
    private void deleteBookCache() {
        putParam(KEY_BOOK_ID, bookId);
        int serializedBookId = 0;
        int serializedChapterId = 0;
        try {
            serializedBookId = Integer.parseInt(bookId);
            if (isValviVio) {
                serializedChapterId = Integer.parseInt(params.get(KEY_CHAPTER_ID));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }
        // Serialized layout: the resource directory is removed only when ValviVioUtils reports
        // resource files, and then the chapter list, the chapter file and the two DRM epub files
        // for that chapter are each removed if present.
        if (isValviVio) {
            //序列化Epub
            //删除书籍资源目录
            String bookResDir = PATH.getValviVioBookResDir(serializedBookId);
            if (ValviVioUtils.hasResFiles(serializedBookId)) {
                deleteFile(new File(bookResDir));
            }
            //删除章节列表文件
            String bookPathSerialized = PATH.getChapListPathName_New(serializedBookId);
            if (FILE.isExist(bookPathSerialized)) {
                deleteFile(new File(bookPathSerialized));
            }
            String loadPath = PATH.getValviVioChapPathName(serializedBookId, serializedChapterId);
            if (FILE.isExist(loadPath)) {
                deleteFile(new File(loadPath));
            }
            String loadPathEpub = DrmPaths.getEpubZyesnPath(serializedBookId, serializedChapterId);
            if (FILE.isExist(loadPathEpub)) {
                deleteFile(new File(loadPathEpub));
            }
            String nextFilePath = DrmPaths.getEpubNextPath(serializedBookId, serializedChapterId);
            if (FILE.isExist(nextFilePath)) {
                deleteFile(new File(nextFilePath));
            }
        } else {
            //非序列化Epub
            String nextFilePath = DrmPaths.getNextFilePath(Integer.valueOf(bookId));
            if (!StringUtil.isEmpty(nextFilePath)) {
                deleteFile(new File(nextFilePath));
            }
        }
        // Runs for both layouts, after the id-specific files are gone.
        if (FILE.isExist(bookPath)) {
            deleteFile(new File(bookPath));
        }
    }
}
