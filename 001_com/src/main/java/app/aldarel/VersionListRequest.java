/*
 * Builds the request that sends local note versions to the cloud. It holds the user name and
 * rights plus one book's version list. For each of notes, scale notes and bookmarks, that list
 * carries an Md5 string and a list of key and mark-time pairs.
 */
package app.aldarel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.JsonSerializable;

/**
 * 客户端本地笔记版本号传送到云服务器的请求类
 *
 */
public class VersionListRequest implements JsonSerializable {
	public String userName;
	public String rights;
	public VersionList versionList;

	public static class NoteVersion implements JsonSerializable {
		public String uniqueCheck;
		public long markTime;

		@Override
		public JSONObject getJSONObject() throws JSONException {
			JSONObject json = new JSONObject();
			json.put("uniquecheck", uniqueCheck);
			json.put("marktime", markTime);
			return json;
		}
	}

	public static class VersionList implements JsonSerializable {
		public String bookId;
		public String notesMd5;
		public String bookmarksMd5;
		public String scaleNotesMd5;
		/**
		 * Lists start empty, so lists that are never filled serialise as empty arrays.
		 */
		public ArrayList<NoteVersion> notesVerList = new ArrayList<NoteVersion>();
		public ArrayList<NoteVersion> scaleNotesVerList = new ArrayList<NoteVersion>();
		public ArrayList<NoteVersion> bookmarksVerList = new ArrayList<NoteVersion>();

		/**
		 * Returns null for a null list, which leaves that key out, since JSONObject.put with a
		 * null value removes the key.
		 */
		public JSONArray toJsonArray(ArrayList<NoteVersion> verList) throws JSONException {
			if (verList == null) {
				return null;
			}
			JSONArray array = new JSONArray();
			for (int i = 0; i < verList.size(); i++) {
				array.put(i, verList.get(i).getJSONObject());
			}
			return array;
		}

		@Override
		public JSONObject getJSONObject() throws JSONException {
			JSONObject json = new JSONObject();
			// On a failure, the keys written before it stay in the returned object.
			try {
				json.put("bookid", bookId);
				json.put("booknotesmd5", notesMd5);
				json.put("bookScaleNotesMd5", scaleNotesMd5);
				json.put("bookmarksmd5", bookmarksMd5);
				json.put("booknotesVerList", toJsonArray(notesVerList));
				json.put("bookScaleNotesVerList", toJsonArray(scaleNotesVerList));
				json.put("bookmarksVerList", toJsonArray(bookmarksVerList));
			} catch (Exception e) {
			}
			return json;
		}
	}

	@Override
	public JSONObject getJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("usr", userName);
			json.put("rgt", rights);
			// A missing versionList sends an empty object rather than leaving out the key.
			json.put("versionlist", versionList == null ? new JSONObject() : versionList.getJSONObject());
		} catch (Exception e) {
		}
		return json;
	}
}
