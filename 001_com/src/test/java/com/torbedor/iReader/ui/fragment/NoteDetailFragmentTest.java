package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.manage.TeenagerModeManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.ui.adapter.ViewHolderAdapter;
import com.torbedor.iReader.ui.model.NoteDetailLikeBean;
import com.vellelor.iReaderFree.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import misc.MiscFixture;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import testsupport.FreshStart;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class NoteDetailFragmentTest {

    @Rule public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        FreshStart.reset();
        TeenagerModeManager.getInstance().isTeenagerMode = false;
        Account.getInstance().accountInfo.userName = "reader01";
        Account.getInstance().token = "tok";
    }

    @After
    public void tearDown() {
        Account.getInstance().accountInfo.userName = "";
        Account.getInstance().token = "";
    }

    /** Opens the detail page of the published note n-77, whose detail the server answers with detail. */
    private NoteDetailFragment openNote(String detail) throws Exception {
        server.enqueue("/zybk/api/note/Detail", new MockResponse().setBody(detail));
        BookHighLight note = new BookHighLight();
        note.bookId = 1234;
        note.notesType = 2;
        note.isOpen = true;
        note.openNoteId = "n-77";
        Bundle args = new Bundle();
        args.putSerializable("detailData", note);
        final NoteDetailFragment page = MiscFixture.open(PluginUtil.makePageUrl("NoteDetailFragment"), args);
        MiscFixture.waitFor(() -> page.mPresenter.detailBean != null);
        return page;
    }

    @Test
    public void aPublishedNoteShowsItsCommentsAndLikesAndCanBeLiked() throws Exception {
        server.enqueue("/zybk/api/note/Detail", new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{"
                + "\"noteInfo\":{\"bookId\":1234,\"id\":\"n-77\",\"name\":\"someone\",\"nick\":\"读者\",\"liked\":false,"
                + "\"likeNum\":\"3\",\"content\":\"原文\",\"note\":\"想法\",\"commentNum\":2},"
                + "\"comments\":{\"items\":[{\"id\":\"c1\",\"nick\":\"甲\",\"content\":\"说得好\"},{\"id\":\"c2\",\"nick\":\"乙\",\"content\":\"同意\"}],"
                + "\"page\":{\"pageSize\":20,\"totalRecord\":2,\"cur\":0,\"nextCur\":-1}},"
                + "\"likeInfo\":{\"items\":[{\"id\":\"u1\",\"nick\":\"丙\"}],\"page\":{\"totalPage\":1,\"currentPage\":1,\"pageSize\":20,\"totalRecord\":3}}}}"));
        BookHighLight note = new BookHighLight();
        note.bookId = 1234;
        note.notesType = 2;
        note.isOpen = true;
        note.openNoteId = "n-77";
        note.summary = "原文";
        note.remark = "想法";
        note.unique = "u-n-77";
        Bundle args = new Bundle();
        args.putSerializable("detailData", note);
        args.putBoolean("noteFromReadingPage", false);
        final NoteDetailFragment page = MiscFixture.open(PluginUtil.makePageUrl("NoteDetailFragment"), args);
        assertNotNull(page);

        RecordedRequest detail = server.awaitRequest("/zybk/api/note/Detail");
        assertEquals("n-77", TestServer.url(detail).queryParameter("id"));
        MiscFixture.waitFor(() -> page.mPresenter.detailBean != null);
        MiscFixture.layout(MiscFixture.container.get());
        assertEquals(2, page.tabs.size());
        assertEquals("2", page.commentNumText.getText().toString());
        assertEquals("3", page.likedNumText.getText().toString());

        server.enqueue("/zybk/api/note/like", new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{}}"));
        page.likeLayer.performClick();
        RecordedRequest like = server.awaitRequest("/zybk/api/note/like");
        HttpUrl url = TestServer.url(like);
        assertEquals("n-77", url.queryParameter("id"));
        assertEquals("1", url.queryParameter("type"));
        assertTrue(page.mPresenter.detailBean.noteInfo.liked);
        assertEquals(4, page.mPresenter.likeTotal);
    }

    @Test
    public void aCommentTheServerAnswersWithAnErrorPageSaysItWasNotPosted() throws Exception {
        final NoteDetailFragment page = openNote("{\"code\":0,\"msg\":\"\",\"body\":{"
                + "\"noteInfo\":{\"bookId\":1234,\"id\":\"n-77\",\"name\":\"someone\",\"nick\":\"读者\",\"likeNum\":\"0\"},"
                + "\"comments\":{\"items\":[],\"page\":{\"pageSize\":20,\"totalRecord\":0,\"cur\":0,\"nextCur\":-1}},"
                + "\"likeInfo\":{\"items\":[],\"page\":{\"totalPage\":1,\"currentPage\":1,\"pageSize\":20,\"totalRecord\":0}}}}");

        // "Post a comment" opens the editor once the account is checked; the server answers the
        // post with an error page.
        server.enqueue("/zyuc/api/user/permission", new MockResponse().setBody("{\"code\":0,\"msg\":\"\"}"));
        page.postCommentText.performClick();
        MiscFixture.waitFor(() -> page.mEditorView != null && page.mEditorView.getVisibility() == View.VISIBLE);
        page.mEditorView.getViewEditText().setText("说得好");
        server.enqueue("/zybk/api/note/addReply", new MockResponse().setBody("<html>busy</html>"));
        MiscFixture.find(page.mEditorView, APP.getString(R.string.editor_submit)).performClick();
        assertNotNull(server.awaitRequest("/zybk/api/note/addReply"));
        MiscFixture.waitFor(() -> MiscFixture.toasts().contains(APP.getString(R.string.editor_submit_fail)));
    }

    @Test
    public void scrollingTheLikesAsksForEachFollowingPage() throws Exception {
        final NoteDetailFragment page = openNote("{\"code\":0,\"msg\":\"\",\"body\":{"
                + "\"noteInfo\":{\"bookId\":1234,\"id\":\"n-77\",\"name\":\"someone\",\"nick\":\"读者\",\"likeNum\":\"3\"},"
                + "\"comments\":{\"items\":[],\"page\":{\"pageSize\":20,\"totalRecord\":0,\"cur\":0,\"nextCur\":-1}},"
                + "\"likeInfo\":{\"items\":[{\"id\":\"u1\",\"nick\":\"丙\"}],\"page\":{\"totalPage\":3,\"currentPage\":1,\"pageSize\":1,\"totalRecord\":3}}}}");

        // The detail holds the first page of likes; each scroll to the end asks for the next one.
        server.enqueue("/zybk/api/note/LikeList", new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{"
                + "\"items\":[{\"id\":\"u2\",\"nick\":\"丁\"}],\"page\":{\"totalPage\":3,\"currentPage\":2,\"pageSize\":1,\"totalRecord\":3}}}"));
        page.mPresenter.loadMore(1);
        assertNotNull(server.awaitRequest("/zybk/api/note/LikeList", "page", "2"));
        MiscFixture.waitFor(() -> !page.mPresenter.likeLoading);
        page.mPresenter.loadMore(1);
        assertNotNull(server.awaitRequest("/zybk/api/note/LikeList", "page", "3"));
    }

    @Test
    public void unlikingWhenTheShownLikesAreOtherReadersKeepsTheirLikes() throws Exception {
        // The reader's own like is not on the first page of likes the detail holds.
        final NoteDetailFragment page = openNote("{\"code\":0,\"msg\":\"\",\"body\":{"
                + "\"noteInfo\":{\"bookId\":1234,\"id\":\"n-77\",\"name\":\"someone\",\"nick\":\"读者\",\"liked\":true,\"likeNum\":\"3\"},"
                + "\"comments\":{\"items\":[],\"page\":{\"pageSize\":20,\"totalRecord\":0,\"cur\":0,\"nextCur\":-1}},"
                + "\"likeInfo\":{\"items\":[{\"id\":\"u1\",\"nick\":\"丙\"}],\"page\":{\"totalPage\":3,\"currentPage\":1,\"pageSize\":1,\"totalRecord\":3}}}}");
        MiscFixture.layout(MiscFixture.container.get());

        server.enqueue("/zybk/api/note/like", new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{}}"));
        page.likeLayer.performClick();
        assertEquals("2", TestServer.url(server.awaitRequest("/zybk/api/note/like")).queryParameter("type"));
        assertEquals(2, page.mPresenter.likeTotal);
        List<NoteDetailLikeBean> likes = ((ViewHolderAdapter) page.likesHeaderAdapter.getInnerAdapter()).getData();
        assertEquals(1, likes.size());
        assertEquals("u1", likes.get(0).id);
    }
}
