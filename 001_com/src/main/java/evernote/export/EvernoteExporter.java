/*
 * Exports a list of IdeaNote entries either as plain text to the clipboard or as one note in the
 * user's Evernote account. showShareDialog offers both choices, and the clipboard path calls
 * buildPlainText right away. The note path runs exportToEvernote, then listNotebooksAsync, then
 * NotebookListCallback, then NotebookSyncTask on a new thread. That task finds or creates a
 * notebook named after the app_name string and calls saveNote. saveNote updates an existing note
 * with the same title or creates a new one, and the SDK callbacks end in showExportSuccess or
 * showExportFailure. The static session and noteStoreClient are shared by every call and reset
 * when login has to start again.
 */
package evernote.export;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import app.model.IdeaNote;

import com.vellelor.iReaderFree.R;
import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.asyncclient.EvernoteCallback;
import com.evernote.client.android.asyncclient.EvernoteNoteStoreClient;
import com.evernote.client.android.asyncclient.EvernoteSearchHelper;
import com.evernote.client.android.login.EvernoteLoginFragment;
import com.evernote.client.android.type.NoteRef;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteSortOrder;
import com.evernote.edam.type.Notebook;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.Platform.evernote.ZYEvernoteLoginFragment;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;

import app.linkage.NoteDetailData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 导出功能。
 * <p>
 * 1.导出到剪贴板 2.导出到evernote
 */
public class EvernoteExporter {

    /**
     * Built once by getSession and registered as the SDK singleton, which is the session
     * EvernoteSession.getInstance() returns in the rest of this class.
     */
    public static EvernoteSession session;
    /**
     * Mode values for the build methods: buildEnml adds the XML declaration and en-note root only
     * for MODE_NOTE, which buildNote passes, while the clipboard action passes MODE_CLIPBOARD.
     */
    public static final int MODE_CLIPBOARD = 1;// 导出到剪贴板
    public static final int MODE_NOTE = 2;// 导出到笔记
    /**
     * Cached note store client; it is set to null before re-authentication so that
     * getNoteStoreClient builds a new one from the current session's client factory.
     */
    public static EvernoteNoteStoreClient noteStoreClient;

    /**
     * Creates the client lazily from EvernoteSession.getInstance(), so the singleton registered by
     * getSession must exist before the first call; later calls return the cached client until a
     * login path clears it.
     */
    @NonNull
    public static EvernoteNoteStoreClient getNoteStoreClient() {
        if (noteStoreClient == null) {
            noteStoreClient =
                    EvernoteSession.getInstance().getEvernoteClientFactory().getNoteStoreClient();
        }
        return noteStoreClient;
    }


    /**
     * Credentials handed both to the session builder in getSession and to the login fragment
     * created in showShareDialog.
     */
    public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    /**
     * Service endpoint used when getSession builds the session.
     */
    public static final EvernoteSession.EvernoteService service =
            EvernoteSession.EvernoteService.PRODUCTION;


    /**
     * Recovery happens only for an EDAMUserException whose error code is AUTH_EXPIRED, and only
     * when an activity is given: the cached client is dropped, the session is logged out and
     * authentication restarts from that activity. Every other exception is left to the caller,
     * which here shows the failure toast.
     */
    public static void handleEvernoteException(@NonNull Exception exception,
                                               FragmentActivity fragment) {
        // 判断Token是否过期
        if (exception instanceof EDAMUserException) {
            EDAMUserException e = (EDAMUserException) exception;
            switch (e.getErrorCode()) {
                case AUTH_EXPIRED:
                    if (fragment != null) {
                        noteStoreClient = null;
                        EvernoteSession.getInstance().logOut();
                        EvernoteExporter.getSession().authenticate(fragment);
                    }
                    break;
            }
        }
    }


    /**
     * Flattens the comments list of each NoteDetailData, in order, into one list and sends it
     * straight to exportToEvernote without a dialog. Null entries and null or empty comment lists
     * are skipped, and a null or empty input does nothing. For example, groups holding 2, 0 and 3
     * comments give one list of 5 notes.
     */
    public static void exportGroups(List<NoteDetailData> list,
                                    String title, String padTitle,
                                    FragmentActivity activity) {
        if (list != null && list.size() != 0) {
            ArrayList<IdeaNote> noteList = new ArrayList<>();
            if (list != null && list.size() != 0) {
                for (NoteDetailData noteDetailData : list) {
                    if (noteDetailData != null) {
                        List<IdeaNote> detailNoteList = noteDetailData.comments;
                        if (detailNoteList != null && detailNoteList.size() != 0) {
                            noteList.addAll(noteDetailData.comments);
                        }
                    }
                }
            }
            exportToEvernote(noteList, title, padTitle, activity);
        }
    }


    /**
     * Uses the same flattening as exportGroups but offers the combined list through
     * showShareDialog; it returns null for a null or empty input, or when showShareDialog returns
     * null.
     */
    public static ShareDialog showShareDialogForGroups(List<NoteDetailData> list,
                                                       String title, String padTitle,
                                                       FragmentActivity activity) {
        ShareDialog shareDialog = null;
        if (list != null && list.size() != 0) {
            ArrayList<IdeaNote> noteList = new ArrayList<>();
            if (list != null && list.size() != 0) {
                for (NoteDetailData noteDetailData : list) {
                    if (noteDetailData != null) {
                        List<IdeaNote> detailNoteList = noteDetailData.comments;
                        if (detailNoteList != null && detailNoteList.size() != 0) {
                            noteList.addAll(noteDetailData.comments);
                        }
                    }
                }
            }
            shareDialog = showShareDialog(noteList, title, padTitle, activity);
        }
        return shareDialog;
    }


    /**
     * Returns null without showing anything for an empty list or when APP has no current activity.
     * The dialog is built on that current activity, while the activity argument is used only for
     * login and note export.
     */
    public static ShareDialog showShareDialog(
            final ArrayList<IdeaNote> list,
            final String title, final String padString,
            final FragmentActivity activity) {
        if (list == null || list.size() == 0) {
            return null;
        }

        if (APP.getCurrActivity() == null) {
            return null;
        }

        final ShareDialog shareDialog = new ShareDialog(
                APP.getCurrActivity());
        shareDialog.setListener(new ShareDialog.ShareActionListener() {

            @Override
            public void onWxFriendClick(View v) {
                // Note export needs a network and a logged-in session. When not logged in, the
                // cached client is cleared and login starts with a ZYEvernoteLoginFragment; this
                // branch leaves the dialog open and does not start the export, so the user taps
                // again after logging in.
                if (!PluginRely.isNetInvalid()) {
                    if (getSession() != null) {
                        if (EvernoteSession.getInstance().isLoggedIn()) {
                            exportToEvernote(list, title, padString, activity);
                            shareDialog.dismiss();
                        } else {
                            noteStoreClient = null;
                            getSession().authenticate(activity, EvernoteLoginFragment.create(
                                    ZYEvernoteLoginFragment.class,
                                    CONSUMER_KEY, CONSUMER_SECRET,
                                    true, Locale.SIMPLIFIED_CHINESE));
                        }
                    }
                } else {
                    PluginRely.showToast(R.string.online_net_error_tip);
                }
            }


            @Override
            public void onWxClick(View v) {
                // The dialog closes before copying, and the clipboard path needs neither a network
                // nor a session.
                shareDialog.dismiss();
                copyToClipboard(list, title, padString, MODE_CLIPBOARD);
            }
        });
        shareDialog.show4();
        return shareDialog;
    }


    /**
     * 导出到Evernote。
     */

    public static void exportToEvernote(final ArrayList<IdeaNote> list,
                                        final String title, final String padString,
                                        FragmentActivity activity) {
        // This progress dialog stays up through the whole asynchronous chain and is hidden by
        // showExportSuccess or showExportFailure; it needs a current activity, which
        // showShareDialog checks for.
        PluginRely.showProgressDialog(
                APP.getCurrActivity().getResources().getString(R.string.tips_exporting));

        // 遍历列表 查找NoteBook
        getNoteStoreClient().listNotebooksAsync(
                new NotebookListCallback(list, title, padString, activity));
    }

    /**
     * 复制到剪贴板。
     */
    public static void copyToClipboard(final ArrayList<IdeaNote> list,
                                       String title, String padString, int type) {
        // Builds plain text rather than ENML. The progress dialog is hidden afterwards even though
        // this method does not show one itself.
        String content = buildPlainText(list, title, type, padString);
        Util.setClipTxt(content);
        APP.showToast(APP.getAppContext().getResources().getString(R.string.content_copy));
        PluginRely.hideProgressDialog();

    }

    /**
     * Carries the export arguments from exportToEvernote through the asynchronous notebook lookup;
     * NotebookSyncTask and NotebookCreateCallback read its fields later.
     */
    private static class NotebookListCallback implements EvernoteCallback<List<Notebook>> {
        private final ArrayList<IdeaNote> list;
        private final String title;
        private final String padString;
        private final FragmentActivity activity;


        public NotebookListCallback(ArrayList<IdeaNote> list,
                                    String title, String padString,
                                    FragmentActivity fragment) {
            this.list = list;
            this.title = title;
            this.padString = padString;
            this.activity = fragment;
        }

        @Override
        public void onSuccess(List<Notebook> result) {
            // Notebook matching and the later saveNote run on a new thread, because saveNote makes
            // a blocking search through EvernoteSearchHelper.execute.
            Thread thread = new Thread(new NotebookSyncTask(this, result));
            thread.start();
        }


        @Override
        public void onException(@NonNull Exception exception) {
            // On an expired token a listing error may restart login, and it then reports failure;
            // the export is not retried.
            handleEvernoteException(exception, activity);
            showExportFailure();
        }
    }

    /**
     * Chooses the target notebook off the callback thread: the one whose name equals the app_name
     * string, or else a newly created one.
     */
    private static class NotebookSyncTask implements Runnable {

        private final NotebookListCallback callback;
        private final List notebooks;

        public NotebookSyncTask(NotebookListCallback callback, List result) {
            this.callback = callback;
            this.notebooks = result;
        }

        @Override
        public void run() {
            // A null notebook list ends the export with the failure toast.
            if (notebooks != null) {
                Notebook notebook = null;
                // The loop has no break, so when several notebooks share the name, the last one in
                // the list wins.
                for (Object o : notebooks) {
                    Notebook book = (Notebook) o;
                    if (TextUtils.equals(book.getName(),
                            APP.getAppContext().getString(com.vellelor.iReaderFree.R.string.app_name))) {
                        notebook = book;
                    }
                }
                // Creation is asynchronous. NotebookCreateCallback continues with saveNote using
                // the notebook the server returns, not this local object.
                if (notebook == null) {
                    notebook = new Notebook();
                    notebook.
                            setName(APP.getAppContext().getString(com.vellelor.iReaderFree.R.string.app_name));

                    //创建笔记本
                    EvernoteExporter.getNoteStoreClient().
                            createNotebookAsync(notebook, new NotebookCreateCallback(this));
                } else {
                    //创建笔记
                    saveNote(callback.list, notebook,
                            callback.title, callback.padString);
                }
            } else {
                EvernoteExporter.showExportFailure();
            }
        }
    }

    /**
     * Must run off the main thread, because searchHelper.execute blocks. It asks for at most one
     * personal note, most recently updated first, with the title as search words and limited to
     * the notebook's guid. A result is kept only if its title equals the given title exactly; a
     * match is rebuilt with its guid and updated, and otherwise a new note is created. Exporting
     * again under the same title therefore replaces that note's content instead of adding a second
     * note.
     */
    public static void saveNote(final ArrayList<IdeaNote> list, Notebook notebook,
                                final String title, final String padString) {
        try {
            NoteFilter noteFilter = new NoteFilter();
            noteFilter.setOrder(NoteSortOrder.UPDATED.getValue());
            // An empty title leaves the word filter unset, so only the notebook limits the search.
            if (!TextUtils.isEmpty(title)) {
                noteFilter.setWords(title);
            }
            if (notebook != null) {
                noteFilter.setNotebookGuid(notebook.getGuid());
            }
            EvernoteSearchHelper.Search search = new EvernoteSearchHelper.Search()
                    .setOffset(0)
                    .setMaxNotes(1)
                    .setNoteFilter(noteFilter);
            search.addScope(EvernoteSearchHelper.Scope.PERSONAL_NOTES);
            EvernoteSearchHelper searchHelper =
                    EvernoteSession.getInstance().getEvernoteClientFactory().getEvernoteSearchHelper();
            EvernoteSearchHelper.SearchResult searchResult = searchHelper.execute(search);

            List<NoteRef> noteRefs = searchResult.getAllAsNoteRef();
            Note note = null;
            // Only an exact title match is reused; any other search result leads to creating a new
            // note.
            if (noteRefs != null && noteRefs.size() > 0) {
                for (NoteRef noteRef : noteRefs) {
                    if (TextUtils.equals(noteRef.getTitle(), title)) {
                        note = buildNote(noteRef.getGuid(),
                                noteRef.getNotebookGuid(), list, title, padString);
                    }
                }
            }

            if (note == null) {
                //代表没有找到，需要创建新的笔记
                note = buildNote(null, notebook.getGuid(), list, title, padString);
                // The note built above has no guid, so createNoteAsync adds it as a new note in
                // the notebook.
                getNoteStoreClient().createNoteAsync(note, new EvernoteCallback<Note>() {
                    @Override
                    public void onSuccess(Note result) {
                        showExportSuccess();
                    }

                    @Override
                    public void onException(@NonNull Exception exception) {
                        showExportFailure();
                    }
                });
            } else {
                //代表找到，需要更新笔记
                getNoteStoreClient().updateNoteAsync(note, new EvernoteCallback<Note>() {
                    @Override
                    public void onSuccess(Note result) {
                        showExportSuccess();
                    }

                    @Override
                    public void onException(@NonNull Exception exception) {
                        showExportFailure();
                    }
                });
            }
        } catch (Exception e) {
            // An error in the search or while building the note ends the export with the failure
            // toast.
            e.printStackTrace();
            showExportFailure();
        }
    }

    /**
     * Continues the export once a new notebook exists, again on a new thread because saveNote
     * blocks.
     */
    private static class NotebookCreateCallback implements EvernoteCallback<Notebook> {
        private final NotebookSyncTask task;

        public NotebookCreateCallback(NotebookSyncTask task) {
            this.task = task;
        }

        @Override
        public void onSuccess(final Notebook result) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Passes the server's returned notebook, so saveNote has its guid for the
                    // search filter and for the new note.
                    saveNote(task.callback.list, result,
                            task.callback.title, task.callback.padString);
                }
            }).start();
        }

        @Override
        public void onException(@NonNull Exception exception) {
            // A failed notebook creation only reports failure; unlike a listing error, it does not
            // check for an expired token.
            showExportFailure();
        }
    }


    /**
     * 解析几种类型的item。
     */
    public static String buildPlainText(final ArrayList<IdeaNote> list,
                                        String title, int exportMode, String padString) {

        // The text starts with the title, padString and the item-count line, followed by two
        // passes over the list: non-note items first (j == 0), then notes (j == 1). Each kept
        // entry gets a "§ " chapter header when its chapter differs from the last one seen in that
        // pass, or else a line break. After that come its remark passed through fromHtml, then
        // ">>" and the summary.
        StringBuilder sb = new StringBuilder();

        // 构造【标题】
        sb.append(title);
        sb.append("\n");
        sb.append(padString);
        sb.append("\n");
        sb.append(APP.getResources().
                getString(R.string.tips_export_to_note_num,
                        IdeaNote.getItemCount(list)) + "");

        sb.append("\n");
        sb.append("\n");
        /* 先写划线、后写笔记。*/
        for (int j = 0; j < 2; j++) {
            // This value resets for each pass, so a chapter header can appear once in each pass.
            // Example: non-note A and note B in chapter 1 and non-note C in chapter 2 give "§ 1",
            // A, "§ 2", C in the first pass, then "§ 1", B in the second.
            String currentChapterName = "";
            for (IdeaNote item : list) {
                if (j == 0 && item.isNote()) {
                    continue;
                }

                if (j == 1 && !item.isNote()) {
                    continue;
                }

                String text = item.summary;
                if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
                    text = core.convertStrFanJian(text, 1);
                }

                // The check follows the optional conversion, so an entry with an empty summary is
                // skipped whole, with no chapter header and no remark.
                if (TextUtils.isEmpty(text)) {
                    continue;
                }


                // An item with no chapter name leaves currentChapterName unchanged. For example,
                // chapter 1, then no chapter, then chapter 1 prints the header only once.
                if (!TextUtils.isEmpty(item.chapterName) &&
                        !TextUtils.equals(currentChapterName, item.chapterName)) {
                    currentChapterName = item.chapterName;

                    sb.append("\n");
                    sb.append("§ ");
                    sb.append(item.chapterName);
                    sb.append("\n");
                } else {
                    sb.append("\n");
                }

                String remark = item.remark;
                if (!TextUtils.isEmpty(remark)) {
                    sb.append("\n");
                    sb.append(ZyEditorHelper.fromHtml(remark));
                    sb.append("\n");
                }
                sb.append("\n");
                sb.append(">>");
                sb.append(text);
                sb.append("\n");

            }
        }
        return sb.toString();
    }

    /**
     * 生成笔记内容，导出到笔记时为完整的ENML。
     */
    public static String buildEnml(final ArrayList<IdeaNote> list,
                                   String title, int exportModel, String padString) {
        StringBuilder sb = new StringBuilder();
        // The output is XML. Title, pad string, chapter names, remarks and summaries go through
        // escapeXml, and MODE_NOTE adds the XML declaration, DOCTYPE and the en-note root that a
        // full note body needs, closed at the end; other modes return the bare fragment.
        boolean isNote = exportModel == MODE_NOTE;

        // 部份开始标记【isNote】
        sb.append(isNote ? "<?xml version=\"1.0\" " +
                "encoding=\"UTF-8\"?><!DOCTYPE en-note SYSTEM \"" +
                "http://xml.evernote.com/pub/enml2.dtd\"><en-note>" : "");

        // 构造【标题】
        sb.append("<h3>");
        sb.append(escapeXml(title));
        sb.append("</h3>");
        sb.append("<p>");
        sb.append(escapeXml(padString));
        sb.append("</p>");

        sb.append("<p>");
        sb.append(APP.getResources()
                .getString(R.string.tips_export_to_note_num,
                        IdeaNote.getItemCount(list)));
        sb.append("</p>");

        /* 先写划线、后写笔记。*/
        for (int j = 0; j < 2; j++) {
            // Uses the same two-pass order and per-pass chapter tracking as buildPlainText. Here a
            // chapter change adds a break and an h4 heading, and an item without a new chapter
            // gets no separator, because each entry already ends with a rule.
            String currentChapterName = "";
            for (IdeaNote item : list) {
                if (j == 0 && item.isNote()) {
                    continue;
                }

                if (j == 1 && !item.isNote()) {
                    continue;
                }

                String text = item.summary;
                if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
                    text = core.convertStrFanJian(text, 1);
                }

                if (TextUtils.isEmpty(text)) {
                    continue;
                }


                if (!TextUtils.isEmpty(item.chapterName) &&
                        !TextUtils.equals(currentChapterName, item.chapterName)) {
                    currentChapterName = item.chapterName;

                    sb.append("<br/>");
                    sb.append("<h4>");
                    sb.append(escapeXml(item.chapterName));
                    sb.append("</h4>");
                }


                // The remark is converted with fromHtml as in plain text, then escaped for XML.
                // With a remark the summary is quoted in grey; without one it is a plain
                // paragraph. Each entry ends with a rule.
                String remark = item.remark;
                if (!TextUtils.isEmpty(remark)) {
                    sb.append("<p> 批注: ");
                    sb.append(escapeXml(String.valueOf(ZyEditorHelper.fromHtml(remark))));
                    sb.append("</p>");
                    sb.append("<blockquote><p><font size=\"3\" color=\"#808080\">");
                    sb.append(escapeXml(text));
                    sb.append("</font><hr/>");
                    sb.append("</p></blockquote>");
                } else {
                    sb.append("<p>");
                    sb.append("<font size=\"3\" color=\"#444444\">");
                    sb.append(escapeXml(text));
                    sb.append("</font><hr/>");
                    sb.append("</p>");
                }
            }
        }

        // Closes the en-note element that was opened only for MODE_NOTE, with two breaks of
        // trailing space inside the note.
        if (isNote) {
            sb.append("<br/><br/>");
            sb.append("</en-note>");
        }

        return sb.toString();
    }

    /**
     * Escapes text for ENML through TextUtils.htmlEncode, which turns characters such as <, > and
     * & into entities; null stays null.
     */
    private static String escapeXml(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }

    public static void showExportFailure() {
        // Hides the progress dialog shown by exportToEvernote before the toast, so it does not
        // stay on screen after a failure at any step.
        PluginRely.hideProgressDialog();
        PluginRely.showToast(Util.getNetErrorOrShowText(R.string.tips_export_fail));
    }

    /**
     * 导出成功提示
     */
    public static void showExportSuccess() {
        PluginRely.hideProgressDialog();
        PluginRely.showToast(Util.getNetErrorOrShowText(R.string.tips_export_success));
    }

    /**
     * A null or empty guid leaves the note without one, which saveNote relies on to create a new
     * note; a non-empty guid points updateNoteAsync at the existing note. The content is the full
     * ENML document from buildEnml in MODE_NOTE.
     */
    public static Note buildNote(final String guid, final String bookGuid,
                                 final ArrayList<IdeaNote> list, final String noteTitle,
                                 String padString) {
        Note note = new Note();
        note.setTitle(noteTitle);
        note.setNotebookGuid(bookGuid);
        note.setGuid(TextUtils.isEmpty(guid) ? null : guid);

        note.setContent(buildEnml(list, noteTitle, MODE_NOTE, padString));
        return note;
    }

    /**
     * Builds the session once and registers it with asSingleton for EvernoteSession.getInstance().
     * It uses the production service, allows app-linked notebooks, forces login in a third-party
     * app and sets the Simplified Chinese locale, the same locale as the login fragment.
     */
    public static EvernoteSession getSession() {
        if (session == null) {
            session = new EvernoteSession.Builder(APP.getAppContext())
                    .setEvernoteService(service)
                    .setSupportAppLinkedNotebooks(true)
                    .setForceAuthenticationInThirdPartyApp(true)
                    .setLocale(Locale.SIMPLIFIED_CHINESE)
                    .build(CONSUMER_KEY, CONSUMER_SECRET)
                    .asSingleton();
        }
        return session;
    }
}
