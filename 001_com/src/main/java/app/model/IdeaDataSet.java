/*
 * Gathers idea counts and ids across loads: noteCounts holds counts per level and percent,
 * countsByPercent holds local plus-or-minus changes made through updateCount, and an id list, a
 * sorted id set and a title map travel alongside. merge folds another set into this one, while
 * replaceCounts swaps in fresh counts for one level and discards local changes at the same
 * percents.
 */
package app.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class IdeaDataSet {

    /**
     * Shared by addId, getIds and containsId as well as merge; addId skips duplicates but merge
     * does not.
     */
    public ArrayList<Integer> deletedIds = new ArrayList<>();
    //每个百分比下的冒泡数量
    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> noteCounts
            = new ConcurrentHashMap<>();

    /**
     * Keyed like noteCounts; values are running deltas that can go negative, and an entry that
     * reaches zero is removed.
     */
    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> countsByPercent
            = new ConcurrentHashMap<>();
    public TreeSet<Integer> sortedIds;
    public String cacheKey;
    public ArrayList<IdeaItem> items = new ArrayList<>();
    public ConcurrentHashMap<Integer, String> titles = new ConcurrentHashMap<>();
    public Object lock = new Object();

    public IdeaDataSet() {
        sortedIds = new TreeSet<>();
    }

    public void merge(IdeaDataSet m) {
        if (m == null) return;

        if (m.deletedIds != null) {
            // The incoming ids also serve as noteCounts keys here: those entries are dropped
            // before m's counts are copied in, so m can still re-add them.
            deletedIds.addAll(m.deletedIds);
            //从数量的结果集合中移除已删除的id
            for (int i = 0; i < m.deletedIds.size(); i++) {
                noteCounts.remove(m.deletedIds.get(i));
            }
        }

        if (noteCounts == null) {
            noteCounts = m.noteCounts;
        }else {
            if (m.noteCounts != null)
                noteCounts.putAll(m.noteCounts);
        }


        if (m.sortedIds != null) {
            sortedIds.addAll(m.sortedIds);
        }

        if (titles == null) {
            titles = m.getTitles();
        }else {
            if (m.getTitles() != null)
                titles.putAll(m.getTitles());
        }
    }

    public void addTitles(HashMap<Integer, String> titles) {
        if (titles != null) {
            this.titles.putAll(titles);
        }
    }

    public void addSortedId(int id) {
        sortedIds.add(id);
    }

    public void addId(int id) {
        if (!deletedIds.contains(id)) {
            deletedIds.add(id);
        }
    }

    public void addNoteCounts(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> noteCounts) {
        if (noteCounts != null) {
            this.noteCounts.putAll(noteCounts);
        }
    }

    /**
     * 增加或减少一个冒泡
     */
    public void updateCount(int level, double percent, boolean isAdd) {
        ConcurrentHashMap<Double, Integer> map = countsByPercent.get(level);
        if (map == null) {
            map = new ConcurrentHashMap<>();
            countsByPercent.put(level, map);
        }
        Integer cur = map.get(percent);
        int add = isAdd ? 1 : -1;
        // A missing entry counts as 0: adding at an empty percent stores 1, a later removal brings
        // it back to 0 and deletes the key, and a removal first stores -1.
        cur = (cur == null ? 0 : cur) + add;
        if (cur != 0) {
            map.put(percent, cur);
        }else {
            map.remove(percent);
        }
    }

    /**
     * 替换 notecounts,countsbypercent中level对应的数据
     */
    public void replaceCounts(int level, HashMap<Double, ArrayList<IdeaItem>> counts, int maxHint) {
        ConcurrentHashMap<Double, Integer> itmes = noteCounts.get(level);
        ConcurrentHashMap<Double, Integer> newCounts = countsByPercent.get(level);
        if (itmes == null) {
            itmes = new ConcurrentHashMap<>();
            noteCounts.put(level, itmes);
        }

        // Only the percents present in counts change; other percents at this level keep their old
        // values. For example a list of three items at percent 0.5 stores 3, while a null or empty
        // list removes 0.5.
        for (Double i :
                counts.keySet()
        ) {
            ArrayList<IdeaItem> item = counts.get(i);
            int c = item == null ? 0 : item.size();
            if (c == 0) {
                itmes.remove(i);
            }else {
                itmes.put(i, c);
            }
            // The fresh count replaces any pending local delta at the same percent, so that delta
            // is dropped rather than added on top.
            if (newCounts != null) {
                newCounts.remove(i);
            }
        }
    }

    public ConcurrentHashMap<Integer, String> getTitles() {
        return titles;
    }

    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> getCountsByPercent() {
        return countsByPercent;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public void setItems(ArrayList<IdeaItem> items) {
        this.items = items;
    }

    public ArrayList<IdeaItem> getItems() {
        return items;
    }

    /**
     * Returns the live list, so a caller's changes show up in this set.
     */
    public ArrayList<Integer> getIds() {
        return deletedIds;
    }

    public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> getNoteCounts() {
        return noteCounts;
    }

    public boolean hasNoteCounts(int level) {
        return noteCounts.containsKey(level);
    }

    public boolean containsId(int id) {
        return deletedIds.contains(id);
    }

    /**
     * Keys are levels; a level with no entry is ignored.
     */
    public void removeNoteCounts(Integer... level) {
        for (int i = 0; i < level.length; i++) {
            noteCounts.remove(level[i]);
        }
    }
}
