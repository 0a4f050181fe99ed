/*
 * Fastjson binding for paging data that keeps hasNext, totalRecord, pageSize and lastId as ints.
 */
package app.message.model;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * <p>
 * Description: (分页信息)
 */
public class PageMeta {
    /**
     * 是否有下一页
     */
    @JSONField(name = "hasNext")
    public int hasNext;
    /**
     * 总记录条数
     */
    @JSONField(name = "totalRecord")
    public int totalRecord;
    /**
     * 每页的大小
     */
    @JSONField(name = "pageSize")
    public int pageSize;
    /**
     * 最后一个记录的ID
     */
    @JSONField(name = "lastId")
    public int lastId;

    /**
     * Any non-zero hasNext counts as true, e.g. 1 or 2; only 0 means there is no next page.
     */
    public boolean isHasNext() {
        return hasNext != 0;
    }
}
