/*
 * Extends the support Toolbar with an immersive mode that pads the bar down by the status bar
 * height and, in dispatchDraw, paints coverPaint over that top strip. It adds its own centered
 * title view, created on the first setTitle, and a two-line title/subtitle column, built on the
 * first setTitleAndSubTitle; the titleHidden flag keeps the two from showing together.
 * setColorFilter tints the back icon, the menu icons and the text children in one pass.
 */
package com.torbedor.iReader.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.titlebar.ITitlebarMenu;

import statusbar.StatusBarHelper;

public class ZYToolbar extends Toolbar implements OnThemeChangedListener {
    /**
     * Fill for the status-bar strip. It starts as StatusBarHelper's status bar color and can be
     * changed by setCoverColor or applyNightMode.
     */
    public Paint coverPaint;
    public boolean immersive;//是否支持沉浸式
    public boolean drawStatusCover = true;//是否绘制沉浸透明的status bar。
    /**
     * Top padding and cover height in pixels; 0 when not immersive.
     */
    public int statusBarHeight;
    public boolean forceDrawStatusCover;
    public Drawable navigationIcon;

    public LinearLayout subtitleLayout;
    public TextView subtitleView;
    public TextView subtitleDetailView;
    public TextView titleView;
    public int titleGravity = Gravity.LEFT;
    public int subtitleGravity = Gravity.LEFT;
    public int subtitleDetailGravity = Gravity.LEFT;
    /**
     * Set while the subtitle column is shown, so a later setTitle keeps titleView gone instead of
     * making it visible again.
     */
    public boolean titleHidden = false;

    public Context context;

    public ZYToolbar(Context context) {
        super(context);
        init(context, null);
    }

    public ZYToolbar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ZYToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs){

        this.context = context;

        coverPaint = new Paint();
        coverPaint.setColor(StatusBarHelper.getStatusBarColor());
        // The background follows the reading night mode at construction time; applyNightMode
        // switches it afterwards.
        if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode())
            setBackgroundColor(context.getResources().getColor(R.color.nightReadLayout));
        else
            setBackgroundColor(context.getResources().getColor(R.color.common_bg));


        // 设置返回按钮图片
        setNavigationIcon(Util.getSelectorDrawable(R.drawable.titlebar_navi_back_icon));
    }

    @Override
    public void inflateMenu(int resId) {
        super.inflateMenu(resId);
        try {
            Menu menu = getMenu();
            if(menu != null){
                int size = menu.size();
                for (int i = 0; i < size; i++) {
                    Drawable menuIcon = menu.getItem(i).getIcon();
                    // Icons that are already a StateListDrawable keep their own states. Others are
                    // wrapped in a selector by Util.getSelectorDrawable and get their title
                    // cleared.
                    if(menuIcon != null && !(menuIcon instanceof StateListDrawable)){
                        menu.getItem(i).setIcon(Util.getSelectorDrawable(menuIcon));
                        // 设置TitleBar Menu点击效果后，标题可能在包裹一层 转成 %20可能导致乱码
                        menu.getItem(i).setTitle("");
                    }
                }
            }
        } catch (Exception e) {//NullPointerException Crash
        }

    }

    //添加可居中的自定义view
    public void addCenteredCustomView(View view) {
        int height = (int) APP.getResources().getDimension(R.dimen.general_titlebar_height);
        // Fixed at 200dp wide and as tall as the titlebar, placed with center gravity.
        LayoutParams lp = new LayoutParams(Util.dipToPixel(getContext(), 200), height);
        lp.gravity = Gravity.CENTER;
        view.setLayoutParams(lp);
        this.addView(view, lp);
    }

    public void addCustomView(View view) {
        int height = (int) APP.getResources().getDimension(R.dimen.general_titlebar_height);
        // A square of the titlebar height, aligned to the right end.
        LayoutParams lp = new LayoutParams(height, height);
        lp.gravity = Gravity.RIGHT;
        view.setLayoutParams(lp);
        this.addView(view, lp);
    }

    public void addCustomView(View view, LayoutParams lp) {
        view.setLayoutParams(lp);
        this.addView(view, lp);
    }

    /**
     * 设置是否绘制沉浸式状态栏矩形颜色。
     */
    public void enableDrawStatusCover(boolean enable) {
        drawStatusCover = enable;
        invalidate();
    }

    /**
     * There is no invalidate here, so the new value shows on the next draw.
     */
    public void forceDrawStatusCover(boolean force) {
        forceDrawStatusCover = force;
    }

    public void setShowTitle(boolean show) {
        ViewGroup.LayoutParams layoutParams;
        // Only hiding is handled: the bar shrinks to the status bar height when immersive
        // (otherwise 0), and that height becomes the top padding, leaving an empty strip. Passing
        // true changes nothing.
        if (!show) {
            layoutParams = getLayoutParams();
            statusBarHeight = immersive ? Util.getStatusBarHeight() : 0;
            layoutParams.height = statusBarHeight;
            setPadding(0, layoutParams.height, 0, 0);
        }
    }

    public void setImmersive(boolean immersive) {

        // The early return keeps repeated calls from adding the status bar height twice.
        if (this.immersive == immersive) {
            return;

        } else {
            this.immersive = immersive;
        }

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // Example: a 144px bar with a 72px status bar grows to 216px when turned on and goes back
        // to 144px when turned off, with top padding 72 and then 0.
        statusBarHeight = immersive ? Util.getStatusBarHeight() : 0;
        // Adds to whatever height is current. Turning immersive off removes the status bar height
        // again. Needs layout params, so call this after the view has them.
        layoutParams.height += immersive ? statusBarHeight : -Util.getStatusBarHeight();

        // 设置与顶部的距离，模拟沉浸式
        setPadding(0, statusBarHeight, 0, 0);

    }

    public void setColorFilter(@ColorInt int color) {

        // mutate() gives this view its own drawable state, so the color filter does not spread to
        // other users of the same icon resource.
        this.navigationIcon = getNavigationIcon();
        if (navigationIcon != null) {
            navigationIcon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        // Goes through the override below, so titleView and subtitleView are recolored too.
        setTitleTextColor(color);

        // menu
        Menu menu = getMenu();
        if (menu != null && getMenu().size() > 0) {
            for (int i = 0; i < getMenu().size(); i++) {
                Drawable menuItemIcon = getMenu().getItem(i).getIcon();
                if (menuItemIcon != null) {
                    menuItemIcon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }
            }
        }


        // Child TextViews (titleView among them) get the text color, and ITitlebarMenu children
        // apply their own tint.
        int size = getChildCount();
        for (int i = 0; i < size; i++) {
            View view = getChildAt(i);
            if (view != null) {
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(color);
                } else if (view instanceof ITitlebarMenu) {
                    ((ITitlebarMenu) view).setColorFilter(color);
                }
            }
        }

    }

    public void setCoverColor(int color) {
        coverPaint.setColor(color);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // Children draw first, so the cover rectangle is painted on top of anything in the status
        // bar strip.
        super.dispatchDraw(canvas);
        // 绘制沉浸式状态栏矩形背景。
        if (drawStatusCover && immersive && (StatusBarHelper.isLightStatusBarMode() || forceDrawStatusCover)) {
            canvas.drawRect(0, 0, this.getRight(), statusBarHeight, coverPaint);
        }
    }

    @Override
    public void onThemeChanged(boolean success) {

    }

    @VersionCode(11100)
    public void applyNightMode() {
        // Night mode makes the status-bar cover transparent and swaps the background and title
        // colors. The navigation icon is set again from the resource.
        coverPaint.setColor(ThemeManager.getInstance().getColor(R.color.transparent));
        // toolbar
        setBackgroundColor(ThemeManager.getInstance().getColor(R.color.nightReadLayout));
        titleView.setTextColor(context.getResources().getColor(R.color.common_text_primary_night));
        // 设置返回按钮图片
        setNavigationIcon(Util.getSelectorDrawable(R.drawable.titlebar_navi_back_icon));

        invalidate();
    }

    @VersionCode(10700)
    public void setTitleAndSubTitle(String title, String subtitle) {
        // The column is built once, on the first call. Its gravity and the row gravities come from
        // the fields at that moment, and setTitleGravity updates them later.
        if(subtitleLayout == null){
            subtitleLayout = new LinearLayout(context);
            subtitleLayout.setOrientation(LinearLayout.VERTICAL);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            params.gravity = titleGravity;
            // The right margin is twice titlebar_item_txt_margin, matching the side spacing
            // setTitle uses.
            params.rightMargin = (int) APP.getResources().getDimension(R.dimen.titlebar_item_txt_margin) * 2;
            subtitleLayout.setLayoutParams(params);
            addView(subtitleLayout);

            subtitleView = new TextView(context);
            subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            subtitleView.setTextColor(context.getResources().getColor(R.color.common_text_primary));
            subtitleView.setSingleLine();
            subtitleView.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            layoutParams1.gravity = subtitleGravity;
            subtitleLayout.addView(subtitleView, layoutParams1);

            subtitleDetailView = new TextView(context);
            subtitleDetailView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            subtitleDetailView.setTextColor(context.getResources().getColor(R.color.common_text_tertiary));
            subtitleDetailView.setSingleLine();
            subtitleDetailView.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            layoutParams2.gravity = subtitleDetailGravity;
            subtitleLayout.addView(subtitleDetailView,layoutParams2);
        }

        // An empty subtitle shows the single titleView and hides the column; the title argument is
        // not applied in this case.
        if(TextUtils.isEmpty(subtitle)) {
            titleHidden = false;
            if(titleView != null) titleView.setVisibility(View.VISIBLE);
            subtitleLayout.setVisibility(View.GONE);
        } else {
            // With a subtitle, title goes to the upper 14dp row and subtitle to the 12dp detail
            // row, and titleView is hidden.
            titleHidden = true;
            if(titleView != null) titleView.setVisibility(View.GONE);
            subtitleLayout.setVisibility(View.VISIBLE);
            subtitleView.setText(title);
            subtitleDetailView.setText(subtitle);
        }
    }

    @Override
    public void setTitleTextColor(@ColorInt int color) {
        super.setTitleTextColor(color);
        if(titleView != null) titleView.setTextColor(color);
        if(subtitleView != null) subtitleView.setTextColor(color);
    }

    public void setTitleAlpha(float alpha) {
        if(titleView != null)titleView.setAlpha(alpha);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Toolbar's own title is bypassed: a custom TextView is added once, centered, with twice
        // titlebar_item_txt_margin on each side, and reused on later calls.
        if(titleView == null) {
            titleView = new TextView(context);
            // setTextSize without a unit uses sp, so this is 16sp.
            titleView.setTextSize(16);
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.END);
            titleView.setTextColor(context.getResources().getColor(R.color.common_text_primary));
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            // 两遍按钮距离
            int margin = (int) APP.getResources().getDimension(R.dimen.titlebar_item_txt_margin) * 2;
            params.leftMargin = params.rightMargin = margin;
            titleView.setLayoutParams(params);
            addView(titleView);
        }

        titleView.setText(title);
        // Honors titleHidden, so setting a title while the subtitle column is up does not show
        // both.
        if(titleHidden) titleView.setVisibility(View.GONE);
        else titleView.setVisibility(View.VISIBLE);

    }

    @VersionCode(11200)
    public void setTitleGravity(int title, int subtitle, int subtitleDetail) {
        this.titleGravity = title;
        this.subtitleGravity = subtitle;
        this.subtitleDetailGravity = subtitleDetail;
        // Without the column, the values are only stored and take effect when setTitleAndSubTitle
        // builds it.
        if(subtitleLayout != null) {
            LayoutParams params = (LayoutParams) subtitleLayout.getLayoutParams();
            params.gravity =  titleGravity;
            subtitleLayout.setLayoutParams(params);

            LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) subtitleView.getLayoutParams();
            layoutParams1.gravity = subtitleGravity;
            subtitleView.setLayoutParams(layoutParams1);

            LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) subtitleDetailView.getLayoutParams();
            layoutParams2.gravity = subtitleDetailGravity;
            subtitleDetailView.setLayoutParams(layoutParams2);
        }
    }

    @VersionCode(20500)
    public LinearLayout getSubtitleLayout() {
        return subtitleLayout;
    }
}
