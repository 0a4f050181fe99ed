/*
 * Copies the fields of a parser chapter item into a subclass that adds an enabled flag and a list
 * of sub-chapters.
 */
package app.chapter;

import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;

import java.util.List;

public class EpubChapterCopy extends SerialEpubChapterItem
{

    public boolean       enabled;
    public List<SerialEpubChapterItem> subChapters;

    public EpubChapterCopy( SerialEpubChapterItem item){
        super(item.getName(), item.getChapIndex());
        this.mChapFiles = item.mChapFiles;
        this.mChapSizes = item.mChapSizes;
        this.mChapterIndex = item.getChapIndex();
        this.mChapWords = item.mChapWords;
        this.mDeleted = item.isDeleted();
        this.mEditVersion = item.getEditVersion();
        this.mId = item.getId();
        this.mLen = item.mLen;
        this.mLevel =  item.mLevel;
        this.mMissing = item.mMissing;
        this.mWordCount = item.mWordCount;
        this.mName = item.mName;

    }

    /**
     * Copies only the base chapter fields and passes the item's ID to the parent as the chapter
     * index; file, size and word lists are not copied.
     */
    public EpubChapterCopy( ChapterItem item){
        super(item.getName(), item.getId());
        this.mId = item.getId();
        this.mLen = item.mLen;
        this.mLevel =  item.mLevel;
        this.mMissing = item.mMissing;
        this.mWordCount = item.mWordCount;
        this.mName = item.mName;
    }

}
