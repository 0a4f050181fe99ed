/*
 * Fastjson binding for one summary entry in a list. The annotations map JSON keys to fields, so
 * bookId comes from id and publishTime is read from the key publichTime.
 */
package app.message.model;

import com.alibaba.fastjson.annotation.JSONField;

public class BookSummary {
    /**
     * 消息ID
     */
    @JSONField(name = "id")
    public int bookId;
    /**
     * 消息的正标题
     */
    @JSONField(name = "title")
    public String title;
    /**
     * 消息的副标题
     */
    @JSONField(name = "content")
    public String content;
    /**
     * 消息发布日期
     */
    @JSONField(name = "publichTime")
    public String publishTime;
    /**
     * 是否读过
     */
    @JSONField(name = "isRead")
    public boolean isRead;
    /**
     * 对应的URL
     */
    @JSONField(name = "url")
    public String url;
}
