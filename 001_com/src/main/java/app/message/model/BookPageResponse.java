/*
 * Fastjson binding for a book list response: a data array of BookSummary items plus PageMeta
 * paging.
 */
package app.message.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class BookPageResponse {
    /**
     * 消息列表
     */
    @JSONField(name = "data")
    public List<BookSummary> data;
    /**
     * 分页信息
     */
    @JSONField(name = "page")
    public PageMeta page;
}
