/*
 * Holds idea items for one level; addItems adopts the given list when empty and otherwise appends
 * to it.
 */
package app.model;

import java.util.ArrayList;

public class LevelItems {

    public int level;
    public ArrayList<IdeaItem> items = new ArrayList<>();

    public ArrayList<IdeaItem> getItems() {
        return items;
    }

    public int getLevel() {
        return level;
    }

    public void addItems(ArrayList<IdeaItem> items) {
        if (this.items == null || this.items.size() == 0) {
            // Keeps the caller's list itself, so later changes on either side are shared.
            this.items = items;
        }else {
            this.items.addAll(items);
        }
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
