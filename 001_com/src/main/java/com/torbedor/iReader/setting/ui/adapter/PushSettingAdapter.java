/*
 * Turns a server JSON settings object into a list of push rows and sends each toggle to the
 * server. The constructor collects optional read and operation switches, then a title and one row
 * per subscribed book; only if any of these exist does it prepend the calendar switch at index 1
 * and the master push row at index 0, the fixed positions that setCalendarSwitchOn and
 * updatePushEnabled depend on. Each item holds pushEnabled, the combined push state taken from
 * SettingHelper.getSwitchPush at construction, and switchOn, its own state; switch and book rows
 * appear checked only when both are true. The view holders bind an item and handle its clicks,
 * flipping switchOn only after the server reports success.
 */
package com.torbedor.iReader.setting.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.expose.ExposeInfo;
import com.torbedor.iReader.Platform.Collection.expose.IExposeInfoProvider;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.setting.model.SettingHelper;
import com.torbedor.iReader.setting.ui.view.SettingItemBookNews;
import com.torbedor.iReader.setting.ui.view.SettingItemView;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.netHelper.NetException;
import com.torbedor.net.netHelper.NetHelper;

import app.reader.util.ApiUrlBuilder;

import subject.SubjectPushUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushSettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /** 系统push开关 */
    public static final int TYPE_SYSTEM = 1;
    /** push开关(阅读、操作、日历任务提醒) */
    public static final int TYPE_SWITCH = 2;
    /** 订阅书籍上新 */
    public static final int TYPE_BOOK_NEWS = 3;
    /** 书籍模块标题 */
    public static final int TYPE_TITLE = 4;

    /** 阅读push的key */
    public static final String KEY_READ_ACTIVITY = "readActivity";
    /** 运营push的key */
    public static final String KEY_OPERATION_ACTIVITY = "operationActivity";
    /** 日历push的key */
    public static final String KEY_CALENDAR_FLAG = "calendarFlag";

    /**
     * Used to build every row view in onCreateViewHolder.
     */
    public Context context;

    /**
     * True only when the constructor produced at least one row, which also guarantees that index 0
     * is the master row and index 1 the calendar row.
     */
    public boolean pushSectionEnabled;
    /**
     * Stays null when the constructor gets null data; getItemCount then reports 0.
     */
    public List<PushSettingItem> items;

    /**
     * The meaning of key depends on the row: the JSON key sent to the server for switch rows, the
     * book id for book-news rows, and null for title and master rows; iconUrl is set only for book
     * rows.
     */
    public static class PushSettingItem {
        public int viewType;
        public String title;
        public String iconUrl;
        public String subtitle;
        public boolean switchOn;
        public boolean pushEnabled;
        public String key;

        public PushSettingItem(int viewType) {
            this(viewType, null, false, false, null);
        }

        public PushSettingItem(int viewType, String title, boolean switchOn, boolean pushEnabled, String key) {
            this(viewType, title, null, switchOn, pushEnabled, key);
        }

        public PushSettingItem(int viewType, String title, String iconUrl, boolean switchOn, boolean pushEnabled, String key) {
            this.viewType = viewType;
            this.title = title;
            this.iconUrl = iconUrl;
            this.switchOn = switchOn;
            this.pushEnabled = pushEnabled;
            this.key = key;
        }
    }

    public PushSettingAdapter(Context context, JSONObject data) {
        this.context = context;
        this.pushSectionEnabled = false;

        boolean pushEnable = SettingHelper.getSwitchPush();
        if (data != null) {
            items = new ArrayList<>();
            // 阅读push
            JSONObject readActivity = data.optJSONObject(KEY_READ_ACTIVITY);
            // A row appears only when isShow is true; status 1 means on, and any other or missing
            // value means off.
            if (readActivity != null && readActivity.optBoolean("isShow")) {
                PushSettingItem item = new PushSettingItem(TYPE_SWITCH,
                        APP.getString(R.string.push_setting_read), readActivity.optInt("status") == 1, pushEnable, KEY_READ_ACTIVITY);
                items.add(item);
            }
            // 运营push
            JSONObject operationActivity = data.optJSONObject(KEY_OPERATION_ACTIVITY);
            if (operationActivity != null && operationActivity.optBoolean("isShow")) {
                PushSettingItem item = new PushSettingItem(TYPE_SWITCH,
                        APP.getString(R.string.push_setting_operation), operationActivity.optInt("status") == 1, pushEnable, KEY_OPERATION_ACTIVITY);
                items.add(item);
            }
            // 书籍上新
            JSONObject bookNews = data.optJSONObject("bookNews");
            JSONArray bookNewsItems = bookNews != null ? bookNews.optJSONArray("items") : null;
            // A missing or empty items array adds nothing, not even the section title.
            if (bookNewsItems != null && bookNewsItems.length() > 0) {
                items.add(new PushSettingItem(TYPE_TITLE));
                for (int i = 0, length = bookNewsItems.length(); i < length; i++) {
                    JSONObject bookNewsItem = bookNewsItems.optJSONObject(i);
                    // Name becomes the title, portrait the icon, and the book id goes into key for
                    // later requests.
                    PushSettingItem item = new PushSettingItem(TYPE_BOOK_NEWS,
                            bookNewsItem.optString("name"), bookNewsItem.optString("portrait"),
                            bookNewsItem.optInt("status") == 1, pushEnable, bookNewsItem.optString("id"));
                    items.add(item);
                }
            }
        }

        // With null data or no visible rows the section stays disabled and no calendar or master
        // row is added. For example, data with only readActivity shown gives [master, calendar,
        // read].
        if (items != null && items.size() > 0) {
            pushSectionEnabled = true;

            // 日历任务提醒开关
            PushSettingItem calendarSwitchItem = new PushSettingItem(TYPE_SWITCH,
                    APP.getString(R.string.setting_message_notifacation_calendar), SettingHelper.getSwitchPushCalendar(), pushEnable, KEY_CALENDAR_FLAG);
            // Inserting the calendar row at 0 and then the master row at 0 leaves master at index
            // 0 and calendar at index 1.
            items.add(0, calendarSwitchItem);
            // push 总开关
            PushSettingItem pushSwitchItem = new PushSettingItem(TYPE_SYSTEM);
            pushSwitchItem.title = APP.getString(R.string.push_setting_system_title);
            pushSwitchItem.subtitle = APP.getString(R.string.push_setting_system_subtitle);
            pushSwitchItem.pushEnabled = pushEnable;
            // The master row's switchOn mirrors pushEnabled; its holder displays only a text
            // description, not a switch.
            pushSwitchItem.switchOn = pushEnable;
            items.add(0, pushSwitchItem);
        }
    }

    /**
     * 是否展示push模块
     */
    public boolean isPushSectionEnabled() {
        return pushSectionEnabled;
    }

    /**
     * 更新日历任务提醒开关
     */
    public void setCalendarSwitchOn(boolean calendarSwitchOn) {
        // Assumes index 1 is the calendar row; the equality check skips a redraw when the state
        // already matches.
        if (isPushSectionEnabled() && items != null && items.size() > 1 && items.get(1).switchOn != calendarSwitchOn) {
            items.get(1).switchOn = calendarSwitchOn;
            notifyItemChanged(1);
        }
    }

    /**
     * 更新 push 开关
     */
    public void updatePushEnabled(boolean enabled) {
        // The master row at index 0 stands for all rows, since the constructor gives every row the
        // same pushEnabled; every row is updated and the whole list redrawn because each row's
        // checked state depends on it.
        if (isPushSectionEnabled() && items != null && items.size() > 0 && items.get(0).pushEnabled != enabled) {
            for (PushSettingItem item : items) {
                item.pushEnabled = enabled;
            }

            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).viewType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Title rows use a plain BaseViewHolder, whose bind does nothing.
        if (holder instanceof BaseViewHolder) {
            ((BaseViewHolder) holder).bind(items.get(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_SYSTEM) {
            // push 总开关
            FrameLayout wrapper = new FrameLayout(context);
            SettingItemView settingItemView = new SettingItemView(context);
            settingItemView.setId(R.id.setting_push_system);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = lp.bottomMargin = CONSTANT.DP_8;
            wrapper.addView(settingItemView, lp);
            return new SystemPushViewHolder(wrapper, this);
        } else if (viewType == TYPE_BOOK_NEWS) {
            return new BookNewsViewHolder(new SettingItemBookNews(context));
        } else if (viewType == TYPE_TITLE) {
            FrameLayout wrapper = new FrameLayout(context);
            TextView tvTitle = new TextView(context);
            tvTitle.setText(APP.getString(R.string.push_setting_booknews_title));
            tvTitle.setBackgroundColor(Color.WHITE);
            tvTitle.setIncludeFontPadding(false);
            tvTitle.setPadding(CONSTANT.DP_20, CONSTANT.DP_12, 0, CONSTANT.DP_4);
            tvTitle.setTextColor(PluginRely.getColor(R.color.common_text_hint));
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, PluginRely.getDimen(R.dimen.dp_13));
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = CONSTANT.DP_8;
            wrapper.addView(tvTitle, lp);
            wrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new BaseViewHolder(wrapper);
        }

        // push开关
        return new SettingItemViewHolder(new SettingItemView(context));
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(PushSettingItem item) {
        }
    }

    public static class SystemPushViewHolder extends BaseViewHolder {
        public PushSettingAdapter adapter;
        public final SettingItemView switchView;

        public SystemPushViewHolder(View itemView, PushSettingAdapter adapter) {
            super(itemView);

            this.adapter = adapter;
            ViewGroup wrapper = (ViewGroup) itemView;
            switchView = (SettingItemView) wrapper.getChildAt(0);
            switchView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Only a true result refreshes the list; on false the user has been sent to
                    // system settings and the rows keep their old state here.
                    if (SettingHelper.clickSwitchPush()) {
                        if (SystemPushViewHolder.this.adapter != null) {
                            SystemPushViewHolder.this.adapter.updatePushEnabled(true);
                        }
                    }
                }
            });
        }

        @Override
        public void bind(PushSettingItem item) {
            switchView.setTitleAndSubtitle(item.title, item.subtitle);
            // The right-hand text shows pushEnabled, not switchOn.
            switchView.setRightDesc(SettingHelper.getSwitchPushDesc(item.pushEnabled));
        }
    }

    public static class SettingItemViewHolder extends BaseViewHolder {
        public final SettingItemView itemView;

        public SettingItemViewHolder(View itemView) {
            super(itemView);

            this.itemView = (SettingItemView) itemView;
        }

        @Override
        public void bind(final PushSettingItem item) {
            itemView.setTitle(item.title);
            itemView.setSwitchChecked(item.pushEnabled && item.switchOn);
            // The listener is set again on every bind so a recycled view always acts on the item
            // currently bound to it.
            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (Util.inQuickClick()) {
                        return;
                    }

                    // The calendar row skips the server request and asks SettingHelper for the
                    // opposite of its current state; switchOn is not changed here, and
                    // setCalendarSwitchOn is the way to update it.
                    if (TextUtils.equals(KEY_CALENDAR_FLAG, item.key)) {
                        SettingHelper.clickPushCalendar(item.pushEnabled, !item.switchOn);
                        return;
                    }

                    // All other switches are blocked while push is off, before any key or network
                    // check.
                    if (!item.pushEnabled) {
                        APP.showToast(APP.getString(R.string.tips_open_system_push));
                        return;
                    }

                    if (TextUtils.isEmpty(item.key)) {
                        APP.showToast(R.string.error_data);
                        return;
                    }

                    // The status report goes out only when turning a switch on.
                    if (!item.switchOn) {
                        SettingHelper.checkPushReport();
                    }

                    // 当前已开启则提交 0 关闭，否则提交 1 开启
                    final Map<String, String> signParams = ApiUrlBuilder.buildSignedParams(true);
                    // For example, a readActivity row that is on sends readActivity=0, and one
                    // that is off sends readActivity=1.
                    signParams.put(item.key, item.switchOn ? "0" : "1");

                    NetHelper.getInstance().setShowDialog(true, APP.getString(R.string.tip_submit));
                    NetHelper.getInstance().post(URL.URL_SET_SETTING_COMMON, signParams,
                            new NetHelper.RequestCallbackAdapter<Object>(APP.getString(R.string.tips_setting_fail)) {
                                @Override
                                public void onFailed(NetException e) {
                                    // When handleLogin reports the error as handled no toast is
                                    // shown; otherwise the adapter's default shows the failure
                                    // text.
                                    if (!NetHelper.handleLogin(e)) {
                                        super.onFailed(e);
                                    }
                                }

                                @Override
                                public void onSuccess(Object data, boolean isCache) {
                                    // The item and the view are updated directly, without
                                    // notifying the adapter, so only this row changes.
                                    item.switchOn = !item.switchOn;
                                    SettingItemViewHolder.this.itemView.setSwitchChecked(item.switchOn);
                                }
                            });
                }
            });
        }
    }

    public static class BookNewsViewHolder extends BaseViewHolder implements IExposeInfoProvider {
        public final SettingItemBookNews bookNewsView;

        public BookNewsViewHolder(View itemView) {
            super(itemView);

            this.bookNewsView = (SettingItemBookNews) itemView;
        }

        @Override
        public void bind(final PushSettingItem item) {
            // The book id is passed to the view as its key; the switch shows checked only when
            // push is enabled and the book is subscribed.
            bookNewsView.bind(item.iconUrl, item.key, item.title, item.pushEnabled && item.switchOn);
            bookNewsView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (Util.inQuickClick()) {
                        return;
                    }

                    if (!item.pushEnabled) {
                        APP.showToast(APP.getString(R.string.tips_open_system_push));
                        return;
                    }

                    // Requests the opposite of the current subscription; setPushBookNewsInner also
                    // sends a push status report when subscribing.
                    SettingHelper.setPushBookNewsInner(item.key, !item.switchOn, new NetHelper.RequestCallbackAdapter<Object>(APP.getString(R.string.tips_setting_fail)) {
                        @Override
                        public void onFailed(NetException e) {
                            if (!NetHelper.handleLogin(e)) {
                                super.onFailed(e);
                            }
                        }

                        @Override
                        public void onSuccess(Object data, boolean isCache) {
                            item.switchOn = !item.switchOn;
                            BookNewsViewHolder.this.bookNewsView.setSwitchChecked(item.switchOn);

                            // 订阅事件上报
                            SubjectPushUtil.reportTurnOffPush(item.key, item.title, item.switchOn);
                        }
                    });
                }
            });
        }

        @Override
        public ExposeInfo exposeInfo() {
            // Exposure data is read from the view's current state, so it reflects the latest
            // successful toggle.
            return SubjectPushUtil.buildPushStatusExpose(bookNewsView.getLink(), bookNewsView.getSummary(), bookNewsView.isSwitchOn());
        }
    }
}
