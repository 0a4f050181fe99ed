package app.cloudsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.parser.BookInfo;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.reader.ReadCoverHelper;
import app.util.CodecUtil;
import misc.MiscFixture;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import testsupport.FreshStart;
import testsupport.TestServer;

@RunWith(RobolectricTestRunner.class)
public class NoteSyncTaskTest {

    @Rule public final TestServer server = new TestServer();

    @Before
    public void setUp() {
        FreshStart.reset();
        ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud = true;
        Account.getInstance().accountInfo.userName = "reader01";
    }

    @After
    public void tearDown() {
        Account.getInstance().accountInfo.userName = "";
    }

    /** Stores a highlight as the reader does and returns the key the cloud knows it by. */
    private static String highlight(long bookId, String position, long time, String summary) {
        BookHighLight h = new BookHighLight();
        h.bookId = bookId;
        h.style = time;
        h.summary = summary;
        h.positionS = position;
        h.positionE = position + "-end";
        DBAdapter.getInstance().insertHighLight(h);
        for (BookHighLight stored : DBAdapter.getInstance().queryHighLightsList(bookId)) {
            if (summary.equals(stored.summary)) {
                return stored.unique;
            }
        }
        throw new AssertionError("not stored: " + summary);
    }

    private List<RecordedRequest> posts(String path) {
        List<RecordedRequest> found = new ArrayList<RecordedRequest>();
        for (RecordedRequest request : server.requests()) {
            if (TestServer.url(request).encodedPath().startsWith(path)) {
                found.add(request);
            }
        }
        return found;
    }

    @Test
    public void onlyNotesTheCloudLacksOrHoldsOlderAreUploaded() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "local.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("第1章\n正文\n".getBytes(StandardCharsets.UTF_8));
        out.close();
        BookItem book = new BookItem();
        book.mName = "本地书";
        book.mFile = file.getPath();
        book.mType = 1;
        long rowId = DBAdapter.getInstance().insertBook(book);
        // The reader keeps a local book's highlights under its resolved id.
        long noteBookId = ReadCoverHelper.resolveId(0, rowId);
        String same = highlight(noteBookId, "p1", 1000, "云端已有");
        String newer = highlight(noteBookId, "p2", 3000, "本地更新");
        highlight(noteBookId, "p3", 2000, "云端没有");
        String bookKey = CloudUtils.getBookKey(DBAdapter.getInstance().queryBook(rowId));

        JSONObject version = new JSONObject().put("bookid", bookKey).put("booknotesVerList", new JSONArray()
                .put(new JSONObject().put("uniquecheck", same).put("marktime", 1000))
                .put(new JSONObject().put("uniquecheck", newer).put("marktime", 2500)));
        String answer = new JSONObject().put("code", 0).put("body", new JSONArray().put(version)).toString();
        server.enqueue("/nd_cloud/out/storage/getUserDataVer",
                new MockResponse().setBody(new Buffer().write(CodecUtil.encode(answer.getBytes(StandardCharsets.UTF_8)))));
        server.enqueue("/nd_cloud/out/storage/upload", new MockResponse().setBody("{\"code\":0,\"msg\":\"\"}"));

        // As the reader does when a book is closed.
        CloudManager.getInstance().uploadBook(rowId, "brand", null);
        MiscFixture.waitFor(() -> posts("/nd_cloud/out/storage/upload").size() == 1);
        RecordedRequest asked = posts("/nd_cloud/out/storage/getUserDataVer").get(0);
        assertEquals(bookKey, TestServer.url(asked).queryParameter("bookids"));

        String sent = new String(CodecUtil.decode(posts("/nd_cloud/out/storage/upload").get(0).getBody().readByteArray()), StandardCharsets.UTF_8);
        assertTrue(sent, sent.contains("本地更新") && sent.contains("云端没有"));
        assertFalse(sent, sent.contains("云端已有"));
    }

    @Test
    public void aLocalRestoreDoesNotConvertWithTheCoreAnEarlierCloudRestoreLeft() throws Exception {
        LayoutCore ebkBook = new LayoutCore(() -> null);
        ebkBook.mBookInfo = new BookInfo();
        ebkBook.mBookInfo.mIsFromEBK3Book = true;
        RestoreParser parser = new RestoreParser();
        parser.restoreFromCloud(null, new JSONObject().put("bookbase", new JSONObject().put("bookid", "ebk")), true, ebkBook);

        // Another book's notes, restored on the same parser with no layout core of its own.
        JSONObject scaleNote = new JSONObject().put("uniquecheck", "s1").put("chapterIndex", 3);
        parser.restoreFromLocal(new JSONObject().put("bookbase", new JSONObject().put("bookid", "other"))
                .put("bookScaleNotes", new JSONArray().put(scaleNote)), true);
        assertEquals(3, parser.restoreResult.mScaleNoteList.get(0).chapterIndex);
    }
}
