package idea;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;

import net.jalvovia.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import app.dallavo.IdeaDatabase;
import app.dallavo.IdeaTable;
import app.model.IdeaItem;
import app.model.IdeaNote;
import app.model.LevelItems;
import app.model.PercentIdeaStore;
import app.model.ScaleNote;

/**
 * Ideas left at a percent of a chapter. A position is a range of the chapter: percent is its upper
 * and the key its lower bound, both fractions of the chapter (0 to 1). Ideas and counts are kept
 * per percent point (0 to 100) and summed over the range; the reader's own percent notes come from
 * the PercentIdeaStore.
 */
public class PercentIdeaController extends BaseIdeaController<Double> {

    public PercentIdeaStore percentStore;
    public ArrayList<IdeaItem> cachedIdeas;
    public ChapterIdeaLoader loader;

    public PercentIdeaController(BookItem book, TreeSet<String> ids) {
        super(book, ids);
        this.isPercent = true;
    }

    public void setPercentStore(PercentIdeaStore percentStore) {
        this.percentStore = percentStore;
    }

    private static double from(Double min) {
        return min == null ? 0 : min.doubleValue() * 100;
    }

    private static double to(Double max) {
        return max == null ? 100 : max.doubleValue() * 100;
    }

    private static boolean inRange(double point, Double max, Double min) {
        return point >= from(min) && point <= to(max);
    }

    /**
     * The reader's percent notes of the chapter inside the range.
     */
    private ArrayList<ScaleNote> getLocalNotes(int chapterId, Double max, Double min) {
        ArrayList<ScaleNote> notes = new ArrayList<ScaleNote>();
        if (percentStore == null) {
            return notes;
        }
        for (ScaleNote note : percentStore.getNotes(chapterId)) {
            if (inRange(note.getGroupId(), max, min)) {
                notes.add(note);
            }
        }
        return notes;
    }

    @Override
    public ArrayList<IdeaItem> getIdeasFromDb(int chapterId, Double max, Double min) {
        return IdeaTable.getInstance().queryIdeas(book.mBookID, true, chapterId, from(min), to(max));
    }

    @Override
    public int getCount(int chapterId, Double max, Double min) {
        int count = 0;
        for (ScaleNote note : getLocalNotes(chapterId, max, min)) {
            if (!TextUtils.isEmpty(note.remark)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public ArrayList<IdeaItem> filterNewIdeas(int chapterId, Double max, Double min, ArrayList<IdeaItem> items) {
        String userName = Account.getInstance().getUserName();
        if (TextUtils.isEmpty(userName)) {
            return null;
        }
        ArrayList<IdeaItem> newIdeas = new ArrayList<IdeaItem>();
        for (ScaleNote note : getLocalNotes(chapterId, max, min)) {
            if (note.isPrivate() || TextUtils.isEmpty(note.remark)) {
                continue;
            }
            boolean exist = false;
            for (int i = 0; items != null && i < items.size(); i++) {
                IdeaItem item = items.get(i);
                if (userName.equals(item.userName) && note.unique != null && note.unique.equals(item.uniqueId)) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                IdeaItem item = new IdeaItem();
                item.uniqueId = note.unique;
                item.userName = userName;
                item.remark = note.remark;
                item.summary = note.summary;
                item.createTime = note.style;
                newIdeas.add(item);
            }
        }
        return newIdeas;
    }

    @Override
    public int getLocalPrivateCount(int chapterId, Double max, Double min) {
        int count = 0;
        for (ScaleNote note : getLocalNotes(chapterId, max, min)) {
            if (note.isPrivate() && !TextUtils.isEmpty(note.remark)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean existsIdea(int chapterId, Double percent, String unique) {
        if (percentStore == null || unique == null) {
            return false;
        }
        for (ScaleNote note : percentStore.getNotes(chapterId)) {
            if (unique.equals(note.unique)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sum of the counts of every percent point of the chapter inside the range.
     */
    @Override
    public int getCountFromMap(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> data, int chapterId,
                               Double max, Double min) {
        if (data == null) return 0;
        ConcurrentHashMap<Double, Integer> counts = data.get(chapterId);
        if (counts == null) return 0;
        int total = 0;
        for (Double point : counts.keySet()) {
            if (inRange(point, max, min)) {
                Integer count = counts.get(point);
                total += count == null ? 0 : count;
            }
        }
        return total;
    }

    @Override
    public ArrayList<IdeaNote> toIdeaList(int chapterId, Double max, Double min) {
        ArrayList<IdeaNote> list = new ArrayList<IdeaNote>();
        for (ScaleNote note : getLocalNotes(chapterId, max, min)) {
            if (!TextUtils.isEmpty(note.remark)) {
                list.add(note);
            }
        }
        return list;
    }

    /**
     * The percent points of the range that have ideas, joined by commas.
     */
    @Override
    public String buildKey(int chapterId, Double max, Double min, int page, int size) {
        StringBuilder builder = new StringBuilder();
        for (Integer point : getPositions(chapterId, min == null ? 0 : min.floatValue(), max == null ? 1 : max.floatValue())) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(point);
        }
        return builder.toString();
    }

    /**
     * The percent points (0 to 100) of the chapter between y1 and y2 (fractions) where ideas are:
     * points with a count from the server, and the reader's own percent notes.
     */
    public List<Integer> getPositions(int chapterId, float y1, float y2) {
        TreeSet<Integer> points = new TreeSet<Integer>();
        Double max = (double) y2;
        Double min = (double) y1;
        ConcurrentHashMap<Double, Integer> counts = dataSet.getNoteCounts().get(chapterId);
        if (counts != null && isRemoteEnabled()) {
            for (Double point : counts.keySet()) {
                Integer count = counts.get(point);
                if (count != null && count > 0 && inRange(point, max, min)) {
                    points.add(point.intValue());
                }
            }
        }
        for (ScaleNote note : getLocalNotes(chapterId, max, min)) {
            points.add((int) note.getGroupId());
        }
        return new ArrayList<Integer>(points);
    }

    /**
     * Reads the reader's percent notes again and tells the listener that the chapter changed.
     */
    public void refresh(int chapterId, IdeaManager.PositionListener listener) {
        if (percentStore != null) {
            percentStore.reset();
        }
        if (listener != null) {
            ArrayList<Integer> chapters = new ArrayList<Integer>();
            chapters.add(chapterId);
            listener.onPositionsLoaded(true, chapters);
        }
    }

    public void cancelLoad() {
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
    }

    @Override
    public void clear() {
        super.clear();
        cancelLoad();
    }

    @Override
    public String getListUrl() {
        return URL.URL_IDEA_LIST_PERCENT;
    }

    @Override
    public String getSuffix() {
        return "&isPercent=1";
    }

    @Override
    public String getCountUrl() {
        return URL.URL_IDEA_NUM_PERCENT;
    }

    /**
     * Loads one page of the ideas of a range; page 1 also replaces the stored ideas and counts of
     * the range's top point.
     */
    @Override
    public void fetchIdeas(final int chapterId, final Double max, final Double min, final int page, final int size,
                           String uuids, final IdeaManager.IdeaListListener listener) {
        if (this.book == null || book.mBookID == 0) {
            if (listener != null) {
                listener.onIdeasLoaded(true, null, page, 0, true);
            }
            return;
        }
        cancelLoad();
        final Double point = (double) Math.round(to(max));
        loader = new ChapterIdeaLoader(book.mBookID, chapterId, point);
        loader.setCallback(new LoadCallback<LevelItems>() {
            @Override
            public Response2<LevelItems> process(Response2<LevelItems> rsp) {
                ArrayList<IdeaItem> newIdeas = filterNewIdeas(chapterId, max, min, rsp.data.getItems());
                if (page == 1 && newIdeas != null) {
                    rsp.data.addItems(newIdeas);
                }
                IdeaDatabase.getInstance().resetDatabase(false);
                if (page == 1) {
                    IdeaTable.getInstance().deleteIdeas(book.mBookID, isPercent, chapterId, point);
                }
                IdeaTable.getInstance().insert(toDbRows(chapterId, point, rsp.data.getItems()));
                return rsp;
            }

            @Override
            public void onSuccess(Response2<LevelItems> rsp) {
                if (page == 1 || cachedIdeas == null) {
                    cachedIdeas = new ArrayList<IdeaItem>(rsp.data.getItems());
                } else {
                    cachedIdeas.addAll(rsp.data.getItems());
                }
                boolean isLast = page * size >= rsp.data.getLevel();
                if (isLast) {
                    HashMap<Double, ArrayList<IdeaItem>> group = new HashMap<Double, ArrayList<IdeaItem>>();
                    group.put(point, cachedIdeas);
                    dataSet.replaceCounts(chapterId, group, rsp.data.getLevel());
                }
                if (listener != null) {
                    listener.onIdeasLoaded(true, buildResult(chapterId, max, min, rsp.data.getItems()), page,
                            rsp.data.getLevel(), isLast);
                }
                loader = null;
            }

            @Override
            public void onHttpEvent(HttpRequest request, int event, Object obj) {
            }

            @Override
            public void onFailure(int errCode, String errMsg) {
                if (listener != null) {
                    listener.onIdeasLoaded(false, null, page, 0, false);
                }
                loader = null;
            }
        });
        StringBuffer data = new StringBuffer();
        data.append("bookId=" + book.mBookID);
        data.append("&usr=" + Account.getInstance().getUserName());
        data.append("&chapterId=" + chapterId);
        data.append("&size=" + size);
        data.append("&value=" + buildKey(chapterId, max, min, page, size));
        data.append("&page=" + page);
        if (page == 1) {
            data.append("&uuids=" + uuids);
        }
        data.append(getSuffix());
        try {
            loader.postBytesForString(URL.appendURLParam(getListUrl()), data.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
