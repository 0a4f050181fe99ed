/*
 * Holds a book's reading progress and annotation counts, parsed by parseJSON from a server JSON
 * object.
 */
package app.aldarel;

import java.io.Serializable;

import org.json.JSONObject;

/**
 *  服务器返回的阅读进度、批注个数等信息的Json解析类
 */
public class BookProgress implements Serializable {
	public static final long serialVersionUID = 8707005039306084667L;
	public String bookId;
	public String name;
	public int type;
	public String readPosition;
	public float readPercent;
	public int noteNum;
	public int noteScaleNum;
	public int totalNoteNum;
	public int markNum;
	public long updateTime;
	public boolean finished;
	public void parseJSON(JSONObject json) {
		try {

			name = json.optString("name", "");
			type = json.optInt("type", 0);
			readPosition = json.optString("readpostion", "");
			// The percent is read as a string and then parsed. A non-numeric value throws, so this
			// field and every field after it keep their earlier values.
			readPercent = Float.parseFloat(json.optString("readpercent", "0.0"));
			bookId = json.optString("bookid", "");
			updateTime = json.optLong("updatetime", 0);

			noteNum = json.optInt("notenum", 0);
			noteScaleNum = json.optInt("noteScaleNum", 0);
			// Example: notenum 4 and noteScaleNum 2 give totalNoteNum 6.
			totalNoteNum =noteNum+noteScaleNum;
			markNum = json.optInt("marknum", 0);
		} catch (Exception e) {
		}
	}
}
