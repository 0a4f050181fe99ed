/*
 * Shows the books of one folder through a BookShelfFolderPresenter, whose folderId serves as the
 * shelf mode and whose folderName serves as the title. After refresh messages, and on resume when
 * needRefresh or dataChanged holds, finishIfEmpty marks the all-books fragment for refresh and
 * closes this fragment once the folder holds no books.
 */
package com.torbedor.iReader.bookshelf.ui.fragment;

import android.app.Activity;
import android.os.Message;

import com.torbedor.iReader.plugin.PluginRely;

import app.bookshelf2.BookShelfManager;

import app.bookshelf.presenter.BookShelfFolderPresenter;

public class BookShelfFolderFragment extends BookShelfAllFragmentBase<BookShelfFolderPresenter> {
    /**
     * Cleared on pause; on resume, a true value makes the fragment check whether the folder has
     * emptied.
     */
    public static boolean needRefresh = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setPresenter(new BookShelfFolderPresenter(this));
    }

    @Override
    public void onPause() {
        super.onPause();
        needRefresh = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (BookShelfManager.getInstance().isEditMode()) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    PluginRely.setGuestureEnable(BookShelfFolderFragment.this, false);
                }
            });
        }
        if (needRefresh || dataChanged) {
            finishIfEmpty();
        }
    }

    @Override
    public boolean isMoreMenuEnabled() {
        return false;
    }

    /**
     * 920038 and 202 reload and check for emptiness, and 202 also dismisses the progress dialog.
     * 920039 additionally renames the folder when obj is a String. Any other code goes to super.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = true;
        switch (msg.what) {
            case 920038: {
                refreshShelfData();
                finishIfEmpty();
                break;
            }
            case 920039: {
                refreshShelfData();
                Object obj = msg.obj;
                if (obj != null && obj instanceof String) {
                    String fileName = String.valueOf(obj);
                    mPresenter.setFolderName(fileName);
                }
                finishIfEmpty();
                break;
            }
            case 202:
                getProgressDialog().dismissDialog();
                refreshShelfData();
                finishIfEmpty();
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.handleMessage(msg);
    }

    /**
     * The all-books flag is set even when the folder still has books. The size query passes
     * hasMultipleItems(), which is true only for folder ids above 1; a size of 0 closes the
     * fragment.
     */
    private void finishIfEmpty() {
        BookShelfAllFragment.needRefresh = true;
        int shelfSize = BookShelfManager.getInstance().getSize(hasMultipleItems());
        boolean empty = shelfSize == 0;
        if (empty) {
            finish();
        }
    }

    @Override
    public int getShelfMode() {
        // Returns -1 before a presenter is attached, so hasMultipleItems stays false in that
        // window.
        if (mPresenter == null) {
            return -1;
        }
        return ((BookShelfFolderPresenter) mPresenter).folderId;
    }

    public void refreshTitle() {
        // The presenter's folder name goes into both the toolbar title and the center title, so a
        // rename shows in both places.
        getTitleTextView().setText(((BookShelfFolderPresenter) mPresenter).folderName);
        getCenterTitle().setText(((BookShelfFolderPresenter) mPresenter).folderName);
    }

    @Override
    public String getPageTitle() {
        return getDefaultTitle();
    }

    @Override
    public String getDefaultTitle() {
        if (mPresenter == null) {
            return "";
        }
        return ((BookShelfFolderPresenter) mPresenter).folderName;
    }

    @Override
    public String getEventPageName() {
        return "文件夹内全部书籍页";
    }
}
