/*
 * Models one bookshelf entry. Under fastjson only bName, bType, bId, author, readTime and the
 * nested books list are written; every other field and getter carries serialize = false. The
 * getters for uuid and the two pinyin strings fill an empty field on first call and cache it.
 * Entries with bookKind 2 are special: equals and hashCode use groupId alone, while regular
 * entries use uuid, bookType and cacheId. isPlayable, isPurchasable and isUnread read bookType,
 * chapterIndex, progressRatio and mediaUrl, and treat an empty or unparsable ratio as no progress.
 */
package app.bookshelf;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;
import com.torbedor.iReader.reject.VersionCode;

import java.util.ArrayList;
import java.util.UUID;

/** 书架项模型 */
public class BookShelfItem {

    /**
     * Together with uuid and bookType, this decides the equality and hash of a regular entry.
     */
    @JSONField(serialize = false)
    public long cacheId;

    /**
     * Input to getNamePinyin and getSearchPinyin; both cache their result, so after a rename,
     * clear namePinyin and searchPinyin to "" or the old pinyin keeps being returned.
     */
    @JSONField(name = "bName")
    public String bookName = "";

    @JSONField(serialize = false)
    public String nameKey = "";

    /**
     * Read directly by equals and hashCode, so an entry compared before getUuid runs is compared
     * with its current value, and null and "" count as different.
     */
    @JSONField(serialize = false)
    public String uuid = "";

    @JSONField(serialize = false)
    public BookState2 weixinSource;

    @JSONField(serialize = false)
    public boolean isSelected = false;

    @JSONField(name = "bType")
    public int bookType; // 书籍类型: epub 5  voice 26  album 27 ...

    @JSONField(serialize = false)
    public int status;

    @JSONField(name = "bId")
    public int bookId; // 作品在线ID

    @JSONField(serialize = false)
    public boolean isOnline;

    @JSONField(serialize = false)
    public byte flag;

    @JSONField(name = "author")
    public String author = "";

    @JSONField(serialize = false)
    public String authorKey = "";

    @JSONField(serialize = false)
    public String namePinyin = "";  // 拼音，按需生成

    @JSONField(serialize = false)
    public String searchPinyin = ""; // 搜索用拼音，按需生成

    @JSONField(serialize = false)
    public int position = 0;

    @JSONField(serialize = false)
    public String mediaUrl = "";

    /**
     * Parsed as a float by the progress predicates; empty or unparsable text counts as 0, and null
     * has to be screened with TextUtils.isEmpty before parsing because Float.parseFloat throws
     * NullPointerException for it.
     */
    @JSONField(serialize = false)
    public String progressRatio = "";

    @JSONField(serialize = false)
    public boolean isLocked;

    @JSONField(serialize = false)
    public String note;

    @JSONField(serialize = false)
    public String encoding;

    @JSONField(serialize = false)
    public int paragraphCount;

    @JSONField(serialize = false)
    public int wordCount;

    @JSONField(serialize = false)
    public int fontSize;

    @JSONField(serialize = false)
    public long cacheMaxSize = 100000000;

    @JSONField(serialize = false)
    public long cacheMinSize = 100000000;

    @JSONField(serialize = false)
    public boolean isPinned;

    @JSONField(serialize = false)
    public boolean isSynced;

    @JSONField(serialize = false)
    public String syncKey;

    @JSONField(name = "readTime")
    public String readTime; // 最近阅读时间

    @JSONField(serialize = false)
    public int readCount;

    @JSONField(serialize = false)
    public String coverPath;

    @JSONField(serialize = false)
    public String filePath;

    @JSONField(serialize = false)
    public String bookPath;

    @JSONField(serialize = false)
    public int pageSize;

    @JSONField(serialize = false)
    public String coverUrl;

    @JSONField(serialize = false)
    public String introduction;

    @JSONField(serialize = false)
    public String publisher;

    @JSONField(serialize = false)
    public int bookSource;

    @JSONField(serialize = false)
    public String tag;

    @JSONField(serialize = false)
    public int chapterCount;

    @JSONField(serialize = false)
    public int downloadedChapters;

    /**
     * isPlayable treats a value above 0 or exactly -1 as progress; isPurchasable requires exactly
     * 0.
     */
    @JSONField(serialize = false)
    public int chapterIndex;

    @JSONField(serialize = false)
    public String lastChapter;

    @JSONField(serialize = false)
    public String lastChapterId;

    @JSONField(serialize = false)
    public long lastOpenTime;

    @JSONField(serialize = false)
    public int downloadState;

    @JSONField(serialize = false)
    public boolean isFavorite;

    @JSONField(serialize = false)
    public int version;

    @JSONField(serialize = false)
    public String md5;

    @JSONField(serialize = false)
    public String fileType;

    @JSONField(serialize = false)
    public String sourceId;

    @JSONField(serialize = false)
    public boolean isUpdated;

    @JSONField(serialize = false)
    public int sortOrder;

    /**
     * Sole key of equals and hashCode when isSpecial is true.
     */
    @JSONField(serialize = false)
    public int groupId;

    /**
     * The value 2 makes isSpecial true, which also makes isLocal false whatever bookId holds.
     */
    @JSONField(serialize = false)
    public int bookKind;

    @JSONField(name = "books")
    public ArrayList<BookShelfItem> childBooks;

    @JSONField(serialize = false)
    public boolean isDeleted;

    @JSONField(serialize = false)
    public int syncFlag; // 1 once the item is written to the synced shelf table

    @JSONField(serialize = false)
    public int updatedChapterCount; // chapter total after the latest update, 0 when unknown

    public BookShelfItem() {
    }

    /**
     * Assigns each listed field of other to this entry; object references such as childBooks and
     * weixinSource are shared, not cloned, so editing the list through either entry affects both.
     * other must not be null. A field added to the class keeps its current value here until a line
     * is added for it.
     */
    public void copyFrom(BookShelfItem other) {
        this.cacheId          = other.cacheId;
        this.bookName         = other.bookName;
        this.nameKey          = other.nameKey;
        this.uuid             = other.uuid;
        this.weixinSource     = other.weixinSource;
        this.isSelected       = other.isSelected;
        this.bookType         = other.bookType;
        this.status           = other.status;
        this.bookId           = other.bookId;
        this.isOnline         = other.isOnline;
        this.flag             = other.flag;
        this.author           = other.author;
        this.authorKey        = other.authorKey;
        this.namePinyin       = other.namePinyin;
        this.searchPinyin     = other.searchPinyin;
        this.position         = other.position;
        this.mediaUrl         = other.mediaUrl;
        this.progressRatio    = other.progressRatio;
        this.note             = other.note;
        this.paragraphCount   = other.paragraphCount;
        this.wordCount        = other.wordCount;
        this.fontSize         = other.fontSize;
        this.encoding         = other.encoding;
        this.pageSize         = other.pageSize;
        this.cacheMaxSize     = other.cacheMaxSize;
        this.cacheMinSize     = other.cacheMinSize;
        this.isPinned         = other.isPinned;
        this.isSynced         = other.isSynced;
        this.syncKey          = other.syncKey;
        this.readTime         = other.readTime;
        this.readCount        = other.readCount;
        this.coverPath        = other.coverPath;
        this.filePath         = other.filePath;
        this.bookPath         = other.bookPath;
        this.coverUrl         = other.coverUrl;
        this.introduction     = other.introduction;
        this.publisher        = other.publisher;
        this.bookSource       = other.bookSource;
        this.tag              = other.tag;
        this.isLocked         = other.isLocked;
        this.downloadState    = other.downloadState;
        this.isFavorite       = other.isFavorite;
        this.chapterCount     = other.chapterCount;
        this.downloadedChapters = other.downloadedChapters;
        this.chapterIndex     = other.chapterIndex;
        this.lastChapter      = other.lastChapter;
        this.lastChapterId    = other.lastChapterId;
        this.lastOpenTime     = other.lastOpenTime;
        this.version          = other.version;
        this.md5              = other.md5;
        this.fileType         = other.fileType;
        this.sourceId         = other.sourceId;
        this.isUpdated        = other.isUpdated;
        this.sortOrder        = other.sortOrder;
        this.groupId          = other.groupId;
        this.bookKind         = other.bookKind;
        this.childBooks       = other.childBooks;
        this.isDeleted        = other.isDeleted;
        this.syncFlag         = other.syncFlag;
        this.updatedChapterCount = other.updatedChapterCount;
    }

    // 获取UUID，为空时生成
    @JSONField(serialize = false)
    public String getUuid() {
        // TextUtils.isEmpty is true for both null and "", so either gets a random UUID and later
        // calls return that value; equals and hashCode depend on uuid, so their results change
        // when this first assigns one.
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
        }
        return uuid;
    }

    // 获取排序拼音
    @JSONField(serialize = false)
    public String getNamePinyin() {
        if (TextUtils.isEmpty(namePinyin)) {
            // Computed once from bookName; the cached value is returned until the field is set
            // back to empty.
            namePinyin = core.getPinYinStr(bookName);
        }
        return namePinyin;
    }

    // 获取搜索用拼音
    @JSONField(serialize = false)
    public String getSearchPinyin() {
        if (TextUtils.isEmpty(searchPinyin)) {
            searchPinyin = SearchLocalBookUtil.getPinYin(bookName);
        }
        return searchPinyin;
    }

    /**
     * True when a readable book (serialized epub type or local) has progress, or when a voice or
     * album entry has a mediaUrl. Example: serialized epub, chapterIndex 0, progressRatio "0.35"
     * gives parseRatio 0.35 > 0, so true; the same entry with "abc" parses to 0 and returns false.
     */
    @JSONField(serialize = false)
    @VersionCode(11700)
    public boolean isPlayable() {
        // 电子书已有阅读进度
        if ((bookType == CONSTANT.BOOKTYPE_SERIALIZED_EPUB || isLocal())) {
            if (chapterIndex > 0 || chapterIndex == -1 || (!TextUtils.isEmpty(progressRatio) && parseRatio(progressRatio) > 0)) {
                return true;
            }
        }

        // 有声书
        if ((bookType == CONSTANT.BOOKTYPE_VOICE || bookType == CONSTANT.BOOKTYPE_ALBUM)
                && !TextUtils.isEmpty(mediaUrl)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;

        // The getClass comparison means a subclass instance never equals a BookShelfItem.
        if (BookShelfItem.class != obj.getClass()) return false;

        BookShelfItem other = (BookShelfItem) obj;
        // A special entry never equals a regular one, even when other fields match.
        if (other.isSpecial() != this.isSpecial()) return false;

        if (this.isSpecial()) {
            return this.groupId == other.groupId;
        } else {
            // Null-safe uuid check: two null uuids match, while null and "" do not.
            if (uuid == null) {
                if (other.uuid != null) return false;
            } else if (!uuid.equals(other.uuid)) return false;

            if (bookType != other.bookType || cacheId != other.cacheId) return false;
            return true;
        }
    }

    @JSONField(serialize = false)
    @VersionCode(10700)
    public boolean isSpecial() {
        return 2 == bookKind;
    }

    /**
     * A special entry is never local, even when its bookId is 0.
     */
    @JSONField(serialize = false)
    @VersionCode(11500)
    public boolean isLocal() {
        // bookId 为 0 视为本地书
        return !isSpecial() && bookId == 0;
    }

    // 电子书（非听书、专辑）
    @JSONField(serialize = false)
    public boolean isReadType() {
        // Any type other than voice or album counts, including unknown codes.
        return bookType != CONSTANT.BOOKTYPE_VOICE && bookType != CONSTANT.BOOKTYPE_ALBUM;
    }

    // 未读：没有阅读进度
    @JSONField(serialize = false)
    public boolean isUnread() {
        // Examples: null or "" gives true, "0" and "-0.5" give true, "abc" fails to parse and
        // gives true, "0.01" gives false.
        if (TextUtils.isEmpty(progressRatio)) {
            return true;
        }
        try {
            return Float.parseFloat(progressRatio) <= 0f;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * Unparsable text maps to 0 instead of throwing, so the predicates that call it only need to
     * rule out empty strings first.
     */
    private static float parseRatio(String ratio) {
        try {
            return Float.parseFloat(ratio);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * True for a readable serialized or local book with chapterIndex 0 and a ratio that is empty
     * or parses to exactly 0, or for a voice or album entry without mediaUrl. It is not the exact
     * negation of isPlayable: chapterIndex -2 with no ratio makes both false.
     */
    @JSONField(serialize = false)
    @VersionCode(11700)
    public boolean isPurchasable() {
        if ((bookType == CONSTANT.BOOKTYPE_SERIALIZED_EPUB || isLocal()) && chapterIndex == 0
                && (TextUtils.isEmpty(progressRatio) || parseRatio(progressRatio) == 0)) {
            return true;
        }

        if ((bookType == CONSTANT.BOOKTYPE_VOICE || bookType == CONSTANT.BOOKTYPE_ALBUM)
                && TextUtils.isEmpty(mediaUrl)) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals: special entries hash by groupId, so equal objects share a hash.
        if (isSpecial()) return groupId;
        final int prime = 31;
        int result = 1;
        // Standard 31-multiplier combination of uuid, bookType and cacheId, the same three fields
        // that equals compares.
        result = prime * result + ((uuid == null) ? 0 : uuid.hashCode()); // uuid
        result = prime * result + bookType;
        // Folds the high and low 32 bits of cacheId together; for example cacheId 1L << 32 gives 1
        // ^ 0 = 1.
        result = prime * result + (int) (cacheId ^ (cacheId >>> 32));
        return result;
    }
}
