/*
 * Holds the state of one TTS session: the saved bean, the book source, the book path, the current
 * position key, the chapter and catalog indexes derived from that key, and a listener. Both
 * indexes are -1 while unknown.
 */
package tts2;

import android.util.Pair;

import app.reader.notes.BookSession;

import com.torbedor.iReader.JNI.engine.JNIPositionContent;
import com.torbedor.iReader.read.Tts.bean.TTSSaveBean;

import java.util.LinkedHashMap;

public class TtsSession {
    public TTSSaveBean saveBean = null;
    public BookSession bookSource;
    public PositionCache positionCache = null;
    public String bookPath = null;
    public String positionKey = null;
    public String tokenFile, chapterFile;
    public int chapterIndex = -1;
    public int catalogIndex = -1;
    public TtsEventListener listener = null;

    public int getCatalogIndex() {
        return catalogIndex;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    /**
     * Falls back to bookPath while no position is set; TtsController uses this value as its
     * sessionKey.
     */
    public String getPositionKeyOrDefault() {
        return positionKey == null ? bookPath : positionKey;
    }

    public TTSSaveBean getSaveBean() {
        return saveBean;
    }
    public String getBookPath() {
        return bookPath;
    }

    /**
     * Resolves both indexes from the key through the book source's engine, or resets them to -1
     * when no engine is attached.
     */
    public void setPositionKey(String positionKey) {
        this.positionKey = positionKey;
        if (bookSource != null && bookSource.getEngine() != null) {
            chapterIndex = bookSource.getEngine().getPositionChapterIndex(positionKey);
            catalogIndex = bookSource.getEngine().getPositionCatalogIndex(positionKey);
        } else {
            chapterIndex = -1;
            catalogIndex = -1;
        }
    }

    /**
     * Sets the key and both indexes directly, without asking the engine.
     */
    public void setPosition(String positionKey, int chapterIndex, int catalogIndex) {
        this.positionKey = positionKey;
        this.chapterIndex = chapterIndex;
        this.catalogIndex = catalogIndex;
    }
    public void setSaveBean(TTSSaveBean saveBean) {
        this.saveBean = saveBean;
    }
    public void setBookPath(String bookPath) {
        this.bookPath = bookPath;
    }


    public class PositionCache {
        public LinkedHashMap<Integer, Pair<JNIPositionContent, Integer>> positions = null;
        public int firstIndex = 0, lastIndex = 0, size = 0, version = 0;
    }
}
