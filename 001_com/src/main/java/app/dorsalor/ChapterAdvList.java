/*
 * Reads a JSON array of chapter ad entries into items, each holding an id, an image, a link and
 * the chapter ids it targets. ChapterPageAdvLoader uses fromJsonArray on a server body and parse
 * on the decrypted cache, so both paths share one array layout.
 */
package app.dorsalor;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChapterAdvList {

        public List<ChapterAdvItem> items;

        /**
         * Returns null for empty text or for text that is not a JSON array.
         */
        public static ChapterAdvList parse(String source) {
            if (TextUtils.isEmpty(source)) {
                return null;
            }

            try {
                JSONArray jsonArray = new JSONArray(source);
                return fromJsonArray(jsonArray);
            } catch (Exception e) {
                return null;
            }
        }

        public static ChapterAdvList fromJsonArray(JSONArray jsonArr) {
            if (jsonArr == null) {
                return null;
            }

            ChapterAdvList dorsaLorList = new ChapterAdvList();
            try {
                dorsaLorList.items = new ArrayList<ChapterAdvItem>();
                for (int i = 0; i < jsonArr.length(); i++) {
                    ChapterAdvItem item = new ChapterAdvItem();

                    // An element that is not an object makes the next line throw; the catch below
                    // then returns the items read so far.
                    JSONObject jsonObj = jsonArr.optJSONObject(i);
                    item.id = jsonObj.optInt("id");
                    item.img = jsonObj.optString("img");
                    item.andUrl = jsonObj.optString("andUrl");

                    JSONArray chapsArr = jsonObj.optJSONArray("chaps");
                    // A missing or empty chaps array leaves chapterIds null; for example, chaps
                    // [5, 9] gives {5, 9}.
                    if (chapsArr != null && chapsArr.length() > 0) {
                        item.chapterIds = new int[chapsArr.length()];
                        for (int j = 0; j < chapsArr.length(); j++) {
                            item.chapterIds[j] = chapsArr.optInt(j);
                        }
                    }

                    dorsaLorList.items.add(item);
                }
            } catch (Exception e) {
            }

            return dorsaLorList;
        }

        public static class ChapterAdvItem {
            public int id;
            public String img;
            public String andUrl;
            public int[] chapterIds;
        }
    }
