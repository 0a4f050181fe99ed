package bookdelete;

import android.text.TextUtils;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import event.EventTracker;

/**
 * Reports a shelf delete to the event log: one event on the current page whose resource id is the
 * comma list of deleted book ids.
 */
public class DeletedBooksReporter {

    private static final DeletedBooksReporter INSTANCE = new DeletedBooksReporter();

    public static DeletedBooksReporter getInstance() {
        return INSTANCE;
    }

    public void report(String bookIds) {
        if (TextUtils.isEmpty(bookIds)) {
            return;
        }
        BaseFragment page = EventTracker.getCurrentPage();
        EventTracker.track(page == null ? "" : page.getEventPageUrl(), bookIds, "delete_book", "删除书籍");
    }
}
