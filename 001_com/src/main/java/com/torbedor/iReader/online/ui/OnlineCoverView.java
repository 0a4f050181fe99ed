/*
 * Hosts a web page under an optional title bar and reports title-bar taps to one ActionListener.
 * The stacking order is set by initViews: a second web view at the bottom, then a vertical
 * container holding the toolbar (when present) above the main web view, then a full-size hidden
 * layer on top. The main web view reports events back to this view, and a title change becomes the
 * toolbar title. Share and rule menu items, custom buttons and the trends view all sit on the
 * toolbar, and labelMap maps each action code to its label or callback string. A divider is placed
 * under the toolbar in onLayout and painted over the children in dispatchDraw.
 */
package com.torbedor.iReader.online.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.Toolbar;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.NestedScrollWebView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;

import java.util.ArrayList;
import java.util.List;

import app.playback2.AudioPlayEntryUtils;

import app.util.StringUtil;

/** 增加标题，当加载出来的页面包含title的时候，使用这个标题 */
public class OnlineCoverView extends FrameLayout implements OnWebViewEventListener {

    /**
     * The view that loadUrl, the progress bar, the cache mode and the URL processor act on; it is
     * built as a NestedScrollWebView, so that type is a ProgressWebView.
     */
    public ProgressWebView progressWebView;
    /**
     * Added before the container, so it is drawn beneath it.
     */
    public NestedScrollWebView nestedWebView;

    /**
     * Stays null when built without a toolbar; public methods check hasToolbar before touching it.
     */
    public ZYToolbar toolbar;

    /**
     * Created only together with the toolbar; its bounds come from onLayout.
     */
    public Drawable dividerDrawable;
    public int dividerHeight;

    public MenuItem shareMenuItem, ruleMenuItem;
    public PlayTrendsView trendsView;

    /**
     * Keys are action codes. Values are share/rule labels after setMenuLabels, or button callbacks
     * from TAG_BASE upward after setCustomButtons; each of those calls replaces the map.
     */
    public SparseArray<String> labelMap;
    /**
     * Created on the first non-empty setCustomButtons call, then reused and emptied by
     * clearMenuButtons.
     */
    public LinearLayout menuButtonsLayout;

    /**
     * 标题和内容之间是否需要分割线，默认为true
     **/
    public boolean showDivider = true;
    public LinearLayout container;
    /**
     * Full size and last child, so it covers everything else once made visible; it starts GONE.
     */
    public FrameLayout hiddenLayout;
    public boolean hasToolbar;
    public Context context;

    /**
     * Custom buttons are numbered 1000, 1001, ... so their codes cannot clash with the fixed
     * actions 1 to 3.
     */
    public static final int TAG_BASE = 1000;

    public static final int ACTION_BACK = 1;
    public static final int ACTION_SHARE = 2;
    public static final int ACTION_RULE = 3;

    public static final int EVENT_TITLE_CHANGED = 4;

    @VersionCode(10300)
    public String getLabel(int action) {
        if (!hasToolbar) {
            return "";
        }

        return labelMap != null ? labelMap.get(action) : "";
    }

    public interface ActionListener {
        /**
         * action is an ACTION_ constant, -1 for an unrecognised menu item, or a custom button
         * code; this class always passes a null result.
         */
        public void onAction(OnlineCoverView view, int action, Object result);
    }

    public ActionListener listener;

    public OnlineCoverView(Context context, boolean hasToolbar) {
        super(context);
        this.context = context;
        initViews(hasToolbar, true);
    }

    public OnlineCoverView(Context context, boolean hasToolbar, boolean useCache) {
        super(context);
        this.context = context;
        initViews(hasToolbar, useCache);
    }

    public OnlineCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews(true, true);
    }

    public OnlineCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews(true, true);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (toolbar != null && toolbar.getVisibility() == View.VISIBLE && showDivider && dividerDrawable != null) {
            dividerDrawable.draw(canvas);
        }
    }

    public PlayTrendsView getTrendsView() {
        return trendsView;
    }

    public ProgressWebView getProgressWebView() {
        return progressWebView;
    }

    public NestedScrollWebView getNestedWebView() {
        return nestedWebView;
    }

    public ZYToolbar getToolbar() {
        return toolbar;
    }

    public void initViews(boolean hasToolbar, boolean useCache) {
        //设置背景
        nestedWebView = new NestedScrollWebView(context, useCache);
        nestedWebView.setBackgroundColor(Color.WHITE);
        LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        nestedWebView.setLayoutParams(lp1);
        addView(nestedWebView);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);

        // The container must exist first, because initToolbar inserts the toolbar into it.
        initToolbar(hasToolbar);

        progressWebView = new NestedScrollWebView(context, useCache);
        progressWebView.setBackgroundColor(Color.WHITE);
        // Routes this web view's events, such as title changes, to onWebViewEvent.
        progressWebView.setWebListener(this);
        LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        progressWebView.setLayoutParams(lp2);
        container.addView(progressWebView);

        // Added after nestedWebView and before hiddenLayout, which fixes the drawing order.
        addView(container);

        LayoutParams lp3 = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);

        hiddenLayout = new FrameLayout(context);
        hiddenLayout.setVisibility(View.GONE);
        addView(hiddenLayout, lp3);

    }

    public void loadUrl(String url) {
        progressWebView.loadUrl(url);
    }

    private void initToolbar(boolean hasToolbar) {
        this.hasToolbar = hasToolbar;
        if (hasToolbar) {
            toolbar = new ZYToolbar(getContext());
            toolbar.setNavigationIcon(R.drawable.titlebar_navi_back_icon);
            toolbar.setBackgroundColor(getResources().getColor(R.color.common_bg));
            ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.general_titlebar_height));
            toolbar.setLayoutParams(lp1);

            //inflate the menu
            toolbar.inflateMenu(R.menu.menu_online);

            shareMenuItem = toolbar.getMenu().findItem(R.id.menu_online_share_id);
            ruleMenuItem = toolbar.getMenu().findItem(R.id.menu_online_rule_id);
            // Both stay hidden until setMenuLabels names their action keys.
            shareMenuItem.setVisible(false);
            ruleMenuItem.setVisible(false);

            Toolbar.OnMenuItemClickListener mMenuItemClickListener = new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (listener != null) {
                        // Any other menu item is reported as -1. Returning false leaves the click
                        // unconsumed.
                        int action = -1;
                        if (menuItem == shareMenuItem) {
                            action = ACTION_SHARE;
                        } else if (menuItem == ruleMenuItem) {
                            action = ACTION_RULE;
                        }
                        listener.onAction(OnlineCoverView.this, action, null);
                    }
                    return false;
                }
            };

            toolbar.setOnMenuItemClickListener(mMenuItemClickListener);

            trendsView = new PlayTrendsView(getContext());
            // No menu item is visible yet, so the trends view gets its right margin.
            addTrendsViewToToolbar(true);

            toolbar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAction(OnlineCoverView.this, ACTION_BACK, null);
                    }
                }
            });

            // Index 0 places the toolbar above the web view in the vertical container.
            container.addView(toolbar, 0);

            dividerDrawable = new ColorDrawable(getResources().getColor(R.color.common_divider));
            dividerHeight = ThemeManager.getInstance().getDimensionPixelSize(R.dimen.common_divider_height);

        }

    }

    public void updateNavigationIcon(int visible) {
        // Changes only the icon drawable's visibility flag; the navigation button itself stays in
        // place.
        if (toolbar.getNavigationIcon() != null) {
            toolbar.getNavigationIcon().setVisible(visible == View.VISIBLE, true);
        }
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (toolbar != null && dividerDrawable != null) {
            // The toolbar starts at the top of this view, so its height is the divider's top edge.
            // For example, a 48px toolbar with a 1px divider height gives a full-width strip from
            // y=48 to y=49.
            dividerDrawable.setBounds(0, toolbar.getMeasuredHeight(), getMeasuredWidth(),
                    toolbar.getMeasuredHeight() + dividerHeight);
        }

    }

    @Override
    public void onWebViewEvent(CustomWebView view, int event, Object result) {
        // The result is cast to String. Empty titles, and titles containing the given domain text,
        // leave the current toolbar title unchanged.
        if (event == OnlineCoverView.EVENT_TITLE_CHANGED) {
            String title = (String) result;
            if (toolbar != null && !TextUtils.isEmpty(title) && !title.contains("bookstore.example")) {
                toolbar.setTitle(title);
            }
        }
    }

    public void setLoadUrlProcesser(ProgressWebView.ICustomLoadUrlProcesser loadUrlProcesser) {
        progressWebView.setLoadUrlProcesser(loadUrlProcesser);
    }

    /**
     * 显示或隐藏WebView进度条
     *
     * @param shouldShow
     *            true 显示进度条，false 隐藏进度条
     */
    public void setShouldShowProgressBar(boolean shouldShow) {
        progressWebView.setShouldShowProgressBar(shouldShow);
    }

    /**
     * 设置标题和副标题
     */
    @VersionCode(10700)
    public void setTitles(String title, String subtitle) {
        if (!hasToolbar) {
            return;
        }

        if (toolbar != null && hasToolbar) {
            toolbar.setTitleAndSubTitle(title, subtitle);
        }
    }

    public void setDividerVisible(boolean showDivider) {
        this.showDivider = showDivider;
        // Redraws so that dispatchDraw applies the new flag.
        invalidate();
    }

    @VersionCode(10300)
    public void setToolbarColors(@ColorInt int bgColor, @ColorInt int iconColor) {
        if (!hasToolbar) return;
        // Has no effect on views built without a toolbar.
        toolbar.setBackgroundColor(bgColor);
        toolbar.setColorFilter(iconColor);
    }

    /**
     * 设置菜单标签
     *
     * @param labels
     *            key值为不同的列，目前支持2列：分享和规则
     */
    @VersionCode(10300)
    public void setMenuLabels(SparseArray<String> labels) {
        if (!hasToolbar) {
            return;
        }
        // Removes any custom buttons, and the share/rule items are then shown again only if their
        // keys are present.
        clearMenuButtons();
        labelMap = labels;
        List<Integer> keys = new ArrayList<>();
        // A null or empty map leaves the key list empty, so both items end up hidden.
        if(labelMap != null && labelMap.size() > 0) {
            for(int i = 0, size = labelMap.size(); i < size; i++) {
                keys.add(labelMap.keyAt(i));
            }
        }
        shareMenuItem.setVisible(keys.contains(OnlineCoverView.ACTION_SHARE));
        ruleMenuItem.setVisible(keys.contains(OnlineCoverView.ACTION_RULE));
        boolean allExhibit = shareMenuItem.isVisible() || ruleMenuItem.isVisible();
        // The trends view keeps its right margin only when neither menu item is shown. For
        // example, {2:"Share"} shows share, hides rule and re-adds the trends view without a
        // margin.
        addTrendsViewToToolbar(!allExhibit);
    }

    /**
     * 添加自定义按钮，会清除默认按钮，上一次调用setMenuLabels设置的按钮，trendsView不会被清除
     *
     * @param menuInfos
     */
    @VersionCode(10600)
    public void setCustomButtons(List<JavascriptAction.TitlebarRightItem> menuInfos) {
        if (!hasToolbar) {
            return;
        }
        clearMenuButtons();
        // Old share/rule labels are dropped, so getLabel only sees the codes of the buttons added
        // below.
        labelMap = null;
        if (menuInfos != null && menuInfos.size()>=1) {
            if (menuButtonsLayout == null) {
                menuButtonsLayout = new LinearLayout(context);
            }
            // The counter advances only when a button is actually added. For example, items [image
            // with empty URL, text "A"] give "A" the code 1000.
            int TAG = TAG_BASE;
            int px8 = Util.dipToPixel(8);
            int px40 = Util.dipToPixel(40);

            // 自定义添加按钮
            for (JavascriptAction.TitlebarRightItem menuInfo : menuInfos) {
                View view = null;
                LinearLayout.LayoutParams lp;
                // Type 0 is an image button loaded from imgUrl; any other type is a text button;
                // entries with no image URL or no text are skipped.
                if (menuInfo.type == 0) {
                    if (StringUtil.isEmpty(menuInfo.imgUrl)) {
                        continue;
                    }

                    ImageView imageView = new ImageView(context);
                    view = imageView;
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    PluginRely.loadImage(imageView, menuInfo.imgUrl, 0, 0, Bitmap.Config.RGB_565);
                    lp = new LinearLayout.LayoutParams(px40, px40);
                } else {
                    if (StringUtil.isEmpty(menuInfo.content)) {
                        continue;
                    }

                    TextView textView = new TextView(context);
                    textView.setText(menuInfo.content);
                    textView.setGravity(Gravity.CENTER);
                    textView.setTextColor(menuInfo.color);
                    lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                    // Style 1 is a rounded 12sp label with its own background and right margin;
                    // other styles are plain 14sp text with 8dp padding.
                    if(menuInfo.style == 1) {
                        int radius = PluginRely.getDimen(R.dimen.dp_12);
                        int vDp4 = PluginRely.getDimen(R.dimen.dp_4);
                        int hDp16 = PluginRely.getDimen(R.dimen.dp_16);
                        textView.setPadding(hDp16, vDp4, hDp16, vDp4);
                        textView.setTextSize(12);

                        try {
                            // Color.parseColor throws on an unparsable or missing string; the
                            // catch keeps the button without a background.
                            int bgColor = Color.parseColor(menuInfo.bgColor);
                            Drawable background = Util.getShapeRoundBg(0, 0, radius, bgColor);
                            textView.setBackgroundDrawable(background);
                        } catch (RuntimeException e) {
                            // An unusable colour leaves the button without a background.
                        }
                        lp.rightMargin = px8;
                    } else {
                        textView.setTextSize(14);

                        textView.setPadding(px8,px8,px8,px8);
                    }

                    view = textView;
                }

                view.setLayoutParams(lp);
                view.setTag(TAG);
                // A final copy is needed because the click handler captures it while TAG keeps
                // increasing.
                final int action = TAG;
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onAction(OnlineCoverView.this, action, null);
                    }
                });

                menuButtonsLayout.addView(view);

                if (labelMap == null) {
                    labelMap = new SparseArray<String>();
                }
                // Stores the callback under the button's code, then moves on to the next code.
                labelMap.put(TAG++, menuInfo.callback);
            }

            Toolbar.LayoutParams lp = new Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.rightMargin= px8;
            lp.gravity = Gravity.RIGHT;

            // The layout is attached only once and stays attached across calls; later calls just
            // refill it.
            if (menuButtonsLayout != null && menuButtonsLayout.getParent() == null) {
                toolbar.addCustomView(menuButtonsLayout, lp);
            }
            // Detaches and re-adds the trends view, without a margin next to the buttons.
            addTrendsViewToToolbar(false);
        } else {
            // A null or empty list leaves no buttons, so the trends view keeps its margin.
            addTrendsViewToToolbar(true);
        }
    }

    @VersionCode(10600)
    private void clearMenuButtons() {
        if (menuButtonsLayout != null) {
            menuButtonsLayout.removeAllViews();
        }
        // Custom buttons and the share/rule items never show together, because every rebuild first
        // hides both items.
        shareMenuItem.setVisible(false);
        ruleMenuItem.setVisible(false);
    }

    @VersionCode(10600)
    private void addTrendsViewToToolbar(boolean addMarginEnd) {
        if (trendsView == null) {
            return;
        }

        // 清除原来父亲控件
        if (trendsView.getParent() != null) {
            ((ViewGroup) trendsView.getParent()).removeView(trendsView);
        }

        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.RIGHT;
        if (addMarginEnd) {
            layoutParams.rightMargin = CONSTANT.DP_8;
        }
        toolbar.addCustomView(trendsView,layoutParams);

        if (AudioPlayEntryUtils.isPlaying()) {
            trendsView.startAnim();
        }
    }

    /**
     * 设置cache 模式
     */
    public void setCacheMode(int cacheMode) {
        // Applies only to the main web view, not to nestedWebView.
        progressWebView.setCacheMode(cacheMode);
    }
}
