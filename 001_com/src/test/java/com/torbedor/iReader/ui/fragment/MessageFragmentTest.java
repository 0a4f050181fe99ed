package com.torbedor.iReader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.torbedor.iReader.message.fragment.MessageCommonFragment;
import com.torbedor.iReader.message.fragment.MessageLetterFragment;
import com.torbedor.iReader.read.ui.chap.BaseRecyclerAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import app.message.model.BookSummary;
import misc.MiscFixture;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import testsupport.FreshStart;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {

    @Rule public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        FreshStart.reset();
    }

    private static String page(String key, int firstId) {
        return "{\"code\":0,\"msg\":\"\",\"body\":{\"data\":["
                + "{\"id\":" + firstId + ",\"title\":\"" + key + "-1\",\"content\":\"c\",\"publichTime\":\"2024-01-01\",\"isRead\":false,\"url\":\"\"},"
                + "{\"id\":" + (firstId + 1) + ",\"title\":\"" + key + "-2\",\"content\":\"c\",\"publichTime\":\"2024-01-02\",\"isRead\":true}"
                + "],\"page\":{\"hasNext\":0,\"totalRecord\":2,\"pageSize\":20,\"lastId\":" + (firstId + 1) + "}}}";
    }

    @Test
    public void messageCentreShowsItsTabsAndEachTabsMessages() throws Exception {
        server.enqueue("/zyuc/api/message/index", new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"navList\":["
                + "{\"title\":\"私信\",\"key\":\"message\"},{\"title\":\"提醒\",\"key\":\"remind\",\"active\":true},"
                + "{\"title\":\"通知\",\"key\":\"notice\"},{\"title\":\"推荐\",\"key\":\"recommend\"}],\"data\":[]}}"));
        for (int i = 0; i < 4; i++) {
            server.enqueue("/zyuc/api/message/list", new MockResponse().setBody(page("k" + i, 10 * i + 1)));
        }
        final MessageFragment page = MiscFixture.open(MessageFragment.class, null);
        assertNotNull(page);
        MiscFixture.waitFor(() -> page.fragments.size() == 4 && page.viewPager.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.emptyView.getVisibility());
        assertTrue(page.fragments.get(0) instanceof MessageLetterFragment);
        assertEquals("提醒", page.fragments.get(1).getTitle());
        assertEquals(1, page.viewPager.getCurrentItem());

        // Every tab asked for its own first page and shows it.
        RecordedRequest list = server.awaitRequest("/zyuc/api/message/list");
        HttpUrl url = TestServer.url(list);
        assertEquals("0", url.queryParameter("lastId"));
        assertEquals("20", url.queryParameter("pageSize"));
        MiscFixture.waitFor(() -> {
            for (MessageCommonFragment tab : page.fragments) {
                if (((BaseRecyclerAdapter) tab.adapter).getItemCount() < 2) {
                    return false;
                }
            }
            return true;
        });

        // Opening an unread message marks it read here and on the server.
        MessageCommonFragment remind = page.getCurrentFragment();
        @SuppressWarnings("unchecked")
        List<BookSummary> items = ((BaseRecyclerAdapter<BookSummary, ?>) remind.adapter).getData();
        BookSummary unread = items.get(0);
        remind.handleItemClick(unread);
        assertTrue(unread.isRead);
        RecordedRequest read = server.awaitRequest("/zyuc/api/message/readbatch");
        assertNotNull(read);
        String body = read.getBody().readUtf8();
        assertTrue(body, body.contains("ids=" + unread.bookId));
        assertTrue(body, body.contains("key=" + remind.group.key));
    }

    @Test
    public void aFailedLoadShowsTheErrorAndRetries() throws Exception {
        server.enqueue("/zyuc/api/message/index", new MockResponse().setBody("{\"code\":50001,\"msg\":\"busy\"}"));
        final MessageFragment page = MiscFixture.open(MessageFragment.class, null);
        MiscFixture.waitFor(() -> server.requests().size() >= 1);
        MiscFixture.waitFor(() -> page.fragments.isEmpty() && page.viewPager.getVisibility() == View.INVISIBLE
                && page.emptyView.getVisibility() == View.VISIBLE && server.requests().size() >= 1);
        // The retry asks again.
        server.enqueue("/zyuc/api/message/index", new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"navList\":[{\"title\":\"通知\",\"key\":\"notice\"}]}}"));
        server.enqueue("/zyuc/api/message/list", new MockResponse().setBody(page("n", 1)));
        page.emptyView.mErrorView.performClick();
        MiscFixture.waitFor(() -> page.fragments.size() == 1 && page.viewPager.getVisibility() == View.VISIBLE);
    }

    @Test
    public void markingAllReadThenFailingToReloadTakesTheProgressDialogAway() throws Exception {
        server.enqueue("/zyuc/api/message/index", new MockResponse().setBody("{\"code\":0,\"msg\":\"\",\"body\":{\"navList\":[{\"title\":\"通知\",\"key\":\"notice\"}]}}"));
        server.enqueue("/zyuc/api/message/list", new MockResponse().setBody(page("n", 1)));
        final MessageFragment page = MiscFixture.open(MessageFragment.class, null);
        MiscFixture.waitFor(() -> page.fragments.size() == 1 && ((BaseRecyclerAdapter) page.fragments.get(0).adapter).getItemCount() == 2);

        // The server marks the tab read, but the list asked for afterwards fails.
        CountDownLatch listAnswer = new CountDownLatch(1);
        server.enqueue("/zyuc/api/message/readall", new MockResponse().setBody("{\"code\":0,\"msg\":\"\"}"));
        server.enqueue("/zyuc/api/message/list", new MockResponse().setBody("{\"code\":50001,\"msg\":\"busy\"}"), listAnswer);
        page.getCurrentFragment().runSecondaryAction();
        MiscFixture.waitFor(() -> MiscFixture.container.get().isDialogProgressShown());
        listAnswer.countDown();
        // The error reaches the page and the "processing" dialog goes.
        MiscFixture.waitFor(() -> !MiscFixture.container.get().isDialogProgressShown());
    }
}
