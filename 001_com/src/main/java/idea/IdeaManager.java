/*
 * Fronts all idea data for one open book. The constructor builds the highlight index, percent
 * store, old-highlight cache, both controllers, the uploader and the syncer. Queries then go to a
 * controller or a store, while saves and removals adjust the controllers' data-set counts through
 * uploadIdea before passing the note to IdeaUploader. The two id sets are the same objects handed
 * to the controllers at construction. release nulls every field, after which getters that check
 * for null return empty results and the rest throw.
 */
package idea;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;

import app.model.BaseIdea;
import app.model.HighLightIndex;
import app.model.IdeaBucket;
import app.model.IdeaNote;
import app.model.OldHighLightCache;
import app.model.PercentIdeaStore;
import app.model.ScaleNote;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class IdeaManager {
	public static final String TAG = "IdeaManager";
	/**
	 * Unique ids of highlight notes, filled by restoreIdeas and addHighLight; this set object is
	 * passed to ParagraphIdeaController.
	 */
	public TreeSet<String> highlightIds = new TreeSet<String>();
	/**
	 * Unique ids of every restored note that is not a BookHighLight; this set object is passed to
	 * PercentIdeaController.
	 */
	public TreeSet<String> ideaIds = new TreeSet<String>();
	
	public BookItem book;
	public IdeaUploader ideaUploader;
	public PercentIdeaController percentManager;
	public ParagraphIdeaController paragraphManager;
	public HighLightIndex highlightStore;
	public OldHighLightCache highlightCache;
	public PercentIdeaStore percentStore;
	public IdeaSyncer syncer;

	public interface PositionListener {
		public void onPositionsLoaded(boolean success, ArrayList<Integer> positions);
	}
	
	/**
	 * As ParagraphIdeaController calls it: on success count is the server total and isLast is true
	 * once page*size reaches it; on failure ideas are null and count is 0.
	 */
	public interface IdeaListListener {
		public void onIdeasLoaded(boolean success, ArrayList<BaseIdea> ideas, int page, int count, boolean isLast);
	}
	
	public IdeaManager(BookItem book) {
		this.book = book;
		this.ideaUploader = new IdeaUploader(book);
		this.highlightStore = new HighLightIndex(book);
		this.percentStore = new PercentIdeaStore(book);
		this.highlightCache = new OldHighLightCache(book);
		// The percent controller gets ideaIds and the paragraph controller gets highlightIds. Each
		// store is attached right after its controller is built, before any lookup can reach it.
		this.percentManager = new PercentIdeaController(book, ideaIds);
		this.percentManager.setPercentStore(this.percentStore);
		this.paragraphManager = new ParagraphIdeaController(book, highlightIds);
		this.paragraphManager.setHighlightStore(this.highlightStore);
		this.syncer = new IdeaSyncer(this.book);
	}
	
	/**
	 * After release percentManager is null, so this returns an empty list rather than throwing.
	 */
	public List<Integer> getIdeaPositions(int chapterId, float y1, float y2) {
		if (percentManager == null) {
			return new ArrayList<Integer>();
		}
		return percentManager.getPositions(chapterId, y1, y2);
	}
	
	/**
	 * Refreshes the percent controller for the chapter, then syncs both the percent and the
	 * paragraph data sets with the same listener.
	 */
	public void refreshIdeas(int chapterId, final PositionListener listener) {
		percentManager.refresh(chapterId, listener);
		syncIdeas(chapterId, listener);
	}

	/**
	 * Empties both stores before the ids are regrouped. BookHighLight notes go to highlightIds and
	 * all others to ideaIds. Each shared note with a remark raises its chapter count (save=true).
	 */
	public void restoreIdeas(ArrayList<IdeaNote> ideas) {
		this.highlightStore.clear();
		this.percentStore.clear();
		for (int i = 0; i < ideas.size(); i++) {
			IdeaNote idea = ideas.get(i);
			if (idea instanceof BookHighLight) {
				this.highlightIds.add(idea.unique);
			} else {
				this.ideaIds.add(idea.unique);
			}
			// 本地笔记
			if ((!idea.isPrivate()) && (!TextUtils.isEmpty(idea.remark))) {
				uploadIdea(idea, true);
			}
		}
	}
	
	public ArrayList<BaseIdea> getParagraphIdeas(int chapterId, double paragraphPercent, BookHighLight highLight) {
		return paragraphManager.getIdeas(chapterId, paragraphPercent, highLight);
	}
	
	public int getParagraphIdeaCount(int chapterId, double paragraphPercent, BookHighLight highLight) {
		if (paragraphManager == null) {
			return 0;
		}
		return paragraphManager.getTotalCount(chapterId, paragraphPercent, highLight);
	}
	
	/**
	 * Reports the bucket's size, whereas hasIdeas tests its count; a missing bucket gives 0.
	 */
	public int getIdeaCount(int chapterId, double paragraphPercent) {
		IdeaBucket bucket = highlightStore.getBucket(chapterId, paragraphPercent);
		if (bucket == null) {
			return 0;
		}
		return bucket.getSize();
	}
	
	public String getIdeaContent(int chapterId, double paragraphPercent) {
		IdeaBucket bucket = highlightStore.getBucket(chapterId, paragraphPercent);
		if (bucket == null) {
			return null;
		}
		return bucket.getContent();
	}
	
	public ArrayList<BaseIdea> getPercentIdeas(int chapterId, double min, double max) {
		return percentManager.getIdeas(chapterId, max, min);
	}
	
	public int getPercentIdeaCount(int chapterId, double min, double max) {
		if (percentManager == null) {
			return 0;
		}
		return percentManager.getTotalCount(chapterId, max, min);
	}
	
	public void cancelLoading(boolean isPercent) {
		if (isPercent) {
			percentManager.cancelLoad();
		} else {
			paragraphManager.cancelLoad();
		}
	}
	
	public BookHighLight getCachedHighLight(long id) {
		if (highlightCache == null) {
			return null;
		}
		return highlightCache.removeHighLight(id);
	}
	
	/**
	 * Looks the bucket up by page id; true only if a bucket exists and its count is above zero,
	 * and false after release.
	 */
	public boolean hasIdeas(int chapterId, int pageId) {
		IdeaBucket bucket = null;
		if (highlightStore != null) {
			bucket = highlightStore.getBucket(chapterId, pageId);
		}
		return (bucket != null) && (bucket.getCount() > 0);
	}

	public void clearCache() {
		this.highlightStore.load();
		this.percentStore.reset();
		this.highlightCache.loadHighLights();
	}
	
	public BookHighLight getHighLight(long id) {
		return (highlightStore == null) ? null : highlightStore.findById(id);
	}
	
	/**
	 * Empty unique ids are kept out of highlightIds, while the store update happens regardless.
	 */
	public void addHighLight(BookHighLight highLight) {
		this.highlightStore.updateHighLight(highLight);
		if (!TextUtils.isEmpty(highLight.unique)) {
			this.highlightIds.add(highLight.unique);
		}
	}
	
	public void deleteHighLight(BookHighLight highLight) {
		this.removeHighLight(highLight);
	}
	/**
	 * The unique id is regenerated before the store call and the removal, so the id taken out of
	 * highlightIds is the regenerated one, not the one the caller set. A null highlight is
	 * ignored.
	 */
	public void removeHighLight(BookHighLight highLight) {
		if (highLight == null) return;
		highLight.unique = highLight.generateHighLightUniqueId();
		this.highlightStore.addHighLight(highLight);
		this.highlightIds.remove(highLight.unique);
	}
	
	public void addPercentIdea(ScaleNote percentIdea) {
		this.percentStore.add(percentIdea);
	}
	
	public void removePercentIdea(ScaleNote percentIdea) {
		this.percentStore.remove(percentIdea);
	}
	
	public void updatePercentIdea(ScaleNote percentIdea, int optType) {
		this.percentStore.update(percentIdea, optType);
	}
	
	/**
	 * Uses the isPrivate argument, not the note's own flag: a shared note with a remark has its
	 * chapter count updated with save=false before the remote removal is requested.
	 */
	public void uploadRemove(IdeaNote idea, boolean isPrivate, IdeaUploader.UploadCallback callback) {
		if (idea == null) return;
		LOG.I(TAG, "uploadDel " + idea.getRemark());
		if ((!isPrivate) && (!TextUtils.isEmpty(idea.remark))) {
			this.uploadIdea(idea, false);
		}
		this.ideaUploader.removeRemote(idea, callback);
	}
	
	/**
	 * Syncing all chapters must come first, while the syncer and both controllers still exist;
	 * clearing them and nulling the fields first would make these calls throw.
	 */
	public void release(int currChapterId) {
		syncIdeas(IdeaSyncer.ALL_CHAPTERS, null);
		syncer.release(currChapterId);
		percentManager.clear();
		paragraphManager.clear();
		book = null;
		ideaUploader = null;
		percentManager = null;
		paragraphManager = null;
		highlightStore = null;
		highlightCache = null;
		percentStore = null;
		highlightIds = null;
		ideaIds = null;
		syncer = null;
	}
	

	/**
	 * A note counts as shared only if neither the argument nor the note itself is private and it
	 * has a remark. A highlight is first removed locally, which regenerates its unique id, and is
	 * uploaded only when it carries an mIdea with a non-zero remoteId.
	 */
	public void saveIdea(IdeaNote idea, boolean isPrivate, IdeaUploader.UploadCallback callback) {
		if (idea == null) return;
		if (!isPrivate && !idea.isPrivate() && !TextUtils.isEmpty(idea.remark)) {
			this.uploadIdea(idea, true);
		}
		if (idea instanceof BookHighLight) {
			BookHighLight highLight = (BookHighLight)idea;
			// 先删除本地笔记
			this.removeHighLight(highLight);
			if ((null == highLight.mIdea) || highLight.mIdea.remoteId == 0) {
				return;
			}
		}
		this.ideaUploader.uploadIdea(idea, callback);
	}
	
	public void syncIdeas(int chapterId, final PositionListener listener) {
		syncer.sync(percentManager.getDataSet(), chapterId, true, listener, false);
		syncer.sync(paragraphManager.getDataSet(), chapterId, false, listener, true);
	}
	
	public void loadPercentIdeas(int chapterId, double min, double max, int page, int size, String uuids, IdeaListListener listener) {
		percentManager.fetchIdeas(chapterId, max, min, page, size, uuids, listener);
	}
	
	public void loadParagraphIdeas(int chapterId, double percent, BookHighLight light, int page, int size, String uuids, IdeaListListener listener) {
		paragraphManager.fetchIdeas(chapterId, percent, light, page, size, uuids, listener);
	}
	
	/**
	 * save is true from restoreIdeas and saveIdea and false from uploadRemove. Percent notes have
	 * their group id cast to int before the count update; paragraph notes pass it unchanged.
	 */
	public void uploadIdea(IdeaNote idea, boolean save) {
		if (idea == null) return;
		if (idea.isPercent()) {
			percentManager.getDataSet().updateCount(idea.getChapterId(), (int)idea.getGroupId(), save);
		} else {
			paragraphManager.getDataSet().updateCount(idea.getChapterId(), idea.getGroupId(), save);
		}
	}
}
