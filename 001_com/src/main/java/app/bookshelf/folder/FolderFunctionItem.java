/*
 * Supplies the one-page content of a first-time guide dialog for bookshelf folders. It also tracks
 * whether that guide should appear, using two stored flags cached in folderGuideState.
 */
package app.bookshelf.folder;

import android.content.Context;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;

import reader.overlay.FirstBuyDialog;

public class FolderFunctionItem extends FirstBuyDialog {

    /**
     * -1 means not yet read from storage, 1 means show the guide and 0 means do not.
     */
    public static int folderGuideState = -1;

    /**
     * On the first call the guide shows only if the need flag is set and the done flag is not. The
     * result is cached, so later storage changes made outside these methods are not seen.
     */
    public static boolean shouldShow() {
        if (folderGuideState == -1) {
            folderGuideState = SPHelperTemp.getInstance().getBoolean(
                "funcBookshelfAllFolderNeed", false) && !SPHelperTemp.getInstance().getBoolean(
                "funcBookshelfAllFolderDone", false)
                ? 1 : 0;
        }
        if (folderGuideState != 1)
            return false;
        return true;
    }

    /**
     * Never reopens a finished guide: once done is stored, the state stays 0.
     */
    public static void markNeeded() {
        if (!SPHelperTemp.getInstance().getBoolean("funcBookshelfAllFolderDone", false)) {
            SPHelperTemp.getInstance().setBoolean("funcBookshelfAllFolderNeed", true);
            folderGuideState = 1;
        } else {
            folderGuideState = 0;
        }
    }

    public static void markFolderGuideDone() {
        SPHelperTemp.getInstance().setBoolean("funcBookshelfAllFolderNeed", false);
        SPHelperTemp.getInstance().setBoolean("funcBookshelfAllFolderDone", true);
        folderGuideState = 0;
    }

    public FolderFunctionItem(Context context) {
        super(context);
    }

    @Override 
    public int getContentOneImage() {
        return R.drawable.func_dialog_bookshelf_folder;
    }

    @Override 
    public String getContentOneText() {
        return APP.getString(R.string.bookshelf_func_folder_desc);
    }

    @Override 
    public String getTitle() {
        return APP.getString(R.string.bookshelf_func_folder_title);
    }

    @Override 
    public int getPageCount() {
        return 1;
    }

    @Override 
    public void markDone() {
        markFolderGuideDone();
    }
}
