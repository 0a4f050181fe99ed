/*
 * Loads a book's cloud-restored highlights, notes and bookmarks for a detail screen, splits them
 * into three tabs and lets the user edit or delete entries. requestRestore starts two independent
 * lookups, one for the author name and one for the restore response. Each lookup ends in
 * refreshView, which shows data only once both authorName and restoreData are set, so whichever
 * finishes last triggers the display. When the response holds open notes, their like and comment
 * counts are fetched in pages before the refresh. Deletes and edits write to local storage first,
 * then update the adapter and tab titles, and finally upload the changed counts and deleted keys
 * through CloudManager.
 */
package app.note.detail;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import androidx.collection.ArrayMap;

import account.AccountTaskBase;

import app.model.IdeaNote;
import app.model.ScaleNote;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.fragment.BookNoteDetailFragment;
import com.torbedor.iReader.cloud3.vo.CRestoreRsp;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.ViewHolderAdapter;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.linkageView.HeaderAndFooterAdapter;
import com.torbedor.net.netHelper.IRequestCallback;
import com.torbedor.net.netHelper.NetException;
import com.torbedor.net.netHelper.NetHelper;

import app.linkage.CloudRestoreTask;
import app.linkage.NoteDetailData;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import app.reader.util.ApiUrlBuilder;

import app.aldarel.BookProgress;
import app.aldarel.SyncBooksRequest.AldaRelEntry;

import app.cloudsync.CloudManager;
import app.cloudsync.CloudUtils;

import app.dallavo.ChapterStore;

import app.bookshelf2.BookUtils;

import app.launch.BookBrowserLauncher;

import app.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Presenter for BookNoteDetailFragment. Its public fields are shared with RestoreCallback, which
 * writes restoreData and tabs from the main thread.
 */
public class NoteDetailPresenter extends FragmentPresenter<BookNoteDetailFragment>
{
    /**
     * Read from the "book_id" argument in onCreate. A value of zero or below makes
     * fetchAuthorIfMissing return without a lookup.
     */
    public int bookId;
    /**
     * Cloud restore response. It stays null until RestoreCallback.onSuccess or onRestoreView sets
     * it, and refreshView, deleteNote and deleteBookMark each check it before use.
     */
    public CRestoreRsp restoreData;
    /**
     * Notes flagged open, gathered by createTabs. loadNoteStats writes like and comment counts
     * into these same objects.
     */
    public List<IdeaNote> openNotes = new ArrayList<>();
    /**
     * Holds one flag per page of 20 open notes. A page's flag turns true when its request succeeds
     * or fails.
     */
    public List<Boolean> loadedFlags = new ArrayList<>();

    /**
     * Built by createTabs and null until restore data is available.
     */
    public List<NoteDetailData> tabs;
    /**
     * Author text for display, set by fetchAuthorIfMissing or from saved state. refreshView waits
     * until it is non-empty.
     */
    public String authorName;
    /**
     * Author from the fragment arguments, defaulted to "--" in onCreate. The author lookup falls
     * back to it when it finds nothing.
     */
    public String originalAuthor;
    public String bookName;
    public String fileName;

    public NoteDetailPresenter(BookNoteDetailFragment view)
    {
        super(view);
    }

    /**
     * True once every page in loadedFlags has reported. With no flags at all it returns true.
     */
    private boolean allLoaded()
    {
        for (int i = 0; i < loadedFlags.size(); i ++)
        {
            if (!loadedFlags.get(i))
                return false;
        }
        return true;
    }

    // Requests like/comment counts of the open notes in batches of 20 ids
    private void loadNoteStats()
    {
        // With no open notes there is nothing to request, so the view refreshes directly.
        if (openNotes == null || openNotes.size() == 0)
        {
            refreshView();
            return;
        }
        
        // The flags are reset on each call, so a repeated load waits only for its own pages.
        loadedFlags.clear();
        int pageSize = 20;
        // Ceiling division. For 45 notes, 45 % 20 = 5, so the result is 45 / 20 + 1 = 3 pages; 40
        // notes give exactly 2.
        int pageCount = openNotes.size() % pageSize == 0 ? (openNotes.size() / pageSize) : (openNotes.size() / pageSize
        + 1);
        for (int i = 0; i < pageCount; i++)
        {
            loadedFlags.add(false);
        }
        
        for (int page = 0; page < pageCount; page++)
        {
            StringBuilder params = new StringBuilder();
            // The upper bound is the smaller of the list size and the page end. With 45 notes,
            // page 2 runs over indexes 40 to 44.
            for (int i = page * pageSize, size = openNotes.size(); i < (size <= page * pageSize + pageSize ? size
            : (page * pageSize + pageSize)); i++)
            {
                params.append(openNotes.get(i).openNoteId);
                params.append(",");
            }
            // Drops the trailing comma, so each page's ids are sent as "a,b,c".
            if (params.length() > 1)
                params.deleteCharAt(params.length() - 1);
            // Copied into a final local so each callback marks its own page.
            final int pageIndex = page;
            NetHelper.getInstance().get(URL.URL_PUBLIC_NOTE_INFO + params, new IRequestCallback<JSONObject>()
            {
                @Override
                public void onSuccess(JSONObject result, boolean packetChanged)
                {
                    // The page is marked before any early return, so a missing body still lets
                    // allLoaded become true.
                    loadedFlags.set(pageIndex, true);
                    if (result == null)
                    {
                        if (allLoaded())
                            refreshView();
                        return;
                    }
                    
                    JSONObject data = result.optJSONObject("data");
                    if (data == null)
                    {
                        if (allLoaded())
                            refreshView();
                        return;
                    }
                    
                    // Every open note is checked against this page's data. Notes whose ids are
                    // absent from the response keep their current counts.
                    for (int i = 0; i < openNotes.size(); i++)
                    {
                        IdeaNote note = openNotes.get(i);
                        if (note == null)
                        {
                            continue;
                        }
                        
                        JSONObject stat = data.optJSONObject(note.openNoteId);
                        if (stat != null)
                        {
                            note.likeNum = stat.optInt("likeNum");
                            note.commentNum = stat.optInt("commentNum");
                        }
                    }
                    
                    if (allLoaded())
                        refreshView();
                }
                
                @Override
                public void onFailed(NetException exception)
                {
                    // A failed page counts as done, so one failed request does not block the
                    // refresh. Its notes keep their counts.
                    loadedFlags.set(pageIndex, true);
                    if (allLoaded())
                        refreshView();
                }
            }, NetProxy.CacheMode.NET_ONLY, "usr", "ids");
        }
    }
    
    /**
     * Splits restoreData's highlights into notes and lines and gives each a style name. Open notes
     * are appended to openNotes. Then one tab is built for each of lines, notes and bookmarks,
     * each with a count title, an empty-state text and an icon.
     */
    private List<NoteDetailData> createTabs()
    {
        ArrayList<IdeaNote> lines = new ArrayList<>();
        ArrayList<IdeaNote> notes = new ArrayList<>();
        ArrayList<BookHighLight> highLights = restoreData.mHighLightArrayList;
        int lineNum = 0, noteNum = 0;
        // A null highlight list is treated as empty, which gives line and note tabs with zero
        // counts.
        int num  = highLights != null ? highLights.size() : 0;
        for (int i = 0; i < num; i++)
        {
            IdeaNote highLight =  highLights.get(i);
            if (highLight.isNote())
            {
                highLight.mStyleName = "STYLE_BOOK_NOTE";
                notes.add(highLight);
                if (highLight.isOpen())
                    openNotes.add(highLight);
            }
            else
            {
                highLight.mStyleName = "STYLE_BOOK_LINE";
                lines.add(highLight);
            }
        }
        
        NoteDetailData lineDetailData = new NoteDetailData();
        lineNum = lines.size();
        // The tab title uses lines.size(), the number of plain lines, not the size of the list
        // that addTitle returns.
        lineDetailData.comments = IdeaNote.addTitle(lines);
        lineDetailData.bookName = String.format(APP.getString(R.string.tab_line_num), lineNum);
        lineDetailData.author = APP.getString(R.string.tips_empty_line);
        lineDetailData.noteType = R.drawable.empty_user_related;
        
        NoteDetailData noteDetailData = new NoteDetailData();
        noteNum = notes.size();
        noteDetailData.comments = IdeaNote.addTitle(notes);
        noteDetailData.bookName = String.format(APP.getString(R.string.tab_note_num), noteNum);
        noteDetailData.author = APP.getString(R.string.tips_empty_annotate);
        noteDetailData.noteType = R.drawable.empty_user_related;
        
        NoteDetailData bookmarkDetailData = new NoteDetailData();
        ArrayList<BookMark> bookmarks = restoreData.mBookMarkArrayList;
        // A null bookmark list likewise gives a count of zero in the bookmark tab title.
        int bookmarksNum = bookmarks != null ? bookmarks.size() : 0;
        bookmarkDetailData.bookmarks = BookMark.addBookMarkTitle(restoreData.mBookMarkArrayList);
        bookmarkDetailData.bookName = String.format(APP.getString(R.string.tab_bookmark_num), bookmarksNum);
        bookmarkDetailData.author = APP.getString(R.string.tips_empty_bookmark);
        bookmarkDetailData.noteType = R.drawable.empty_user_related;

        // Tab order is fixed: lines at 0, notes at 1, bookmarks at 2. deleteNote and
        // deleteBookMark address tabs by these indexes.
        List<NoteDetailData> tabs = new ArrayList<>();
        tabs.add(lineDetailData);
        tabs.add(noteDetailData);
        tabs.add(bookmarkDetailData);
        return tabs;
    }
    
    /**
     * Shows data only when the view is attached and both authorName and restoreData are set.
     * Because the author lookup and the restore path both call it, the screen updates after
     * whichever of them finishes last.
     */
    public void refreshView()
    {
        if (!isViewAttached())
            return;
        
        if (!TextUtils.isEmpty(authorName) && restoreData != null)
        {
            getView().onLoadSuccess(restoreData);
            getView().stopRefresh();
        }
    }
    
    public int getBookId()
    {
        return bookId;
    }
    
    /**
     * Opens the book using the file path stored in the database, or an empty path when the book is
     * not there. Extras are passed only when highlights should be shown; otherwise the launcher
     * gets null.
     */
    public void openBook(int bookId, String bookName, boolean isOpenHighLights)
    {
        BookItem book = DBAdapter.getInstance().queryBookID(bookId);
        String path  = book != null ? book.mFile : "";
        Bundle args = isOpenHighLights ? new Bundle() : null;
        if (args != null)
            args.putBoolean(CONSTANT.INTENT_EXTRA_SHOW_RESTORED_VIEW, true);
        BookBrowserLauncher.openTxtBookWithExtras(bookId, bookName, path, args);
    }
    
    /**
     * Starts the author lookup and the cloud restore. The two run independently and meet in
     * refreshView.
     */
    public void requestRestore()
    {
        fetchAuthorIfMissing();

        String url = ApiUrlBuilder.buildRestoreUrl();

        CloudRestoreTask task = new CloudRestoreTask(null, bookId, url, Account.getInstance().getUserName(),
                Account.getInstance().getUserType());
        task.setCallback(new RestoreCallback(this));
        // reset marks it the active task before starting it; only the active task's answer is used.
        task.reset();
    }

    /**
     * Resolves authorName from the local database first and falls back to a network lookup. It
     * returns early when a name is already set or the book id is not positive.
     */
    private void fetchAuthorIfMissing()
    {
        if (!TextUtils.isEmpty(authorName) || bookId <= 0)
            return;

        String author = DBAdapter.getInstance().queryBookAuthor(bookId, 24);
        if (!TextUtils.isEmpty(author))
        {
            // When the span is null, the local author is dropped and the network lookup runs
            // instead.
            SpannableStringBuilder span = BookUtils.buildSpannableLinks(false, "", author);
            if (span != null)
            {
                authorName = span.toString();
                // This path sets authorName synchronously without calling refreshView. The restore
                // response, which arrives later, triggers the refresh that shows it.
                return;
            }
        }

        HttpRequest2 req = new HttpRequest2();
        req.setEventListener(new HttpEventListener()
        {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int event, Object obj)
            {
                String author = "";
                switch (event)
                {
                // Event 5 carries the response body as a String. An author is taken only when code
                // is 0 and body.bookList holds exactly one book.
                case 5:
                    try
                    {
                        String result = (String) obj;
                        if (!StringUtil.isEmpty(result))
                        {
                            JSONObject jo = new JSONObject(result);
                            int code = jo.optInt("code");
                            if (code == 0)
                            {
                                jo = jo.optJSONObject("body");
                                JSONArray bookList = jo.optJSONArray("bookList");
                                if (bookList != null && bookList.length() == 1)
                                {
                                    jo = bookList.getJSONObject(0);
                                    boolean theme = false;
                                    SpannableStringBuilder span = BookUtils.buildSpannableLinks(theme, "", jo.optString("author"));
                                    if (span != null)
                                    {
                                        author = span.toString();
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        // Any parse error leaves author empty, so the main-thread step below falls
                        // back to originalAuthor.
                        e.printStackTrace();
                    }
                    
                    final String authorx = author;
                    // The field is written on the main thread, where refreshView and
                    // RestoreCallback also run.
                    IreaderApplication.getInstance().runOnMainThread(new Runnable()
                    {
                        public void run()
                        {
                            authorName = TextUtils.isEmpty(authorx) ? originalAuthor : authorx;
                            refreshView();
                        }
                    });
                // After case 5, control falls into default, where only event 0 posts an update, so
                // a case 5 event posts exactly once.
                default:
                    // Event 0 sets the fallback author so the screen can still show once restore
                    // data exists.
                    if (event == 0)
                    {
                        IreaderApplication.getInstance().runOnMainThread(new Runnable()
                        {
                            public void run()
                            {
                                authorName = originalAuthor;
                                refreshView();
                            }
                        });
                    }
                    break;
                }
            }
        });

        // The query carries the book id and user name plus a signature from
        // AccountTaskBase.putSignature, appended to the base URL.
        ArrayMap<String, String> map = new ArrayMap<String, String>();
        map.put("ids", String.valueOf(bookId));
        map.put("usr", Account.getInstance().getUserName());
        AccountTaskBase.putSignature(map);
        String called = URL.appendURLParamNoSign(URL.URL_BOOKRESOURCE_EXTRA) + "&"
                + Util.getUrledParamStr(map, "usr");
        req.getForString(called);
    }
    
    /**
     * Receives the restore task's result. It holds the presenter through a WeakReference, so the
     * task does not keep the presenter reachable, and it drops results once the view is detached.
     */
    public static class RestoreCallback implements com.torbedor.iReader.ui.window.IRequestCallback<CRestoreRsp>
    {
        public WeakReference<NoteDetailPresenter> presenterRef;

        public RestoreCallback(NoteDetailPresenter presenter)
        {
            presenterRef = new WeakReference<>(presenter);
        }

        /**
         * True only when the presenter still exists and its view is attached.
         */
        private boolean checkPresenterAlive()
        {
            return presenterRef != null && presenterRef.get() != null && presenterRef.get().isViewAttached();
        }

        @Override
        public void onSuccess(final CRestoreRsp restoreRsp)
        {
            if (!checkPresenterAlive())
                return;

            IreaderApplication.getInstance().runOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked again on the main thread because the view may detach between posting
                    // and running.
                    if (!checkPresenterAlive())
                        return;

                    // A null response is reported through onLoadFail. Otherwise order matters:
                    // restoreData must be set before createTabs reads it, and tabs must exist
                    // before the stats load, whose last page calls refreshView.
                    if (restoreRsp != null)
                    {
                        presenterRef.get().restoreData = restoreRsp;
                        presenterRef.get().tabs = presenterRef.get().createTabs();
                        if (presenterRef.get().openNotes != null && presenterRef.get().openNotes.size() > 0)
                            presenterRef.get().loadNoteStats();
                        else
                            presenterRef.get().refreshView();
                    }
                    else
                        presenterRef.get().getView().onLoadFail();
                }
            });
        }

        @Override
        public void onFailed(int errorCode, String errorMsg)
        {
            if (!checkPresenterAlive())
                return;

            IreaderApplication.getInstance().runOnMainThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!checkPresenterAlive())
                        return;

                    presenterRef.get().getView().onLoadFail();
                }
            });
        }
    }

    public void setBookId(int bookId)
    {
        this.bookId = bookId;
    }
    
    /**
     * Builds the cloud entry for a deleted highlight or note. Counts are recomputed from the
     * adapter list after removal, and the note's unique id is sent as the deleted key. For a note,
     * the annotation count is types 3 plus 2; for example, two of type 3 and one of type 2 give 3.
     * For any other note, only the field matching its notesType is set, and type 4 adds to
     * noteLineNum instead of replacing it.
     */
    private void submitNoteUpdate(IdeaNote note, List<IdeaNote> dataSource, BookItem bookItem)
    {
        AldaRelEntry aldaRelEntry = new AldaRelEntry(bookItem);
        if (note.isNote())
        {
            aldaRelEntry.noteAnnotationNum = countNotesOfType(dataSource, 3) + countNotesOfType(dataSource, 2);
        }
        else
        {
            int num =  countNotesOfType(dataSource, note.notesType);
            if (note.notesType == 1)
                aldaRelEntry.noteMarkpenNum = num;
            else if (note.notesType == 0)
                aldaRelEntry.noteLineNum = num;
            else if (note.notesType == 4)
                aldaRelEntry.noteLineNum += num;
        }

        ArrayList<String> keys = new ArrayList<String>();
        keys.add(note.unique);
        aldaRelEntry.setDeletedIds(keys);
        CloudManager.getInstance().uploadDeviceModel(aldaRelEntry);
    }
    
    /**
     * bookMarkNum is the count remaining after deletion, passed in from deleteBookMark.
     */
    private void submitBookMarkUpdate(BookMark bookMark, BookItem bookItem, int bookMarkNum)
    {
        AldaRelEntry aldaRelEntry = new AldaRelEntry(bookItem);
        aldaRelEntry.markNum = bookMarkNum;
        // The cloud key is built from the numeric book id, while deleteBookMark deletes locally
        // with a key built from restoreData.mBookUnique.
        String key = CloudUtils.joinKey(String.valueOf(bookItem.mBookID), bookMark.mPositon);
        ArrayList<String> keys = new ArrayList<String>();
        keys.add(key);
        aldaRelEntry.setDeletedIds(keys);
        CloudManager.getInstance().uploadDeviceModel(aldaRelEntry);
    }
    
    /**
     * Stamps the highlight with the current time in both its style field and the database update,
     * then uploads it. restoreData must be set, since toBookInfo is called on it, and the note
     * must be a BookHighLight or the cast throws.
     */
    public void updateHighLight(IdeaNote note)
    {
        if(note == null)
            return;
        
        long time = System.currentTimeMillis();
        BookHighLight bookHighLight = (BookHighLight) note;
        bookHighLight.style = time;
        // An empty remark yields an empty simple format instead of a converted one.
        bookHighLight.remarkSimpleFormat = StringUtil.isEmpty(bookHighLight.remark) ? "" : ZyEditorHelper.fromHtmlOnlyHandleEmot(bookHighLight.remark);
        DBAdapter.getInstance().updateHighLight(bookHighLight, time);
        
        BookProgress bookInfo = restoreData.toBookInfo();
        // The device model is the brand followed by the model number, with no separator.
        String deviceModel = DeviceInfor.mBrand + DeviceInfor.mModelNumber;
        CloudManager.getInstance().uploadNotes(bookInfo, note, deviceModel);
    }


    /**
     * Reads the book id, author, name and file name from the fragment arguments when both the view
     * and its arguments exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getView() != null)
        {
            Bundle args = getView().getArguments();
            if (args != null)
            {
                bookId = args.getInt("book_id");
                originalAuthor = args.getString("author");
                bookName = args.getString("book_name");
                fileName = args.getString("file_name");
            }
        }

        // The "--" default keeps originalAuthor non-empty, so refreshView's author check can pass
        // after the lookup falls back to it.
        if (TextUtils.isEmpty(originalAuthor))
            originalAuthor = "--";
    }

    /**
     * Rebuilds state after recreation: saved restore data rebuilds the tabs, and otherwise a new
     * restore is requested. The view is refreshed at once but shows only if a saved author was
     * also present. getView() is called unguarded here, so the view must be attached.
     */
    public void onRestoreView(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            restoreData = savedInstanceState.getParcelable("data");
            authorName = savedInstanceState.getString("author");
            if (restoreData != null)
                tabs = createTabs();
            else
                requestRestore();
            refreshView();
            getView().onViewRestored(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (outState != null)
        {
            // The keys "data" and "author" match those read in onRestoreView.
            outState.putParcelable("data", restoreData);
            outState.putString("author", authorName);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * Deletes a highlight or note locally and removes it from the adapter list at location. It
     * then updates the tab title, export count and empty state, shows a toast and uploads the
     * change. It returns false, changing nothing, when there is no restore data or book item.
     */
    public boolean deleteNote(HeaderAndFooterAdapter adapter, IdeaNote ideaNote, int location)
    {
        if (restoreData == null)
            return false;

        BookItem bookItem = restoreData.toBookItem();
        if (bookItem == null)
            return false;

        // Highlights are removed from the database. Any other note is cast to ScaleNote and
        // removed from ChapterStore.
        if (ideaNote instanceof BookHighLight)
            DBAdapter.getInstance().deleteHighLight(ideaNote.unique);
        else
            ChapterStore.getInstance().delete((ScaleNote) ideaNote);
        List<IdeaNote> dataSource = ((ViewHolderAdapter) adapter.getInnerAdapter()).getData();
        IdeaNote.remove(dataSource, location, 0);
        int len = IdeaNote.getItemCount(dataSource);
        String title;
        int tabIndex;
        String tip;
        // Notes update tab 1 and lines update tab 0, matching the order createTabs builds.
        if (ideaNote.isNote())
        {
            title = String.format(APP.getString(R.string.tab_note_num), len);
            tabIndex = 1;
            tip = getView().getResources().getString(R.string.tips_delete_annotate_done);
        }
        else
        {
            title = String.format(APP.getString(R.string.tab_line_num), len);
            tabIndex = 0;
            tip = getView().getResources().getString(R.string.tips_delete_line_done);
        }
        // The export count sums the items in every tab's comments list. The bookmark tab has no
        // comments and is skipped.
        int exportCount = 0;
        if (getTabs() != null)
        {
            for (NoteDetailData detailData : getTabs())
            {
                List<IdeaNote> tabNotes = detailData.comments;
                if (tabNotes != null)
                    exportCount += IdeaNote.getItemCount(tabNotes);
            }
        }
        getView().updateExportView(exportCount);
        getView().setTabTitle(tabIndex, title);
        adapter.notifyDataSetChanged();
        // Status is 2 when this tab's list is now empty and 1 otherwise.
        int status = adapter.getInnerAdapter().getItemCount() == 0 ? 2 : 1;
        getView().onLoadingEnd(tabIndex, 1, status);
        APP.showToast(tip);
        // The upload runs last, after dataSource reflects the removal, so the counts sent exclude
        // the deleted note.
        submitNoteUpdate(ideaNote, dataSource, bookItem);
        return true;
    }

    
    /**
     * Follows the same flow as deleteNote for tab 2. It deletes locally by a key joined from the
     * book unique and the bookmark position, updates the list and title, then uploads the new
     * count.
     */
    public boolean deleteBookMark(HeaderAndFooterAdapter adapter, BookMark bookMark, int location)
    {
        if (restoreData == null)
            return false;

        BookItem bookItem = restoreData.toBookItem();
        String bookUnique = restoreData.mBookUnique;

        if (bookItem == null )
            return false;

        String key = CloudUtils.joinKey(bookUnique, bookMark.mPositon);
        DBAdapter.getInstance().deleteBookMark(key);
        List<BookMark> dataSource  = ((ViewHolderAdapter) adapter.getInnerAdapter()).getData();
        BookMark.remove(dataSource, location, 0);
        int len = BookMark.getItemCount(dataSource);
        String title = String.format(APP.getString(R.string.tab_bookmark_num), len);
        getView().setTabTitle(2, title);
        adapter.notifyDataSetChanged();
        int status = adapter.getInnerAdapter().getItemCount() == 0 ? 2 : 1;
        getView().onLoadingEnd(2, 1, status);
        APP.showToast(R.string.tips_delete_bookmark_done);
        submitBookMarkUpdate(bookMark, bookItem, len);
        return true;
    }

    /**
     * Saves a new remark and ignores null notes. Highlights go to the database without changing
     * style. Other notes get style set to the current time and must be ScaleNote for the
     * ChapterStore update.
     */
    public void updateRemark(IdeaNote ideaNote, String remark)
    {
        if (ideaNote != null)
        {
            if (ideaNote instanceof BookHighLight)
            {
                BookHighLight bookHighLight = (BookHighLight) ideaNote;
                ideaNote.remark = remark;
                ideaNote.remarkSimpleFormat = StringUtil.isEmpty(ideaNote.remark) ? "": ZyEditorHelper
                        .fromHtmlOnlyHandleEmot(ideaNote.remark);
                DBAdapter.getInstance().updateHighLight(bookHighLight);
            }
            else
            {
                ideaNote.style = System.currentTimeMillis();
                ideaNote.remark = remark;
                ideaNote.remarkSimpleFormat = StringUtil.isEmpty(ideaNote.remark) ? "": ZyEditorHelper
                        .fromHtmlOnlyHandleEmot(ideaNote.remark);
                ChapterStore.getInstance().update((ScaleNote) ideaNote);
            }
        }
    }


    public String getAuthorName()
    {
        return authorName;
    }

    public String getBookName()
    {
        return bookName;
    }

    public String getFileName()
    {
        return fileName;
    }

    public List<NoteDetailData> getTabs()
    {
        return tabs;
    }

    /**
     * Counts the entries with the given notesType. A null list gives 0.
     */
    public int countNotesOfType(List<IdeaNote> notes, int type)
    {
        if (notes == null)
            return 0;

        int rv = 0;
        final int size = notes.size();
        for (int i = 0; i < size; i++)
        {
            IdeaNote ideaNote = notes.get(i);
            // Chapter headers (bookId -1) are rows of the list, not notes.
            if (ideaNote.notesType == type && ideaNote.bookId != -1)
            {
                ++rv;
            }
        }

        return rv;
    }
}
