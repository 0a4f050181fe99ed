package app.bookshelf.presenter;

import android.os.Bundle;

import app.bookshelf2.BookShelfManager;

import com.torbedor.iReader.bookshelf.ui.fragment.BookShelfFolderFragment;

/**
 * 二级页文件夹页（BookShelfFolderFragment）的 Presenter。
 *
 * <p>本类继承 {@link BookShelfAllPresenter2}，复用其全部功能，
 * 仅额外管理文件夹特有状态：
 * <ul>
 *   <li>{@link #folderId} 当前文件夹 ID</li>
 *   <li>{@link #folderName} 当前文件夹名</li>
 * </ul>
 */
public class BookShelfFolderPresenter extends BookShelfAllPresenter2<BookShelfFolderFragment> {

    /** key of arguments, folder id */
    public static final String KEY_FOLDER_ID = "folder_id";
    /** key of arguments, folder name */
    public static final String KEY_FOLDER_NAME = "folder_name";
    /** folder id */
    public int folderId;
    /** folder name */
    public String folderName;

    public BookShelfFolderPresenter(BookShelfFolderFragment view) {
        super(view);
    }


    public void setFolderName(String folderName) {
        // Calls made while detached are dropped, and folderName is left unchanged.
        if (!isViewAttached())
            return;
        this.folderName = folderName;
        getView().refreshTitle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getView().getArguments();
        if (bundle != null) {
            // Without arguments, folderId stays 0 and folderName stays null; expandVolume below is
            // still called.
            folderId = bundle.getInt(KEY_FOLDER_ID);
            folderName = bundle.getString(KEY_FOLDER_NAME);
        }
        BookShelfManager.getInstance().expandVolume(folderId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches expandVolume in onCreate. The manager is a shared singleton, so the expanded
        // folder would otherwise remain expanded after this page closes.
        BookShelfManager.getInstance().clearExpanded();
    }
}
