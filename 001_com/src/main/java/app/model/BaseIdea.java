/*
 * Abstract model of an idea entry that subclasses fill in: identity, text, formatted remark,
 * position and author details come from abstract getters, while counters, flags and the circle and
 * topic ids sit in public fields that callers set directly and the two concrete getters simply
 * read.
 */
package app.model;

import android.text.Spanned;

public abstract class BaseIdea {
    /**
     * 用户id
     */
    public abstract String getUserId();

    public abstract String getUserAvatarUrl();

    public abstract boolean isPrivate();

    /**
     * 昵称
     */
    public abstract String getNickName();

    //id
    public abstract String getId();
    //内容
    public abstract String getRemark();
    //引文
    public abstract String getSummary();
    public abstract String getUnique();

    /**
     * Returns the public circle_id field, which is null until some caller assigns it.
     */
    public String getCycleId() {
        return circle_id;
    }

    //楼层
    public abstract int getFloor();
    public abstract long getIdeaTime();
    public abstract int getIdeaType();


    //格式化的评论
    public abstract Spanned getRemarkFormat();

    public int commentNum;
    public int likeNum;
    public boolean is_vip;
    public int level;
    //是否是作者
    public boolean isAuthor;
    public boolean liked;

    public String circle_id;
    public String topic_id;

    public abstract String getUserIcon();
    public abstract double getGroupId();

    public abstract boolean isOrthersIdea();

    public abstract boolean isPercent();

    public String getTopicId() {
        return topic_id;

    }
}
