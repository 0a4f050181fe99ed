/*
 * Indexes the book's highlights that carry an idea in two levels, chapter id to paragraph id to
 * IdeaBucket. The index is filled from the database on construction and kept current by add,
 * update and remove calls. Lookups by position go straight through both maps, while lookups and
 * removals by id scan every bucket. A cleared index holds a null map, so each method checks for
 * null first and addHighLight rebuilds it on demand.
 */
package app.model;

import android.annotation.SuppressLint;

import app.reader.ReadCoverHelper;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.HashMap;

/**
 * 本地笔记缓存
 */

public class HighLightIndex {
    public BookItem book;
    /**
     * The outer key is the idea's chapter id and the inner key its paragraph id; the level
     * arguments below are that chapter id.
     */
    public HashMap<Integer, HashMap<Double, IdeaBucket>> highLightMap;

    public HighLightIndex(BookItem book) {
        this.book = book;
        load();
    }

    private boolean hasIdea(BookHighLight highLight) {
        // Highlights without an idea, or whose idea chapter is 0, are never indexed.
        return highLight != null && highLight.mIdea != null && highLight.mIdea.chapterId != 0;
    }

    @SuppressLint("UseSparseArrays")
    public void addHighLight(BookHighLight highLight) {
        if (!hasIdea(highLight)) return;
        // Drops any earlier copy with the same id from every bucket first, so a highlight whose
        // idea moved to another paragraph is not held twice.
        removeById(highLight.id);

        // The map is null after clear(), and possibly after load().
        if (highLightMap == null) {
            highLightMap = new HashMap<Integer, HashMap<Double, IdeaBucket>>();
        }

        HashMap<Double, IdeaBucket> comCounts = highLightMap.get(highLight.mIdea.chapterId);
        if (comCounts == null) {
            comCounts = new HashMap<Double, IdeaBucket>();
            highLightMap.put(highLight.mIdea.chapterId, comCounts);
        }

        IdeaBucket bucket = comCounts.get(highLight.mIdea.paragraphId);
        if (bucket == null) {
            bucket = new IdeaBucket();
            comCounts.put(highLight.mIdea.paragraphId, bucket);
        }

        bucket.add(highLight);
    }

    public void clear() {
        highLightMap = null;
    }

    public void removeById(long id) {
        if (highLightMap == null) return;
        for (HashMap<Double, IdeaBucket> map : highLightMap.values()) {
            if (map == null) continue;
            for (IdeaBucket bucket : map.values()) {
                if (bucket == null) continue;
                bucket.removeById(id);
            }
        }
    }

    /**
     * Only touches a bucket that already exists at the highlight's chapter and paragraph; unlike
     * addHighLight it never creates one and does not look elsewhere for a moved entry.
     */
    public void updateHighLight(BookHighLight highLight) {
        if (!hasIdea(highLight)) return;
        if (highLightMap == null) return;

        HashMap<Double, IdeaBucket> counts = highLightMap.get(highLight.mIdea.chapterId);
        if (counts == null) return;
        IdeaBucket bucket = counts.get(highLight.mIdea.paragraphId);
        if (bucket == null) return;
        bucket.update(highLight);
    }

    public BookHighLight findHighLight(int level, Double bucketIdx, String IdeaId) {
        if (highLightMap == null) return null;
        HashMap<Double, IdeaBucket> comCounts = highLightMap.get(level);
        if (comCounts == null) return null;
        IdeaBucket bucket = comCounts.get(bucketIdx);
        if (bucket == null) return null;

        return bucket.findHighLight(book, IdeaId);
    }

    /**
     * Linear scan over all buckets, returning the first match in map iteration order.
     */
    public BookHighLight findById(long id) {
        if (highLightMap == null) return null;

        for (HashMap<Double, IdeaBucket> map : highLightMap.values()) {
            if (map == null) continue;
            for (IdeaBucket bucket : map.values()) {
                if (bucket == null) continue;
                BookHighLight highLight =  bucket.findById(id);
                if (highLight != null) return highLight;
            }
        }

        return null;
    }


    public IdeaBucket getBucket(int level, double bucketIdx) {
        if (highLightMap == null) return null;
        HashMap<Double, IdeaBucket> comCounts = highLightMap.get(level);
        if (comCounts == null) return null;
        // A null Double passed in throws when it is unboxed for the call.
        IdeaBucket bucket = comCounts.get(bucketIdx);
        return bucket;
    }

    /**
     * Replaces the whole map with the database result keyed by the id ReadCoverHelper resolves
     * from the book's two ids; it runs from the constructor, so book must be non-null there.
     */
    public void load() {
        highLightMap = DBAdapter.getInstance().queryHighLightMap(
                ReadCoverHelper.resolveId(book.mBookID, book.mID));
    }
}
