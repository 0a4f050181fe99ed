package app.model;

import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;
import java.util.HashMap;

import app.dallavo.ChapterStore;
import app.reader.ReadCoverHelper;

/**
 * The reader's own percent notes (ScaleNote) of one book, grouped by chapter. Loaded from
 * ChapterStore when built and on reset; add, remove and update keep it in step with the table.
 */
public class PercentIdeaStore {

    public static final int OPT_DELETE = 2;

    public BookItem book;
    public HashMap<Integer, ArrayList<ScaleNote>> notesByChapter = new HashMap<Integer, ArrayList<ScaleNote>>();

    public PercentIdeaStore(BookItem book) {
        this.book = book;
        reset();
    }

    public void clear() {
        notesByChapter.clear();
    }

    /**
     * Drops what is held and reads the book's notes again.
     */
    public void reset() {
        clear();
        if (book == null) {
            return;
        }
        ArrayList<ScaleNote> notes = ChapterStore.getInstance()
                .queryByBookId(ReadCoverHelper.resolveId(book.mBookID, book.mID));
        for (ScaleNote note : notes) {
            add(note);
        }
    }

    public void add(ScaleNote note) {
        if (note == null) {
            return;
        }
        remove(note);
        ArrayList<ScaleNote> notes = notesByChapter.get(note.chapterIndex);
        if (notes == null) {
            notes = new ArrayList<ScaleNote>();
            notesByChapter.put(note.chapterIndex, notes);
        }
        notes.add(note);
    }

    /**
     * Removes the note with the same row id, or, for a note without one, the same unique string.
     */
    public void remove(ScaleNote note) {
        if (note == null) {
            return;
        }
        for (ArrayList<ScaleNote> notes : notesByChapter.values()) {
            for (int i = notes.size() - 1; i >= 0; i--) {
                ScaleNote held = notes.get(i);
                boolean same = note.id > 0 ? held.id == note.id
                        : (note.unique != null && note.unique.equals(held.unique));
                if (same) {
                    notes.remove(i);
                }
            }
        }
    }

    /**
     * optType OPT_DELETE removes the note; any other type (added or edited) puts it in, replacing
     * the older copy.
     */
    public void update(ScaleNote note, int optType) {
        if (optType == OPT_DELETE) {
            remove(note);
        } else {
            add(note);
        }
    }

    public ArrayList<ScaleNote> getNotes(int chapterIndex) {
        ArrayList<ScaleNote> notes = notesByChapter.get(chapterIndex);
        return notes == null ? new ArrayList<ScaleNote>() : notes;
    }
}
