/*
 * Builds the JSON body that tells the server which annotations to delete. It holds the user name
 * and type, plus one entry per IdeaNote giving its idea type, the book's numeric id and a
 * one-element array with its unique string. Both constructors share one BookItem across all items.
 */
package app.aldarel;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.IdeaNote;
import app.model.JsonSerializable;

/**
 *  删除批注时通知服务器的Json数据对象
 *
 */
public class DeleteItemsRequest implements JsonSerializable {
	public BookItem bookItem;
	public ArrayList<IdeaNote> items;

	public DeleteItemsRequest(IdeaNote entry, BookItem item) {
		items = new ArrayList<IdeaNote>();
		items.add(entry);
		bookItem = item;
	}

	public DeleteItemsRequest(ArrayList<IdeaNote> list, BookItem item) {
		items = list;
		bookItem = item;
	}

	/**
	 * Each item yields one object at the same index. If an exception occurs, the array built so
	 * far is returned.
	 */
	public static JSONArray buildDeleteItemsArray(ArrayList<IdeaNote> list, BookItem item) {
		JSONArray array = new JSONArray();
		try {
			for (int i = 0; i < list.size(); i++) {
				JSONObject newObject = new JSONObject();
				IdeaNote entry = list.get(i);
				newObject.put("type", entry.getIdeaType());
				newObject.put("bookid", item.mBookID);

				JSONArray uniqueArray = new JSONArray();
				uniqueArray.put(0, entry.unique);
				newObject.put("uniquecheks", uniqueArray);
				array.put(i, newObject);
			}
		} catch (Exception e) {
		}
		return array;
	}

	@Override
	public JSONObject getJSONObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("usr", Account.getInstance().getUserName());
			json.put("rgt", Account.getInstance().getUserType());
			json.put("delItems", buildDeleteItemsArray(items, bookItem));
		} catch (Exception e) {
		}
		return json;
	}
}
