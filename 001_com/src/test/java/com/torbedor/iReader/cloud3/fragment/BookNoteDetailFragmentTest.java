package com.torbedor.iReader.cloud3.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.ViewHolderAdapter;
import com.torbedor.iReader.ui.adapter.holder.BookLineHolder;
import com.torbedor.iReader.ui.adapter.holder.BookNoteHolder;
import com.torbedor.iReader.ui.fragment.NoteDetailFragment;
import com.vellelor.iReaderFree.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

import app.cloudsync.CloudSyncTask;
import app.cloudsync.CloudUtils;
import app.linkage.NoteDetailData;

import app.util.CodecUtil;
import misc.MiscFixture;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import testsupport.FreshStart;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class BookNoteDetailFragmentTest {

    @Rule public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        FreshStart.reset();
        // Some cloud sync has already run in this session.
        CloudSyncTask.markRunTime();
    }

    static JSONObject note(String unique, int type, String summary, String remark) throws Exception {
        return new JSONObject().put("uniquecheck", unique).put("marktime", 1000).put("positionstart", "a")
                .put("positionend", "b").put("chapterId", 1).put("summary", summary).put("remark", remark)
                .put("notesType", type).put("chaptername", "第1章");
    }

    /** A restore answer as the cloud service sends it: deflated JSON. */
    static MockResponse restore(JSONObject body) {
        String json = "{\"code\":0,\"body\":" + body + "}";
        return new MockResponse().setBody(new Buffer().write(CodecUtil.encode(json.getBytes(StandardCharsets.UTF_8))));
    }

    /** Opens the cloud notes of book 1234: two lines, one note with a thought, one bookmark. */
    private BookNoteDetailFragment openWithNotes() throws Exception {
        JSONObject body = new JSONObject()
                .put("bookbase", new JSONObject().put("name", "云端之书").put("bookid", "u-1234").put("readpercent", "0.5"))
                .put("booknotes", new JSONArray().put(note("n1", 0, "划线一", "")).put(note("n2", 0, "划线二", ""))
                        .put(note("n3", 2, "想法原文", "我的想法")))
                .put("bookmarks", new JSONArray().put(new JSONObject().put("uniquecheck", CloudUtils.joinKey("u-1234", "p")).put("markpostion", "p")
                        .put("marksummary", "书签摘要").put("markpercent", "0.2").put("marktime", 1000)));
        server.enqueue("/nd_cloud/out/storage/downloadCloudData", restore(body));
        Bundle args = new Bundle();
        args.putInt("book_id", 1234);
        args.putString("author", "张三");
        args.putString("book_name", "云端之书");
        final BookNoteDetailFragment page = MiscFixture.open(PluginUtil.makePageUrl("BookNoteDetailFragment"), args);
        assertNotNull(page);
        MiscFixture.waitFor(() -> page.mPresenter.getTabs() != null && page.mTabs != null && page.mTabs.size() == 3);
        return page;
    }

    @Test
    public void aBooksCloudNotesAreListedByKind() throws Exception {
        BookNoteDetailFragment page = openWithNotes();
        RecordedRequest request = server.awaitRequest("/nd_cloud/out/storage/downloadCloudData");
        assertEquals("POST", request.getMethod());
        String asked = new String(CodecUtil.decode(request.getBody().readByteArray()), StandardCharsets.UTF_8);
        assertTrue(asked, asked.contains("1234"));

        List<NoteDetailData> tabs = page.mPresenter.getTabs();
        assertEquals(String.format(APP.getString(R.string.tab_line_num), 2), tabs.get(BookNoteDetailFragment.TAB_LINE).bookName);
        assertEquals(String.format(APP.getString(R.string.tab_note_num), 1), tabs.get(BookNoteDetailFragment.TAB_NOTE).bookName);
        assertEquals(String.format(APP.getString(R.string.tab_bookmark_num), 1), tabs.get(BookNoteDetailFragment.TAB_MARK).bookName);
    }

    @Test
    public void deletingALineSyncsTheCountOfLinesLeft() throws Exception {
        Account.getInstance().accountInfo.userName = "reader01";
        Account.getInstance().token = "tok";
        try {
            BookNoteDetailFragment page = openWithNotes();
            MiscFixture.layout(MiscFixture.container.get());
            RecyclerView lines = page.mTabs.get(BookNoteDetailFragment.TAB_LINE).getRecyclerView();
            // One of the two lines is deleted.
            for (int i = 0; i < lines.getChildCount(); i++) {
                RecyclerView.ViewHolder row = lines.getChildViewHolder(lines.getChildAt(i));
                if (row instanceof BookLineHolder) {
                    ((BookLineHolder) row).moreView.performClick();
                    break;
                }
            }
            MiscFixture.idle();
            MiscFixture.clickInDialog(APP.getString(R.string.delete));

            RecordedRequest sync = server.awaitRequest("/nd_cloud/out/storage/upload");
            String sent = new String(CodecUtil.decode(sync.getBody().readByteArray()), StandardCharsets.UTF_8);
            assertTrue(sent, sent.contains("\"noteLineNum\":1"));
        } finally {
            Account.getInstance().accountInfo.userName = "";
            Account.getInstance().token = "";
        }
    }

    @Test
    public void aNoteDeletedOnItsDetailPageLeavesTheListEvenAsTheFirstRow() throws Exception {
        Account.getInstance().accountInfo.userName = "reader01";
        Account.getInstance().token = "tok";
        try {
            // A note without a chapter name has no chapter title row above it: it is the first row.
            JSONObject body = new JSONObject()
                    .put("bookbase", new JSONObject().put("name", "云端之书").put("bookid", "u-1234").put("readpercent", "0.5"))
                    .put("booknotes", new JSONArray().put(note("n3", 2, "想法原文", "我的想法").put("chaptername", "")));
            server.enqueue("/nd_cloud/out/storage/downloadCloudData", restore(body));
            Bundle args = new Bundle();
            args.putInt("book_id", 1234);
            final BookNoteDetailFragment page = MiscFixture.open(PluginUtil.makePageUrl("BookNoteDetailFragment"), args);
            MiscFixture.waitFor(() -> page.mTabs != null && page.mTabs.size() == 3);
            MiscFixture.layout(MiscFixture.container.get());
            RecyclerView notes = page.mTabs.get(BookNoteDetailFragment.TAB_NOTE).getRecyclerView();
            final List<?> rows = ((ViewHolderAdapter) page.mNoteAdapter.getInnerAdapter()).getData();
            assertEquals(1, rows.size());
            for (int i = 0; i < notes.getChildCount(); i++) {
                RecyclerView.ViewHolder row = notes.getChildViewHolder(notes.getChildAt(i));
                if (row instanceof BookNoteHolder) {
                    row.itemView.performClick();
                    break;
                }
            }
            MiscFixture.idle();

            // The note's detail page deletes it and closes with its answer.
            NoteDetailFragment detail = (NoteDetailFragment) MiscFixture.container.get().getCoverFragmentManager().getTopFragment();
            Intent answer = new Intent();
            answer.putExtra("detailData", detail.mPresenter.highLight);
            answer.putExtra("originPosition", detail.mPresenter.originPosition);
            detail.setResult(8473, answer);
            detail.finishWithoutAnimation();
            MiscFixture.waitFor(() -> rows.isEmpty());
        } finally {
            Account.getInstance().accountInfo.userName = "";
            Account.getInstance().token = "";
        }
    }

    @Test
    public void notesAreCopiedToTheClipboardAndTheEvernoteExportReportsItsFailedLogin() throws Exception {
        BookNoteDetailFragment page = openWithNotes();
        page.mExportView.performClick();
        MiscFixture.idle();
        assertNotNull(page.mExportDialog);
        page.mExportDialog.wxLayout.performClick();
        MiscFixture.idle();
        String copied = String.valueOf(Util.getClipTxt());
        assertTrue(copied, copied.contains("划线一") && copied.contains("划线二") && copied.contains("我的想法"));
        assertTrue(MiscFixture.toasts().contains(APP.getString(R.string.content_copy)));

        // No Evernote account can sign in here: the export ends with the failure toast.
        page.mExportView.performClick();
        MiscFixture.idle();
        page.mExportDialog.wxFriendLayout.performClick();
        MiscFixture.waitFor(() -> MiscFixture.toasts().contains(Util.getNetErrorOrShowText(R.string.authorize_failure)));
    }
}
