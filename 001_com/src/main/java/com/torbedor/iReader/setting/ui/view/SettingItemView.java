/*
 * Builds a reusable settings row by inflating R.layout.setting_item into this RelativeLayout. The
 * left side shows a title and optional subtitle, or a view supplied by a subclass. The right side
 * shows a switch, a description plus arrow, or a view supplied by a subclass. Every constructor
 * funnels into initView, which calls the createLeftView and createRightView hooks before reading
 * XML attributes. Once a custom view takes a side, the setters for that side return without
 * changes. flashMask adds a full-size overlay on first use and fades it in and out to highlight
 * the row.
 */
package com.torbedor.iReader.setting.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.view.widget.SwitchView;

/**
 * 通用列表单元视图
 * 左侧内容
 * 1、默认标题+副标题
 * 2、自定义左侧视图
 * 右侧内容
 * 1、可以是开关
 * 2、可以是描述+箭头
 * 3、自定义右侧视图
 */
public class SettingItemView extends RelativeLayout {

    /**
     * Static accessor used by the animation listener in flashMask to reach the overlay, which is
     * null until flashMask first runs.
     */
    public static View getMaskView(SettingItemView settingItemView) {
        return settingItemView.maskView;
    }

    public View leftView;  // 左侧自定义视图

    public View rightView; // 右侧自定义视图
    public TextView titleView;
    public TextView subtitleView;
    public TextView rightDescView;
    public ImageView rightArrow;
    /**
     * Container holding rightDescView and rightArrow; it is shown or hidden as one unit, always
     * opposite to switchView.
     */
    public View rightArrowDescView;
    public SwitchView switchView;
    public View maskView;

    public SettingItemView(Context context) {
        this(context, null);
    }

    public SettingItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs, defStyleAttr, 0);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SettingItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Order matters: the layout is inflated first so the find calls succeed, then the hooks run,
     * then attributes are read, so XML titles and switch settings fall through the setters' checks
     * when a custom view took that side. Hook overrides run during construction, before a
     * subclass's own field initializers, so they must not rely on those fields.
     */
    private void initView(AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        setBackgroundResource(R.drawable.select_bg_listitem_line);
        LayoutInflater.from(getContext()).inflate(R.layout.setting_item, this, true);
        // Goes through the overridden setLayoutParams below, so the WRAP_CONTENT height is
        // replaced by the fixed row height.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 初始化左侧视图
        leftView = createLeftView();
        if (leftView != null) {
            FrameLayout leftLayout = findViewById(R.id.left_layout);
            // The container's own layout params object is reused for the child, and gravity is
            // added only when it is a FrameLayout params.
            ViewGroup.LayoutParams leftLayoutParams = leftLayout.getLayoutParams();
            if (leftLayoutParams == null) {
                leftLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            if (leftLayoutParams instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) leftLayoutParams).gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            }
            leftLayout.addView(leftView, leftLayoutParams);

            // 隐藏左侧默认标题布局
            findViewById(R.id.left_title_subtitle).setVisibility(GONE);
        }

        titleView = findViewById(com.vellelor.iReaderFree.R.id.title);
        subtitleView = findViewById(R.id.subtitle);

        // 初始化右侧视图，如果有右侧自定义视图则隐藏默认箭头或开关
        rightView = createRightView();
        // Default right views are looked up even when a custom right view exists, so
        // applyNightMode and isSwitchOn can still reach them.
        rightArrowDescView = findViewById(R.id.right_arrow_desc);
        rightArrow = findViewById(R.id.right_arrow);
        rightDescView = findViewById(R.id.right_desc);
        switchView = findViewById(R.id.right_switch);

        if (rightView != null) {
            // 反之隐藏默认右侧视图
            FrameLayout rightLayout = findViewById(R.id.right_layout);

            ViewGroup.LayoutParams params = rightLayout.getLayoutParams();
            if (params == null) {
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                // This changes the container's own params object, so the container itself is also
                // sized to wrap its content.
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            rightLayout.addView(rightView, params);

            rightArrowDescView.setVisibility(GONE);
            switchView.setVisibility(GONE);
        }

        // Values are read by index in the styleable's attribute order. Missing attributes fall
        // back to the defaults given here, so a row shows the arrow and no switch unless XML says
        // otherwise.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SettingItemView, defStyleAttr, defStyleRes);
        String title = typedArray.getString(0);
        String subtitle = typedArray.getString(3);
        boolean showRightArrow = typedArray.getBoolean(1, true);
        boolean showSwitch = typedArray.getBoolean(2, false);
        typedArray.recycle();

        if (title != null) {
            setTitleAndSubtitle(title, subtitle);
        }

        // The switch wins over the arrow flag: with showSwitch true the switch is shown unchecked
        // and showRightArrow is ignored.
        if (showSwitch) {
            setSwitchChecked(false);
        } else if (!showRightArrow) {
            // 隐藏默认的右侧箭头
            showArrow(false);
        }
    }

    public boolean isSwitchOn() {
        // Reports false whenever the switch is hidden, even if its checked state is still true,
        // for example after showArrow has moved the row to arrow mode.
        return switchView.getVisibility() == VISIBLE && switchView.isChecked();
    }

    public void showArrow(boolean show) {
        // 检测如果是自定义右侧视图则不处理
        if (rightView != null) {
            return;
        }

        // Switch mode and arrow/description mode are exclusive, so this call moves the row into
        // arrow mode. With show false it keeps the description but drops the arrow.
        switchView.setVisibility(GONE);
        rightArrowDescView.setVisibility(VISIBLE);

        rightArrow.setVisibility(show ? VISIBLE : GONE);
    }

    public void setRightDesc(String desc) {
        // 检测如果是自定义右侧视图则不处理
        if (rightView != null) {
            return;
        }

        switchView.setVisibility(GONE);
        rightArrowDescView.setVisibility(VISIBLE);
        // Null or empty text hides only the description; the arrow keeps its current visibility.
        if (TextUtils.isEmpty(desc)) {
            rightDescView.setVisibility(GONE);
        } else {
            rightDescView.setVisibility(VISIBLE);
            rightDescView.setText(desc);
        }
    }

    public void setRightDescAndArrow(String desc, boolean showArrow) {
        setRightDesc(desc);
        showArrow(showArrow);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Zero, MATCH_PARENT (-1) and WRAP_CONTENT (-2) all count as unset and become DP_48 +
        // DP_8. The caller's params object is changed in place.
        if (params.height <= 0) {
            params.height = CONSTANT.DP_48 + CONSTANT.DP_8;
        }
        super.setLayoutParams(params);
    }

    /**
     * Recolours the default title, subtitle, description, arrow and switch even when custom side
     * views have hidden them.
     */
    public void applyNightMode() {
        setBackgroundColor(PluginRely.getColor(R.color.common_bg_night));

        titleView.setTextColor(PluginRely.getColor(R.color.common_text_primary_night));
        int color = PluginRely.getColor(R.color.common_text_hint_night);
        subtitleView.setTextColor(color);
        rightDescView.setTextColor(color);

        rightArrow.setColorFilter(PluginRely.getColor(R.color.nightReadIcon));

        switchView.setNightMode();
    }

    public void setSwitchChecked(boolean checked) {
        // 检测如果是自定义右侧视图则不处理
        if (rightView != null) {
            return;
        }

        if (switchView != null) {
            switchView.setVisibility(VISIBLE);
            rightArrowDescView.setVisibility(GONE);
            switchView.setChecked(checked);
        }
    }

    public void setTitle(String title) {
        setTitleAndSubtitle(title, null);
    }

    public void setTitleAndSubtitle(String title, String subtitle) {
        // With a custom left view, titles are ignored, including the one from XML passed in by
        // initView.
        if (leftView != null) {
            // 检测如果是自定义左侧视图则不处理
            return;
        }
        titleView.setText(title);
        // A null or empty subtitle hides the subtitle line, so setTitle leaves a single-line
        // title.
        if (TextUtils.isEmpty(subtitle)) {
            subtitleView.setVisibility(GONE);
        } else {
            subtitleView.setVisibility(VISIBLE);
            subtitleView.setText(subtitle);
        }
    }

    public void flashMask() {
        // A visible mask means a flash is still running, so repeated calls during the 600 ms
        // animation are dropped instead of restarting it.
        if (maskView != null && maskView.getVisibility() == VISIBLE) {
            return;
        }

        if (maskView == null) {
            maskView = new View(getContext());
            maskView.setBackgroundColor(PluginRely.getColor(R.color.common_accent_primary));

            // The overlay is added last and brought to front so it draws over the inflated row,
            // and MATCH_PARENT makes it cover the whole row.
            addView(maskView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            maskView.bringToFront();
        }

        maskView.setVisibility(VISIBLE);

        // Alpha goes from 0 up to a peak of 0.2 halfway through, then back to 0.
        ObjectAnimator animator = ObjectAnimator.ofFloat(maskView, "alpha", 0f, 0.2f, 0f);
        animator.setDuration(600);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Hiding the overlay at the end lets the next flashMask call pass the visibility
                // check.
                getMaskView(SettingItemView.this).setVisibility(GONE);
            }
        });
        animator.start();
    }

    /**
     * Hook for subclasses, called once from the constructor; a non-null return replaces the
     * default title and subtitle.
     */
    public View createLeftView() {
        return null;
    }

    /**
     * Hook for subclasses, called once from the constructor; a non-null return replaces the switch
     * and arrow/description and turns their setters into no-ops.
     */
    public View createRightView() {
        return null;
    }
}
