/*
 * Base for text-to-speech fee handling; create picks the subclass by book type, returning
 * ChapterFeeHandler for 24, BookFeeHandler for 5 and null otherwise. The default hooks do nothing.
 * handleMessage dispatches three message codes: show the order page, fee data success (notifies
 * VoicePlayer, then onFeeComplete) and fee data error (listener.onFeeError). showOrderPage either
 * launches ActivityFee for a result or cancels the payment, and always hides the progress dialog.
 * listener is filled in by subclasses, such as ChapterFeeHandler.loadChapter.
 */
package tts.fee;

import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.tools.Util;

import pay.PayManager;
import app.reader.notes.BookSession;
import tts2.TtsCallback;
import app.voice3.VoicePlayer;

public abstract class FeeHandler {

    protected Book_Property bookProperty;
    protected BookSession book;
    //根据书籍类型生成不同FeeHandler
    public static FeeHandler create(BookSession book) {
        FeeHandler mFeeHandler = null;

        // Callers must handle null here, for a missing book or property and for any unlisted book
        // type.
        if ((null == book) || (null == book.obtainBookProperty())) {
            return null;
        }

        if (book.obtainBookProperty().getBookType() == 24) {
            mFeeHandler = new ChapterFeeHandler(book);
        } else if (book.obtainBookProperty().getBookType() == 5) {
            mFeeHandler = new BookFeeHandler(book);
        }

        return mFeeHandler;
    }

    public FeeHandler(BookSession book) {
        this.book = book;
        // The property is read once, so later changes to the book's property object are not picked
        // up; book must be non-null here.
        bookProperty = book.obtainBookProperty();
    }


    public void loadChapter(int bookId, int nextChapter, boolean preLoadCache, FeeCallback nextCmd) {
    }

    public void downloadChapterByCache(int curChapterIndex, int nextChapterIndex) {
    }

    public void downloadBook(int bookId, String bookName) {
    }

    public void onFeeComplete(){}

    /**
     * Subclasses may override this to refuse the order page, which makes showOrderPage cancel the
     * pending payment instead.
     */
    public boolean canShowOrder() {
        return true;
    }

    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 600:
                Log.e("TTS-TEST-MSG", "handleMessage::MSG_ONLINE_FEE_SHOW_ORDER");
                showOrderPage();
                break;

            case 90071: {
                Log.e("TTS-TEST-MSG", "MSG_FEE_DATA_SUCC");
                // VoicePlayer is told first, so the subclass hook runs after playback has seen the
                // success.
                VoicePlayer.getInstance().onFeeDataSuccess();
                onFeeComplete();
                break;
            }
            case 90072: {
                Log.e("TTS-TEST-MSG", "MSG_FEE_DATA_ERROR");
                if (null != listener) {
                    // The error carries TtsCallback.defaultRate as its code and an empty message;
                    // nothing happens if no listener was registered.
                    listener.onFeeError(TtsCallback.defaultRate, "", null);
                }

                break;
            }
            default:
                break;
        }
    }

    public void showOrderPage() {
        if (canShowOrder() && APP.getCurrActivity() != null) {
            Intent intent = new Intent(APP.getCurrActivity(),
                    ActivityFee.class);
            intent.putExtra("start_from", 1);
            APP.getCurrActivity().startActivityForResult(intent,
                    4096);
            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.slide_in_bottom_500, 0);
            if (null != listener) {
                listener.onOrderPageShown();
            }

        } else {
            // Reached when the page is refused or there is no current activity; the payment in
            // progress is cancelled.
            PayManager.getInstance().cancelPayment();
        }

        // Runs on both branches, closing the dialog opened by BookFeeHandler.downloadBook.
        APP.hideProgressDialog();

    }

    /**
     * 订购页触发
     */
    public interface FeeCallback {

        /**
         * Called when a chapter file exists after its fee request succeeded.
         */
        void onChapterReady(int bookId, int chapterIndex);

        /**
         * Called when a fee request failed with a message, or succeeded without producing the
         * chapter file.
         */
        void onFeeError(int error, String errorMsg, Object extra);

        void onOrderPageShown();
    }

    /**
     * Null until a subclass sets it; every use checks for null first.
     */
    protected FeeCallback listener;

}
