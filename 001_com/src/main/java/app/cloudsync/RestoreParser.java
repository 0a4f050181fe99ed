/*
 * Turns one book's sync JSON into a CRestoreRsp kept in restoreResult. restoreFromCloud writes
 * bookmarks, highlights and scale notes to the local stores; restoreFromLocal only collects them
 * in memory. Both entry points create a fresh restoreResult and store convertEbk, layoutCore and
 * delList in fields. They call parseBookBase first, since it sets the mBookUnique and bookId that
 * later steps read, and parseOpenInfo last, since it attaches open-note ids to highlights already
 * collected. Each DB step locks the DBAdapter singleton, deletes stored rows that match delList,
 * and keeps those keys from being reinserted.
 */
package app.cloudsync;

import android.text.TextUtils;

import app.aldarel.BookAnnotations;
import app.model.NoteIdea;
import app.model.ScaleNote;
import app.dallavo.ChapterStore;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.cloud3.vo.CRestoreRsp;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Public fields carry state from one step to the next within a restore. LocalRestoreParser
 * overrides restoreBookmarks and restoreHighLights, which restoreFromCloud calls, so a subclass
 * can swap those steps.
 */
public class RestoreParser {
    /**
     * Replaced at the start of each entry point; every parse and restore method appends to it and
     * assumes it is non-null.
     */
    public CRestoreRsp restoreResult;

    /**
     * Requests EBK3-to-serial-EPUB conversion of scale note positions; it takes effect only when
     * layoutCore also reports an EBK3 book.
     */
    public boolean convertEbk;
    public LayoutCore layoutCore;
    /**
     * Set by parseBookBase. It is the key for the stored-item queries and is stamped on each
     * restored item; it stays 0 when no map entry matches.
     */
    public long bookId;
    /**
     * Keys of items deleted elsewhere. They are compared with CloudUtils.joinKey of book and
     * position for bookmarks, and with the stored unique value for highlights and scale notes. It
     * is null when the JSON has no delList, which every loop treats as empty.
     */
    public JSONArray delList;

    /**
     * jsonBookBase must be non-null: calling optString on null throws an uncaught
     * NullPointerException, so a payload without bookbase aborts the whole restore. A non-numeric
     * readpercent also throws from parseFloat here.
     */
    private void parseBookBase(LinkedHashMap<String, BookAnnotations> booksKvMap, JSONObject jsonBookBase) {
        restoreResult.mBookName = jsonBookBase.optString("name", "");
        restoreResult.mBookType = jsonBookBase.optInt("type", 0);
        restoreResult.mReadpostion = jsonBookBase.optString("readpostion", "");
        restoreResult.mReadpercent = Float.parseFloat(jsonBookBase.optString("readpercent", "0.0"));
        restoreResult.mBookUnique = jsonBookBase.optString("bookid", "");
        restoreResult.mLastUpdateDate = jsonBookBase.optLong("updatetime", 0);
        restoreResult.mDeviceName = jsonBookBase.optString("deviceName", "");
        // A null or empty map gives 0. Otherwise the entry for mBookUnique supplies its bookIdNum,
        // and a missing key gives 0. For example, bookid "A" with a map holding A whose bookIdNum
        // is 42 gives 42, while bookid "B" gives 0.
        bookId = booksKvMap == null || booksKvMap.isEmpty() ? 0 : booksKvMap.get(restoreResult.mBookUnique) != null ? booksKvMap.get(restoreResult.mBookUnique).bookIdNum : 0;
    }

    /**
     * Each element is a wrapper object whose first key, in keys() order, maps to an inner object
     * holding uniquecheck and ugcTopId. Other keys in the wrapper are ignored. Null elements,
     * empty wrappers and non-object values are skipped.
     */
    private void parseOpenInfo(JSONArray openInfoListJo) {
        if (openInfoListJo == null || openInfoListJo.length() == 0) {
            return;
        }
        int length = openInfoListJo.length();
        for (int i = 0; i < length; i++) {
            JSONObject openInfoJo = openInfoListJo.optJSONObject(i);
            if (openInfoJo == null) {
                continue;
            }
            Iterator<String> it = openInfoJo.keys();
            if (it == null || !it.hasNext()) {
                continue;
            }
            JSONObject jo = openInfoJo.optJSONObject(it.next());
            if (jo == null) {
                continue;
            }
            String uniquecheck = jo.optString("uniquecheck");
            String ugcTopId = jo.optString("ugcTopId");
            // Only pairs where both strings are non-empty are recorded; optString returns an empty
            // string for a missing key, so absent fields drop the pair.
            if (!TextUtils.isEmpty(uniquecheck) && !TextUtils.isEmpty(ugcTopId)) {
                restoreResult.putOpenInfo(uniquecheck, ugcTopId);
            }
        }
        // Second pass over highlights already in restoreResult. Only notes look up their unique in
        // mOpenInfo, and one without a match keeps whatever openNoteId it already had.
        int size = restoreResult.mHighLightArrayList == null ? 0 : restoreResult.mHighLightArrayList.size();
        for (int i = 0; i < size; i++) {
            BookHighLight highLight = restoreResult.mHighLightArrayList.get(i);
            if (highLight != null && highLight.isNote()) {
                String openNoteId = restoreResult.mOpenInfo.get(highLight.unique);
                if (!TextUtils.isEmpty(openNoteId)) {
                    highLight.openNoteId = openNoteId;
                }
            }
        }
    }

    /**
     * Holds the DBAdapter singleton's monitor for the whole transaction. In phase one it works out
     * which delList keys to block; in phase two it inserts each remaining incoming bookmark and
     * also adds it to restoreResult.
     */
    public void restoreBookmarks(JSONArray bookMarksJa) {
        synchronized (DBAdapter.getInstance()) {
            DBAdapter.getInstance().beginTransaction();
            ArrayList<String> noNeedInsertList = new ArrayList<>();
            ArrayList<BookMark> bookMarkList = DBAdapter.getInstance().queryBookMarksA(bookId);
            int bookMarksSize = bookMarkList == null ? 0 : bookMarkList.size();
            try {
                // With no stored bookmarks, every delList key is blocked. Otherwise a key is
                // blocked only if it matches a stored bookmark's joined key, and that stored row
                // is deleted. For example, with stored positions p1 and p2 and delList holding
                // joinKey(book,p2) and joinKey(book,p9), the p2 row is deleted and blocked, but an
                // incoming p9 bookmark is still inserted.
                if (bookMarksSize == 0) {
                    int delSize = delList == null ? 0 : delList.length();
                    for (int i = 0; i < delSize; i++) {
                        noNeedInsertList.add(delList.getString(i));
                    }
                } else {
                    for (int i = 0; i < bookMarksSize; i++) {
                        BookMark bookMark = bookMarkList.get(i);
                        String checkBookMark = CloudUtils.joinKey(restoreResult.mBookUnique, bookMark.mPositon);
                        int delSize = delList == null ? 0 : delList.length();
                        for (int j = 0; j < delSize; j++) {
                            String delValue = delList.getString(j);
                            // The break stops at the first matching key, so each stored bookmark
                            // is deleted at most once.
                            if (checkBookMark.equals(delValue)) {
                                noNeedInsertList.add(delValue);
                                DBAdapter.getInstance().deleteBookMark(bookMark.mID);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            int size = bookMarksJa == null ? 0 : bookMarksJa.length();
            for (int i = 0; i < size; i++) {
                try {
                    JSONObject joContent = bookMarksJa.getJSONObject(i);
                    String uniquecheck = joContent.optString("uniquecheck", "");
                    String markpostion = joContent.optString("markpostion", "");
                    String marksummary = joContent.optString("marksummary", "");
                    String markpercent = joContent.optString("markpercent", "0.0");
                    String chapterName = joContent.optString("chaptername", "");
                    int markstyle = joContent.optInt("markstyle", 0);
                    try {
                        long markdate = joContent.optLong("marktime", 0);
                        // Blocked keys are skipped, so a bookmark deleted elsewhere is not written
                        // back.
                        if (noNeedInsertList.contains(uniquecheck)) {
                            continue;
                        }
                        // Keeps only entries whose uniquecheck contains markpostion. An empty
                        // markpostion is found at index 0 of any string, so it always passes.
                        if (uniquecheck.indexOf(markpostion) < 0) {
                            continue;
                        }
                        BookMark bookMark = new BookMark();
                        bookMark.mBookID = bookId;
                        bookMark.mDate = markdate;
                        bookMark.mPercent = Float.parseFloat(markpercent);
                        bookMark.mPositon = markpostion;
                        bookMark.mStyle = markstyle;
                        bookMark.mSummary = marksummary;
                        bookMark.mChapterName = chapterName;
                        // Inserted directly, with no update-by-position step like the one
                        // restoreHighLights uses.
                        DBAdapter.getInstance().insertBookMark(bookMark);
                        restoreResult.addBookMark(bookMark);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Per-entry failures are caught inside the loop, so the transaction is still marked
            // successful when some bookmarks were skipped.
            DBAdapter.getInstance().setTransactionSuccessful();
            DBAdapter.getInstance().endTransaction();
        }
    }

    /**
     * Memory-only counterpart used by restoreFromLocal. It has the same field mapping and
     * uniquecheck/position filter as restoreBookmarks, but no delList handling and no DB writes.
     */
    public void parseBookMarks(JSONArray jsonArrayBookMarks) {
        int size = jsonArrayBookMarks == null ? 0 : jsonArrayBookMarks.length();
        for (int i = 0; i < size; i++) {
            try {
                JSONObject joContent = jsonArrayBookMarks.getJSONObject(i);
                String uniquecheck = joContent.optString("uniquecheck", "");
                String markpostion = joContent.optString("markpostion", "");
                String marksummary = joContent.optString("marksummary", "");
                String markpercent = joContent.optString("markpercent", "0.0");
                String chapterName = joContent.optString("chaptername", "");
                int markstyle = joContent.optInt("markstyle", 0);
                long markdate = joContent.optLong("marktime", 0);
                if (uniquecheck.indexOf(markpostion) < 0) {
                    continue;
                }
                BookMark bookMark = new BookMark();
                bookMark.mBookID = bookId;
                bookMark.mDate = markdate;
                bookMark.mPercent = Float.parseFloat(markpercent);
                bookMark.mPositon = markpostion;
                bookMark.mStyle = markstyle;
                bookMark.mSummary = marksummary;
                bookMark.mChapterName = chapterName;
                restoreResult.addBookMark(bookMark);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the same delete-list phase as restoreBookmarks, matched on the stored unique value. It
     * then parses every entry into listHighLight, sorts it, and for each one updates the row at
     * the same position or inserts it when nothing was updated.
     */
    public void restoreHighLights(JSONArray highLightsJa) {
        synchronized (DBAdapter.getInstance()) {
            DBAdapter.getInstance().beginTransaction();
            ArrayList<String> noNeedInsertList = new ArrayList<>();
            ArrayList<BookHighLight> highLightList = DBAdapter.getInstance().queryHighLightsList(bookId);
            int highLightListSize = highLightList == null ? 0 : highLightList.size();
            try {
                if (highLightListSize == 0) {
                    int delSize = delList == null ? 0 : delList.length();
                    for (int i = 0; i < delSize; i++) {
                        noNeedInsertList.add(delList.getString(i));
                    }
                } else {
                    for (int i = 0; i < highLightListSize; i++) {
                        BookHighLight highLight = highLightList.get(i);
                        String checkHighLight = highLight.unique;
                        int delSize = delList == null ? 0 : delList.length();
                        for (int j = 0; j < delSize; j++) {
                            String delValue = delList.getString(j);
                            if (checkHighLight.equals(delValue)) {
                                noNeedInsertList.add(delValue);
                                DBAdapter.getInstance().deleteHighLight(highLight.id);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            // 步骤1：依照原始json进行数据解析
            int size = highLightsJa == null ? 0 : highLightsJa.length();
            // Kept apart from restoreResult so that a failure in step 2 can remove exactly these
            // highlights from the result again.
            ArrayList<BookHighLight> listHighLight = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                try {
                    JSONObject joContent = highLightsJa.getJSONObject(i);
                    String uniquecheck = joContent.optString("uniquecheck", "");
                    long markdate = joContent.optLong("marktime", 0);
                    String positionstart = joContent.optString("positionstart", "");
                    String positionend = joContent.optString("positionend", "");
                    int chapterId = joContent.optInt("chapterId", 0);
                    int startChapterIndex = joContent.optInt("startChapterIndex");
                    int endChapterIndex = joContent.optInt("endChapterIndex");
                    float startPercentInChapter = (float) joContent.optDouble("startPercentInChapter");
                    float endPercentInChapter = (float) joContent.optDouble("endPercentInChapter");
                    // A blocked uniquecheck skips the entry before any object is built.
                    if (noNeedInsertList.contains(uniquecheck)) {
                        continue;
                    }
                    int markcolor = joContent.optInt("color", 0);
                    String summary = joContent.optString("summary", "");
                    String remark = joContent.optString("remark", "");
                    long positionendl = joContent.optLong("positionendl", 0);
                    long positionstartl = joContent.optLong("positionstartl", 0);
                    long marktime = joContent.optLong("marktime", 0);
                    int paragraphId = joContent.optInt("paragraphId", 0);
                    int paragraphOffset = joContent.optInt("paragraphOffset", 0);
                    int notesType = joContent.optInt("notesType", 0);
                    String chapterName = joContent.optString("chaptername");
                    // True only for notesType 2 with openLabel 1. A missing openLabel defaults to
                    // 2, so isOpen is false in that case.
                    boolean isOpen = notesType == 2 && joContent.optInt("openLabel", 2) == 1;
                    String ugcTopId = joContent.optString("ugcTopId", "");
                    boolean isWavyLine = notesType == 0 && joContent.optBoolean("isWaveLine", false);
                    // A chapterId of 0 or less falls back to startChapterIndex, which is itself 0
                    // when absent; the result goes only into the NoteIdea.
                    if (chapterId <= 0) {
                        chapterId = startChapterIndex;
                    }
                    BookHighLight highLight = new BookHighLight();
                    highLight.bookId = bookId;
                    highLight.unique = uniquecheck;
                    highLight.color = markcolor;
                    highLight.positionE = positionend;
                    highLight.positionS = positionstart;
                    highLight.positionEL = positionendl;
                    highLight.positionSL = positionstartl;
                    highLight.remark = remark;
                    // A summary exactly equal to the literal compared here is stored as an empty
                    // string.
                    highLight.summary = summary.equals("1234@5678&0000") ? "" : summary;
                    // Takes the first non-zero of markdate and marktime, else the current time.
                    // Both read the same marktime key, so for example an absent or 0 marktime
                    // gives System.currentTimeMillis().
                    highLight.style = markdate == 0 ? marktime == 0 ? System.currentTimeMillis() : marktime : markdate;
                    highLight.chapterName = chapterName;
                    highLight.unique = uniquecheck;
                    // Remaps notesType: 2 with isOpen becomes 3, and 0 with isWavyLine becomes 4;
                    // any other value is kept. For example, notesType 2 with openLabel 1 gives 3.
                    // The NoteIdea below keeps the raw notesType.
                    highLight.notesType = notesType == 2 && isOpen ? 3 : notesType;
                    highLight.notesType = notesType == 0 && isWavyLine ? 4
                            : highLight.notesType;
                    highLight.chapterName = chapterName;
                    highLight.startChapterIndex = startChapterIndex;
                    highLight.endChapterIndex = endChapterIndex;
                    highLight.startPercentInChapter = startPercentInChapter;
                    highLight.endPercentInChapter = endPercentInChapter;

                    NoteIdea noteIdea = new NoteIdea();
                    noteIdea.chapterId = chapterId;
                    noteIdea.paragraphId = paragraphId;
                    noteIdea.paragraphOffset = paragraphOffset;
                    noteIdea.notesType = notesType;
                    noteIdea.bookId = highLight.bookId;
                    highLight.mIdea = noteIdea;
                    highLight.isOpen = isOpen;
                    highLight.openNoteId = ugcTopId;
                    listHighLight.add(highLight);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // 步骤2：排序后更新或插入数据库
            try {
                // Sorted with highlightStyleComparator before the writes, so rows are updated or
                // inserted in comparator order.
                size = listHighLight.size();
                if (size > 0) {
                    Collections.sort(listHighLight, CloudUtils.highlightStyleComparator());
                }
                for (int i = 0; i < size; i++) {
                    BookHighLight dbHighLight = listHighLight.get(i);
                    // A return of 0 or less is treated as no row at that position, so the
                    // highlight is inserted instead.
                    int ret = DBAdapter.getInstance().updateHighLightByPostion(dbHighLight, false);
                    if (ret <= 0) {

                        DBAdapter.getInstance().insertHighLight(dbHighLight);
                    }
                    restoreResult.addHighLight(dbHighLight);
                }
                // 步骤3：对结果列表排序
                size = restoreResult.mHighLightArrayList == null ? 0 : restoreResult.mHighLightArrayList.size();
                if (size > 1) {
                    Collections.sort(restoreResult.mHighLightArrayList, CloudUtils.styleComparator());
                }

                // Any exception in step 2 skips this, so the transaction ends unmarked. Highlights
                // already added to restoreResult are then removed from it.
                DBAdapter.getInstance().setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                if (restoreResult.mHighLightArrayList != null) {
                    restoreResult.mHighLightArrayList.removeAll(listHighLight);
                }
            } finally {
                // Runs on success and after a caught exception alike, so the transaction opened
                // above always ends inside the synchronized block.
                DBAdapter.getInstance().endTransaction();
            }
        }
    }

    /**
     * Memory-only counterpart used by restoreFromLocal. It uses the same mapping as
     * restoreHighLights, but has no delList check, no chapterId fallback, no bookId on the
     * NoteIdea, no sorting and no DB writes. Items are appended in JSON order.
     */
    public void parseHighLights(JSONArray highLightsJa) {
        int size = highLightsJa == null ? 0 : highLightsJa.length();
        for (int i = 0; i < size; i++) {
            try {
                JSONObject joContent = highLightsJa.getJSONObject(i);
                String uniquecheck = joContent.optString("uniquecheck", "");
                long markdate = joContent.optLong("marktime", 0);
                String positionstart = joContent.optString("positionstart", "");
                String positionend = joContent.optString("positionend", "");
                int chapterId = joContent.optInt("chapterId", 0);
                int startChapterIndex = joContent.optInt("startChapterIndex");
                int endChapterIndex = joContent.optInt("endChapterIndex");
                float startPercentInChapter = (float) joContent.optDouble("startPercentInChapter");
                float endPercentInChapter = (float) joContent.optDouble("endPercentInChapter");
                int markcolor = joContent.optInt("color", 0);
                String summary = joContent.optString("summary", "");
                String remark = joContent.optString("remark", "");
                long positionendl = joContent.optLong("positionendl", 0);
                long positionstartl = joContent.optLong("positionstartl", 0);
                long marktime = joContent.optLong("marktime", 0);
                int paragraphId = joContent.optInt("paragraphId", 0);
                int paragraphOffset = joContent.optInt("paragraphOffset", 0);
                int notesType = joContent.optInt("notesType", 0);
                String chapterName = joContent.optString("chaptername");
                boolean isOpen = notesType == 2 && joContent.optInt("openLabel", 2) == 1;
                String ugcTopId = joContent.optString("ugcTopId", "");
                boolean isWavyLine = notesType == 0 && joContent.optBoolean("isWaveLine", false);
                BookHighLight highLight = new BookHighLight();
                highLight.bookId = bookId;
                highLight.color = markcolor;
                highLight.positionE = positionend;
                highLight.positionS = positionstart;
                highLight.positionEL = positionendl;
                highLight.positionSL = positionstartl;
                highLight.remark = remark;
                highLight.summary = summary.equals("1234@5678&0000") ? "" : summary;
                highLight.style = markdate == 0 ? marktime == 0 ? System.currentTimeMillis() : marktime : markdate;
                highLight.chapterName = chapterName;
                highLight.unique = uniquecheck;
                highLight.notesType = notesType == 2 && isOpen ? 3 : notesType;
                highLight.notesType = notesType == 0 && isWavyLine ? 4
                        : highLight.notesType;
                highLight.chapterName = chapterName;
                highLight.startChapterIndex = startChapterIndex;
                highLight.endChapterIndex = endChapterIndex;
                highLight.startPercentInChapter = startPercentInChapter;
                highLight.endPercentInChapter = endPercentInChapter;

                NoteIdea noteIdea = new NoteIdea();
                noteIdea.chapterId = chapterId;
                noteIdea.paragraphId = paragraphId;
                noteIdea.paragraphOffset = paragraphOffset;
                noteIdea.notesType = notesType;
                highLight.mIdea = noteIdea;
                highLight.isOpen = isOpen;
                highLight.openNoteId = ugcTopId;
                restoreResult.addHighLight(highLight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every incoming scale note is inserted; there is no update-by-position step as with
     * highlights. Positions get the same EBK3 conversion as in parseScaleNotes.
     */
    public void restoreScaleNotes(JSONArray scaleNotesJa) {
        // Stored scale notes are read and deleted through ChapterStore, while the transaction is
        // opened and ended on DBAdapter. Delete-list matching uses each stored note's unique
        // value, as for highlights.
        synchronized (DBAdapter.getInstance()) {
            DBAdapter.getInstance().beginTransaction();
            ArrayList<String> noNeedInsertList = new ArrayList<>();
            ArrayList<ScaleNote> scaleNoteList = ChapterStore.getInstance().queryScaleNotes(bookId);
            int scaleNoteListSize = scaleNoteList == null ? 0 : scaleNoteList.size();
            try {
                if (scaleNoteListSize == 0) {
                    int delSize = delList == null ? 0 : delList.length();
                    for (int i = 0; i < delSize; i++) {
                        noNeedInsertList.add(delList.getString(i));
                    }
                } else {
                    for (int i = 0; i < scaleNoteListSize; i++) {
                        ScaleNote scaleNote = scaleNoteList.get(i);
                        String checkScale = scaleNote.unique;
                        int delSize = delList == null ? 0 : delList.length();
                        for (int j = 0; j < delSize; j++) {
                            String delValue = delList.getString(j);
                            if (checkScale.equals(delValue)) {
                                noNeedInsertList.add(delValue);
                                ChapterStore.getInstance().deleteScaleNote(scaleNote.id);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            int size = scaleNotesJa == null ? 0 : scaleNotesJa.length();
            ArrayList<ScaleNote> listScaleNote = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                try {
                            JSONObject joContent = scaleNotesJa.getJSONObject(i);
                            // ScaleNote.fromJson builds the note; an exception from it or from
                            // getJSONObject drops only this entry.
                            ScaleNote scaleNote = ScaleNote.fromJson(joContent);
                            if (convertEbk && layoutCore != null && layoutCore.getBookInfo() != null && layoutCore.getBookInfo().mIsFromEBK3Book) {
                                scaleNote.positionS = layoutCore.convertEBK3PosToSerialEpub(scaleNote.positionS);
                                scaleNote.positionE = layoutCore.convertEBK3PosToSerialEpub(scaleNote.positionE);
                                scaleNote.chapterIndex = layoutCore.convertEBK3ChapIndexToSerialEpub(scaleNote.chapterIndex) + 1;
                            }
                            scaleNote.bookId = bookId;
                listScaleNote.add(scaleNote);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                size = listScaleNote.size();
                if (size > 0) {
                    Collections.sort(listScaleNote, CloudUtils.scaleNoteComparator());
                }
                // Each sorted note is inserted through ChapterStore and then added to
                // restoreResult, in comparator order.
                for (int i = 0; i < size; i++) {
                    ScaleNote dbScaleNote = listScaleNote.get(i);
                    ChapterStore.getInstance().insert(dbScaleNote);
                    restoreResult.addScaleNote(dbScaleNote);
                }
                size = restoreResult.mScaleNoteList == null ? 0 : restoreResult.mScaleNoteList.size();
                if (size > 1) {
                    Collections.sort(restoreResult.mScaleNoteList, CloudUtils.scaleNoteComparator());
                }
                // Reached only if every insert succeeds. On an exception the empty catch leaves
                // the transaction unmarked, and any notes already added stay in restoreResult.
                DBAdapter.getInstance().setTransactionSuccessful();
            } catch (Exception e) {
            } finally {
                DBAdapter.getInstance().endTransaction();
            }
        }
    }

    /**
     * Memory-only counterpart used by restoreFromLocal. It builds each note through
     * ScaleNote.fromJson, stamps bookId and appends in JSON order, with no delete list, no sorting
     * and no DB writes.
     */
    public void parseScaleNotes(JSONArray scaleNotesJa) {
        int size = scaleNotesJa == null ? 0 : scaleNotesJa.length();
        for (int i = 0; i < size; i++) {
            try {
                JSONObject joContent = scaleNotesJa.getJSONObject(i);
                ScaleNote scaleNote = ScaleNote.fromJson(joContent);
                // Conversion applies only when requested, a layout core is set, and the open book
                // reports it is from EBK3. restoreFromLocal has no layout core to give and clears
                // the one an earlier restoreFromCloud call left, so it converts nothing.
                if (convertEbk && layoutCore != null && layoutCore.getBookInfo() != null && layoutCore.getBookInfo().mIsFromEBK3Book) {
                    scaleNote.positionS = layoutCore.convertEBK3PosToSerialEpub(scaleNote.positionS);
                    scaleNote.positionE = layoutCore.convertEBK3PosToSerialEpub(scaleNote.positionE);
                    // The converted chapter index is shifted up by one; for example, a converted
                    // index of 4 is stored as 5.
                    scaleNote.chapterIndex = layoutCore.convertEBK3ChapIndexToSerialEpub(scaleNote.chapterIndex) + 1;
                }
                scaleNote.bookId = bookId;
                restoreResult.addScaleNote(scaleNote);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * joDataList must be non-null. Missing arrays come back null from optJSONArray and each step
     * treats them as empty, but a missing bookbase reaches parseBookBase as null.
     */
    public void restoreFromCloud(LinkedHashMap<String, BookAnnotations> booksKvMap, JSONObject joDataList, boolean convertEbk, LayoutCore layoutCore) {
        restoreResult = new CRestoreRsp();
        this.convertEbk = convertEbk;
        this.layoutCore = layoutCore;
        JSONObject bookBaseJo = joDataList.optJSONObject("bookbase");
        JSONArray bookMarksJa = joDataList.optJSONArray("bookmarks");
        JSONArray highLightsJa = joDataList.optJSONArray("booknotes");
        JSONArray scaleNotesJa = joDataList.optJSONArray("bookScaleNotes");
        JSONArray openInfoListJo = joDataList.optJSONArray("openInfo");
        // Assigned before the restore steps, since each of them reads delList to decide deletions
        // and skips.
        delList = joDataList.optJSONArray("delList");
        parseBookBase(booksKvMap, bookBaseJo);
        restoreBookmarks(bookMarksJa);
        restoreHighLights(highLightsJa);
        restoreScaleNotes(scaleNotesJa);
        parseOpenInfo(openInfoListJo);
    }

    /**
     * Passes a null map, so bookId is always 0 here and every collected item is stamped with 0.
     */
    public void restoreFromLocal(JSONObject joDataList, boolean convertEbk) {
        restoreResult = new CRestoreRsp();
        this.convertEbk = convertEbk;
        this.layoutCore = null;
        JSONObject bookBaseJo = joDataList.optJSONObject("bookbase");
        JSONArray bookMarksJa = joDataList.optJSONArray("bookmarks");
        JSONArray highLightsJa = joDataList.optJSONArray("booknotes");
        JSONArray scaleNotesJa = joDataList.optJSONArray("bookScaleNotes");
        JSONArray openInfoListJo = joDataList.optJSONArray("openInfo");
        delList = joDataList.optJSONArray("delList");
        parseBookBase(null, bookBaseJo);
        parseBookMarks(bookMarksJa);
        parseHighLights(highLightsJa);
        parseScaleNotes(scaleNotesJa);
        parseOpenInfo(openInfoListJo);
    }
}
