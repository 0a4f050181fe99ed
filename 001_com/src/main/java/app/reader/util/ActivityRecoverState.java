/*
 * Saves and replays which book the reader had open, so a reading screen can be reopened later.
 * createRecoverBundle builds the Bundle that an activity hands back through getZYRecoverData.
 * saveRecoverState copies the type and read id from the current ActivityBase into SPHelperTemp.
 * restoreRecoverState reads them back, opens the book and then clears the type, and
 * clearIfIntentData drops the saved state when an Intent carries data. saveRecoverState and
 * restoreRecoverState leave the stored type at RECOVER_TYPE_NONE on every path except a successful
 * save, so a saved state is replayed at most once.
 */
package app.reader.util;

import android.content.Intent;
import android.os.Bundle;

import app.bookshelf.BookShelfItem;
import app.bookshelf2.BookUtils;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;

public class ActivityRecoverState {
    public static final String KEY_RECOVER_TYPE = "KEY_STATE_RECOVER_TYPE";
    public static final String KEY_RECOVER_READ_ID = "KEY_STATE_RECOVER_READ_ID";
    public static final int RECOVER_TYPE_NONE = -1;
    public static final int RECOVER_TYPE_READ = 1;

    /**
     * Only the type is reset. The old read id stays stored but is ignored, because
     * restoreRecoverState checks the type first.
     */
    public static void clearRecoverState() {
        SPHelperTemp.getInstance().setInt(KEY_RECOVER_TYPE, RECOVER_TYPE_NONE);
    }

    public static Bundle createRecoverBundle(long readId) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_RECOVER_TYPE, RECOVER_TYPE_READ);
        bundle.putLong(KEY_RECOVER_READ_ID, readId);
        return bundle;
    }

    public static void saveRecoverState() {
        if (APP.getCurrActivity() instanceof ActivityBase) {
            ActivityBase activity = (ActivityBase) APP.getCurrActivity();
            Bundle recoverData = activity.getZYRecoverData();
            if (recoverData != null) {
                // A Bundle without the type key reads as RECOVER_TYPE_NONE, which falls through to
                // the clear at the end.
                int recoverType = recoverData.getInt(KEY_RECOVER_TYPE, RECOVER_TYPE_NONE);
                if (recoverType == RECOVER_TYPE_READ) {
                    SPHelperTemp.getInstance().setInt(KEY_RECOVER_TYPE, RECOVER_TYPE_READ);
                    SPHelperTemp.getInstance().setLong(KEY_RECOVER_READ_ID, recoverData.getLong(KEY_RECOVER_READ_ID));
                    return;
                }
            }
        }
        clearRecoverState();
    }

    public static void clearIfIntentData(Intent intent) {
        if (intent != null && intent.getData() != null) {
            clearRecoverState();
        }
    }

    public static void restoreRecoverState() {
        int recoverType = SPHelperTemp.getInstance().getInt(KEY_RECOVER_TYPE, RECOVER_TYPE_NONE);
        if (recoverType == RECOVER_TYPE_READ) {
            long readId = SPHelperTemp.getInstance().getLong(KEY_RECOVER_READ_ID, -1L);
            // -1 is the default when no id was stored, so any negative id is treated as nothing to
            // reopen.
            if (readId >= 0) {
                BookShelfItem bookShelfItem = DBAdapter.getInstance().queryBookWithHolder(readId);
                if (bookShelfItem != null) {
                    BookUtils.openBook(bookShelfItem, -1);
                }
            }
        }
        // The state is cleared even when the book is no longer in the database, so a missing book
        // does not stay pending for the next call.
        clearRecoverState();
    }
}
