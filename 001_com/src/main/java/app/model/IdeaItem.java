package app.model;

import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An idea other readers shared on a paragraph or a percent of a chapter, as the idea list API
 * returns it. bookId, chapterId, percent and isPercent are not in the JSON; the loader that read
 * the item sets them from the request.
 */
public class IdeaItem extends BaseIdea {

    public String id;
    public String userName;
    public String nickName;
    public String avatar;
    public String remark;
    public String summary;
    public String uniqueId;
    public int floor;
    public long createTime;

    public int bookId;
    public int chapterId;
    public double percent;
    public boolean isPercent;

    /** The JSON the item was read from, kept so the item can be stored and read back whole. */
    public String json;

    /**
     * Text that is not a JSON object gives an empty item.
     */
    public static IdeaItem fromJson(String str) {
        IdeaItem item = new IdeaItem();
        try {
            JSONObject json = new JSONObject(str);
            item.json = str;
            item.id = json.optString("id", "");
            item.topic_id = json.optString("topic_id", "");
            item.circle_id = json.optString("circle_id", "");
            item.userName = json.optString("userName", "");
            item.nickName = json.optString("nickName", "");
            item.avatar = json.optString("avatar", "");
            item.remark = json.optString("content", "");
            item.summary = json.optString("summary", "");
            item.uniqueId = json.optString("uniqueId", "");
            item.floor = json.optInt("floor", 0);
            item.createTime = json.optLong("createTime", 0);
            item.likeNum = json.optInt("likeNum", 0);
            item.commentNum = json.optInt("commentNum", 0);
            item.liked = json.optBoolean("liked", false);
            item.is_vip = json.optBoolean("is_vip", false);
            item.isAuthor = json.optBoolean("isAuthor", false);
            item.level = json.optInt("level", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * The JSON to store: the text the item came from, or, for an item made here (a local note not
     * yet on the server), its own fields in the same keys.
     */
    public String toJson() {
        if (!TextUtils.isEmpty(json)) {
            return json;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
            object.put("topic_id", topic_id);
            object.put("circle_id", circle_id);
            object.put("userName", userName);
            object.put("nickName", nickName);
            object.put("avatar", avatar);
            object.put("content", remark);
            object.put("summary", summary);
            object.put("uniqueId", uniqueId);
            object.put("floor", floor);
            object.put("createTime", createTime);
            object.put("likeNum", likeNum);
            object.put("commentNum", commentNum);
            object.put("liked", liked);
            object.put("is_vip", is_vip);
            object.put("isAuthor", isAuthor);
            object.put("level", level);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    @Override
    public String getUserId() {
        return userName;
    }

    @Override
    public String getUserAvatarUrl() {
        return avatar;
    }

    /**
     * Items of the idea list are shared ideas.
     */
    @Override
    public boolean isPrivate() {
        return false;
    }

    @Override
    public String getNickName() {
        return TextUtils.isEmpty(nickName) ? userName : nickName;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getRemark() {
        return remark;
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public String getUnique() {
        return uniqueId;
    }

    @Override
    public int getFloor() {
        return floor;
    }

    @Override
    public long getIdeaTime() {
        return createTime;
    }

    /**
     * A shared idea always has text, so it is a note (2), as BookHighLight counts them.
     */
    @Override
    public int getIdeaType() {
        return 2;
    }

    @Override
    public Spanned getRemarkFormat() {
        return remark == null ? null : Html.fromHtml(remark);
    }

    @Override
    public String getUserIcon() {
        return avatar;
    }

    @Override
    public double getGroupId() {
        return percent;
    }

    @Override
    public boolean isOrthersIdea() {
        return userName == null || !userName.equals(Account.getInstance().getUserName());
    }

    @Override
    public boolean isPercent() {
        return isPercent;
    }
}
