/*
 * Starts the TXT reader screen for a book entry. openBookSource passes only LocalBook entries on,
 * and openTxtBook builds an intent that carries the file path and starts it for a result from the
 * calling activity.
 */
package app.launcher;

import android.content.Context;
import android.content.Intent;

import app.aldarel.BookEntry;
import app.aldarel.LocalBook;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.Util;

/**
 * 描述：TXT 书籍  启动入口
 */
public class TxtBookLauncher {
    public static void openBookSource(BookEntry entry, Context context, int i) {
        if (entry instanceof LocalBook)
            openTxtBook((LocalBook) entry, context, i);
    }


    public static void openTxtBook(LocalBook mLocalBook, Context context, int i) {
        Intent intent = new Intent(context, Activity_BookBrowser_TXT.class);
        intent.putExtra("FilePath", mLocalBook.getBookPath());
        ((ActivityBase) context).startActivityForResult(intent, i);
        Util.overridePendingTransition((ActivityBase) context, 0, 0);
    }
}
