/*
 * Static helpers for the reading screen: per-book, per-theme cover images, a brightness mask
 * color, grouping a chapter list into volumes, and small read-config queries. Cover files sit in
 * the read cover directory as "<key>_<theme>", where the key is the book id or, for a zero book
 * id, an id derived from the chapter id. saveCoverImage writes a merged JPEG there, and
 * deleteCoverFiles removes every file that starts with a key. The brightness and mask color cache
 * lives in static fields shared by all callers.
 */
package app.reader;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.threadpool.ThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;

import app.chapter.EpubChapterCopy;
import app.reader.notes.BookSession;
import event.EventTracker;
import app.util.BitmapUtil;
import local.shelf.LocalBookImporter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class ReadCoverHelper {
    /**
     * -1 means no mask color has been computed yet; getMaskColor recomputes whenever the
     * configured brightness differs from this value.
     */
    public static float cachedBrightness = -1f;
    public static int cachedMaskColor;
    public static final int MAX_COUNT = 10;
    public static void deleteCoverFiles(final String prefix) {
        // Listing and deleting run on the thread pool, so the files may still exist when this
        // method returns.
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                // A null key makes getCoverPath return the bare cover directory, which is then
                // filtered by prefix.
                final String coverPath = getCoverPath(null);
                final File dir = new File(coverPath);
                File[] files = dir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        if (TextUtils.isEmpty(filename)) {
                            return false;
                        }
                        return filename.startsWith(prefix);
                    }

                });
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file != null) {
                            FILE.deleteFileSafe(file);
                        }
                    }
                }
            }
        });
    }

    /**
     * 获取和阅读封面相关key
     *
     * @param bookId
     * @param chapterId
     * @return
     */
    public static String buildCoverKey(long bookId, long chapterId) {
        // A zero bookId falls back to LocalBookImporter.offsetId(chapterId); e.g. bookId 42 gives
        // "42" whatever the chapter.
        return (isZeroId(bookId) ? LocalBookImporter.offsetId(chapterId) : bookId) + "";
    }

    /**
     * 获取蒙版Color
     * 
     * @return
     */
    public static int getMaskColor() {
        final float brightness = ConfigMgr.getInstance().getReadConfig().mBrightness;
        // The -1 test forces a compute while nothing is cached, even when the configured
        // brightness is itself -1.
        if (cachedBrightness != brightness || cachedBrightness == -1f) {
            cachedBrightness = brightness;
            // Passes 1 - brightness to Util.getAlphaColor; e.g. brightness 0.8 passes 0.2.
            cachedMaskColor = Util.getAlphaColor(1 - brightness, PluginRely.getColor(R.color.read_common_mask));
        }

        return cachedMaskColor;
    }

    /**
     * 获取统一的bookId
     *
     * @param bookId
     * @param chapterId
     * @return
     */
    public static long resolveId(int bookId, long chapterId) {
        return isZeroType(bookId) ? LocalBookImporter.offsetId(chapterId) : bookId;
    }

    /**
     * 获取统一的bookId
     *
     * @param bookId
     * @param chapterId
     * @return
     */
    public static long resolveIdLong(long bookId, long chapterId) {
        return isZeroId(bookId) ? LocalBookImporter.offsetId(chapterId) : bookId;
    }

    /**
     * 对ChapterItem数据按照卷分类
     *
     * @param mChapterItems
     * @return
     */
    public static List<EpubChapterCopy> groupChapters(List<ChapterItem> mChapterItems) {
        // Null or empty input gives a new empty list rather than null.
        if (mChapterItems == null || mChapterItems.isEmpty()) {
            return new ArrayList<EpubChapterCopy>();
        }
        // E.g. levels [1, 2, 2, 1, 1] give three volumes: the first has two sub-chapters and
        // enabled true, the second has enabled false, and the third never has enabled assigned.
        List<EpubChapterCopy> result = new ArrayList<EpubChapterCopy>();
        EpubChapterCopy curVolume = null;
        ChapterItem item = null;
        final int size = mChapterItems.size();
        for (int i = 0; i < size; i++) {
            item = mChapterItems.get(i);
            if (item == null) {
                continue;//排除空数据
            }
            // Items deeper than level 1 join the latest volume; any such item before the first
            // volume is dropped because curVolume is still null.
            if (item.mLevel > 1 && curVolume != null) {
                EpubChapterCopy serialEpubChapterItem = item instanceof SerialEpubChapterItem ? new EpubChapterCopy((SerialEpubChapterItem) item) : new EpubChapterCopy(item);
                curVolume.subChapters.add(serialEpubChapterItem);
                // The last item closes its volume here, since no later volume start will set
                // enabled.
                if (i == size - 1 && curVolume != null) {
                    curVolume.enabled = !(curVolume.subChapters == null || curVolume.subChapters.isEmpty());
                }
            } else {
                //上一卷标记是否正常，当有子目录的时候可用
                if (curVolume != null) {
                    curVolume.enabled = !(curVolume.subChapters == null || curVolume.subChapters.isEmpty());
                }
                // A SerialEpubChapterItem uses its own EpubChapterCopy constructor; subChapters is
                // then reset to a new empty list.
                curVolume = item instanceof SerialEpubChapterItem ? new EpubChapterCopy((SerialEpubChapterItem) item) : new EpubChapterCopy(item);
                curVolume.subChapters = new ArrayList<SerialEpubChapterItem>();
                result.add(curVolume);
            }
        }
        return result;
    }

    /**
     * Returns true only for exactly "0"; null and empty text return false.
     */
    public static boolean isEmptyOrZeroText(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        return TextUtils.equals(text, "0");
    }

    /**
     * 判断当前是否是横屏
     *
     * @return
     */
    public static boolean isLandscape() {
        return ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1;
    }

    /**
     * 判断是否是横滚屏
     *
     * @return
     */
    public static boolean isVerticalLayout() {
        return ConfigMgr.getInstance().getReadConfig().mIsVLayout;
    }

    /**
     * 打开纠错侧边栏
     *
     * @param checkText
     * @param mEBookId
     * @param hrefId
     * @param mPercent
     * @param textBuilder
     */
    public static void openCorrectionFragment(String checkText, String mEBookId, int hrefId, float mPercent, String textBuilder) {
        // Every value except isNightMode is passed as a string; e.g. hrefId 12 becomes "12" and
        // percent 0.5f becomes "0.5".
        Bundle data = new Bundle();
        data.putString("referenceDesc", checkText);
        data.putString("bookId", mEBookId);
        data.putString("chapterId", hrefId + "");
        data.putString("aroundDesc", textBuilder);
        data.putString("referencePercent", mPercent + "");
        data.putBoolean("isNightMode", ConfigMgr.getInstance().getReadConfig().isNightMode());
        String url = PluginUtil.makePluginUrl("pluginweb_pub_bookstore2", "CorrectionFragment");
        PluginRely.startActivityOrFragmentForResult(APP.getCurrActivity(), url, data, -1, true, true);
        // Logs an empty page URL when there is no current page.
        EventTracker.trackEvent(EventTracker.getCurrentPage() == null ? "" : EventTracker.getCurrentPage().getEventPageUrl(), "", "spot_mistake", "纠错");
    }

    /**
     * 新增（更新）封面图
     *
     * @param session
     * @param coverBmp
     * @param mTrackBitmap
     * @param recycle 为true时在线程池中保存
     */
    public static void cacheCover(BookSession session, Bitmap coverBmp, final Bitmap mTrackBitmap, final boolean recycle) {
        if (coverBmp == null || mTrackBitmap == null || session == null || session.getBookItem() == null) {
            return;//缺少图片或书籍信息时不处理
        }
        // Books with id 0 are skipped, so covers are cached only for nonzero book ids.
        if (isZeroType(session.getBookItem().mBookID)) {
            return;
        }
        // recycle only chooses the thread: true saves on the thread pool, false saves on the
        // caller's thread.
        if (recycle) {
            ThreadPool.submit(new Runnable() {
                @Override
                public void run() {
                    saveCoverImage(session, coverBmp, mTrackBitmap);
                }
            });
        } else {
            saveCoverImage(session, coverBmp, mTrackBitmap);
        }
    }

    /**
     * 保存封面图
     *
     * @param session
     * @param coverBmp
     * @param mTrackBitmap
     */
    public static void saveCoverImage(BookSession session, Bitmap coverBmp, final Bitmap mTrackBitmap) {
        BufferedOutputStream bos = null;
        // The path includes the current theme name, so each theme keeps its own cover for the same
        // book.
        final String path = getCoverPath(buildCoverKey(session.getBookItem().mBookID, session.getBookItem().mID));
        try {
            Bitmap newCover = BitmapUtil.mergeBitmaps(coverBmp, mTrackBitmap);
            // When merging yields no bitmap, all cached covers for this key, in every theme, are
            // deleted instead.
            if (newCover == null) {
                deleteCoverFiles(buildCoverKey(session.getBookItem().mBookID, session.getBookItem().mID));
                return;
            }
            bos = new BufferedOutputStream(new FileOutputStream(path));
            // Written as JPEG at quality 80 over any existing file at the path.
            newCover.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            bos.flush();
        } catch (Throwable e) {
            // Any failure, out-of-memory errors included, goes to CrashHandler rather than being
            // thrown; bos is closed in finally either way.
            CrashHandler.throwCustomCrash(e);
        } finally {
            FILE.close(bos);
        }
    }

    public static String getFormatName(int mType) {
        String formatName;
        switch (mType) {
            case CONSTANT.BOOKTYPE_TXT:
                formatName = "txt";
                break;
            case CONSTANT.BOOKTYPE_OEB:
                formatName = "epub";
                break;
            case CONSTANT.BOOKTYPE_SERIALIZED_EPUB:
                formatName = "zyepub";
                break;
            default:
                // Any type not listed maps to "other".
                formatName = "other";
                break;
        }
        return formatName;
    }

    public static boolean isZeroType(int bookId) {
        return bookId == 0;
    }

    public static boolean isZeroId(long bookId) {
        return bookId == 0;
    }

    public static String getCoverPath(String key) {
        if (TextUtils.isEmpty(key)) {
            return PATH.getReadCoverPath();
        }
        // E.g. key "42" with theme name "t" gives the cover directory followed by "42_t".
        return PATH.getReadCoverPath() + key + "_" + ConfigMgr.getInstance().getReadConfig().mRead_Theme.name;
    }

    public static Bitmap loadCover(String path) {
        return null;
    }

}
