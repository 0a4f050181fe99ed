/*
 * Holds the details of one book download in a process-wide singleton. parse fills the fields from
 * a server JSON reply and rejects a FileName that resolves outside the book directory.
 * startDownload passes the fields to BookManager and sets type back to -1. The same -1 marks an
 * unset startTime.
 */
package app.backup;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.LOG;

import book.BookManager;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * 记录下载相关的信息
 */
public class DownloadInfo2 {
	public static volatile DownloadInfo2 instance;
	public int type;
	public String filePath;
	public int fileId;
	public String downloadUrl;
	public int orderId;
	public int catalogType;
	public int genreId;
	public String genreName;
	public long startTime = -1;
	public int version;
	public boolean needDrmAuth;

	public static DownloadInfo2 getInstance() {
		if (instance == null) {
			synchronized (DownloadInfo2.class) {
				if (instance == null) {
					instance = new DownloadInfo2();
				}
			}
		}
		return instance;
	}

	public void resetType() {
		type = -1;
	}

	public void resetStartTime() {
		startTime = -1;
	}

	/**
	 * DownloadInfo and Charging are required. A missing one, like any later error, ends parsing in
	 * the empty catch: fields set before the error keep their new values and the rest are
	 * untouched.
	 */
	public synchronized void parse(JSONObject jsonObjec) {
		if (jsonObjec == null)
			return;

		JSONObject mainJSONObject = null;
		JSONObject jsonObjectCharging = null;
		try {
			mainJSONObject = jsonObjec.getJSONObject("DownloadInfo");
			jsonObjectCharging = jsonObjec.getJSONObject("Charging");
			JSONObject bookCatalogJson = jsonObjec.optJSONObject("bookCatalog");
			if (bookCatalogJson != null) {
				JSONObject jsonData = bookCatalogJson.optJSONObject("data");
				catalogType = bookCatalogJson.optInt("type");
				if (jsonData != null) {
					genreName = jsonData.optString("genreName");
					genreId = jsonData.optInt("genreId");
					orderId = jsonData.optInt("orderId");
				}
			}

			LOG.I("LOG", "ORder:" + mainJSONObject.toString());

			// Resolved before type, fileId and downloadUrl are set, so a rejected name leaves
			// those as they were.
			String bookPath = resolveBookPath(mainJSONObject.getString("FileName"));
			type = mainJSONObject.getInt("Type");
			filePath = bookPath;
			fileId = mainJSONObject.getInt("FileId");
			downloadUrl = mainJSONObject.getString("DownloadUrl");
			version = mainJSONObject.optInt("Version");
			needDrmAuth = mainJSONObject.optBoolean("getDrmAuth", true);
			// Message 80050 is posted only for type 1 with a non-empty URL and a path that does
			// not end in .ebk3, in any letter case.
			if (type == 1) {
				if(!TextUtils.isEmpty(downloadUrl)){
					boolean isEbk3=isEbk3File();
					if(!isEbk3){
                       APP.sendEmptyMessage(80050);
					}
				}  
			}
			
		} catch (Exception e) {
		}
	}

	/**
	 * Returns bookDir plus fileName as plain text but checks their canonical forms. Example:
	 * bookDir /books/ with ../x resolves to /x, which is outside /books/, so IOException is
	 * thrown. The appended separator keeps /books2/a from passing for the base /books.
	 */
	private static String resolveBookPath(String fileName) throws IOException {
		String bookDir = PATH.getBookDir();
		String path = bookDir + fileName;
		String base = new File(TextUtils.isEmpty(bookDir) ? "." : bookDir).getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		String target = new File(TextUtils.isEmpty(bookDir) ? "." : bookDir, fileName).getCanonicalPath();
		if (!target.startsWith(base)) {
			throw new IOException("FileName outside book directory");
		}
		return path;
	}

	public boolean isTypeOne() {
		return type == 1;
	}

	public boolean isEbk3File() {
		return filePath.toLowerCase().endsWith(".ebk3");
	}

	public boolean isTypeOneDownload() {
		return type == 1;
	}

	public boolean hasStartTime() {
		return startTime != -1;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void startDownload() {
		BookManager.getInstance().download(fileId, filePath, 0, "", downloadUrl, null);
		resetType();
	}
}
