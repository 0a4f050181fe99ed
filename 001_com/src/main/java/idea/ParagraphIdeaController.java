/*
 * Serves paragraph ideas, the non-percent kind, for one book by filling the hooks of
 * BaseIdeaController from three sources: the HighLightIndex for local highlights, IdeaTable for
 * cached server items, and ChapterIdeaLoader for remote pages. fetchIdeas keeps at most one load
 * in the loader field, cancelling any earlier one. Its process step merges local shared notes that
 * the server list lacks into page 1 and rewrites the database rows. onSuccess accumulates pages in
 * cachedIdeas and calls dataSet.replaceCounts once the last page arrives. setHighlightStore must
 * be called before lookups.
 */
package idea;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;

import app.model.HighLightIndex;
import app.model.IdeaBucket;
import app.model.IdeaItem;
import app.model.IdeaNote;
import app.model.LevelItems;
import app.model.NoteIdea;
import app.dallavo.IdeaDatabase;
import app.dallavo.IdeaTable;
import net.jalvovia.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class ParagraphIdeaController extends BaseIdeaController<BookHighLight> {
	
	public HighLightIndex highlightStore;
	public ArrayList<IdeaItem> cachedIdeas;
	public ChapterIdeaLoader loader;
	
	public ParagraphIdeaController(BookItem book, TreeSet<String> ids) {
		super(book, ids);
		this.isPercent = false;
	}
	
	/**
	 * When the highlight carries an mIdea, its paragraphId replaces the given percent, and null
	 * (not an empty list) is returned if that bucket does not hold the highlight.
	 */
	@Override
	public ArrayList<IdeaItem> getIdeasFromDb(int chapterId, Double paragraphPercent, BookHighLight highLight) {
		if (highLight != null) {
			NoteIdea noteIdea = highLight.mIdea;
			if (noteIdea != null) {
				paragraphPercent = noteIdea.paragraphId;
				if (!hasLight(chapterId, paragraphPercent, highLight)) {
					return null;
				}
			}
		}
		return IdeaTable.getInstance().queryIdeas(book.mBookID, chapterId, paragraphPercent);
	}

	/**
	 * percent must not be null, since it is unboxed; an unset store or a missing bucket gives 0.
	 */
	@Override
	public int getCount(int chapterId, Double percent, BookHighLight highLight) {
		// 该段落的评论数
		IdeaBucket bucket = (highlightStore == null) ? null : highlightStore.getBucket(chapterId, percent.doubleValue());
		// 该段落评论数
		return (bucket == null) ? 0 : bucket.getCount();
	}
	

	/**
	 * Returns null when no store is set, the user name is empty, or no bucket exists. Otherwise it
	 * lists the bucket's shared notes with a remark that have no item with the same user name and
	 * unique id in items. For example, a shared note A absent from items gives one item holding
	 * only uniqueId A, while a private note is never listed.
	 */
	@Override
	public ArrayList<IdeaItem> filterNewIdeas(int chapterId, Double percent, BookHighLight highLight, ArrayList<IdeaItem> items) {
		String userName = Account.getInstance().getUserName();
		if ((highlightStore == null) || TextUtils.isEmpty(userName)) {
			return null;
		}
		IdeaBucket bucket = highlightStore.getBucket(chapterId, percent);
		if (bucket == null) {
			return null;
		}
		Collection<BookHighLight> notes = bucket.getLights().values();
		ArrayList<IdeaItem> newIdeas = new ArrayList<IdeaItem>();
		Iterator<BookHighLight> iterator = notes.iterator();
		while (iterator.hasNext()) {
			BookHighLight note = iterator.next();
			// 本地创建的未用户共享笔记
			if (note.isPrivate() || TextUtils.isEmpty(note.remark)) {
				continue;
			}
			boolean exist = false;
			for (int i = 0; items != null && i < items.size(); i++) {
				IdeaItem item = items.get(i);
				if (item.userName.equals(userName) && item.uniqueId.equals(note.unique)) {
					// 远端已存在
					exist = true;
					break;
				}
			}
			if (!exist) {
				IdeaItem item = new IdeaItem();
				item.uniqueId = note.unique;
				newIdeas.add(item);
			}
		}
		return newIdeas;
	}

	/**
	 * With the switch off or book id 0, only the local count is used; with no highlight, only the
	 * remote count. Otherwise a highlight held in the bucket gives max(local, remote − private +
	 * local): remote 5, private 1, local 2 gives max(2, 6) = 6. A highlight that the bucket does
	 * not hold gives the local count.
	 */
	@Override
	public int getTotalCount(int chapterId, Double percent, BookHighLight highLight) {
		if ((!SPHelper.getInstance().isIdeaSwitchOn())
			|| (this.book.mBookID == 0)) {
			return getCount(chapterId, percent, highLight);
		}
		if (highLight == null) {
			return getRemoteCount(chapterId, percent, highLight);
		}
		int remoteCount = getRemoteCount(chapterId, percent, highLight); // 远端段落评论数
		int localCount = getCount(chapterId, percent, highLight); // 本地段落评论数

		IdeaBucket bucket = (highlightStore == null) ? null : highlightStore.getBucket(chapterId, percent);
		boolean contains = hasLight(chapterId, percent, highLight);
		if (contains) {
			// bucket is non-null here because hasLight returned true.
			return Math.max(localCount, remoteCount - bucket.getPrivateCount() + localCount);
		}
		return localCount;
	}

	// 1 when the highlight is a private note with a remark, else 0
	@Override
	public int getLocalPrivateCount(int chapterId, Double percent, BookHighLight highLight) {
		return (highLight != null && !TextUtils.isEmpty(highLight.remark) && highLight.isPrivate()) ? 1 : 0;
	}

	@Override
	public boolean existsIdea(int chapterId, Double percent, String unique) {
		return highlightStore.findHighLight(chapterId, percent, unique) != null;
	}

	private boolean hasLight(int chapterId, Double percent, BookHighLight highLight) {
		IdeaBucket bucket = null;
		if (highlightStore != null) {
			bucket = highlightStore.getBucket(chapterId, percent);
		}
		return (bucket != null) && (bucket.containsLight(highLight));
	}

	/**
	 * Keys are matched by exact double equality, so percent must equal the value parsed from the
	 * summary. For example, {3={0.25=4}} with chapter 3 and 0.25 gives 4, and any missing level
	 * gives 0.
	 */
	@Override
	public int getCountFromMap(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> data, int chapterId, Double percent, BookHighLight highLight) {
		if (data == null) return 0;
		ConcurrentHashMap<Double, Integer> bucketCounts = data.get(chapterId);
		Integer count = (bucketCounts == null) ? null : bucketCounts.get(percent.doubleValue());
		return (count == null) ? 0 : count.intValue();
	}
	
	/**
	 * Null without a highlight, otherwise a one-element list.
	 */
	@Override
	public ArrayList<IdeaNote> toIdeaList(int chapterId, Double percent, BookHighLight highLight) {
		ArrayList<IdeaNote> ideaList = null;
		if (highLight != null) {
			ideaList = new ArrayList<IdeaNote>();
			ideaList.add(highLight);
		}
		return ideaList;
	}
	
	/**
	 * new BigDecimal(double) prints the exact binary value: 0.5 gives "0.5", but 0.1 gives
	 * 0.1000000000000000055511151231257827021181583404541015625. This string is sent as the
	 * request's value.
	 */
	@Override
	public String buildKey(int chapterId, Double percent, BookHighLight highLight, int page, int size) {
		BigDecimal bigDecimal = new BigDecimal(percent.doubleValue());
		return String.valueOf(bigDecimal);
	}


	public void setHighlightStore(HighLightIndex highlightStore) {
		this.highlightStore = highlightStore;
	}
	
	/**
	 * Nulling the field lets the next fetchIdeas start clean; onSuccess and onFailure also null it
	 * when a load ends.
	 */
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
		return URL.URL_IDEA_LIST_PARAGRAPH_V720;
	}

	@Override
	public String getSuffix() {
		return null;
	}

	@Override
	public String getCountUrl() {
		return URL.URL_IDEA_NUM_PARAGRAPH;
	}

	@Override
	public void fetchIdeas(final int chapterId, final Double percent, final BookHighLight highLight, final int page, final int size, String uuids, final IdeaManager.IdeaListListener listener) {
		if (this.book == null || book.mBookID == 0) {
			// 无效书籍
			if (listener != null) {
				listener.onIdeasLoaded(true, null, page, 0, true);
			}
			return;
		} 
		// A newer request replaces any load still running.
		cancelLoad();

		loader = new ChapterIdeaLoader(book.mBookID, chapterId, percent);
		loader.setCallback(new LoadCallback<LevelItems>() {
			@Override
			public Response2<LevelItems> process(Response2<LevelItems> rsp) {
				// Local shared notes that the server list does not hold yet are appended to page 1,
				// so they are stored and shown along with the remote items.
				ArrayList<IdeaItem> newIdeas = filterNewIdeas(chapterId, percent, highLight, rsp.data.getItems());
				if (page == 1 && ((rsp.data.getItems() == null) || (newIdeas != null))) {
					rsp.data.addItems(newIdeas);
				}
				IdeaDatabase.getInstance().resetDatabase(false);
				// Page 1 deletes the cached rows for this chapter and percent before inserting, so
				// a refetch replaces the cache; later pages only add rows.
				if (page == 1) {
					IdeaTable.getInstance().deleteIdeas(book.mBookID, isPercent, chapterId, percent);
				}
				IdeaTable.getInstance().insert(toDbRows(chapterId, percent, rsp.data.getItems()));
				return rsp;
			}
			
			@Override
			public void onSuccess(Response2<LevelItems> rsp) {
				// Page 1 replaces cachedIdeas and later pages append, so cachedIdeas holds every
				// page fetched since the last page 1.
				if (page == 1) {
					cachedIdeas = rsp.data.getItems();
				} else {
					if (cachedIdeas == null) {
						cachedIdeas = new ArrayList<IdeaItem>();
					}
					cachedIdeas.addAll(rsp.data.getItems());
				}
				HashMap<Double, ArrayList<IdeaItem>> group = new HashMap<Double, ArrayList<IdeaItem>>();
				group.put(percent, cachedIdeas);
				// Counts are replaced only once page*size reaches the total. With size 20 and
				// total 45, pages 1 and 2 do not do this, while page 3 (60 ≥ 45) does, using all
				// accumulated items.
				if (page * size >= rsp.data.getLevel()) {
					dataSet.replaceCounts(chapterId, group, rsp.data.getLevel());
				}
				boolean isLast = (page * size >= rsp.data.getLevel());
				if (listener != null) {
					// The listener gets only this page's items, not the accumulated list.
					listener.onIdeasLoaded(true, buildResult(chapterId, percent, highLight, rsp.data.getItems()), page, rsp.data.getLevel(), isLast);
				}
				loader = null;
			}
			
			@Override
			public void onHttpEvent(HttpRequest request, int event, Object obj) {}
			
			@Override
			public void onFailure(int errCode, String errMsg) {
				if (listener != null) {
					listener.onIdeasLoaded(false, null, page, 0, false);
				}
				loader = null;
			}
		});
		String value = buildKey(chapterId, percent, highLight, page, size);
		StringBuffer data = new StringBuffer();
		data.append("bookId=" + book.mBookID);
		data.append("&usr=" + Account.getInstance().getUserName());
		data.append("&chapterId=" + chapterId);
		data.append("&size=" + size);
		data.append("&value=" + value);
		data.append("&page=" + page);
		if (page == 1) {
			data.append("&uuids=" + uuids);
		}
		String url = this.getListUrl();
		try {
			loader.postBytesForString(URL.appendURLParam(url), data.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
}
