/*
 * Builds in-memory bookmarks and highlights from sync JSON in place of the two RestoreParser steps
 * that write to the database. Each entry becomes a BookMark or BookHighLight appended to the
 * inherited restoreResult, with no delete-list filtering and no DBAdapter calls. The overrides
 * take effect when restoreFromCloud runs on this class: they run after parseBookBase, and before
 * the inherited restoreScaleNotes and parseOpenInfo, which are not overridden. A malformed entry
 * has its stack trace printed and is skipped, so the remaining entries are still read.
 */
package app.cloudsync;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookMark;

import app.model.NoteIdea;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 仅解析到内存，不写入数据库
 */
public class LocalRestoreParser extends RestoreParser {
    /**
     * A null array counts as empty. Unlike the base version, no bookId or chapter name is set, and
     * no entry is dropped for a uniquecheck that lacks the position. restoreResult must already
     * exist; both entry points create it before this runs.
     */
    @Override
    public void restoreBookmarks(JSONArray bookMarksJa) {
        int size = bookMarksJa == null ? 0 : bookMarksJa.length();
        for (int i = 0; i < size; i++) {
            try {
                JSONObject joContent = bookMarksJa.getJSONObject(i);
                String uniquecheck = joContent.optString("uniquecheck", "");
                String marksummary = joContent.optString("marksummary", "");
                String markpostion = joContent.optString("markpostion", "");
                String markpercent = joContent.optString("markpercent", "0.0");
                int markstyle = joContent.optInt("markstyle", 0);
                long markdate = joContent.optLong("marktime", 0);

                BookMark bookMark = new BookMark();
                bookMark.mDate = markdate;
                // A missing markpercent gives "0.0", which parses to 0f. A non-numeric value makes
                // parseFloat throw, and the catch below drops only that bookmark.
                bookMark.mPercent = Float.parseFloat(markpercent);
                bookMark.mPositon = markpostion;
                bookMark.mStyle = markstyle;
                bookMark.mSummary = marksummary;
                restoreResult.addBookMark(bookMark);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies colour, positions, remark and summary into a BookHighLight. It also attaches a
     * NoteIdea whose int fields fall back to 0 through optInt when their keys are absent. Each
     * entry is parsed on its own, so one bad element skips only itself.
     */
    @Override
    public void restoreHighLights(JSONArray highLightsJa) {
        int size = highLightsJa == null ? 0 : highLightsJa.length();
        for (int i = 0; i < size; i++) {
            try {
                JSONObject joContent = highLightsJa.getJSONObject(i);
                String uniquecheck = joContent.optString("uniquecheck", "");     //ID
                int markstyle = joContent.optInt("style", 0);                   //样式
                int markcolor = joContent.optInt("color", 0);                   //颜色
                String summary = joContent.optString("summary", "");             //摘要内容
                String remark = joContent.optString("remark", "");               //批注内容
                String positionstart = joContent.optString("positionstart", "");             //开始位置
                String positionend = joContent.optString("positionend", "");                 //结束位置
                long positionendl = joContent.optLong("positionendl", 0);
                long positionstartl = joContent.optLong("positionstartl", 0);
                long marktime = joContent.optLong("marktime", 0);                   //时间
                BookHighLight highLight = new BookHighLight();
                highLight.color = markcolor;
                highLight.positionE = positionend;
                highLight.positionS = positionstart;
                highLight.positionEL = positionendl;
                highLight.positionSL = positionstartl;
                highLight.remark = remark;
                highLight.summary = summary;
                highLight.style = marktime;

                highLight.mIdea = new NoteIdea();
                highLight.mIdea.notesType = joContent.optInt("notesType");
                highLight.mIdea.chapterId = joContent.optInt("chapterId");
                highLight.mIdea.paragraphId = joContent.optInt("paragraphId");
                highLight.mIdea.paragraphOffset = joContent.optInt("paragraphOffset");
                highLight.mIdea.paragraphOffset = joContent.optInt("paragraphOffset");
                restoreResult.addHighLight(highLight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Sorts the whole result list with the CloudUtils style comparator, including any
        // highlights already in restoreResult. With zero or one entry the sort is skipped.
        int size1 = restoreResult.mHighLightArrayList == null ? 0 : restoreResult.mHighLightArrayList.size();
        if (size1 > 1) {
            Collections.sort(restoreResult.mHighLightArrayList, CloudUtils.styleComparator());
        }
    }
}
