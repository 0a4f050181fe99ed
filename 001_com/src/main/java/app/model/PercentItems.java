/*
 * Groups idea items by percent for one level; addItemsByPercent adopts the given map when empty
 * and otherwise merges it key by key.
 */
package app.model;

import java.util.ArrayList;
import java.util.HashMap;

public class PercentItems {
    public int level;
    public HashMap<Double, ArrayList<IdeaItem>> itemsByPercent
            = new HashMap<Double, ArrayList<IdeaItem>>();

    public HashMap<Double, ArrayList<IdeaItem>> getItemsByPercent() {
        return itemsByPercent;
    }

    public int getLevel() {
        return level;
    }

    public void addItemsByPercent(HashMap<Double, ArrayList<IdeaItem>> items) {
        if (this.itemsByPercent == null || this.itemsByPercent.size() == 0) {
            this.itemsByPercent = items;
        }else {
            // putAll replaces the list at a percent already present rather than joining the two
            // lists.
            this.itemsByPercent.putAll(items);
        }
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
