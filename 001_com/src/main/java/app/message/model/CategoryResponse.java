/*
 * Fastjson binding that pairs a list of NavItem navigation entries with a data list of BookSummary
 * items.
 */
package app.message.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class CategoryResponse {
    /**
     * nav key
     */
    @JSONField(name = "navList")
    public List<NavItem> navList;

    /**
     * data list
     */
    @JSONField(name = "data")
    public List<BookSummary> data;
}
