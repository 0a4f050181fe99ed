package app.model;

import app.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A note the reader leaves at a point of a chapter rather than on a highlighted passage (kept in
 * ChapterStore). Its place is the chapter (chapterIndex, 1-based) and the percent into it; it is
 * always shown as a note of the percent kind.
 */
public class ScaleNote extends IdeaNote implements Serializable {

    public static final long serialVersionUID = 1L;

    public int chapterIndex;
    public long updateTime;

    public ScaleNote() {
        notesType = VIEW_TYPE_LOCAL_NOTE_PERCENT;
    }

    /**
     * Reads the form getJSONObject writes (the cloud backup's "bookScaleNotes" entries).
     */
    public static ScaleNote fromJson(JSONObject json) {
        ScaleNote note = new ScaleNote();
        note.unique = json.optString("uniquecheck", "");
        note.positionS = json.optString("positionstart", "");
        note.positionE = json.optString("positionend", "");
        note.chapterIndex = json.optInt("chapterIndex", 0);
        note.chapterName = json.optString("chaptername", "");
        note.summary = json.optString("summary", "");
        note.remark = json.optString("remark", "");
        note.style = json.optLong("marktime", 0);
        note.updateTime = json.optLong("updatetime", note.style);
        note.startChapterIndex = note.chapterIndex;
        note.endChapterIndex = note.chapterIndex;
        note.startPercentInChapter = (float) json.optDouble("percent", 0);
        note.endPercentInChapter = note.startPercentInChapter;
        note.openNoteId = json.optString("ugcTopId", null);
        return note;
    }

    @Override
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            json.put("uniquecheck", unique);
            json.put("positionstart", positionS);
            json.put("positionend", positionE);
            json.put("chapterIndex", chapterIndex);
            json.put("chaptername", chapterName);
            json.put("summary", StringUtil.isEmpty(summary) ? "" : summary);
            json.put("remark", StringUtil.isBlank(remark) ? "" : remark);
            // style doubles as the mark time. 0 means the current time.
            json.put("marktime", style == 0 ? System.currentTimeMillis() : style);
            json.put("updatetime", updateTime);
            json.put("percent", startPercentInChapter);
            json.put("ugcTopId", openNoteId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public int getChapterId() {
        return chapterIndex;
    }

    @Override
    public boolean isPrivate() {
        return !isOpen();
    }

    @Override
    public int getUIType() {
        return VIEW_TYPE_LOCAL_NOTE_PERCENT;
    }

    /**
     * A percent note always carries a remark, so it counts as a note (2), never a plain line (1).
     */
    @Override
    public int getIdeaType() {
        return 2;
    }

    /**
     * The percent into the chapter, 0 to 100.
     */
    @Override
    public double getGroupId() {
        return Math.round(startPercentInChapter * 100);
    }

    @Override
    public boolean isPercent() {
        return true;
    }
}
