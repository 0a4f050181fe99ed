package idea;

import com.torbedor.iReader.read.Book.BookItem;

import app.model.BaseIdea;
import app.model.IdeaDataSet;
import app.model.IdeaItem;
import app.model.IdeaNote;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ideas of one kind of position in a book: T is the extra key of a position (the highlight for a
 * paragraph, the lower percent bound for a percent range) and percent the main key. The counts the
 * server reported and the local changes to them live in dataSet; the ideas themselves in the idea
 * table (getIdeasFromDb) and, for the reader's own notes, in the local stores (toIdeaList).
 */
public abstract class BaseIdeaController<T> {

    /**
     * Set when a book opens. modeOne and modeTwo turn the server's counts on for the percent and the
     * paragraph kind (1 = on); limit is the most ideas getIdeas hands out for a position's preview.
     */
    public static int modeOne;
    public static int modeTwo;
    public static int limit;

    public BookItem book;
    /**
     * Unique ids of the reader's own shared notes; the server's copies of them are left out of the
     * results, since the local notes are shown instead.
     */
    public TreeSet<String> ids;
    public boolean isPercent;
    public IdeaDataSet dataSet = new IdeaDataSet();

    public BaseIdeaController(BookItem book, TreeSet<String> ids) {
        this.book = book;
        this.ids = ids;
    }

    public abstract ArrayList<IdeaItem> getIdeasFromDb(int chapterId, Double percent, T key);

    /**
     * Number of the reader's own ideas at the position.
     */
    public abstract int getCount(int chapterId, Double percent, T key);

    /**
     * The reader's shared notes at the position that the server's items do not hold yet.
     */
    public abstract ArrayList<IdeaItem> filterNewIdeas(int chapterId, Double percent, T key, ArrayList<IdeaItem> items);

    public abstract int getLocalPrivateCount(int chapterId, Double percent, T key);

    public abstract boolean existsIdea(int chapterId, Double percent, String unique);

    public abstract int getCountFromMap(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> data,
                                        int chapterId, Double percent, T key);

    /**
     * The reader's own notes at the position, shown before the other readers' ideas.
     */
    public abstract ArrayList<IdeaNote> toIdeaList(int chapterId, Double percent, T key);

    public abstract String buildKey(int chapterId, Double percent, T key, int page, int size);

    public abstract String getListUrl();

    public abstract String getSuffix();

    public abstract String getCountUrl();

    public abstract void fetchIdeas(int chapterId, Double percent, T key, int page, int size, String uuids,
                                    IdeaManager.IdeaListListener listener);

    public abstract void cancelLoad();

    public IdeaDataSet getDataSet() {
        return dataSet;
    }

    public boolean isRemoteEnabled() {
        return (isPercent ? modeOne : modeTwo) == 1;
    }

    /**
     * The count the server reported for the position plus the changes made here since (ideas
     * shared or removed, see IdeaDataSet.updateCount); 0 while the server's counts are off.
     */
    public int getRemoteCount(int chapterId, Double percent, T key) {
        if (!isRemoteEnabled()) {
            return 0;
        }
        int count = getCountFromMap(dataSet.getNoteCounts(), chapterId, percent, key)
                + getCountFromMap(dataSet.getCountsByPercent(), chapterId, percent, key);
        return Math.max(0, count);
    }

    /**
     * Local and remote ideas together; the server's count already holds the reader's shared
     * notes, so only the private ones are added to it.
     */
    public int getTotalCount(int chapterId, Double percent, T key) {
        return Math.max(getCount(chapterId, percent, key),
                getRemoteCount(chapterId, percent, key) + getLocalPrivateCount(chapterId, percent, key));
    }

    /**
     * The position's ideas for its preview: the reader's own notes, then the stored ideas of others,
     * at most limit in all (no cap while limit is 0).
     */
    public ArrayList<BaseIdea> getIdeas(int chapterId, Double percent, T key) {
        ArrayList<BaseIdea> result = buildResult(chapterId, percent, key, getIdeasFromDb(chapterId, percent, key));
        if (limit > 0 && result.size() > limit) {
            return new ArrayList<BaseIdea>(result.subList(0, limit));
        }
        return result;
    }

    /**
     * The reader's notes at the position followed by the given ideas, leaving out the server's
     * copies of the reader's notes and items with nothing to show.
     */
    public ArrayList<BaseIdea> buildResult(int chapterId, Double percent, T key, ArrayList<IdeaItem> items) {
        ArrayList<BaseIdea> result = new ArrayList<BaseIdea>();
        ArrayList<IdeaNote> own = toIdeaList(chapterId, percent, key);
        if (own != null) {
            result.addAll(own);
        }
        for (int i = 0; items != null && i < items.size(); i++) {
            IdeaItem item = items.get(i);
            if (item == null || item.remark == null || item.remark.length() == 0) {
                continue;
            }
            if (ids != null && item.uniqueId != null && ids.contains(item.uniqueId)) {
                continue;
            }
            result.add(item);
        }
        return result;
    }

    /**
     * The items as rows of the idea table: each is given the book, the position and the kind.
     */
    public ArrayList<IdeaItem> toDbRows(int chapterId, Double percent, ArrayList<IdeaItem> items) {
        ArrayList<IdeaItem> rows = new ArrayList<IdeaItem>();
        for (int i = 0; items != null && i < items.size(); i++) {
            IdeaItem item = items.get(i);
            item.bookId = book.mBookID;
            item.chapterId = chapterId;
            item.percent = percent;
            item.isPercent = isPercent;
            rows.add(item);
        }
        return rows;
    }

    public void clear() {
        dataSet = new IdeaDataSet();
    }
}
