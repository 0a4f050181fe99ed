/*
 * Sends a version-list request for a single notepad through the inherited sendJson, using one
 * fixed hash string for notes, scale notes and bookmarks. An empty id returns before anything is
 * touched. Otherwise books is reset to an empty map, and a failure while building the JSON reports
 * onFailure(0).
 */
package app.cloudsync;

import java.util.LinkedHashMap;

import app.aldarel.VersionListRequest;
import app.util.StringUtil;

public class NotepadUploadTask extends CloudSyncRequest {
	public String notepadId;

	public NotepadUploadTask(String id, String user, String deviceId,
	                         String url) {
		super(user, deviceId, url);
		this.notepadId = id;
	}

	@Override
	public void doSync() {
		if (StringUtil.isEmpty(notepadId))
			return;
		books = new LinkedHashMap<>();
		try {
			VersionListRequest cr = new VersionListRequest();
			// userName receives deviceId and rights receives userName, matching the usr/rgt
			// mapping in NoteDeleteTask.
			cr.userName = deviceId;
			cr.rights = userName;
			VersionListRequest.VersionList list = new VersionListRequest.VersionList();
			list.bookId = notepadId;
			list.notesMd5 = "670b14728ad9902aecba32e22fa4f6bd";
			list.scaleNotesMd5 = "670b14728ad9902aecba32e22fa4f6bd";
			list.bookmarksMd5 = "670b14728ad9902aecba32e22fa4f6bd";
			cr.versionList = list;
			String json = cr.getJSONObject().toString();
			sendJson(json);
		} catch (Exception e) {
			onFailure(0);
		}

	}

}
