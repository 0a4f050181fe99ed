/*
 * Runs on the activity handler after the mark layout's return animation. If the release offset
 * passed BOOKMARK_THRESHOLD, it removes every bookmark on the current page, or adds one through
 * the session when the page has none, keeping the highlighter's list in step. In every case it
 * then clears the animating flag, redraws the page and schedules HideViewsTask 100 ms later.
 */
package reader.overlay;

import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.task.TaskMgr;

import java.util.ArrayList;

import tracking.BrightnessLogger;

/**
 * 书签高亮变化
 */
public class BookMarkToggleTask implements Runnable {
    public final BookMarkAnimListener listener;
    public BookMarkToggleTask(BookMarkAnimListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        BookMarkSlider slider = listener.slider;
        // The session, layout core and highlighter must all be non-null before any bookmark is
        // touched.
        if (BookMarkSlider.getDataProvider(slider) != null && BookMarkSlider.getLayoutCore(slider) != null && BookMarkSlider.getHighLighter(slider) != null) {
            // A pull of BOOKMARK_THRESHOLD or less, or an upward one, skips the toggle and only
            // resets the view.
            if (listener.translationY > 0 && listener.translationY > BookMarkSlider.BOOKMARK_THRESHOLD) {
                // 添加或删除书签
            	// 思路：获取当前页p,判断当前页中是否存在书签，通过循环判断
                BookMark bookmark = null;
                // Keeps the last bookmark found on the current page; it only decides between
                // adding and deleting.
                for (com.torbedor.iReader.read.Book.BookMark bmark : BookMarkSlider.getHighLighter(slider).getBookMarks()) {
                    if (BookMarkSlider.getLayoutCore(slider).isPositionInCurPage(bmark.mPositon)) {
                        bookmark = bmark;
                    }
                }
                if (bookmark == null) {
                    TaskMgr.getInstance().addFeatureTask(7);
                    // The add goes through the session's handleTapAt with a null target at 0,0.
                    // The highlighter then reloads the session's list so both hold the same
                    // bookmarks.
                    BookMarkSlider.getDataProvider(slider).handleTapAt(null, 0, 0);
                    BookMarkSlider.getHighLighter(slider).setBookMarks(BookMarkSlider.getDataProvider(slider).getBookMarks());
                    BrightnessLogger.logEvent("a_bookmark", "加入书签");
                    // The per-book event is logged only when setBrowserFragment supplied a
                    // fragment.
                    if (BookMarkSlider.getBrowserFragment(slider) != null) {
                        BrightnessLogger.logBookEvent(BookMarkSlider.getBrowserFragment(slider), BookMarkSlider.getBrowserFragment(slider).getChapterKey(), "a_bookmark", "加入书签");
                    }
                } else {
                    // Collects every bookmark on the current page, so a page holding several loses
                    // all of them at once.
                    ArrayList<BookMark> deletes = new ArrayList<>();
                    for (BookMark bmark : BookMarkSlider.getHighLighter(slider).getBookMarks()) {
                        if (BookMarkSlider.getLayoutCore(slider).isPositionInCurPage(bmark.mPositon)) {
                            deletes.add(bmark);
                        }
                    }
                    if (deletes.size() > 0) {
                        // On success, the same objects leave the highlighter's list and their
                        // cloud keys are queued. On failure, the highlighter reloads the session's
                        // list.
                        if (BookMarkSlider.getDataProvider(slider).deleteBookMarks2(deletes)) {
                            BookMarkSlider.getHighLighter(slider).getBookMarks().removeAll(deletes);
                            BookMarkSlider.uploadBookMarksFor(slider, deletes);
                        } else {
                            BookMarkSlider.getHighLighter(slider).setBookMarks(BookMarkSlider.getDataProvider(slider).getBookMarks());
                        }
                    }
                }
            }
        }
        // Runs whether or not a toggle happened, ending the pull state the first downward move
        // set.
        if (BookMarkSlider.getHighLighter(slider).getBookMarkAniming()) {
            BookMarkSlider.getHighLighter(slider).setBookMarkAniming(false);
        }
        BookMarkSlider.getLayoutCore(slider).onRefreshPage(false);
        BookMarkSlider.getActivity(slider).mHandler
            .postDelayed(new HideViewsTask(this), 100);
	}
}
