package com.torbedor.iReader.online.ui;

import android.content.Intent;
import android.os.Bundle;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.tools.Util;

import java.lang.ref.WeakReference;

/**
 * A web page opened from outside the store ("url"). Opened with "needStartBookShelf" while the
 * bookshelf is not running, leaving the page starts the bookshelf first; the page stays below it
 * until the bookshelf reports itself created (onBookShelfCreated), then it closes.
 */
public class ActivityWeb extends ActivityOnline {

    public static WeakReference<ActivityWeb> waitingForShelf;

    public boolean needStartBookShelf;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        needStartBookShelf = getIntent().getBooleanExtra("needStartBookShelf", false);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void finish() {
        if (needStartBookShelf && !ActivityBookShelf.isShowing) {
            needStartBookShelf = false;
            waitingForShelf = new WeakReference<ActivityWeb>(this);
            Intent intent = new Intent(this, ActivityBookShelf.class);
            intent.putExtra("fromActivityWeb", true);
            startActivity(intent);
            Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
            return;
        }
        super.finish();
    }

    /**
     * Called by the bookshelf once it is created: the page that started it closes now.
     */
    public static void onBookShelfCreated() {
        ActivityWeb activity = waitingForShelf == null ? null : waitingForShelf.get();
        waitingForShelf = null;
        if (activity != null && !activity.isFinishing()) {
            activity.finishWithoutAnimation();
        }
    }
}
