/*
 * Keeps a book's highlights, notes and bookmarks in step across the layout engine, the local
 * database, the listener held in listenerRef and cloud sync. A new highlight is built from the
 * engine's current selection (addHighlight) or copied from an existing note (copyHighlight). It is
 * inserted into the database to get an id and then registered with the engine. When the engine
 * reports a merge with overlapping marks, the absorbed rows are deleted, handed to the listener
 * and queued for cloud removal. The surviving record then takes the merged span. A paragraph idea
 * row is written at the end of both paths. Scrolling stores the read position and percent on
 * bookItem and saves the book row.
 */
package app.reader.notes;

import android.database.Cursor;
import android.text.TextUtils;

import app.model.IdeaNote;
import app.model.NoteIdea;
import app.model.ScaleNote;
import app.dallavo.ChapterStore;
import app.dallavo.ParagraphIdeaDao;
import app.reader.addon.ReaderAddon;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.highlight.MarkResult;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Tts.utils.MsgLiveData;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import app.cloudsync.CloudManager;
import app.cloudsync.CloudUtils;
import app.reader.ReadCoverHelper;
import app.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;

public abstract class BookNoteReader extends BookSession {

    public BookNoteReader(String bookPosition) {
        super(bookPosition);
    }

    @Override
    public void updateHighlight(BookHighLight hl, int color, int notesType) {
        // Only the database row is rewritten here; the engine's highlight item is not called, so
        // nothing in the engine changes with the new color or type.
        hl.color = color;
        hl.notesType = notesType;
        DBAdapter.getInstance().updateHighLight(hl);
    }

    @Override
    public boolean isComic() {
        // These capability checks return true while no book property has been obtained;
        // supportsOpenPosition is what fills bookProperty.
        return bookProperty == null || bookProperty.canCopy();
    }

    @Override
    public boolean isTextOnly() {
        return bookProperty == null || bookProperty.canFanjianConversion();
    }

    @Override
    public boolean isMagazine() {
        return true;
    }

    @Override
    public boolean isTxtFormat() {
        return bookProperty == null || bookProperty.canTextToSpeach();
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean supportsHighlight() {
        return false;
    }

    /**
     * Highlights go to the database and are refreshed in the engine; any other note goes to
     * ChapterStore. The HTML remark is converted to remarkSimpleFormat on both paths.
     */
    @Override
    public void updateBookNote(IdeaNote note, String idea) {
        if (note == null) {
            return;
        }
        // A blank idea leaves remarkSimpleFormat as the empty string and skips the HTML
        // conversion.
        String simpleRemark = "";
        if ((note instanceof BookHighLight) && engine != null) {
            int type = ((BookHighLight) note).getType();
            note.remark = idea;
            if (!StringUtil.isBlank(idea)) {
                simpleRemark = ZyEditorHelper.fromHtmlOnlyHandleEmot(note.remark);
            }
            note.remarkSimpleFormat = simpleRemark;
            DBAdapter.getInstance().updateHighLight((BookHighLight) note);
            // The highlight's current type is passed as both the old and the new type, so the
            // engine item keeps its kind while its remark changes.
            engine.editHighlightItem(note.id, type, type);
        } else {
            // style is set to the current time in milliseconds on each update of a non-highlight
            // note.
            note.style = System.currentTimeMillis();
            note.remark = idea;
            if (!StringUtil.isBlank(idea)) {
                simpleRemark = ZyEditorHelper.fromHtmlOnlyHandleEmot(note.remark);
            }
            note.remarkSimpleFormat = simpleRemark;
            // Every note that reaches this branch must be a ScaleNote, or the cast throws
            // ClassCastException.
            ChapterStore.getInstance().update((ScaleNote) note);
        }
    }

    @Override
    public boolean isZYEpub() {
        return false;
    }

    @Override
    public void removeHighlight(BookHighLight hl, int color) {
        // Only the color is written back; the row is kept in the database and the engine is not
        // called.
        hl.color = color;
        DBAdapter.getInstance().updateHighLight(hl);
    }

    @Override
    public String getPositionText(String txt) {
        return null;
    }

    @Override
    public Positon getPositionAt(String pos) {
        return null;
    }

    public String getTitleText() {
        return null;
    }

    public int getStartPageIndex() {
        return 0;
    }

    /**
     * Needs an open engine with a current selection, because the start and end positions, summary,
     * chapter and paragraph all come from the engine. Returns null only when engine is null; a
     * failed insert still returns the object with id -1.
     */
    public BookHighLight addHighlight(String remark, int color, boolean summaryOnly, int notesType) {
        if (engine == null) {
            return null;
        }
        BookHighLight highLight = new BookHighLight();
        // The same resolveId call is used by getHighlights and getCatalogItems, so records stored
        // here are found again by those queries.
        highLight.bookId = ReadCoverHelper.resolveId(bookItem.mBookID, bookItem.mID);
        highLight.positionS = engine.getHighlightPosition(true);
        highLight.positionE = engine.getHighlightPosition(false);
        highLight.notesType = notesType;
        highLight.summary = engine.getHighlightContent(-1, notesType);
        String chapterTitle = engine.getChapterNameCur();
        if (TextUtils.isEmpty(chapterTitle)) {
            // Untitled chapters get a name from the string resource with a 1-based index. For
            // example, chapter index 4 is formatted as 5.
            highLight.chapterName = String.format(APP.getString(R.string.idea_from_chapter), engine.getChapIndexCur() + 1);
        } else {
            highLight.chapterName = engine.getChapterNameCur();
        }
        highLight.remark = remark;
        highLight.color = color;
    
        // The chapter index is stored 1-based. Start and end share one chapter index and one
        // percent, because only the selection's start is read from the engine.
        highLight.startChapterIndex = engine.getHighlightParagraphChapterIndex() + 1;
        highLight.endChapterIndex = highLight.startChapterIndex;
        highLight.startPercentInChapter = engine.getHighlightStartPercentInChapter();
        highLight.endPercentInChapter = highLight.startPercentInChapter;
       
        // The database id is needed before the engine call, because the engine keys its highlight
        // items by this id.
        highLight.id = DBAdapter.getInstance().insertHighLight(highLight);
        
        // The paragraph link is built now but inserted only at the end of the method. The merge
        // branch may replace it with an existing paragraph idea.
        highLight.mIdea = new NoteIdea();
        highLight.mIdea.chapterIndex = engine.getHighlightParagraphChapterIndex() + 1;
        highLight.mIdea.paragraphId = engine.getHighlightParagraphID();
        highLight.mIdea.paragraphOffset = engine.getHighlightParagraphSrcOff();
        highLight.mIdea.noteId = highLight.id;
        highLight.mIdea.bookId = highLight.bookId;

        // The listener is called as soon as the insert gives an id other than -1, before the
        // engine registers the item.
        if (listenerRef != null && listenerRef.get() != null && highLight.id != -1) {
            listenerRef.get().removeHighLight(highLight);
        }

        // Only positive ids reach the engine; with id 0 or -1 the method skips straight to the
        // paragraph idea insert.
        if (highLight.id > 0) {
            boolean addHlItem = true;
            MarkResult mark = new MarkResult();
        
            // note types 2 and 3 are added as plain items and never merged
            if (notesType != 2 && notesType != 3) {
                // result is a one-slot array the engine writes into, and mark receives the merge
                // outcome that is read below.
                int[] result = new int[1];
                engine.createHighlight(highLight.id, highLight.getType(), highLight.getType(), result, mark);
            } else {
                addHlItem = false;
                // Types 2 and 3 are added at their exact positions with type 2 and no merge check.
                // addHlItem is cleared so the merge block below is skipped for them.
                engine.addHighlightItem(highLight.id, 2, highLight.positionS, highLight.positionE);
            }
    
            // The engine joined the new highlight with overlapping ones. getDelItems lists the ids
            // of the rows it absorbed.
            if (addHlItem && mark.isMerged()) {
                long idsArray[] = mark.getDelItems();
                ArrayList<Long> dels = new ArrayList<>();
                Cursor c = DBAdapter.getInstance().queryHighLightByKeyIds(idsArray);
                while (c.moveToNext()) {
                    long id = c.getInt(c.getColumnIndex("id"));
                    int oldMarkType = c.getInt(c.getColumnIndex("notesType"));
                    // Rows of type 2 or 3 are kept in the database even when the engine lists
                    // their ids.
                    if (oldMarkType != 2 && oldMarkType != 3) {
                        dels.add(id);
                    }
                }
        
                c.close();
                // When the merge landed on a paragraph mark, that mark's existing NoteIdea is
                // reused with a fresh 1-based chapter index. The final dao.insert then writes this
                // bean instead of the new one.
                if (mark.getParagraphMarkType() != -1) {
                    ParagraphIdeaDao dao = ParagraphIdeaDao.getInstance();
                    NoteIdea bean = dao.getByNoteId(mark.getParagraphMarkID());
                    if (bean != null) {
                        bean.chapterIndex = engine.getHighlightParagraphChapterIndex() + 1;
                        highLight.mIdea = bean;
                    }
                }
        
                int size = dels.size();
                ArrayList<String> uniqueCheck = new ArrayList<>();
                // Each absorbed row is deleted locally. The listener's copy is then sent for
                // remote removal, with the flag true when it has no remark, and handed back
                // through addHighLight; its unique key is collected.
                for (int i = 0; i < size; i++) {
                    DBAdapter.getInstance().deleteHighLight(dels.get(i));
                    if (listenerRef != null && listenerRef.get() != null) {
                        BookHighLight data = listenerRef.get().getHighLight(dels.get(i));
                        if (data != null) {
                            data.isPrivate();
                            listenerRef.get().uploadRemove(data, TextUtils.isEmpty(data.remark), null);
                            listenerRef.get().addHighLight(data);
                            uniqueCheck.add(data.unique);
                        }
                    }
                }
                if (uniqueCheck.size() > 0) {
                    // The collected unique keys are queued with category 2 under the book id as a
                    // string.
                    CloudManager.getInstance().queueItems(2, String.valueOf(highLight.bookId), uniqueCheck);
                }

                // The merged span from the engine replaces the original selection. The summary,
                // the style timestamp and the database row are then refreshed to match it.
                highLight.positionS = mark.getMarkPosS();
                highLight.positionE = mark.getMarkPosE();
                highLight.summary = engine.getHighlightContentByPos(highLight.positionS, highLight.positionE);
                highLight.summary = engine.getHighlightContent((int) highLight.id, 0);
                highLight.style = System.currentTimeMillis();
                DBAdapter.getInstance().updateHighLight(highLight);
        
                // Only highlights that are not private are passed to saveIdea.
                if (listenerRef != null && listenerRef.get() != null && !highLight.isPrivate()) {
                    listenerRef.get().saveIdea(highLight, TextUtils.isEmpty(highLight.remark), null);
                }
            }
        }
        // Runs on every path past the engine check, including a failed insert (id -1) and the
        // merge path, where mIdea may be the reused bean.
        ParagraphIdeaDao dao = ParagraphIdeaDao.getInstance();
        dao.insert(highLight.mIdea);
        return highLight;
    }

    @Override
    public ArrayList<BookHighLight> getHighlights() {
        return DBAdapter.getInstance().queryHighLightsList(ReadCoverHelper.resolveId(bookItem.mBookID, bookItem.mID));
    }

    public ArrayList<String> getRemarkKeys() {
        return null;
    }

    @Override
    public boolean supportsOpenPosition() {
        if (engine == null) {
            return false;
        }
        // Except for zero-type ids, book metadata is refreshed from the book property and saved.
        // This also fills the bookProperty field that the capability checks read.
        if (!ReadCoverHelper.isZeroType(bookItem.mBookID)) { 
            
            bookProperty = obtainBookProperty();
            if (bookProperty != null) {
                bookItem.mAuthor = bookProperty.getBookAuthor();
                bookItem.mName = bookProperty.getBookName();
                bookItem.mBookID = bookProperty.getBookId();
                bookItem.mType = bookProperty.getBookType();
                DBAdapter.getInstance().updateBook(bookItem);
            }
        }

        engine.insertCover(1, PATH.getCoverDir() + "copyright.xhtml");
        engine.insertCover(2, PATH.getCoverDir() + "copyright.xhtml");
        // Stored highlights are loaded into the engine before the position is opened.
        loadHighlights();
        return engine.openPosition(readPosition, restorePosition);
    }

    /**
     * Copies an existing note's span and text into a new record of another notesType and registers
     * it with the engine like addHighlight. No color is set. Returns -1 when there is no engine,
     * when the note is null, or when the note already has the requested type; otherwise it returns
     * the insert result.
     */
    public long copyHighlight(IdeaNote note, int notesType) {
        if (engine == null) {
            return -1;
        }
        if (note == null) {
            return -1;
        }
        if (note.notesType == notesType) {
            return -1;
        }
        BookHighLight highLight = new BookHighLight();
        highLight.bookId = ReadCoverHelper.resolveId(bookItem.mBookID, bookItem.mID);
        highLight.positionS = note.positionS;
        highLight.positionE = note.positionE;
        highLight.notesType = notesType;
        highLight.summary = note.summary;
        highLight.chapterName = note.chapterName;
        highLight.remark = note.remark;
 
        highLight.startChapterIndex = note.startChapterIndex;
        highLight.endChapterIndex = note.endChapterIndex;
        highLight.startPercentInChapter = note.startPercentInChapter;
        highLight.endPercentInChapter = note.endPercentInChapter;
      
        highLight.id = DBAdapter.getInstance().insertHighLight(highLight);
        
        // For notes that are not a BookHighLight, or that carry no mIdea, the NoteIdea keeps its
        // defaults and noteId is not set.
        highLight.mIdea = new NoteIdea();
        
        if (note instanceof BookHighLight) {
            NoteIdea bean = ((BookHighLight) note).mIdea;
            if (bean != null) {
                highLight.mIdea.chapterIndex = bean.chapterIndex;
                highLight.mIdea.paragraphId = bean.paragraphId;
                highLight.mIdea.paragraphOffset = bean.paragraphOffset;
                highLight.mIdea.noteId = highLight.id;
                highLight.mIdea.bookId = bean.bookId;
            }
        }

        if (listenerRef != null && listenerRef.get() != null && highLight.id != -1) {
            listenerRef.get().removeHighLight(highLight);
        }

        if (highLight.id > 0) {
            MarkResult mark = new MarkResult();
          
            boolean addHlItem = true;
            if (notesType != 2 && notesType != 3) {
                int[] result = new int[1];
                engine.createHighlight(highLight.id, highLight.getType(), highLight.getType(), result, mark);
            } else {
                addHlItem = false;
                // Unlike addHighlight, this call passes the record's own getType() instead of a
                // fixed 2.
                engine.addHighlightItem(highLight.id, highLight.getType(), highLight.positionS, highLight.positionE);
            }
           
            if (addHlItem && mark.isMerged()) {
                long idsArray[] = mark.getDelItems();
                ArrayList<Long> dels = new ArrayList<>();
                Cursor c = DBAdapter.getInstance().queryHighLightByKeyIds(idsArray);
                while (c.moveToNext()) {
                    long id = c.getInt(c.getColumnIndex("id"));
                    int oldMarkType = c.getInt(c.getColumnIndex("notesType"));
                    if (oldMarkType != 2 && oldMarkType != 3) {
                        dels.add(id);
                    }
                }
   
                // The reused paragraph idea takes its chapter index from the engine's current
                // highlight paragraph, not from the source note.
                if (mark.getParagraphMarkType() != -1) {
                    ParagraphIdeaDao dao = ParagraphIdeaDao.getInstance();
                    NoteIdea bean = dao.getByNoteId(mark.getParagraphMarkID());
                    if (bean != null) {
                        bean.chapterIndex = engine.getHighlightParagraphChapterIndex() + 1;
                        highLight.mIdea = bean;
                    }
                }
                
                c.close();
                int size = dels.size();
                ArrayList<String> uniqueCheck = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    DBAdapter.getInstance().deleteHighLight(dels.get(i));
                    if (listenerRef != null && listenerRef.get() != null) {
                        BookHighLight data = listenerRef.get().getHighLight(dels.get(i));
                        if (data != null) {
                            listenerRef.get().uploadRemove(data, TextUtils.isEmpty(data.remark), null);
                            listenerRef.get().addHighLight(data);
                            uniqueCheck.add(data.unique);
                        }
                    }
                }
                if (uniqueCheck.size() > 0) {
                    CloudManager.getInstance().queueItems(2, String.valueOf(highLight.bookId), uniqueCheck);
                }

                highLight.positionS = mark.getMarkPosS();
                highLight.positionE = mark.getMarkPosE();
                // Here the summary is rebuilt only from the merged positions.
                highLight.summary = engine.getHighlightContentByPos(highLight.positionS, highLight.positionE);
                highLight.style = System.currentTimeMillis();
                DBAdapter.getInstance().updateHighLight(highLight);
             
                if (listenerRef != null && listenerRef.get() != null && !highLight.isPrivate()) {
                    listenerRef.get().saveIdea(highLight, TextUtils.isEmpty(highLight.remark), null);
                }
            }
        }
        ParagraphIdeaDao dao = ParagraphIdeaDao.getInstance();
        dao.insert(highLight.mIdea);
        return highLight.id;
    }

    @Override
    public void prepareRender() {
        if (engine == null) {
            return;
        }
        // Drops every highlight item held by the engine; a closed or missing engine is a no-op.
        engine.clearHighlightItems();
    }

    @Override
    public boolean isSupportVertical() {
        return false;
       
    }

    /**
     * Saves the engine position and a read percent on bookItem, then stores the book. The read
     * time and the save still run when engine is null or not opened, but a null position returns
     * before either.
     */
    @Override
    public void onPageScroll(float deltaX, float deltaY) {
        if (engine != null && engine.isBookOpened()) {
            String pos = engine.getPosition();
            if (pos == null) {
                return;
            }
            
            bookItem.mReadPosition = pos;
          
            if (!ReadCoverHelper.isZeroType(bookItem.mBookID)) { 
                // Books with pages and a fee unit other than 20 store a percent. Otherwise 10 plus
                // the catalog index of the current chapter is stored; for example, catalog index 3
                // stores 13.
                if (getPageCount() != 0 && bookItem.mFeeUnit != 20) {
                  
                    if (!engine.hasNextPage()) {
                        // With no next page the percent is pinned to 1.
                        bookItem.mReadPercent = 1;
                    } else {
                        bookItem.mReadPercent = engine.getPositionPercent();
                    }
                } else {
                    bookItem.mReadPercent = 10 + engine.getChapterCatalogIndex(engine.getChapIndexCur());
                }
            } else {
                if (!engine.hasNextPage()) {
                    bookItem.mReadPercent = 1;
                } else {
                    bookItem.mReadPercent = engine.getPositionPercent();
                }
            }
        }
        bookItem.mReadTime = System.currentTimeMillis();
       
        // An mID of -1 means the book has no row yet, so it is inserted instead of updated.
        if (bookItem.mID == -1) {
            DBAdapter.getInstance().insertBook(bookItem);
        } else {
            DBAdapter.getInstance().updateBook(bookItem);
            // reordering when the shelf is ordered by time
            if (BookSHUtil.isTimeSort()) {
                // Under time sorting the book is moved to the front of the shelf order.
                DBAdapter.getInstance().pushBookToFirstOrder(bookItem.mID);
            }
        }
    }

    @Override
    public boolean isPageReady() {
        return true;
    }

    /**
     * Deletes the note: highlights leave both the database and the engine, while any other note
     * must be a ScaleNote and is deleted from ChapterStore. The listener calls run only while it
     * is still referenced.
     */
    @Override
    public void updateChapterNote(IdeaNote note) {
        if (note == null || engine == null) {
            return;
        }
        boolean isHighlight = (note instanceof BookHighLight);
        if (isHighlight) {
            DBAdapter.getInstance().deleteHighLight(note.id);
            engine.deleteHighlightItem(note.id, ((BookHighLight) note).getType());
        } else {
            ChapterStore.getInstance().delete((ScaleNote) note);
        }

        if (listenerRef != null && listenerRef.get() != null) {
            if (isHighlight) {
                // The deleted highlight is passed to the listener's addHighLight, the same call
                // used for merged-away rows in addHighlight.
                listenerRef.get().addHighLight((BookHighLight) note);
            } else if (note instanceof ScaleNote) {
                listenerRef.get().removePercentIdea((ScaleNote) note);
            }
            // Remote removal is requested only for notes that are not private.
            if (!note.isPrivate()) {
                listenerRef.get().uploadRemove(note, false, null);
            }
           
            // Only percent-based notes refresh the info bar, and only while a layout core exists.
            if (note instanceof ScaleNote && getLayoutCore() != null) {
                getLayoutCore().onRefreshInfobar();
            }
        }
    }

    @Override
    public ReaderAddon getReaderAddon() {
        return null;
    }

    @Override
    public void onPageTouch(Object parent, float x, float y) {
    }

    @Override
    public void closeBook() {
        if (engine == null) {
            return;
        }
        // The engine removes overlapping highlights and returns their ids. A null array counts as
        // zero ids.
        long idsArray[] = engine.deleteHighlightOverlap(0);
        int count = idsArray == null ? 0 : idsArray.length;
        if (count > 0) {
            String key = CloudUtils.getBookKey(getBookItem());
            // With an empty book key nothing is deleted, so the overlapping rows stay in the
            // database.
            if (!StringUtil.isEmpty(key)) {
                ArrayList<String> uniqueCheck = new ArrayList<>();
                // Unique keys must be read before the rows are deleted, because the query below
                // would find nothing afterwards.
                Cursor c = DBAdapter.getInstance().queryHighLightByKeyIds(idsArray);
                while (c.moveToNext()) {
                    uniqueCheck.add(c.getString(c.getColumnIndex("uniquecheck")));
                }
                c.close();
                for (int i = 0; i < count; i++) {
                    DBAdapter.getInstance().deleteHighLight(idsArray[i]);
                }
                CloudManager.getInstance().queueItems(2, key, uniqueCheck);
            }
        }
    }

    @Override
    public ArrayList<IdeaNote> getCatalogItems() {
        // Highlights and percent notes for the book are merged into one list and sorted with
        // CloudUtils.styleComparator. Each note then gets its remarkSimpleFormat rebuilt from its
        // remark.
        ArrayList<IdeaNote> allNotes = new ArrayList<>();
        ArrayList<BookHighLight> marks = DBAdapter.getInstance().queryHighLightsList(ReadCoverHelper.resolveId(bookItem.mBookID, bookItem.mID));
        if (marks != null) {
            allNotes.addAll(marks);
        }
        ArrayList<ScaleNote> scaleIdeas = ChapterStore.getInstance().queryByBookId(ReadCoverHelper.resolveId(bookItem.mBookID, bookItem.mID));
        if (scaleIdeas != null) {
            allNotes.addAll(scaleIdeas);
        }

        Collections.sort(allNotes, CloudUtils.styleComparator());
        if (allNotes.size() > 0) {
            for (IdeaNote note : allNotes) {
                note.remarkSimpleFormat = ZyEditorHelper.fromHtmlOnlyHandleEmot(note.remark);
            }
        }
        return allNotes;
    }

    @Override
    public ArrayList<BookMark> getBookMarks() {
        return DBAdapter.getInstance().queryBookMarksA(ReadCoverHelper.resolveId(bookItem.mBookID, bookItem.mID));
    }

    @Override
    public long insertBookMark2(IdeaNote bookmark) {
        // A bookmark is stored as a copy of the note with notesType 2.
        return copyHighlight(bookmark, 2);
    }

    @Override
    public long insertNote(IdeaNote note, int notesType) {
        // Only note types 0, 1 and 4 are accepted; any other type returns -1 without touching
        // storage.
        if (notesType != 0 && notesType != 1 && notesType != 4) {
            return -1;
        }
        return copyHighlight(note, notesType);
    }

    @Override
    public long insertHighlight(String remark, int color, int notesType) {
        BookHighLight book = addHighlight(remark, color, false, notesType);
        // -1 here means no engine; a failed insert also yields -1 through the returned id.
        return book == null ? -1 : book.id;
    }

    @Override
    public boolean deleteBookMark2(BookMark mark) {
        return DBAdapter.getInstance().deleteBookMark(mark.mID);
    }

    @Override
    public boolean deleteBookMarks2(ArrayList<BookMark> marks) {
        return DBAdapter.getInstance().deleteBookMarks(marks);
    }

    @Override
    public ArrayList<ChapterItem> getChapterList(boolean reparse, MsgLiveData<ArrayList<ChapterItem>> observer) {
        return super.getChapterList(reparse, observer);
    }

    @Override
    public ArrayList<ChapterItem> loadChapters(boolean reparse) {
        // The list is built once and then cached. With no engine an empty list is cached and
        // returned on later calls.
        if (chapterList == null) {
            chapterList = new ArrayList<>();
            if (engine != null) {
                int catalogCount = engine.getCatalogCount();
                for (int i = 0; i < catalogCount; i++) {
                    chapterList.add((ChapterItem) engine.getCatalogItemByPositon(i));
                }
            }
        }
        return (ArrayList<ChapterItem>) chapterList;
    }

    @Override
    public int getChapterCount() {
        if (engine == null) {
            return 0;
        }
        return engine.getCatalogCount();
    }

    /**
     * Stores a bookmark at the engine's current position and returns whether the insert gave an id
     * other than -1. A missing engine or a null position returns false.
     */
    @Override
    public boolean handleTapAt(String param, float x, float y) {
        if (engine == null) {
            return false;
        }
        BookMark bm = null;
        String bookPos = engine.getPosition();
        if (bookPos == null) {
            return false;
        }
        bm = new BookMark();
        bm.mPositon = bookPos;
        bm.mChapterId = engine.getChapIndexCur();
        bm.mPercent = engine.getPositionPercent();
        bm.mBookID = ReadCoverHelper.resolveId(bookItem.mBookID, bookItem.mID);
        // The summary is passed to Util.getMaxLenStr with a limit of 150.
        bm.mSummary = Util.getMaxLenStr(engine.getPositionContent(), 150);
        bm.mDate = System.currentTimeMillis();
        bm.mChapterId = engine.getChapIndexCur();
      
        String name = engine.getChapterNameCur();
        if (TextUtils.isEmpty(name)) {
            name = String.format(APP.getString(R.string.idea_from_chapter), engine.getChapIndexCur() + 1);
        } 
        else {
            name = engine.getChapterNameCur();
        }
        bm.mChapterName = name;
       
        if (DBAdapter.getInstance().insertBookMark(bm) != -1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean handleLongPressAt(String param, float x, float y) {
        if (engine == null) {
            return false;
        }
        // The return value is whether a bookmark already exists for this book at the current
        // position.
        String bookPos = engine.getPosition();
        if (bookPos == null) {
            return true;
        }
        BookMark bookMark = new BookMark();
        bookMark.mPositon = bookPos;
        bookMark.mBookID = ReadCoverHelper.resolveId(bookItem.mBookID, bookItem.mID);
        return DBAdapter.getInstance().queryByUniQuecheckBookMarkExsit(bookMark.mBookID, bookMark.mPositon);
    }
}
