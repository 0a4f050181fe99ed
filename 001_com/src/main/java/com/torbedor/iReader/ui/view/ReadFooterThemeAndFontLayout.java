/*
 * Builds the footer row holding up to four theme swatches and a button that previews the current
 * reading font. initViews gives the theme container a fixed width for four swatches, loads theme
 * summaries from ConfigMgr and adds one swatch per usable theme. It then wires the font button,
 * tints its arrow and draws the font preview. Each swatch keeps its Config_Read_Summary as its
 * view tag: the click handler and updateSelection read it back to mark the selection and to pass
 * the summary to themeListener with TYPE_THEME. A click on the font button records an event and
 * calls fontListener. loadThemes also updates the general config's night flag from the theme in
 * use.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import readconfig.ThemeColorResolver;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.View.box.NightImageView;
import com.torbedor.iReader.View.box.NightLinearLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read_Summary;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ImageStyleView;

import reader.listener.FontChangeListener;
import reader.listener.ReadSettingListener;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import event.EventTracker;

import app.util.BitmapUtil;
import app.util.FontFileChecker;
import app.util.StringUtil;

/**
 * 阅读底部的阅读主题和阅读界面背景
 */
public class ReadFooterThemeAndFontLayout extends NightLinearLayout {
    public static final int TYPE_THEME = 1;
    public static final int MAX_THEME_COUNT = 4;
    public int itemSize;
    public ViewGroup themeContainer;
    public Map<String, Config_Read_Summary> themeSummaries;
    public String currentTheme;
    public View changeFontView;
    public TextView curFontText;
    public int selectedIndex;
    public ReadSettingListener themeListener;
    public FontChangeListener fontListener;
    public NightImageView curFontImage;
    public ImageView fontArrow;
    public Drawable arrowDrawable;


    /**
     * The tag is the summary attached in addThemeItems. The highlight moves before the listener is
     * told, so the row shows the new pick even when no listener is set.
     */
    public View.OnClickListener themeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Config_Read_Summary tag = (Config_Read_Summary) v.getTag();
            updateSelection(tag);
            if (themeListener != null) {
                themeListener.onSummaryChange(tag, TYPE_THEME);
            }
        }
    };

    public ReadFooterThemeAndFontLayout(Context context) {
        super(context);
        initViews();
    }

    public ReadFooterThemeAndFontLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ReadFooterThemeAndFontLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void bindFontClick() {
        changeFontView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fontListener != null) {
                    // When there is no current page, an empty page URL is logged.
                    EventTracker.getEventMd(EventTracker.getCurrentPage() == null ? "" : EventTracker.getCurrentPage().getEventPageUrl()
                            , "", "setting_typeface", "设置字体");
                    fontListener.onChangeFont("");
                }
            }
        });
    }

    /**
     * currentTheme must be set before addThemeItems runs, because that method compares each theme
     * against it. The night flag is derived from the "theme_bg_yejian" prefix of the theme in use
     * and is written on every call. The style record is updated only when the read config is not
     * in night mode.
     */
    private void loadThemes() {
        themeSummaries = ConfigMgr.getInstance().getThemes();
        currentTheme = ConfigMgr.getInstance().getReadConfig().mUseTheme;
        addThemeItems(getContext());
        boolean isNightTheme = ConfigMgr.getInstance().getReadConfig().mUseTheme.startsWith("theme_bg_yejian");
        ConfigMgr.getInstance().getGeneralConfig().changeReadNight(isNightTheme);
        if (ConfigMgr.getInstance().getReadConfig().isNightMode()) {
            return;
        }
        ConfigMgr.getInstance().getGeneralConfig().changeReadStyleRec(ConfigMgr.getInstance().getReadConfig().mUseTheme);
    }

    private void initViews() {
        int readMenuTopPadding = PluginRely.getDimen(R.dimen.dp_12);
        itemSize = PluginRely.getDimen(R.dimen.dp_20);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        //根布局
        setPadding(0, readMenuTopPadding, 0, readMenuTopPadding);
        LayoutInflater.from(getContext()).inflate(R.layout.read_footer_theme_font_layout, this);

        themeContainer = findViewById(R.id.read_Theme);
        ViewGroup.LayoutParams layoutParams = themeContainer.getLayoutParams();
        // The container fits four 40dp swatches and three 12dp gaps. At a density of 1 this is
        // 4×40 + 3×12 = 196px.
        layoutParams.width = PluginRely.getDimen(R.dimen.dp_40) * MAX_THEME_COUNT + PluginRely.getDimen(R.dimen.dp_12) * (MAX_THEME_COUNT - 1);
        themeContainer.setLayoutParams(layoutParams);
        // Themes are loaded only after themeContainer is found, since addThemeItems adds its
        // swatches to it.
        loadThemes();

        curFontText = findViewById(R.id.cur_font);
        curFontImage = findViewById(R.id.cur_font_image);
        fontArrow = findViewById(R.id.font_arrow);

        changeFontView = findViewById(R.id.change_font_ll);
        bindFontClick();
        arrowDrawable = PluginRely.getDrawable(R.drawable.arrow_right_grey);
        // This runs after changeFontView, fontArrow and arrowDrawable are assigned, because the
        // override uses all three. The colours come from the config, not from the true passed
        // here.
        onThemeChanged(true);
        refreshFontPreview();
    }

    private void resizeToBitmap(Bitmap fontBitmap, View view) {
        // A zero height would otherwise cause division by zero in the width calculation below.
        if (fontBitmap == null || fontBitmap.isRecycled() || fontBitmap.getHeight() == 0) { // 防止除零异常
            return;
        }
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        layoutParams.height = itemSize;
        // The width keeps the bitmap's aspect ratio at a fixed height of itemSize. For example,
        // with itemSize 40px and a 300×60 bitmap: 40×300/60 = 200px. Multiplying before dividing
        // limits integer truncation.
        layoutParams.width = layoutParams.height * fontBitmap.getWidth() / fontBitmap.getHeight();
        view.setLayoutParams(layoutParams);
    }


    private void addThemeItems(Context context) {
        Map<String, Config_Read_Summary> summarys = themeSummaries;
        if (summarys == null) {
            return;
        }
        // index counts the swatches actually added. It is the child position in the container and
        // the cap checked against MAX_THEME_COUNT.
        int index = 0;
        Iterator<Entry<String, Config_Read_Summary>> itr = summarys.entrySet().iterator();
        while (itr.hasNext()) {
            Entry<String, Config_Read_Summary> entry = itr.next();
            Config_Read_Summary summary = entry.getValue();
            LOG.D("theme2", "summary:" + summary.name + " " + summary.file);
            // Selection is checked before the skip below, but a skipped theme never becomes a
            // swatch, so it cannot be shown as selected.
            boolean isSelect = TextUtils.equals(summary.file, currentTheme);
            // Entries with no file and user themes (prefix "theme_user") get no swatch and do not
            // count toward the limit.
            if (TextUtils.isEmpty(summary.file) || summary.file.startsWith("theme_user")) {
                continue;
            }
            // Once four swatches exist, the remaining entries are ignored. Which four appear
            // depends on the map's iteration order.
            if (index == MAX_THEME_COUNT) {
                return;
            }
            ImageStyleView imageView = new ImageStyleView(context, true);
            ThemeColorResolver resolver = ThemeColorResolver.resolve(summary.file);
            Bitmap bitmap = StringUtil.isEmpty(summary.thumb) ? null : VolleyLoader.getInstance().get(APP.getAppContext(), summary.thumb);
            // The resolver's fallback image is drawn only when no thumbnail bitmap was obtained
            // and the resolver asks for a fallback.
            if (bitmap == null && resolver.needsFallbackBitmap) {
                Bitmap fallback = VolleyLoader.getInstance().get(APP.getAppContext(), resolver.fallbackKey);
                if (fallback != null) {
                    imageView.setBitmap(fallback, true);
                }
            }
            // Night themes always show the moon image, replacing any fallback set above. The
            // border style is chosen by file prefix, with an oval shape for all other themes.
            if (summary.file.startsWith("theme_bg_yejian")) {
                imageView.setBitmap(VolleyLoader.getInstance().get(getContext(), R.drawable.night_moon), true);
                imageView.setBorderDrawable(ContextCompat.getDrawable(getContext(), R.drawable.selector_read_border_night));
            } else if (summary.file.startsWith("theme_read_green")) {
                imageView.setBorderDrawable(ContextCompat.getDrawable(getContext(), R.drawable.selector_read_border_gree));
            } else if (summary.file.startsWith("theme_read_white")) {
                imageView.setBorderDrawable(ContextCompat.getDrawable(getContext(), R.drawable.selector_read_border_white));
            } else {
                imageView.setBorderDrawable(ContextCompat.getDrawable(getContext(), R.drawable.shape_read_bg_item_oval));
            }
            imageView.setColor(resolver.color);

            imageView.setIsSelect(isSelect);
            // selectedIndex records the container position of the theme that matches currentTheme.
            // It stays unchanged if none matches.
            if (isSelect) {
                selectedIndex = index;
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(PluginRely.getDimen(R.dimen.dp_40), PluginRely.getDimen(R.dimen.dp_40));
            imageView.setTag(summary);
            imageView.setOnClickListener(themeClickListener);
            themeContainer.addView(imageView, index, params);
            index++;

            // index has already been incremented here, so the descriptions run from bgcolor_1 to
            // bgcolor_4.
            Util.setContentDesc(imageView, "bgcolor_" + (index));
        }
    }

    /**
     * Selection is matched by theme file name. Every child is cast to ImageStyleView and its tag
     * read as a summary, which holds for the swatches added by addThemeItems. A null argument
     * leaves the selection unchanged.
     */
    public void updateSelection(Config_Read_Summary selectedTheme) {
        if (selectedTheme == null) {
            return;
        }
        int count = themeContainer == null ? 0 : themeContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = themeContainer.getChildAt(i);

            Config_Read_Summary summary = (Config_Read_Summary) child.getTag();

            boolean isSelect = selectedTheme.file.equals(summary.file);
            ImageStyleView imageView = (ImageStyleView) child;
            imageView.setIsSelect(isSelect);
            if (isSelect) {
                selectedIndex = i;
            }
            imageView.postInvalidate();
        }
    }

    public void refreshFontPreview() {
        String fontName = ConfigMgr.getInstance().getReadConfig().mFontFamily;
        String fontPath = FontFileChecker.getFontPath(fontName);
        boolean isDefaultFont = TextUtils.equals(fontName, FontFileChecker.DEFAULT_FONT);

        // An image preview is shown when the font file exists or when the default font is
        // selected. The default font uses a bundled drawable. Otherwise the font name is shown as
        // text.
        if (FILE.isExist(fontPath) || isDefaultFont) {
            curFontImage.setVisibility(View.VISIBLE);
            curFontText.setVisibility(View.GONE);

            Bitmap fontBitmap;
            if (isDefaultFont) {
                fontBitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.fang_zheng_you_hei);
            } else {
                fontBitmap = VolleyLoader.getInstance().get(getContext(), fontPath);
            }
            curFontImage.setImageBitmap(fontBitmap);
            // The preview is scaled to itemSize height. resizeToBitmap leaves the layout alone
            // when the bitmap is missing, recycled or has zero height.
            resizeToBitmap(fontBitmap, curFontImage);
        } else {
            curFontImage.setVisibility(View.GONE);
            curFontText.setVisibility(View.VISIBLE);
            curFontText.setText(fontName);
        }
    }


    public void setThemeListener(ReadSettingListener themeListener) {
        this.themeListener = themeListener;
    }

    public void setFontListener(FontChangeListener fontListener) {
        this.fontListener = fontListener;
    }

    @Override
    public void onThemeChanged(boolean night) {
        super.onThemeChanged(night);

        int arrowColor;
        // The colours depend on the general config's read-night flag, not on the night argument.
        if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
            changeFontView.setBackground(PluginRely.getDrawable(R.drawable.shape_dark_stroke_radius_20));
            arrowColor = ContextCompat.getColor(getContext(), R.color.nightTurnPageBg);

        } else {
            arrowColor = ContextCompat.getColor(getContext(), R.color.colorMinorDisable);
            changeFontView.setBackground(PluginRely.getDrawable(R.drawable.shape_stroke_radius_20));
        }
        // 对图标进行换色
        arrowDrawable = BitmapUtil.tintDrawable(arrowDrawable, arrowColor);
        fontArrow.setImageDrawable(arrowDrawable);

    }


}
