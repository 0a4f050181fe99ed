/*
 * Holds one book record from a book list response as public fields with getters and setters.
 * BookParser.parseBookPage fills it from each element of the body's list array, and takes desc and
 * bannerUrl from the nested ext object only when that object is present.
 */
package app.message.model;

/**
 * <p>
 * Description: (消息详细数据表示)
 */
public class BookDetail {
    /**
     * 书籍ID
     */
    public int id;
    /**
     * title
     */
    public String title;
    /**
     * Has no getter or setter; the parser assigns it directly from the item's type key, and gives
     * an empty string when the key is absent.
     */
    public String type;
    /**
     * 内容
     */
    public String content;
    /**
     * 对应的分类图标
     */
    public String icon;
    /**
     * 跳转的URL
     */
    public String url;
    /**
     * 来源
     */
    public String source;
    /**
     * 发布时间
     */
    public String publishTime;
    /**
     * 读状态
     */
    public int readStatus;
    /**
     * 扩展字段 desc
     */
    public String desc;
    /**
     * 扩展字段 bannerUrl
     */
    public String bannerUrl;

    public static final String OFF_MORE_TAG = "off_more";

    /**
     * Empty rather than null when the parser saw an ext object without banner_url; stays null when
     * the item had no ext object at all.
     */
    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getContent() {
        return content;
    }

    public String getDesc() {
        return desc;
    }

    public String getIcon() {
        return icon;
    }

    public int getId() {
        return id;
    }

    /**
     * Copied from the item's is_read integer; the parser stores 0 when that key is missing.
     */
    public int getReadStatus() {
        return readStatus;
    }


    public String getPublishTime() {
        return publishTime;
    }

    public String getSource() {
        return source;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
