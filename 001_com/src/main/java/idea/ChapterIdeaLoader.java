/*
 * Turns one page of a chapter's idea list into LevelItems. The response's "total" becomes the
 * level, which ParagraphIdeaController compares with page*size to find the last page. Each string
 * in "data" becomes an IdeaItem stamped with the constructor's book, chapter and percent and
 * marked as not percent-based.
 */
package idea;

import java.util.ArrayList;

import app.model.IdeaItem;
import app.model.LevelItems;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterIdeaLoader extends BaseJsonLoader<LevelItems> {

    public int bookId;
    public Double percent;
    public int chapterId;
    public ChapterIdeaLoader(int bookId, int chapterId, Double percent) {
    	this.bookId = bookId;
    	this.chapterId = chapterId;
    	this.percent = percent;
    }
    
    @Override
    public LevelItems parseResponse(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        LevelItems levelItems = new LevelItems();
        levelItems.setLevel(json.optInt("total"));
        // getJSONArray throws when "data" is missing, so such a response fails instead of giving
        // an empty page.
        JSONArray itemsData = json.getJSONArray("data");
        ArrayList<IdeaItem> items = new ArrayList<IdeaItem>();
        for (int i = 0; i < itemsData.length(); i++) {
        	String str = itemsData.getString(i);
            IdeaItem item = IdeaItem.fromJson(str);
            item.bookId = bookId;
            item.chapterId = chapterId;
            item.percent = percent;
            item.isPercent = false;
            items.add(item);
        }
        levelItems.addItems(items);
        return levelItems;
    }
}
