package idea;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.dallavo.IdeaStatTable;
import app.dallavo.IdeaTable;
import app.model.IdeaDataSet;
import app.model.IdeaItem;
import app.model.IdeaSummary;

/**
 * Brings a controller's idea counts up to date with the server: the counts last stored for the
 * chapter are shown at once, then the count API is asked (one chapter, or the whole book for
 * ALL_CHAPTERS). The answer is merged into the data set, stored for the next time, and, when asked
 * to, the listener hears which chapters changed.
 */
public class IdeaSyncer {

    public static final int ALL_CHAPTERS = -1;

    /**
     * Set to 1 when a book has opened (stateReady) and while its syncs may run (stateActive);
     * release turns stateActive off.
     */
    public static int stateReady;
    public static int stateActive;

    public BookItem book;
    public Map<String, IdeaSummaryParser> loaders = new ConcurrentHashMap<String, IdeaSummaryParser>();
    public volatile IdeaManager.PositionListener listener;

    public IdeaSyncer(BookItem book) {
        this.book = book;
    }

    private static String key(boolean isPercent, int chapterId) {
        return (isPercent ? "p" : "g") + chapterId;
    }

    /**
     * @param notify whether the listener hears of this sync's result
     */
    public void sync(final IdeaDataSet dataSet, final int chapterId, final boolean isPercent,
                     IdeaManager.PositionListener listener, final boolean notify) {
        if (stateReady != 1 || stateActive != 1 || book == null || book.mBookID == 0
                || !SPHelper.getInstance().isIdeaSwitchOn()) {
            return;
        }
        if (listener != null) {
            this.listener = listener;
        }
        final int bookId = book.mBookID;
        if (chapterId != ALL_CHAPTERS && !dataSet.hasNoteCounts(chapterId)) {
            ConcurrentHashMap<Double, Integer> stored = IdeaStatTable.getInstance().queryCounts(bookId, isPercent, chapterId);
            if (stored != null) {
                ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> counts =
                        new ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>>();
                counts.put(chapterId, stored);
                dataSet.addNoteCounts(counts);
            }
        }

        final String key = key(isPercent, chapterId);
        IdeaSummaryParser old = loaders.remove(key);
        if (old != null) {
            old.cancel();
        }
        final IdeaSummaryParser loader = new IdeaSummaryParser(book, isPercent);
        loader.setCallback(new RequestCallback<IdeaSummary>() {
            @Override
            public Response2<IdeaSummary> onResponse(Response2<IdeaSummary> response) {
                IdeaSummary summary = response.data;
                for (Map.Entry<Integer, ConcurrentHashMap<Double, Integer>> entry : summary.getNoteCounts().entrySet()) {
                    IdeaStatTable.getInstance().saveCounts(bookId, isPercent, entry.getKey(), entry.getValue());
                }
                storeParagraphIdeas(bookId, isPercent, summary.getItems());
                return response;
            }

            @Override
            public void onSuccess(IdeaSummary summary) {
                if (loaders.get(key) != loader) {
                    return;
                }
                loaders.remove(key);
                // merge replaces the counts of every chapter the server answered for.
                dataSet.merge(summary);
                if (!isPercent) {
                    dataSet.setItems(summary.getItems());
                }
                notifyListener(notify, true, new ArrayList<Integer>(summary.getIds()));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (loaders.get(key) != loader) {
                    return;
                }
                loaders.remove(key);
                notifyListener(notify, false, new ArrayList<Integer>());
            }
        });
        loaders.put(key, loader);
        StringBuilder url = new StringBuilder(isPercent ? URL.URL_IDEA_NUM_PERCENT : URL.URL_IDEA_NUM_PARAGRAPH);
        url.append("?bookId=").append(bookId);
        url.append("&usr=").append(Account.getInstance().getUserName());
        if (chapterId != ALL_CHAPTERS) {
            url.append("&chapterId=").append(chapterId);
        }
        loader.fetch(URL.appendURLParam(url.toString()));
    }

    private void notifyListener(boolean notify, boolean success, ArrayList<Integer> chapters) {
        IdeaManager.PositionListener current = listener;
        if (notify && current != null) {
            current.onPositionsLoaded(success, chapters);
        }
    }

    /**
     * The paragraph ideas that came with the counts replace the stored ideas of their paragraphs.
     */
    private static void storeParagraphIdeas(int bookId, boolean isPercent, ArrayList<IdeaItem> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        HashMap<String, Boolean> cleared = new HashMap<String, Boolean>();
        for (IdeaItem item : items) {
            String position = item.chapterId + "_" + item.percent;
            if (!cleared.containsKey(position)) {
                IdeaTable.getInstance().deleteIdeas(bookId, isPercent, item.chapterId, item.percent);
                cleared.put(position, true);
            }
        }
        IdeaTable.getInstance().insert(items);
    }

    /**
     * The book is closing: no new sync starts and no listener is told any more. Running requests
     * of the chapter being read and of the whole book finish so their counts are stored; the rest
     * are cancelled.
     */
    public void release(int currChapterId) {
        stateActive = 0;
        listener = null;
        Iterator<Map.Entry<String, IdeaSummaryParser>> iterator = loaders.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, IdeaSummaryParser> entry = iterator.next();
            String key = entry.getKey();
            if (key.equals(key(true, currChapterId)) || key.equals(key(false, currChapterId))
                    || key.equals(key(true, ALL_CHAPTERS)) || key.equals(key(false, ALL_CHAPTERS))) {
                continue;
            }
            entry.getValue().cancel();
            iterator.remove();
        }
    }
}
