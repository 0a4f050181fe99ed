/*
 * Draws one bottom-navigation tab: a 24dp icon centered with a text label below it, an optional
 * warning-colored dot on the icon's top-right corner, and, while selected, a small animated
 * overlay shape drawn from currentIcon over the icon. setTopIconResId supplies the normal and
 * selected icons, tinted with the theme's hint and primary colors. It must run before a non-null
 * label is set, because onDraw draws from iconDrawables. setSelected starts IconItemAnimation,
 * which copies its 0-to-1 time into progress on each frame and invalidates. onDraw then reads
 * progress through getScale and getIconAlpha to size and fade the overlay, and onThemeChanged
 * reloads colors and drawables from ThemeManager and redraws.
 */
package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

public class MainTabItemView extends View implements OnThemeChangedListener {

    /**
     * Applies no transformation of its own and only uses the animation clock: each frame writes
     * the interpolated time into progress and invalidates, so onDraw renders that phase. The
     * private constructor leaves creation to the enclosing view.
     */
    public class IconItemAnimation extends Animation {

        private IconItemAnimation() {

        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation transformation) {
            MainTabItemView.this.progress = interpolatedTime;
            MainTabItemView.this.invalidate();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }
    }

    /**
     * Label under the icon; while it is null, onDraw draws nothing at all, icon included.
     */
    public String bottomText;

    /**
     * Scratch rectangle that drawTabIcon rewrites for every overlay shape it draws, so its values
     * only matter within one draw call.
     */
    public Rect iconBounds;
    public Paint tintPaint;
    public int iconSize;

    public Drawable currentIcon;

    public int normalIconResId;
    public int selectedIconResId;
    /**
     * Selection animation phase from 0 to 1, where 1 is the resting value; IconItemAnimation
     * overwrites it on every frame while it runs.
     */
    public float progress = 0.0f;
    public Paint textPaint = new Paint();
    public Paint redPointPaint = new Paint();
    /**
     * Index 0 is the normal icon and index 1 the selected icon; both stay null until
     * setTopIconResId fills them.
     */
    public Drawable[] iconDrawables = new Drawable[2];
    public Rect textBounds = new Rect();
    /**
     * The 24dp icon square, recomputed in onDraw from the view size, label height and textGap;
     * drawTabIcon places the overlay relative to it.
     */
    public Rect iconLayoutBounds = new Rect();
    /**
     * Index 0 is the hint color used when unselected and index 1 the primary color used when
     * selected; setTopIconResId tints the icons with the same indexes.
     */
    public int[] textColors = new int[2];
    /**
     * Kept apart from View's own selected state because setSelected below does not call super;
     * isSelected returns this field.
     */
    public boolean selected;
    public boolean redPointShow;
    public int tabIndex;
    public IconItemAnimation selectAnimation;
    public int smallGap= Util.dipToPixel(getContext(), 3);
    public int mediumGap= Util.dipToPixel(getContext(), 6);
    public int tinyGap= Util.dipToPixel(getContext(), 3.4f);
    public int dimenGapBase = PluginRely.getDimen(R.dimen.dp_3_7);
    public int iconSpread = Util.dipToPixel(getContext(), 4.0f);
    public int textGap= Util.dipToPixel(2);//图标和文字之间的gap
    public int iconSpreadWide= Util.dipToPixel(getContext(), 4.3f);
    public int labelOffsetX = Util.dipToPixel(getContext(), 4.6f);
    public int labelOffsetY = Util.dipToPixel(getContext(), 5.3f);
    public int iconLiftSmall = Util.dipToPixel(getContext(), 5.0f);
    public int tabLift = Util.dipToPixel(getContext(), 6.7f);
    public int iconBottomInset = Util.dipToPixel(getContext(), 8.5f);
    public int pointRadiusA = Util.dipToPixel(getContext(), 9.3f);
    public int pointRadiusB = Util.dipToPixel(getContext(), 9.0f);
    public int dotRadius = PluginRely.getDimen(R.dimen.dp_12);

    public MainTabItemView(Context context,int topIconType) {
        super(context);
        tabIndex = topIconType;
        init();
    }

    /**
     * draw tab icon by tabIndex and progress
     * draw in iconLayoutBounds and iconBounds
     * @param canvas
     */
    private void drawTabIcon(Canvas canvas) {
        // The overlay shape depends on tabIndex and is sized by getScale; only indexes 0 to 3 draw
        // anything, matching the icons loadIcon can set.
        float scale = getScale(tabIndex);
        switch (tabIndex) {
            case 0:
                Rect rect = iconBounds;
                // A vertical bar labelOffsetX wide whose left edge is the icon's horizontal
                // center; it starts labelOffsetY below the icon top and grows downward to tabLift
                // times the scale, so at the final scale of 1.1 it is about 7.4dp tall.
                rect.right = labelOffsetX + ((iconLayoutBounds.left + iconLayoutBounds.right) / 2);
                rect.left = (iconLayoutBounds.left + iconLayoutBounds.right) / 2;
                rect = iconBounds;
                rect.top = iconLayoutBounds.top + labelOffsetY;
                rect.bottom = (int) ((tabLift * scale) + rect.top);
                currentIcon.setAlpha(getIconAlpha());
                // At progress 0 the scale is 0, so drawing is skipped instead of drawing an empty
                // rectangle.
                if (scale > 0.0f) {
                    currentIcon.setBounds(iconBounds);
                    currentIcon.draw(canvas);
                }
                break;
            case 1:
                int left = (iconLayoutBounds.right + iconLayoutBounds.left) / 2;
                int cy = (iconLayoutBounds.bottom + iconLayoutBounds.top) / 2;
                // A square centered on the icon; iconBottomInset / 2 is integer division done
                // before scaling, so an inset of 17px gives a half size of 8 x scale.
                float iconHalfSize = scale * (iconBottomInset / 2);
                iconBounds.left = left - ((int) iconHalfSize);
                iconBounds.right = left + ((int) iconHalfSize);
                iconBounds.bottom = cy + ((int) iconHalfSize);
                iconBounds.top = cy - ((int) iconHalfSize);
                currentIcon.setAlpha(getIconAlpha());
                if (scale > 0.0f) {
                    currentIcon.setBounds(iconBounds);
                    currentIcon.draw(canvas);
                }
                break;
            case 2:
                // mutate gives this drawable its own state, so the alpha set on it is not shared
                // with other drawables from the same resource.
                currentIcon.mutate();
                // All three squares share one smallGap-tall band through the icon's vertical
                // center: the first is shifted left by iconSpread x scale, the second right by the
                // same amount, and the third stays centered, so they spread apart as the scale
                // grows.
                iconBounds.bottom = ((iconLayoutBounds.bottom + iconLayoutBounds.top) + smallGap) / 2;
                iconBounds.top = ((iconLayoutBounds.bottom + iconLayoutBounds.top) - smallGap) / 2;
                canvas.save();
                iconBounds.right = (int) (((float) ((iconLayoutBounds.right + iconLayoutBounds.left + smallGap) / 2)) - (((float) iconSpread) * scale));
                iconBounds.left = (int) (((float) ((iconLayoutBounds.right + iconLayoutBounds.left - smallGap) / 2)) - (((float) iconSpread) * scale));
                currentIcon.setAlpha(getIconAlpha());
                if (scale > 0.0f) {
                    currentIcon.setBounds(iconBounds);
                    currentIcon.draw(canvas);
                }
                canvas.restore();
                canvas.save();
                iconBounds.right = (int) (((float) ((iconLayoutBounds.right + iconLayoutBounds.left + smallGap) / 2)) + (((float) iconSpread) * scale));
                iconBounds.left = (int) (((float) ((iconLayoutBounds.right + iconLayoutBounds.left - smallGap) / 2)) + (((float) iconSpread) * scale));
                currentIcon.setAlpha(getIconAlpha());
                if (scale > 0.0f) {
                    currentIcon.setBounds(iconBounds);
                    currentIcon.draw(canvas);
                }
                canvas.restore();
                canvas.save();
                iconBounds.right = (iconLayoutBounds.right + iconLayoutBounds.left + smallGap) / 2;
                iconBounds.left = (iconLayoutBounds.right + iconLayoutBounds.left - smallGap) / 2;
                currentIcon.setAlpha(getIconAlpha());
                if (scale > 0.0f) {
                    currentIcon.setBounds(iconBounds);
                    currentIcon.draw(canvas);
                }
                canvas.restore();
                break;
            case 3:
                // A horizontal bar 2 x iconSpread x scale wide, centered on the icon, whose bottom
                // sits iconBottomInset above the icon bottom and which grows upward to smallGap x
                // scale tall.
                iconBounds.left = (int) (((float) ((iconLayoutBounds.right + iconLayoutBounds.left) / 2)) - (((float) iconSpread) * scale));
                iconBounds.right = (int) (((float) ((iconLayoutBounds.right + iconLayoutBounds.left) / 2)) + (((float) iconSpread) * scale));
                iconBounds.bottom = iconLayoutBounds.bottom - iconBottomInset;
                iconBounds.top = (int) (((float) iconBounds.bottom) - (((float) smallGap) * scale));

                currentIcon.setAlpha(getIconAlpha());
                if (scale > 0.0f) {
                    currentIcon.setBounds(iconBounds);
                    currentIcon.draw(canvas);
                }
                break;
        }
    }

    /**
     * Piecewise curve that overshoots and settles. For tabs other than 3 the scale rises as
     * progress / 0.42 to about 1.19 at 0.5, falls linearly to 1.0 at 0.78, then climbs to 1.1 at
     * progress 1. Tab 3 follows the same shape shifted down: about 1.11 at 0.5, 0.9 at 0.78 and
     * 1.0 at the end.
     */
    private float getScale(int tabItemIndex) {
        if (tabItemIndex != 3) {
            if (progress >= 0.78f) {
                return 1.0f + ((progress - 0.78f) / 2.2f);
            }
            if (progress >= 0.5f) {
                return 1.2f - ((progress - 0.5f) / 1.4f);
            }
            return progress / 0.42f;
        } else if (progress >= 0.78f) {
            return 0.9f + ((progress - 0.78f) / 2.2f);
        } else {
            if (progress >= 0.5f) {
                return 1.1f - ((progress - 0.5f) / 1.4f);
            }
            return progress / 0.45f;
        }
    }

    /**
     * Fades the overlay in at progress / 0.78 of 255 up to progress 0.61, so 0.39 gives 127, then
     * jumps from about 199 to a full 255.
     */
    private int getIconAlpha() {
        if (progress <= 0.61f) {
            return (int) ((progress / 0.78f) * 255.0f);
        }
        return 255;
    }

    /**
     * Colors must load before tintPaint reads textColors[0]; the two state icons are not loaded
     * here, so setTopIconResId is still needed before drawing.
     */
    private void init() {
        setClickable(true);
        loadThemeColors();
        iconBounds = new Rect();
        selectAnimation = new IconItemAnimation();

        // Label size (11dp) and icon size (24dp) are converted to pixels once, at construction.
        textPaint.setTextSize((float) Util.dipToPixel2(getContext(), 11));
        textPaint.setAntiAlias(true);

        redPointPaint.setColor(getResources().getColor(R.color.common_warning));
        redPointPaint.setAntiAlias(true);

        iconSize = Util.dipToPixel2(getContext(), 24);
        tintPaint = new Paint();
        tintPaint.setColor(textColors[0]);
        loadIcon();
    }

    private void loadThemeColors() {
        textColors[0] = ThemeManager.getInstance().getColor(R.color.common_text_hint);
        textColors[1] = ThemeManager.getInstance().getColor(R.color.common_text_primary);
    }

    /**
     * Picks the overlay drawable for tabIndex; any other index leaves currentIcon unchanged (null
     * on first load), and drawTabIcon has no case for it.
     */
    private void loadIcon() {
        switch (tabIndex) {
            case 0:
                currentIcon = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_bookshelf_icon);
                return;
            case 1:
                currentIcon = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_bookstore_icon);
                return;
            case 2:
                currentIcon = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_community_icon);
                return;
            case 3:
                currentIcon = ThemeManager.getInstance().getDrawable(R.drawable.book_shelf_main_tab_mine_icon);
                return;
            default:
                return;
        }
    }

    public boolean isRedPointShow() {
        return redPointShow;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // iconDrawables always has two slots, so in practice the label alone decides whether
        // anything is drawn.
        if (iconDrawables.length != 0 && bottomText != null) {
            int textColor = textColors[selected ? 1 : 0];
            Drawable drawable = iconDrawables[selected ? 1 : 0];
            textPaint.getTextBounds(bottomText, 0, bottomText.length(), textBounds);
            // Icon and label are centered together as one block: the icon top is half the height
            // left after the icon, label height and textGap. A 112px view with a 48px icon, 20px
            // label and 4px gap gives (112 - 48 - 20 - 4) / 2 = 20.
            iconLayoutBounds.left = (getWidth() - iconSize) / 2;
            iconLayoutBounds.top = ((getHeight() - iconSize) - textBounds.height() - textGap) / 2;
            iconLayoutBounds.right = iconSize + iconLayoutBounds.left;
            iconLayoutBounds.bottom = iconSize + iconLayoutBounds.top;
            // During the animation the normal icon stays underneath with the selected one drawn
            // over it; at progress 1 only the icon for the current state is drawn.
            if (progress < 1.0f) {
                Drawable unselectedDrawable = iconDrawables[0];
                unselectedDrawable.setBounds(iconLayoutBounds);
                unselectedDrawable.draw(canvas);
            }
            if (progress > 0.0f) {
                drawable.setBounds(iconLayoutBounds);
                drawable.draw(canvas);
            }
            if (selected) {
                drawTabIcon(canvas);
            }
            textBounds.left = (getWidth() - textBounds.width()) / 2;
            // ascent is negative, so subtracting it puts the baseline one ascent below the point
            // textGap under the icon, and the glyph tops line up there.
            textBounds.top = (int) (iconLayoutBounds.bottom + textGap - textPaint.ascent());
            textPaint.setColor(textColor);
            canvas.drawText(bottomText, (float) textBounds.left, (float) textBounds.top, textPaint);
            if (redPointShow) {
                // Center and radius both use iconSpread, so the dot touches the icon's top and
                // right edges from the inside.
                canvas.drawCircle((float) (iconLayoutBounds.right - iconSpread), (float) (iconLayoutBounds.top + iconSpread), (float) iconSpread, redPointPaint);
            }
        }
    }

    @Override
    public void onThemeChanged(boolean z) {
        loadThemeColors();
        setTopIconResId(normalIconResId, selectedIconResId);
        loadIcon();
        invalidate();
    }

    public void setBottomText(String text) {
        bottomText = text;
        invalidate();
    }

    @Override
    public void setPressed(boolean pressed) {
        // Redraws only when the pressed state actually changes.
        if (isPressed() != pressed) {
            super.setPressed(pressed);
            invalidate();
        }
    }

    public void setRedPointShow(boolean show) {
        redPointShow = show;
        invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        // Selecting restarts the 605ms animation, and its first frame overwrites the progress of 1
        // set below. Deselecting starts no animation and leaves progress at 1.
        if (selected) {
            clearAnimation();
            selectAnimation.setDuration(605);
            startAnimation(selectAnimation);
        }
        progress = 1.0f;
        this.selected = selected;
        invalidate();
    }

    public void setTopIconResId(int normalDrawableResId, int selectedDrawableResId) {
        normalIconResId = normalDrawableResId;
        selectedIconResId = selectedDrawableResId;
        iconDrawables[0] = ThemeManager.getInstance().getDrawable(normalDrawableResId);
        iconDrawables[1] = ThemeManager.getInstance().getDrawable(selectedDrawableResId);
        // SRC_ATOP keeps each icon's alpha shape but paints it in one flat color: hint for the
        // normal icon, primary for the selected one. Under the is_wood theme the drawables keep
        // their own colors.
        if (!ThemeManager.getInstance().getBoolean(R.bool.is_wood)) {
            Drawable normalIcon = iconDrawables[0];
            normalIcon.setColorFilter(textColors[0], PorterDuff.Mode.SRC_ATOP);
            Drawable selectedIcon = iconDrawables[1];
            selectedIcon.setColorFilter(textColors[1], PorterDuff.Mode.SRC_ATOP);
        }
        invalidate();
    }
}
