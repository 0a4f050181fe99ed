/*
 * Builds a share image for an idea note. A BookNoteShareLayout is created on the application
 * context and bound to the chapter names, note and chapter number. It is then passed to
 * ShareHelper.shareImg with the book's share URL and the share background color. The two methods
 * differ only in the page name bound to the layout.
 */
package app.reader;

import androidx.core.content.ContextCompat;

import app.model.IdeaNote;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.Platform.Share.ShareHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.BookNoteShareLayout;

import app.config3.BookShareHelper;

/**
 * 分享想法图片帮助类。
 *
 * <p>使用 {@link BookNoteShareLayout} 渲染分享视图，
 * 再由 {@code ShareHelper.shareImg(view, shareUrl, bgColor, shareText)} 生成分享图片。
 */
public class ShareNoteHelper {

    /**
     * 分享想法图片。
     *
     * @param bookShortId 书籍 bookShortId
     * @param chapterNo   章节号
     * @param headFlip    章节名
     * @param mRefChapter 参考章节名
     * @param ni          目标想法，为 null 时不分享
     * @param shareText   分享文案（传给 ShareHelper.shareImg）
     */
    public static void shareNoteImage(int bookShortId, int chapterNo, String headFlip,
                                      String mRefChapter, IdeaNote ni, String shareText) {
        // Nothing is shared without a note or when bookShortId is zero or less, since the share
        // URL is built from that id.
        if (ni == null || bookShortId <= 0) {
            return;
        }
        BookNoteShareLayout shareView = new BookNoteShareLayout(APP.getAppContext());
        // The plain variant binds an empty page name.
        shareView.bindNote(mRefChapter, headFlip, "", ni, chapterNo);
        ShareHelper.shareImg(shareView, BookShareHelper.buildBookShareUrl(bookShortId),
                ContextCompat.getColor(APP.getAppContext(), R.color.color_share_bg), shareText);
    }

    /**
     * 分享想法图片，附带 pageName。
     */
    public static void shareNoteImageWithExtra(int bookShortId, int chapterNo, String headFlip,
                                               String mRefChapter, String pageName, IdeaNote ni,
                                               String shareText) {
        if (ni == null || bookShortId <= 0) {
            return;
        }
        BookNoteShareLayout shareView = new BookNoteShareLayout(APP.getAppContext());
        shareView.bindNote(mRefChapter, headFlip, pageName, ni, chapterNo);
        ShareHelper.shareImg(shareView, BookShareHelper.buildBookShareUrl(bookShortId),
                ContextCompat.getColor(APP.getAppContext(), R.color.color_share_bg), shareText);
    }
}
