/*
 * Abstract base that reads a book's chapter list from a BookSession and hands it to subclasses
 * through applyChapters. The constructor caches the book property and engine and observes a
 * MsgLiveData. That same live data is passed to getChapterList by requestChapters and getChapters,
 * so later status messages drive reloadChapters or error reports to the stored listener. create
 * returns a CatalogLoader only for serialized EPUB books and null otherwise.
 */
package tts2;

import androidx.lifecycle.Observer;

import app.reader.notes.BookSession;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.read.Tts.utils.MsgLiveData;

import java.util.ArrayList;
import java.util.List;

public abstract class ChapterLoader {
    public BookSession readerContext;
    public Book_Property bookProperty;
    public core engine;
    public ChapterListener listener;
    public MsgLiveData<ArrayList<ChapterItem>> liveData;

    /**
     * Statuses other than 1 and 3 are ignored.
     */
    public Observer<MsgLiveData.MessageState<ArrayList<ChapterItem>>> chapterObserver = new Observer<MsgLiveData.MessageState<ArrayList<ChapterItem>>>() {
        @Override
        public void onChanged(MsgLiveData.MessageState<ArrayList<ChapterItem>> listMessageState) {
            // 1 reloads the chapter list, 3 reports an error
            switch(listMessageState.status){
                case 1:
                    reloadChapters();
                    break;
                case 3:
                    if(listener!=null){
                        listener.onError(0,listMessageState.text);
                    }
                    break;
            }
        }
    };

    /**
     * The returned boolean is not used by this class.
     */
    public abstract boolean applyChapters(List<ChapterItem> list);

    public ChapterLoader(BookSession session) {
        readerContext = session;
        bookProperty = readerContext.obtainBookProperty();
        engine = readerContext.getEngine();
        liveData = new MsgLiveData<>();
        // Registered without a lifecycle owner, so updates arrive regardless of any screen's
        // state.
        liveData.observeForever(chapterObserver);
    }

    public static ChapterLoader create(BookSession session) {
        // A null session or missing book property yields null, which callers must handle.
        if (session != null && session.obtainBookProperty() != null) {
            if (session.obtainBookProperty().getBookType() == CONSTANT.BOOKTYPE_SERIALIZED_EPUB) {
                return new CatalogLoader(session);
            }
        }
        return null;
    }

    public boolean requestChapters(final ChapterListener l) {
        // A non-null result means the list is available now and is applied right away.
        List<ChapterItem> chapters = readerContext.getChapterList(false, liveData);
        if (chapters != null) {
            applyChapters(chapters);

            // The caller's listener is not kept here; later reloads go to this placeholder, whose
            // onLoaded forwards to its own empty onUpdated.
            this.listener = new ChapterListener() {
                @Override
                public void onLoaded(List<ChapterItem> list) {
                    onUpdated(list);
                }

                @Override
                public void onError(int code, String message) {

                }

                @Override
                public void onUpdated(List<ChapterItem> list) {

                }
            };
            // True means chapters were applied synchronously; false means l is stored and is
            // notified when a status 1 message triggers reloadChapters.
            return true;
        } else {
            this.listener = l;
            return false;
        }
    }

    public void reloadChapters() {
        // A fresh, unobserved live data is used, so a null result here is reported as an error at
        // once instead of producing further status messages.
        List<ChapterItem> chapters = readerContext.getChapterList(false, new MsgLiveData<ArrayList<ChapterItem>>());
        if (chapters != null) {
            applyChapters(chapters);
            if (listener != null) {
                listener.onLoaded(chapters);
            }
        } else {
            if (listener != null) {
                // Errors from a reload always carry code 0 and an empty message.
                listener.onError(0, "");
            }
        }
    }


    /**
     * Stores the listener and returns the list unapplied, possibly null, leaving the caller to
     * handle it.
     */
    public List<ChapterItem> getChapters(ChapterListener l) {
        this.listener = l;
        return readerContext.getChapterList(false, liveData);
    }


    public interface ChapterListener {
        void onLoaded(List<ChapterItem> list);
        void onError(int code, String message);
        void onUpdated(List<ChapterItem> list);
    }
}
