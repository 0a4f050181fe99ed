/*
 * The book name and type serialize to JSON under their JSONField names, while pinyin, pinyinIndex,
 * bookId and newChapterCount are excluded from serialization. getPinyin derives pinyin from the
 * name when it is empty and caches the result.
 */
package app.jump;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.bookshelf.search.SearchLocalBookUtil;

public class BookEntry {
    /**
     * 书籍名
     */
    @JSONField(name = "name")
    public String name;
    /**
     * 书籍类型
     */
    @JSONField(name = "type")
    public int type;

    /**
     * 书籍名拼音
     */
    @JSONField(serialize = false)
    public String pinyin;

    @JSONField(serialize = false)
    public int pinyinIndex;

    @JSONField(serialize = false)
    public int bookId;

    @JSONField(serialize = false)
    public int newChapterCount;

    public String getPinyin() {
        if (TextUtils.isEmpty(pinyin)) {
            pinyin = SearchLocalBookUtil.getPinYin(name);
        }
        return pinyin;
    }
}
