/*
 * Parses an idea summary response into IdeaSummary. parseResponse creates a new summary before
 * calling the two helpers, which both write chapter ids into it, so they depend on running through
 * parseResponse. The "data" object yields per-chapter maps of paragraph percent to idea count. The
 * optional "paragraph_data" object yields IdeaItems stamped with this book, their chapter and
 * percent, and the isPercent given at construction.
 */
package idea;

import com.torbedor.iReader.read.Book.BookItem;

import app.model.IdeaItem;
import app.model.IdeaSummary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdeaSummaryParser extends BaseJsonLoader<IdeaSummary> {
	public IdeaSummary summary;
	public boolean isPercent;
	public BookItem book;

	public IdeaSummaryParser(BookItem book, boolean isPercent) {
		this.book = book;
		this.isPercent = isPercent;
	}

	/**
	 * Non-integer chapter keys are skipped and not recorded; every other chapter is recorded with
	 * addId and gets a map, empty when its value is not a JSON object. Example:
	 * {"12":{"0.5":3},"13":""} gives 12 → {0.5=3} and 13 → {}.
	 */
	private ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> parseIdeaNumbers(JSONObject json) throws JSONException {
		ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> noteNumbers = new ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>>();
		JSONObject dataList = json.getJSONObject("data");
		Iterator<String> iter = dataList.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			String value = dataList.optString(key);
			int chapterId = 0;
			try {
				chapterId = Integer.parseInt(key);
				summary.addId(chapterId);
			} catch (Exception e) {
				continue;
			}
			// Json中可能含有空结果
			if (value.startsWith("{") && value.endsWith("}")) {
				ConcurrentHashMap<Double,Integer> bucketIdeaCounts = new ConcurrentHashMap<Double, Integer>();
				JSONObject object = new JSONObject(value);
				Iterator<String> ideaIterator = object.keys();
				while (ideaIterator.hasNext()) {
					String percent = ideaIterator.next();
					// An entry whose key is not a number or whose value is not an int is dropped
					// without failing the chapter.
					try {
						double percentKey = Double.parseDouble(percent);
						int count = object.getInt(percent);
						bucketIdeaCounts.put(percentKey, count);
					} catch (Exception ignore) {
					}
				}
				noteNumbers.put(chapterId, bucketIdeaCounts);
			} else {
				ConcurrentHashMap<Double, Integer> bucketIdeaCounts = new ConcurrentHashMap<Double, Integer>(1);
				noteNumbers.put(chapterId, bucketIdeaCounts);
			}
		}
		return noteNumbers;
	}

	/**
	 * Returns an empty list when "paragraph_data" is absent or empty. Chapters are recorded with
	 * addSortedId even when their value is not an object, and percent keys that are not numbers
	 * are skipped.
	 */
	private ArrayList<IdeaItem> parseParagraphIdeas(JSONObject json) throws JSONException {
		ArrayList<IdeaItem> allIdeaItems = new ArrayList<IdeaItem>();
		JSONObject paragraphData = json.optJSONObject("paragraph_data");
		if ((paragraphData == null) || paragraphData.length() == 0) {
			return allIdeaItems;
		}
		Iterator<String> iter = paragraphData.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			String value = paragraphData.optString(key);
			int chapterId = 0;
			try {
				chapterId = Integer.parseInt(key);
			} catch (Exception e) {
				continue;
			}
			summary.addSortedId(chapterId);
			if (value.startsWith("{") && value.endsWith("}")) {
				JSONObject object = new JSONObject(value);
				Iterator<String> ideaIterator = object.keys();
				while (ideaIterator.hasNext()) {
					String ideaPercent = ideaIterator.next();
					double percent = -1;
					try {
						percent = Double.parseDouble(ideaPercent);
					} catch (Exception e) {
						continue;
					}
					JSONArray array = object.optJSONArray(ideaPercent);
					for (int i = 0; i < array.length(); i++) {
						String ideaItem = array.optString(i);
						IdeaItem item = IdeaItem.fromJson(ideaItem);
						item.bookId = book.mBookID;
						item.chapterId = chapterId;
						item.percent = percent;
						item.isPercent = isPercent;
						allIdeaItems.add(item);
					}
				}
			}
		}
		return allIdeaItems;
	}

	/**
	 * Throws JSONException if the response is not JSON or lacks a "data" object, since
	 * getJSONObject requires it.
	 */
	@Override
	public IdeaSummary parseResponse(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		summary = new IdeaSummary();
		ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> noteNumbers = parseIdeaNumbers(json);
		summary.addNoteCounts(noteNumbers);
		ArrayList<IdeaItem> items = parseParagraphIdeas(json);
		summary.setItems(items);
		return summary;
	}
}
