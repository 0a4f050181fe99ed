/*
 * Represents a highlight or remark on a book passage as an IdeaNote, adding long positions, a
 * colour and an optional NoteIdea that ties it to a chapter and paragraph. The inherited notesType
 * code is translated one way for display by getType and getIdeaType and another way for upload by
 * getJSONObject, and generateHighLightUniqueId builds the record's key.
 */
package com.torbedor.iReader.JNI.runtime;

import android.text.TextUtils;

import app.model.IdeaNote;
import app.model.NoteIdea;

import java.io.Serializable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.StringUtil;

public class BookHighLight extends IdeaNote implements Serializable
{
	public static final int TYPE_ENGINE_SELECT = -1;
	public static final int TYPE_ENGINE_KEYWORDS = -2;
	public static final int TYPE_ENGINE_PARAGRAPH = -3;
	public static final int TYPE_HIGHLIGHT_LINE = 0;
	public static final int TYPE_HIGHLIGHT_REMARK = 1;
	public static final int TYPE_HIGHLIGHT_ = 2;
	public NoteIdea mIdea;
	public long positionSL;
	public long positionEL;
	public int color;
	public boolean hasRemark;

	public static final int DEFAULT_COLOR = 0xffff7200;

	/**
	 * 生成的unique一致且不重复即可，用bookId、positionS和positionE组成
	 */
	public String generateHighLightUniqueId()
	{
		// An existing unique is reused only for notesType 2 or 3. Otherwise positions are appended
		// as text, not added: bookId 12, positionS 100, positionE 250 give 12_100250, and types 2
		// and 3 get a random UUID on the end so several remarks on one range stay distinct.
		String uniqueStr = "";
		if (!TextUtils.isEmpty(unique) && (notesType == 2 || notesType == 3))
		{
			uniqueStr = unique;
		} else
		{
			uniqueStr = bookId + "_" + positionS + positionE;
			// 想法高亮一段文字生成不同的remarkUnique
			if (notesType == 2 || notesType == 3)
			{
				String randomUniqueId = UUID.randomUUID().toString();
				uniqueStr += randomUniqueId;
			}
		}

		return uniqueStr;
	}

	public void setSummary(String summary)
	{
		this.summary = summary;
	}

	public int getType()
	{
		// Code 3 becomes TYPE_HIGHLIGHT_ (2), codes 1 and 4 become TYPE_HIGHLIGHT_LINE (0), and
		// any other code passes through unchanged.
		int type = notesType;
		if (notesType == 3)
		{
			type = BookHighLight.TYPE_HIGHLIGHT_;
		} else if (notesType == 4
				|| notesType == 1)
		{
			type = BookHighLight.TYPE_HIGHLIGHT_LINE;
		}
		return type;
	}

	@Override
	public boolean isPrivate()
	{
		return !isOpen();
	}

	@Override
	public JSONObject getJSONObject()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("uniquecheck", unique);
			json.put("style", 0);
			json.put("color", color);

			// Type的时候要转化手机端的type字段
			int type = notesType;
			// Unlike getType, code 1 is sent as 1; only 3 becomes 2 and 4 becomes 0.
			if (type == 3)
			{
				type = 2;
			}

			if (type == 4)
			{
				type = 0;
			}

			json.put("notesType", type);
			json.put("summary", StringUtil.isEmpty(summary) ? "" : summary);
			json.put("remark", StringUtil.isBlank(remark) ? "" : remark);
			json.put("positionstart", positionS);
			json.put("positionend", positionE);
			json.put("positionstartl", positionSL);
			json.put("positionendl", positionEL);
			json.put("chaptername", chapterName);
			// A style of 0 sends the current time; any other style value is sent as the time
			// itself.
			json.put("marktime", style == 0 ? System.currentTimeMillis() : style);
			json.put("startChapterIndex", startChapterIndex);
			json.put("endChapterIndex", endChapterIndex);
			json.put("startPercentInChapter", startPercentInChapter);
			json.put("endPercentInChapter", endPercentInChapter);
			json.put("openLabel", notesType == 2 ? 2 : 1);
			// Code 4 is marked here as well as being sent as 0 in notesType.
			json.put("isWaveLine", notesType == 4 ? true : false);
			json.put("ugcTopId", openNoteId);
			if (mIdea != null)
			{
				json.put("chapterId", mIdea.chapterId);
				json.put("paragraphId", mIdea.paragraphId);
				json.put("paragraphOffset", mIdea.paragraphOffset);
				json.put("versionId", mIdea.versionId);
			}

		} catch (JSONException e)
		{
		}
		// A JSONException is swallowed, so the object can hold only the keys written before it.
		return json;
	}

	@Override
	public int getUIType()
	{
		return 2;
	}

	@Override
	public int getIdeaType()
	{
		// Codes 0, 1 and 4 map to type 0 and give 1; all other codes give 2.
		int ideaType = 0;
		int type = getType();
		if (type == 0)
			ideaType = 1;
		else
			ideaType = 2;
		return ideaType;
	}

	@Override
	public double getGroupId()
	{
		// Without a NoteIdea this and getChapterId return -1.
		return mIdea != null ? mIdea.paragraphId : -1;
	}

	@Override
	public int getChapterId()
	{
		return mIdea != null ? mIdea.chapterId : -1;
	}
	
		@Override
	public boolean isPercent() {
		return false;
	}
}
