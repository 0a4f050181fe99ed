/*
 * Builds Intents that open the TXT reader (Activity_BookBrowser_TXT), the PDF reader or a
 * caller-chosen activity, and starts them from either a passed Activity or APP.getCurrActivity().
 * Paths go under the reader's filePathExtra constant or the literal key "FilePath", depending on
 * the method. Some methods return silently on missing input, and some add the push_left_in
 * transition. openBookWithFlags can follow the launch with the app lock screen.
 * sendBookPathMessage hands a book path to APP as a Message instead of starting anything.
 */
package app.launch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.pdf.PDFReaderActivity;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.AppLockActivity;

/**
 * 阅读器 Activity 启动入口
 */
public class BookBrowserLauncher {

    @VersionCode(10200) 
    public static final void openTxtBook(int bookID, String openFrom, String filePath) {
        // Delegates with null extras, so every guard of openTxtBookWithExtras still applies and
        // the reader gets a null bundle under noteInfoExtra.
        openTxtBookWithExtras(bookID, openFrom, filePath, null);
    }

    @VersionCode(11100)
    public static final void openTxtBookWithExtras(int bookID, String openFrom, String filePath, Bundle extras) {
        // The activity is read before the checks; each guard returns without any signal, so an
        // empty openFrom, no current activity or a bookID of 0 or less opens nothing.
        Activity activity = APP.getCurrActivity();
        if (TextUtils.isEmpty(openFrom)) {
            return;
        }
        if (activity == null) {
            return;
        }
        if (bookID <= 0) {
            return;
        }
        Intent intent = new Intent(activity, Activity_BookBrowser_TXT.class);
        intent.putExtra(Activity_BookBrowser_TXT.bookIdExtra, bookID);
        // The book is identified by bookIdExtra, so the path is optional and is added only when
        // non-empty.
        if (!TextUtils.isEmpty(filePath)) {
            intent.putExtra(Activity_BookBrowser_TXT.filePathExtra, filePath);
        }
        intent.putExtra(Activity_BookBrowser_TXT.openFromExtra, openFrom);
        // Stored even when extras is null, so the key is present in every intent built here.
        intent.putExtra(Activity_BookBrowser_TXT.noteInfoExtra, extras);
        activity.startActivity(intent);
        Util.overridePendingTransition(activity,
                R.anim.push_left_in, R.anim.anim_none);
    }

    /**
     * Uses the literal "FilePath" key and, unlike openTxtFileWithExtra, checks no argument and
     * sets no transition.
     */
    public static final void openTxtFile(Activity activity, String path) {
        Intent intent = new Intent(activity, Activity_BookBrowser_TXT.class);
        intent.putExtra("FilePath", path);
        activity.startActivity(intent);
    }

    public static final void openTxtFileWithExtra(Activity activity, String path, String openFrom) {
        // openFrom is not checked and may pass through as null.
        if (TextUtils.isEmpty(path) || activity == null) {
            return;
        }
        Intent intent = new Intent(activity, Activity_BookBrowser_TXT.class);
        intent.putExtra("FilePath", path);
        intent.putExtra(Activity_BookBrowser_TXT.openFromExtra, openFrom);
        activity.startActivity(intent);
        Util.overridePendingTransition(activity,
                R.anim.push_left_in, R.anim.anim_none);
    }

    public static final void openBookItem(BookItem item, int chapIndex) {
        if (APP.getCurrActivity() == null) {
            return;
        }
        if (item == null) {
            return;
        }
        Intent intent = new Intent(APP.getCurrActivity(),
                Activity_BookBrowser_TXT.class);
        // The same chapIndex is written under both chapIndexExtra and gotoChapterExtra, and
        // request code 0 routes the result to the current activity's onActivityResult.
        intent.putExtra(Activity_BookBrowser_TXT.filePathExtra, item.mFile);
        intent.putExtra(Activity_BookBrowser_TXT.chapIndexExtra, chapIndex);
        intent.putExtra(Activity_BookBrowser_TXT.gotoChapterExtra, chapIndex);
        APP.getCurrActivity().startActivityForResult(intent, 0);
    }

    public static final void openBookWithFlags(String filePath, int bookId, int chapIndex,
                                            boolean fromOnline, boolean isShelfBook, boolean installed) {
        if (APP.getCurrActivity() == null) {
            return;
        }
        Intent intent = new Intent(APP.getCurrActivity(),
                Activity_BookBrowser_TXT.class);
        intent.putExtra(Activity_BookBrowser_TXT.filePathExtra, filePath);
        intent.putExtra(Activity_BookBrowser_TXT.chapIndexExtra, chapIndex);
        intent.putExtra(Activity_BookBrowser_TXT.bookIdExtra, bookId);
        // Flags map to keys as written: isShelfBook to shelfHideExtra, fromOnline to
        // onlineReadExtra and installed to fromWebExtra.
        intent.putExtra(Activity_BookBrowser_TXT.shelfHideExtra, isShelfBook);
        intent.putExtra(Activity_BookBrowser_TXT.onlineReadExtra, fromOnline);
        intent.putExtra(Activity_BookBrowser_TXT.fromWebExtra, installed);
        // Started through APP.startActivity, while the transition is applied to
        // APP.getCurrActivity().
        APP.startActivity(intent);
        Util.overridePendingTransition(APP.getCurrActivity(),
                R.anim.push_left_in, R.anim.anim_none);
        // The lock screen follows only when APP.appIsLock, mEnableAppLock and APP.isWeixinOpen all
        // hold. Posting to the current handler defers its start until after this method returns,
        // once the reader launch has been issued.
        if (APP.appIsLock) {
            if (ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock) {
                if (APP.isWeixinOpen) {
                    APP.getCurrHandler().post(new Runnable() {
                        public void run() {
                            APP.startActivity(new Intent(APP.getCurrActivity(), AppLockActivity.class));
                            Util.overridePendingTransition(APP.getCurrActivity(), 0, 0);
                        }
                    });
                }
            }
        }
    }

    public static final void openBookDefault(String filePath, int chapIndex,
                                          boolean fromOnline, boolean isShelfBook, boolean installed) {
        // For example, openBookDefault(path, 5, ...) equals openBookWithFlags(path, 0, 5, ...).
        // bookIdExtra becomes 0, which openBookWithFlags does not reject.
        openBookWithFlags(filePath, 0, chapIndex, fromOnline, isShelfBook, installed);
    }

    public static final void openFileWithActivity(String book, Class<? extends Activity> cls) {
        // No null check on the current activity, unlike the TXT openers above.
        Intent intent = new Intent(APP.getCurrActivity(), cls);
        intent.putExtra("FilePath", book);
        APP.startActivity(intent);
    }

    public static void openPdfBookItem(BookItem bookItem) {
        if (bookItem == null) {
            return;
        }
        // The item's mID becomes the bookshelf id and 4 the request code.
        openPdfFile(bookItem.mFile, bookItem.mID, 4);
    }

    public static void openPdfFile(String book, long bid, int requestCode) {
        // Launch proceeds only when the plugin check for "pluginweb_pub_pdf" with minimum 3.0
        // returns true; the two tip strings are passed to that check.
        if (!PluginUtil.checkPluginFitVersion("pluginweb_pub_pdf", 3.0d,
                R.string.tip_pdf_plugin_need_update_no_net, R.string.tip_pdf_plugin_is_updating)) {
            return;
        }
        Intent intent = new Intent(APP.getCurrActivity(), PDFReaderActivity.class);
        intent.putExtra(PDFReaderActivity.KEY_FILE_PATH, book);
        intent.putExtra(PDFReaderActivity.KEY_BOOKSHELF_ID, bid);
        APP.getCurrActivity().startActivityForResult(intent, requestCode);
        // Zero-duration animations replace the default transition here.
        Util.overridePendingTransition(APP.getCurrActivity(), 0, 0);
    }

    public static final void openTxtFileForResult(Activity activity, String path,
                                               int requestCode) {
        Intent intent = new Intent(activity, Activity_BookBrowser_TXT.class);
        intent.putExtra("FilePath", path);
        activity.startActivityForResult(intent, requestCode);
    }

    public static final void openFileForResultWithActivity(Activity activity, String book,
                                                        int requestCode, Class<? extends Activity> cls) {
        Intent intent = new Intent(activity, cls);
        intent.putExtra("FilePath", book);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void openTxtBookFromShelf(Activity act, String book, String from, boolean fromWeb) {
        Intent intent = new Intent(act, Activity_BookBrowser_TXT.class);
        intent.putExtra(Activity_BookBrowser_TXT.filePathExtra, book);
        intent.putExtra(Activity_BookBrowser_TXT.openFromExtra, from);
        intent.putExtra(Activity_BookBrowser_TXT.fromWebExtra, fromWeb);
        act.startActivity(intent);
    }

    public static void sendBookPathMessage(String bookPath) {
        // what is 110 and the data bundle carries the path under "BookPathName" and ChapID -1;
        // receivers must read these exact keys.
        Message message = new Message();
        message.what = 110;
        Bundle bundle = new Bundle();
        bundle.putString("BookPathName", bookPath);
        bundle.putInt("ChapID", -1);
        message.setData(bundle);
        APP.sendMessage(message);
    }

}
