/*
 * Shows the whole bookshelf using a BookShelfAllPresenter created on attach, with shelf mode 1.
 * The static needRefresh flag is set to true by BookShelfFolderFragment.finishIfEmpty and cleared
 * on pause. On resume it triggers a redraw unless dataChanged is already set.
 */
package com.torbedor.iReader.bookshelf.ui.fragment;

import android.app.Activity;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;

import app.bookshelf2.BookShelfManager;

import app.bookshelf.presenter.BookShelfAllPresenter;

public class BookShelfAllFragment extends BookShelfAllFragmentBase<BookShelfAllPresenter> {

    public static boolean needRefresh = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setPresenter(new BookShelfAllPresenter(this));
    }

    @Override
    public void onPause() {
        super.onPause();
        needRefresh = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needRefresh && !dataChanged) {
            notifyDataSetChanged();
        }

        // In grid or edit mode, gestures are turned off through a handler post, so this runs after
        // onResume returns.
        if (gridMode || BookShelfManager.getInstance().isEditMode()) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    PluginRely.setGuestureEnable(BookShelfAllFragment.this, false);
                }
            });
        }
    }

    @Override
    public String getPageTitle() {
        return APP.getString(R.string.bookshelf_all_title);
    }

    @Override
    public String getDefaultTitle() {
        return "";
    }

    @Override
    public String getEventPageName() {
        if (gridMode) {
            return "宫格书架页";
        }
        return "全部书籍页";
    }
    
    @Override
    public boolean isFilterEnabled() {
        return true;
    }

    @Override
    public int getShelfMode() {
        return 1;
    }
}
