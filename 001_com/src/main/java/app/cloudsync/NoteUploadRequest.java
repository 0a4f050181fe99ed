/*
 * Uploads a single note for one book to the cloud. doSync assembles the payload as text: a
 * bookbase object from buildBookbaseJson, an empty bookmarks array, and then one of two note
 * arrays. A BookHighLight gets a booknotes array built by buildNotesJson, and a ScaleNote gets a
 * bookScaleNotes array from its own JSON. That book object is wrapped in an envelope carrying usr
 * and rgt, encoded with CodecUtil and posted. The registered HTTP callback does nothing, so the
 * caller gets no result or failure signal.
 */
package app.cloudsync;

import app.aldarel.BookProgress;
import app.model.IdeaNote;
import app.model.ScaleNote;
import app.util.CodecUtil;
import app.util.StringUtil;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import http.HttpListener;
import net.jalvovia.HttpRequest;

import org.json.JSONObject;

public class NoteUploadRequest extends NoteSyncTask {
    public IdeaNote bookNote;
    public String deviceName;
    public BookProgress bookBean;

    /**
     * deviceName is not set here; it stays null in bookbase unless the caller assigns it before
     * doSync.
     */
    public NoteUploadRequest(BookProgress bookBean, IdeaNote bookNote, String deviceId, String userName, String token, String url) {
        super(null, deviceId, userName, token, url);
        this.bookNote = bookNote;
        this.bookBean = bookBean;
    }

    /**
     * Any exception from put is swallowed, so the returned text holds whichever fields were added
     * before it.
     */
    private String buildBookbaseJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", bookBean.name);
            json.put("type", bookBean.type);
            json.put("bookid", bookBean.bookId);
            json.put("deviceName", deviceName);
        } catch (Exception e) {
        }
        return json.toString();
    }

    // Escapes a value for use inside a JSON string literal; null is kept as null
    private static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        // quote returns the escaped value wrapped in double quotes, which the substring strips;
        // for example a"b becomes "a\"b" and then a\"b.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * Builds one highlight object by hand. Every cast to BookHighLight relies on doSync calling
     * this only when bookNote is a BookHighLight. openLabel, style, color, positionstartl,
     * positionendl and marktime are written bare; the other fields are written as quoted strings.
     */
    private String buildNotesJson() {
        StringBuilder builder = new StringBuilder();
        builder.append('{');
        builder.append("\"").append("uniquecheck").append("\"").append(":").append("\"")
                .append(bookNote.unique).append("\",");

        // openLabel is 2 only for notesType 2; every other type sends 1.
        builder.append("\"").append("openLabel").append("\"").append(":")
                .append(bookNote.notesType == 2 ? 2 : 1).append(",");

        builder.append("\"").append("style").append("\"").append(":")
                .append(bookNote.style).append(",");

        builder.append("\"").append("color").append("\"").append(":")
                .append(((BookHighLight) bookNote).color).append(",");

        builder.append("\"").append("summary").append("\"").append(":")
                .append("\"");
        // A summary that StringUtil.isEmpty rejects is sent as an empty quoted string.
        if (StringUtil.isEmpty(bookNote.summary)) {
            builder.append("");
        } else {
            builder.append(escapeJson(bookNote.summary));
        }
        builder.append("\",");

        // A null remark is replaced by a fixed literal string, so the remark field is always
        // present.
        if (bookNote.remark != null) {
            builder.append("\"").append("remark").append("\"").append(":")
                    .append("\"").append(escapeJson(bookNote.remark)).append("\",");
        } else {
            builder.append("\"").append("remark").append("\"").append(":")
                    .append("\"").append("1234@5678&0000").append("\",");
        }

        builder.append("\"").append("positionstart").append("\"").append(":")
                .append("\"").append(bookNote.positionS).append("\",");

        // Local notesType 3 is sent as 2 and 4 as 0, with other values unchanged. Together with
        // isWaveLine below, type 4 yields "notesType":"0","isWaveLine":"true".
        builder.append("\"").append("notesType").append("\"").append(":")
                .append("\"")
                .append(((BookHighLight) bookNote).notesType == 3 ? 2 : ((BookHighLight) bookNote).notesType
                        == 4 ? 0 :
                        ((BookHighLight) bookNote).notesType).append("\",");

        builder.append("\"").append("isWaveLine").append("\"").append(":")
                .append("\"")
                .append(((BookHighLight) bookNote).notesType == 4)
                .append("\",");

        builder.append("\"").append("positionend").append("\"").append(":")
                .append("\"").append(bookNote.positionE).append("\",");

        builder.append("\"").append("positionstartl").append("\"").append(":")
                .append(((BookHighLight) bookNote).positionSL).append(",");

        builder.append("\"").append("positionendl").append("\"").append(":")
                .append(((BookHighLight) bookNote).positionEL).append(",");

        // escapeJson returns null for a null chapterName, which StringBuilder appends as the text
        // null inside the quotes.
        builder.append("\"").append("chaptername").append("\"").append(":")
                .append("\"").append(escapeJson(((BookHighLight) bookNote).chapterName)).append("\",");
        // The chapter, paragraph and offset fields are emitted only when the highlight has an
        // mIdea attached.
        if (((BookHighLight) bookNote).mIdea != null) {
            builder.append("\"").append("chapterId").append("\"").append(":")
                    .append("\"").append(((BookHighLight) bookNote).mIdea.chapterId).append("\",");

            builder.append("\"").append("paragraphId").append("\"").append(":")
                    .append("\"").append(((BookHighLight) bookNote).mIdea.paragraphId).append("\",");

            builder.append("\"").append("paragraphOffset").append("\"").append(":")
                    .append("\"").append(((BookHighLight) bookNote).mIdea.paragraphOffset).append("\",");
        }

        builder.append("\"").append("startChapterIndex").append("\"").append(":")
                .append("\"").append(((BookHighLight) bookNote).startChapterIndex).append("\",");

        builder.append("\"").append("endChapterIndex").append("\"").append(":")
                .append("\"").append(((BookHighLight) bookNote).endChapterIndex).append("\",");

        builder.append("\"").append("startPercentInChapter").append("\"").append(":")
                .append("\"").append(((BookHighLight) bookNote).startPercentInChapter).append("\",");

        builder.append("\"").append("endPercentInChapter").append("\"").append(":")
                .append("\"").append(((BookHighLight) bookNote).endPercentInChapter).append("\",");

        // This last field has no trailing comma, so the closing brace yields a well-formed object.
        builder.append("\"").append("marktime").append("\"").append(":")
                .append(bookNote.style);

        builder.append('}');
        return builder.toString();
    }

    @Override
    public void doSync() {
        StringBuilder builder = new StringBuilder();
        builder.append('{');
        builder.append("\"").append("bookbase").append("\"").append(":")
                .append(buildBookbaseJson()).append(",");
        builder.append("\"").append("bookmarks").append("\"").append(":")
                .append('[').append(']').append(",");
        // Only these two note kinds add a notes array and the closing brace of the book object.
        if (bookNote instanceof BookHighLight) {
            builder.append("\"").append("booknotes").append("\"").append(":")
                    .append('[').append(buildNotesJson()).append(']').append('}');
        } else if (bookNote instanceof ScaleNote) {
            ScaleNote scaleNote = (ScaleNote) bookNote;
            builder.append("\"").append("bookScaleNotes").append("\"").append(":")
                    .append('[').append(scaleNote.getJSONObject().toString()).append(']').append('}');
        }
        try {
            String note = builder.toString();
            StringBuilder req = new StringBuilder();
            // usr carries deviceId and rgt carries userName; books is a one-element array holding
            // the book object built above.
            req.append("{").append("\"usr\":\"").append(deviceId).append("\"").append(",")
                    .append("\"rgt\":\"").append(userName).append("\"").append(",")
                    .append("\"books\":").append("[").append(note).append("]")
                    .append("}");

            byte[] data = req.toString().getBytes("UTF-8");
            data = CodecUtil.encode(data);

            HttpManager.setHttpListener(new HttpListener() {
                @Override
                public void onHttpEvent(HttpRequest request, int msg, Object obj) {

                }
            });
            HttpManager.post(token, data);
        } catch (Exception e) {
        }
    }
}
