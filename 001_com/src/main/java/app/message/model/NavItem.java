/*
 * Serializable fastjson binding for one navigation entry: its title, key, url and whether it is
 * active.
 */
package app.message.model;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class NavItem implements Serializable {
    @JSONField(name = "title")
    public String title;

    @JSONField(name = "key")
    public String key;

    @JSONField(name = "active")
    public boolean active;

    @JSONField(name = "url")
    public String url;
}
