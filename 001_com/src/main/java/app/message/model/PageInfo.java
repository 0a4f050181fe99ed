/*
 * Paging values that BookParser reads from the page object: hasNext, endId, pageSize and
 * totalRecord, each kept as the raw int the response carried.
 */
package app.message.model;

/**
 * <p>
 * Description: (分页信息)
 */
public class PageInfo {
    /**
     * Raw int from has_next. This class has no boolean accessor, so callers must compare the value
     * themselves.
     */
    public int hasNext;
    public int endId;
    public int pageSize;
    public int totalRecord;

    public int getEndId() {
        return endId;
    }

    public int getHasNext() {
        return hasNext;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotalRecord() {
        return totalRecord;
    }

    public void setEndId(int endId) {
        this.endId = endId;
    }

    public void setHasNext(int hasNext) {
        this.hasNext = hasNext;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setTotalRecord(int totalRecord) {
        this.totalRecord = totalRecord;
    }
}
