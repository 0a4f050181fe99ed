package com.torbedor.iReader.message.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One page of a message tab: the rows as maps (keys id, title, content, icon, url, source,
 * is_read, publish_time, type, desc, banner_url) and the paging state of that page.
 */
public class MessageData {

    public List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
    public PageState pageInfo = new PageState();

    public List<Map<String, Object>> getList() {
        return list;
    }

    public PageState getPageInfo() {
        return pageInfo;
    }

    /**
     * hasMore is the server's has_next flag (0 = last page); lastId is the id the next page starts
     * after.
     */
    public static class PageState {
        public int hasMore;
        public int lastId;
        public int pageSize;
        public int totalRecord;

        public int getHasMore() {
            return hasMore;
        }

        public int getLastId() {
            return lastId;
        }

        public int getPageSize() {
            return pageSize;
        }

        public int getTotalRecord() {
            return totalRecord;
        }
    }
}
