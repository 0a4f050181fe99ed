/*
 * Reader panel that lists the book's underlines on top of NoteLineView. It supplies an empty-state
 * image and the underline empty tip, takes its more-menu items from IMenu, and reports entries as
 * not editable. Count changes are ignored.
 */
package app.reader.panel;

import android.content.Context;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

import java.util.ArrayList;

import app.reader.notes.BookSession;

/**
 * description ：阅读器划线列表
 */
public class BookLinePanel extends NoteLineView {
    public BookLinePanel(Context context, BookSession session, RenderConfig config) {
        super(context, session, config);
    }

    @Override
    public void showEmptyView() {
        // Picks the night or day illustration from the current reading night-mode setting each
        // time the empty view is shown.
        int resId = ConfigMgr.getInstance()
                .getGeneralConfig()
                .isReadNightMode() ? R.drawable.empty_user_related_night : R.drawable.empty_user_related;
        emptyView.showImage(APP.getString(R.string.tips_empty_line), resId);
    }

    @Override
    public ArrayList<MenuItem> createMenuItems() {
        return IMenu.initBookLineMoreMenu();
    }

    @Override
    public void onNoteCountChanged(int count) {

    }

    @Override
    public boolean canEdit() {
        return false;
    }
}
