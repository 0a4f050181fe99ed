/*
 * Shows font choices on two pages: Chinese fonts on page 0 (download type 10) and English fonts on
 * page 1 (download type 7). Each page is a ListView backed by a FontItemAdapter, filled from local
 * download tasks and FontManager's saved fonts, with a default entry on top. Opening a page also
 * starts an online list load whose callback rebuilds the same local list. Tapping a row either
 * applies the font through ConfigChanger or passes its file path to
 * FileDownloadManager.changeStatus; progress comes back through onDownloadUpdated, which refreshes
 * the matching visible row. onResume relies on viewPager and tabStrip, which initViews sets.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;
import com.torbedor.iReader.ui.window.EpubSettingFontDilaog;

import app.download3.PluginAutoDownloader;
import app.download.DownloadInfo2;
import font.FontNameCodec;
import app.reader.util.FontManager;
import download.list.DownloadListLoader;
import download.list.DownloadTask;
import app.util.BitmapUtil;
import app.util.FontFileChecker;

import java.util.ArrayList;
import java.util.Map;

/**
 * The activity's fields are shared by every row holder: currentPage, and the two path strings that
 * isFontInUse writes and updateItemView reads.
 */
public class ActivityAllFont extends ActivityPluginBase {
    public RelativeLayout rootLayout;
    public ZYViewPager viewPager;
    public FontPagerAdapter pagerAdapter;
    public SlidingTabStrip tabStrip;
    /**
     * Ten dp in pixels. It is the list divider height, half of it is each list's side padding, and
     * it is the icon's top and bottom margin.
     */
    public int dividerHeight;
    public View headerView;
    /**
     * 0 means the Chinese page and anything else the English page. Tab clicks and page swipes keep
     * it current, and onResume uses it to pick which list to recheck.
     */
    public int currentPage;
    /**
     * Inflated only when an auto font download is running at creation time.
     */
    public ViewStub autoDownloadViewStub;
    /**
     * Both start as "" in initViews. isFontInUse fills them when a selected row binds on the
     * Chinese page, taking that task's iconUrl and save path. The English "follow Chinese" row
     * then uses them to show the same icon as the Chinese selection.
     */
    public String chineseFontPath;
    public String englishFontPath;
    /**
     * Name of the default Chinese entry, and the value an empty Chinese family name resolves to.
     */
    public static final String SYSTEM_FONT = "系统字体";
    /**
     * Name of the default English entry. getFontFamilyName(1) returns it whenever the English
     * family is empty or equals the Chinese one.
     */
    public static final String FOLLOW_CHINESE = "跟随中文";

    /**
     * Writes the chosen family for a page type. It is created in initViews, and applyFont creates
     * it again if it is missing.
     */
    public ConfigChanger configChanger;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume after initViews creates the two-page adapter; the pages themselves fill
        // lazily in instantiateItem. Later resumes only recheck the current page.
        if (pagerAdapter == null) {
            pagerAdapter = new FontPagerAdapter(2);
            viewPager.setAdapter(pagerAdapter);
            tabStrip.setViewPager(viewPager);
            currentPage = 0;
        } else {
            // Maps the current page to its download type and list index, for example currentPage 1
            // gives type 7 and index 1.
            int type = 7;
            if (currentPage == 0) {
                type = 10;
            } else {
                type = 7;
            }
            int index;
            if (currentPage == 0) {
                index = 0;
            } else {
                index = 1;
            }
            // A missing font directory resets both selections and rebuilds the current list;
            // getFontItems recreates the directory. Otherwise, only when FontFileChecker reports
            // the type's list as not ready, that one page's selection is reset and its list
            // rebuilt.
            if (!FILE.isDirExist(PATH.getFontDir())) {
                resetFontFamily(0);
                resetFontFamily(1);
                updateFontListView(getFontItems(index), index);
            } else if (!FontFileChecker.isFontListReady(type)) {
                resetFontFamily(index);
                updateFontListView(getFontItems(index), index);
            }
        }
    }

    @Override
    public void assembleToolbar() {
        setToolbarTitle(getString(R.string.title_font));
        this.mToolbar.inflateMenu(R.menu.menu_all_font);
    }

    /**
     * Every toolbar menu item opens the font settings dialog and logs an event before the base
     * class handles the click.
     */
    @Override
    public boolean onToolMenuItemClick(MenuItem menuItem) {
        EpubSettingFontDilaog dialog = new EpubSettingFontDilaog(this);
        dialog.show();
        BEvent.event("jzFont");
        return super.onToolMenuItemClick(menuItem);
    }

    @Override
    public void onThemeChanged(boolean changed) {
        super.onThemeChanged(changed);
        // The title bar drawable depends on the theme, so the header is repainted on each theme
        // change.
        headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
    }

    @Override
    public void initViews() {
        // Computed before any pager page exists, because instantiateItem and findItemViews read
        // it.
        dividerHeight = Util.dipToPixel(getApplicationContext(), 10);
        setContentView(R.layout.font_manager);
        this.rootLayout = (RelativeLayout) findViewById(R.id.rl_root);
        this.headerView = findViewById(R.id.rl_header);
        headerView.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());

        // The flag is cleared only when a running task is found, so the banner shows at most once
        // per flag set. Finding no running task leaves the flag as it is.
        if (PluginAutoDownloader.fontDownloadStarted) {
            boolean downloadStatus = false;
            // Both the Chinese (10) and English (7) auto-download lists are scanned; a single task
            // in status 1 is enough to show the banner.
            ArrayList<DownloadTask> chineseTasks = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(10);
            int chineseCount = (chineseTasks == null ? 0 : chineseTasks.size());
            for (int i = 0; i < chineseCount; ++i) {
                DownloadTask chineseTask = chineseTasks.get(i);
                if (chineseTask.progress.status == 1) downloadStatus = true;
            }

            ArrayList<DownloadTask> englishTasks = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(7);
            int englishCount = (englishTasks == null ? 0 : englishTasks.size());
            for (int i = 0; i < englishCount; ++i) {
                DownloadTask englishTask = englishTasks.get(i);
                if (englishTask.progress.status == 1) downloadStatus = true;
            }

            if (downloadStatus) {
                PluginAutoDownloader.fontDownloadStarted = false;
                autoDownloadViewStub = (ViewStub) findViewById(R.id.font_wifi_auto_download_viewstub);
                autoDownloadViewStub.inflate();

                ((ImageView) findViewById(R.id.font_wifi_auto_download_colse_botton)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Hides the banner only for this activity instance.
                        autoDownloadViewStub.setVisibility(View.GONE);
                    }
                });
            }
        }

        // Must exist before syncFontSelection, which writes through it.
        configChanger = new ConfigChanger();
        // Stale selections are corrected before any list reads getFontFamilyName to mark the
        // selected row.
        syncFontSelection();

        this.tabStrip = (SlidingTabStrip) findViewById(R.id.sliding_tab);
        this.viewPager = (ZYViewPager) findViewById(R.id.fm_view_pager);

        // Tab clicks set currentPage directly so onResume sees the right page even before the
        // pager reports the change.
        this.tabStrip.setDelegateTabClickListener(new SlidingTabStrip.DelegateTabClickListener() {
            @Override
            public void onTabClick(int index) {
                currentPage = index;
                viewPager.setCurrentItem(index);
            }
        });

        // Swipes also keep currentPage in step and log which language page was opened.
        this.tabStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int index) {
                currentPage = index;
                if (index == 0) {
                    BEvent.event("font.Chinese");
                } else {
                    BEvent.event("font.English");
                }
            }
        });

        // Cleared here; isFontInUse fills them once a selected Chinese row binds.
        englishFontPath = "";
        chineseFontPath = "";
    }

    /**
     * ViewPager的适配器
     */
    public class FontPagerAdapter extends PagerAdapter {
        /**
         * Index equals page position. instantiateItem fills it strictly in order, and each
         * ListView's tag holds its FontItemAdapter, which getFontItemAdapter reads back.
         */
        public ArrayList<ListView> pageViews;
        public int chineseFontCount;

        public FontPagerAdapter(int count) {
            // The value passed in becomes the page count that getCount returns; onResume passes 2.
            this.chineseFontCount = count;
            pageViews = new ArrayList<ListView>(count);
        }

        @Override
        public int getCount() {
            return this.chineseFontCount;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view. The ListView and its adapter stay in pageViews, so returning
            // to a page reuses them without a new load.
            if (position < pageViews.size()) {
                container.removeView(pageViews.get(position));
            }
        }

        /**
         * Creates pages in order up to the requested position, so asking for page 1 on an empty
         * list first builds page 0 and then page 1. Each new page gets its adapter, an immediate
         * local list and an online load.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            while (position >= pageViews.size()) {
                ListView lv = new ListView(ActivityAllFont.this);
                int pading = dividerHeight / 2;
                int page = pageViews.size();
                // The first page is the Chinese list (0); every later page is the English list
                // (1).
                int pageType = page == 0 ? 0 : 1;
                lv.setPadding(pading, 0, pading, 0);
                pageViews.add(lv);
                // Transparent divider and selector; only the divider height gives visible spacing
                // between rows.
                lv.setDivider(new ColorDrawable(0));
                lv.setDividerHeight(dividerHeight);
                lv.setVerticalScrollBarEnabled(false);
                lv.setHorizontalScrollBarEnabled(false);
                lv.setScrollingCacheEnabled(false);
                lv.setSelector(new ColorDrawable(0));
                lv.setFadingEdgeLength(0);
                lv.setScrollbarFadingEnabled(false);
                FontItemAdapter adapter = new FontItemAdapter(pageType);

                lv.setAdapter(adapter);
                // The tag must be set before updateFontListView, which finds this adapter through
                // the tag.
                lv.setTag(adapter);
                updateFontListView(getFontItems(page), page);
                loadFontList(page);
            }
            View child = pageViews.get(position);
            container.addView(child);
            return child;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getResources().getString(R.string.font_cn);
                case 1:
                    return getResources().getString(R.string.font_en);
            }
            // Positions other than 0 and 1 get an empty title.
            return "";
        }

        /**
         * Returns null for pages not created yet; onDownloadUpdated skips those.
         */
        public ListView getPageListView(int index) {
            if (index < pageViews.size()) {
                return pageViews.get(index);
            } else {
                return null;
            }
        }

        /**
         * 0：中文 1：英文
         */
        public FontItemAdapter getFontItemAdapter(int type) {
            // Any non-zero type maps to the English page. The result is null until that page is
            // instantiated, so callers check for null.
            int index = type == 0 ? 0 : 1;
            if (index < pageViews.size()) {
                FontItemAdapter adapter = (FontItemAdapter) pageViews.get(index).getTag();
                return adapter;
            } else {
                return null;
            }
        }

    }

    /**
     * Rows for one page. The list is swapped as a whole by updateFontListView, and pageType is
     * copied into each holder so the row knows which family to compare against.
     */
    public class FontItemAdapter extends BaseAdapter {
        public ArrayList<DownloadTask> fontItems;
        public int pageType;

        public FontItemAdapter(int pageType) {
            this.pageType = pageType;
        }

        private void setItems(ArrayList<DownloadTask> autoDownloadObj) {
            // Keeps the caller's list itself; later changes to that list show on the next
            // notifyDataSetChanged.
            this.fontItems = autoDownloadObj;
        }

        @Override
        public int getCount() {
            // No rows until setItems has run.
            return (fontItems == null ? 0 : fontItems.size());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return (fontItems == null ? null : fontItems.get(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row gets a new holder; a recycled row reuses the holder from its tag. Views
            // are looked up and listeners attached on every bind, and holder.fontItem is replaced,
            // so the shared click listener always acts on the item now shown.
            View itemView = convertView;
            FontItemHolder holder;
            if (itemView == null) {
                itemView = View.inflate(ActivityAllFont.this.getApplicationContext(),
                        R.layout.download_list_status_item_layout, null);
                holder = new FontItemHolder();
            } else {
                holder = (FontItemHolder) itemView.getTag();
            }
            holder.pageIndex = pageType;
            itemView.setTag(holder);
            holder.findItemViews(itemView);
            holder.bindItem(fontItems.get(position));
            return itemView;
        }

    }

    /**
     * Item 布局对象
     */
    public class FontItemHolder {
        /**
         * The task this row shows. The click listener and onDownloadUpdated read it.
         */
        public DownloadTask fontItem;
        public ImageView iconView;

        public int pageIndex;
        public TextView nameView;
        public UIDownloadStatuTextView statusView;
        public TextView sizeView;

        /**
         * Sizes the icon to the typeface_default bitmap so every row's icon shares its dimensions.
         * The same listener serves the status button and the whole row.
         */
        private void findItemViews(View itemView) {

            this.iconView = (ImageView) itemView.findViewById(R.id.download_item_Icon);
            this.nameView = (TextView) itemView.findViewById(R.id.download_item_Name);
            this.statusView = (UIDownloadStatuTextView) itemView.findViewById(R.id.tv_download_item_Status);

            this.sizeView = (TextView) itemView.findViewById(R.id.download_item_Size);

            //设置图标尺寸
            Bitmap image = VolleyLoader.getInstance().get(getApplicationContext(), R.drawable.typeface_default);
            iconView.getLayoutParams().width = image.getWidth();
            iconView.getLayoutParams().height = image.getHeight();

            statusView.setOnClickListener(clickListener);
            itemView.setOnClickListener(clickListener);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.iconView.getLayoutParams();
            params.bottomMargin = dividerHeight;
            params.topMargin = dividerHeight;

            View point = itemView.findViewById(R.id.download_point_layout);
            point.setVisibility(View.GONE);

        }

        /**
         * Only download-list entries (type 10 or 7) get their status checked against the disk;
         * locally built entries keep their preset status with ratio 0. Cases: status 4 with the
         * file gone becomes -1; status 5 gives ratio 100; any other status with the file present
         * becomes 4 with ratio 1.0; otherwise a temp file gives calcRatio(total, downloaded).
         */
        private void bindItem(DownloadTask item) {
            this.fontItem = item;
            if (this.fontItem == null) return;

            sizeView.setVisibility(View.VISIBLE);

            double ratio = 0.0;
            if ((this.fontItem.type == 10) || (this.fontItem.type == 7)) {
                boolean fileExist = FILE.isExist(this.fontItem.progress.filePath);
                if (this.fontItem.progress.status == 4) {
                    if (!fileExist) {
                        this.fontItem.progress.status = -1;
                    }
                }
                else if (this.fontItem.progress.status == 5) {
                    ratio = 100.0;
                }
                else {
                    if (fileExist) {
                        this.fontItem.progress.status = 4;
                        ratio = 1.0;
                    } else {
                        if (FILE.isExist(this.fontItem.progress.tmpFilePath)) {
                            ratio = DownloadInfo2.calcRatio(this.fontItem.progress.totalSize, this.fontItem.progress.downloadedSize);
                        }
                    }
                }
            }

            this.updateItemView(ratio);
        }

        /**
         * Called from onDownloadUpdated for a single row. Status 5 forces ratio 100, and status -1
         * becomes 1 once calcRatio returns more than zero.
         */
        private void updateStatusView() {
            double ratio = 0.0;
            ratio = DownloadInfo2.calcRatio(this.fontItem.progress.totalSize, this.fontItem.progress.downloadedSize);
            if (fontItem.progress.status == 5) {
                ratio = 100.0;
            } else {
                if (fontItem.progress.status == -1) {
                    if (ratio > 0.0)
                        fontItem.progress.status = 1;
                }
            }
            boolean isSelected = isFontInUse(fontItem, this.pageIndex);
            statusView.updateStatus(fontItem.progress.status, ratio, isSelected);
        }

        /**
         * Needs both names non-empty. On the English page the default row matches when the English
         * family follows Chinese: its empty filePath makes fontNameOf return its name "跟随中文",
         * which equals getFontFamilyName(1). A match on page 0 also records this task's iconUrl
         * and save path for the follow row.
         */
        private boolean isFontInUse(DownloadTask task, int pageType) {
            String usedFontName = ActivityAllFont.this.getFontFamilyName(pageType);
            String taskFontName = fontNameOf(task);
            if (!TextUtils.isEmpty(taskFontName) && !TextUtils.isEmpty(usedFontName)) {
                boolean isSelected = (taskFontName.equals(usedFontName));
                if (isSelected && (pageType == 0)) {
                    chineseFontPath = task.iconUrl;
                    englishFontPath = task.getSavePath();
                }
                return isSelected;
            }
            else {
                return false;
            }
        }

        /**
         * Rows without a file path (the default rows) use their display name; others use the name
         * FontManager resolves from the file.
         */
        private String fontNameOf(DownloadTask task) {
            String name = "";
            String path = task.progress.filePath;
            if (TextUtils.isEmpty(path)) {
                name = task.name;
            } else {
                name = FontManager.getInstance().resolveFontName(path);
            }
            return name;
        }

        private void updateItemView(double ratio) {
            this.nameView.setText(this.fontItem.name);
            if (!TextUtils.isEmpty(fontItem.showSize)) {
                this.sizeView.setVisibility(View.VISIBLE);
                this.sizeView.setText(this.fontItem.showSize);
            } else {
                this.sizeView.setVisibility(View.GONE);
            }
            boolean isSelected = isFontInUse(fontItem, this.pageIndex);
            this.statusView.updateStatus(fontItem.progress.status, ratio, isSelected);

            // The English page keeps this youhei icon only for a follow row when the Chinese name
            // is empty. The Chinese page always picks the default icon or the other-font icon.
            int memIconRes = R.drawable.typeface_font_youhei;
            if (this.pageIndex == 0) {
                if ("系统字体".equals(this.fontItem.name)) {
                    memIconRes = R.drawable.typeface_default;
                }
                else if (!"系统字体".equals(this.fontItem.name)) {
                    memIconRes = R.drawable.typeface_other_icon;
                }
            }
            else {
                // The follow row's icon mirrors the Chinese selection: the default icon for the
                // system font, and the English default icon otherwise.
                if ("跟随中文".equals(this.fontItem.name)) {
                    String cur = ActivityAllFont.this.getFontFamilyName(0);
                    if (!TextUtils.isEmpty(cur)) {
                        if ("系统字体".equals(cur)) {
                            memIconRes = R.drawable.typeface_default;
                        }
                        else {
                            memIconRes = R.drawable.typeface_default_en;
                        }
                    }
                }
                else if ("Noto Serif".equals(this.fontItem.name)) {
                    memIconRes = R.drawable.typeface_font_notoserif;
                }
                else {
                    memIconRes = R.drawable.typeface_default_en;
                }
            }

            int fontDrawable = memIconRes;

            // The resource is both background and image; the image is replaced if a cached bitmap
            // arrives later.
            this.iconView.setBackgroundResource(fontDrawable);
            this.iconView.setImageResource(fontDrawable);

            // The follow row borrows the paths recorded by isFontInUse, so its icon depends on the
            // Chinese page having bound its selected row first. Until then both paths are "".
            boolean flagFollowChinese = FOLLOW_CHINESE.equals(this.fontItem.name);
            if (flagFollowChinese) {
                this.fontItem.iconUrl = chineseFontPath;
            }

            String downloadFullIconPath = FileDownloadConfig
                    .getDownloadFullIconPath(flagFollowChinese ? englishFontPath : this.fontItem.getSavePath());

            // The tag holds the cache key this row expects. onResponse compares against it so a
            // response for a row since recycled to another item is ignored.
            this.iconView.setTag(downloadFullIconPath);
            VolleyLoader.getInstance().get(this.fontItem.iconUrl, downloadFullIconPath, new ImageListener() {

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }

                @Override
                public void onResponse(ImageContainer response, boolean arg1) {
                    String tag = (String) iconView.getTag();

                    // The bitmap is shown only if it is present, belongs to this request, and the
                    // row is still tagged with the same key.
                    if (BitmapUtil.isRecycledOrNull(response.mBitmap)) return;
                    if (!response.mCacheKey.equals(downloadFullIconPath)) return;
                    if (tag.equals(response.mCacheKey)) {
                        // 缓存成功后，显示出来，如果不是则不用理会
                        iconView.setImageBitmap(response.mBitmap);
                        iconView.postInvalidate();
                    }
                }
            });
        }

        /**
         * 按钮点击事件有 1：文件下载 2：暂停下载 3：继续下载
         */
        public View.OnClickListener clickListener = new View.OnClickListener() {
            // Type 4096 rows (the default rows and saved fonts built in getFontItems) are applied
            // by name. Other rows: status 5 does nothing; status 4 applies the downloaded file, or
            // only logs if it is already in use; every other status ensures the font directory
            // exists and passes the path to changeStatus.
            @Override
            public void onClick(View v) {
                if (FontItemHolder.this.fontItem == null) return;
                if (FontItemHolder.this.fontItem.type == 4096) {
                    applyFont(FontItemHolder.this.fontItem.name, FontItemHolder.this.pageIndex);

                    ArrayMap<String, String> map = new ArrayMap<>();
                    map.put("val", FontItemHolder.this.fontItem.name);
                    BEvent.event("use_font", map);
                } else {
                    if (FontItemHolder.this.fontItem.progress.status == 5) return;
                    String filePath = FontItemHolder.this.fontItem.progress.filePath;
                    if (FontItemHolder.this.fontItem.progress.status == 4) {
                        if (isFontInUse(fontItem, FontItemHolder.this.pageIndex)) {
                            ArrayMap<String, String> map = new ArrayMap<>();
                            map.put("val", FontItemHolder.this.fontItem.name);
                            BEvent.event("font_in_use", map);
                        } else {
                            applyFontSelection(filePath, pageIndex);

                            ArrayMap<String, String> map = new ArrayMap<>();
                            map.put("val", FontItemHolder.this.fontItem.name);
                            BEvent.event("use_font", map);
                        }
                    }
                    else if ((FontItemHolder.this.fontItem.progress.status == 0) ||
                             (FontItemHolder.this.fontItem.progress.status == 4))
                    {
                        // The status 1 branch and the final branch make the same changeStatus
                        // call; only the logged event name differs. A toast appears if the font
                        // directory cannot be created.
                        BEvent.event("down_font", FontItemHolder.this.fontItem.name);
                        FILE.createDir(PATH.getFontDir());
                        if (FILE.isDirExist(PATH.getFontDir())) {
                            FileDownloadManager.getInstance().changeStatus(filePath);
                        }
                        else {
                            APP.showToast(getString(R.string.create_folder_fail));
                        }
                    }
                    else if (FontItemHolder.this.fontItem.progress.status == 1) {
                        BEvent.event("suspend_down_font", FontItemHolder.this.fontItem.name);
                        FILE.createDir(PATH.getFontDir());
                        if (FILE.isDirExist(PATH.getFontDir())) {
                            FileDownloadManager.getInstance().changeStatus(filePath);
                        }
                        else {
                            APP.showToast(getString(R.string.create_folder_fail));
                        }
                    }
                    else {
                        BEvent.event("continue_down_font", FontItemHolder.this.fontItem.name);
                        FILE.createDir(PATH.getFontDir());
                        if (FILE.isDirExist(PATH.getFontDir())) {
                            FileDownloadManager.getInstance().changeStatus(filePath);
                        }
                        else {
                            APP.showToast(getString(R.string.create_folder_fail));
                        }
                    }
                }
            }
        };

        /**
         * Decodes the family name from the file and registers it with FontManager for this page
         * type. If decoding throws, the name stays empty and falls back to the system font name.
         */
        private void applyFontSelection(String path, int pageType)
        {
            FontNameCodec fontNameCodec = new FontNameCodec();
            String name = "";
            String savePath = path;
            try {
                name = fontNameCodec.decodeFontName(savePath);
                FontManager.getInstance().putFontOfType(name, savePath, pageType);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(name)) {
                name = "系统字体";
            }

            applyFont(name, pageType);
        }
    }

    /**
     * Empty names are ignored. Choosing "follow Chinese" on the English page stores the current
     * Chinese name. Choosing a Chinese font while English follows also writes the new name to
     * English, so it keeps following. Example: English follows Chinese A and the user picks
     * Chinese B, so both become B and getFontFamilyName(1) still returns "跟随中文".
     */
    private void applyFont(String name, int pageType) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        if (this.configChanger == null) {
            this.configChanger = new ConfigChanger();
        }
        if (pageType == 1 && name.equals(FOLLOW_CHINESE)) {
            name = getFontFamilyName(0);
        }
        if (pageType == 0) {
            if (FOLLOW_CHINESE.equals(getFontFamilyName(1))) {
                configChanger.fontFamilyTo(name, 1);
            }
        }
        BEvent.event("mu050102", name);
        this.configChanger.fontFamilyTo(name, pageType);
        BaseAdapter adapter = this.pagerAdapter.getFontItemAdapter(pageType);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // The English page is refreshed after a Chinese change because its follow row's icon and
        // selection depend on the Chinese family.
        if (pageType == 0) {
            adapter = this.pagerAdapter.getFontItemAdapter(1);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * 当前正在使用的字体的名称
     */
    private String getFontFamilyName(int pageType) {
        // Chinese: an empty name reads as the system font. English: an empty name, or one equal to
        // the Chinese name, reads as "跟随中文". The English case calls the Chinese case once.
        String fontName = "";
        switch (pageType) {
            case 0:
                fontName = ConfigMgr.getInstance().getReadConfig().mFontFamily;
                if (TextUtils.isEmpty(fontName)) {
                    fontName = ActivityAllFont.SYSTEM_FONT;
                }
                break;
            default:
                fontName = ConfigMgr.getInstance().getReadConfig().mFontEnFamily;
                if (TextUtils.isEmpty(fontName) || fontName.equals(getFontFamilyName(0))) {
                    fontName = ActivityAllFont.FOLLOW_CHINESE;
                }
                break;
        }
        return fontName;
    }

    /**
     * 获取指定字体类型的文件对象列表
     */
    private ArrayList<DownloadTask> getFontItems(int type) {
        // Builds a page's rows from download tasks of type 10 or 7 and FontManager's saved fonts.
        // Example: saved {A: /f/a.ttf, B: /f/b.ttf} and one task at /f/a.ttf give [default row,
        // task a with status 4, row B]. A missing font directory is recreated and both selections
        // are reset first.
        ArrayList<DownloadTask> fontItems = new ArrayList<DownloadTask>();
        // 10：中文字体列表，7：英文字体列表
        int freeFontSize = 10;
        if (type == 0) {
            freeFontSize = 10;
        } else {
            freeFontSize = 7;
        }

        if (!FILE.isDirExist(PATH.getFontDir())) {// 字体文件夹不存在
            FILE.createDir(PATH.getFontDir());
            configChanger.fontFamilyTo(SYSTEM_FONT, 0);
            configChanger.fontFamilyTo(FOLLOW_CHINESE, 1);
        }
        ArrayList<DownloadTask> tasks = FileDownloadManager.getInstance().getFilePropertys(freeFontSize);
        ArrayList<DownloadTask> installFontItems = new ArrayList<DownloadTask>();

        // 本地保存的字体实例
        ArrayMap<String, String> fontMaps = getInvertedFontMap(type);
        // Map lookup happens before the path check, so a task dropped for its path still takes its
        // entry out of fontMaps.
        int size = (tasks == null ? 0 : tasks.size());
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                DownloadTask task = tasks.get(i);

                // 本地已保存的字体标记为已安装，并从本地字体表中移除
                if (fontMaps != null && !fontMaps.isEmpty() && fontMaps.containsKey(task.progress.filePath)) {
                    task.progress.status = 4;
                    fontMaps.remove(task.progress.filePath);
                }
                if (task.progress != null) {
                    // Tasks whose path starts with DOWNLOAD_ROOT_PATH are removed from the manager
                    // and left out of the list.
                    if (task.progress.filePath != null && (task.progress.filePath.startsWith(FileDownloadConfig.DOWNLOAD_ROOT_PATH))) {
                        // 移除旧下载目录下的字体任务
                        FileDownloadManager.getInstance().removeTask(task.progress.filePath);
                        continue;
                    }
                }

                installFontItems.add(task);
            }
        }
        if (!installFontItems.isEmpty()) {
            fontItems.addAll(installFontItems);
        }

        // The saved fonts left over have no task, so each becomes a type 4096 row marked status 4.
        // The system font entry is skipped because the default row covers it.
        if (fontMaps != null && !fontMaps.isEmpty()) {
            // 添加没有序列化下来的字体
            for (Map.Entry<String, String> entry : fontMaps.entrySet()) {
                String font = entry.getValue();
                String fontPath = entry.getKey();
                if (!SYSTEM_FONT.equals(font)) {
                    DownloadTask item = new DownloadTask(4096, fontPath, "", "", "", "", 0.0, font, false);
                    item.progress.status = 4;
                    fontItems.add(item);
                }
            }
        }

        // 默认字体始终位于字体列表第一位
        String defaultName = (type == 0) ? SYSTEM_FONT : FOLLOW_CHINESE;
        DownloadTask defItem = new DownloadTask(4096, "", "", "", "", "", 0.0, defaultName, false);
        defItem.progress.status = 4;
        fontItems.add(0, defItem);
        return fontItems;
    }

    private ArrayMap<String, String> getInvertedFontMap(int type) {
        // FontManager's map is name to path; the result is path to name. Two names sharing one
        // path collapse into one entry. The result is empty, never null, when nothing is saved.
        ArrayMap<String, String> fontMap = FontManager.getInstance().copyFontMap(type);
        ArrayMap<String, String> invertedMap = new ArrayMap<>();
        if (fontMap != null && !fontMap.isEmpty()) {
            for (Map.Entry<String, String> e : fontMap.entrySet()) {
                invertedMap.put(e.getValue(), e.getKey());
            }
        }
        return invertedMap;
    }

    /**
     * 加载指定类型的字体线上列表
     *
     * @param type 0：中文 1：英文
     */
    private void loadFontList(int type) {
        // Each call replaces themeDownloader, so cancelling the progress dialog cancels only the
        // most recent loader. instantiateItem can start two loads back to back.
        type = type == 0 ? 0 : 1;
        APP.showProgressDialog(getString(R.string.dealing_tip), new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object msg) {
                if (themeDownloader != null) themeDownloader.cancel();
            }
        }, null);
        themeDownloader = new DownloadListLoader(new FontListCallback(type));
        int freeFontListType = 10;
        if (type == 1) {
            freeFontListType = 7;
        } else {
            freeFontListType = 10;
        }
        themeDownloader.loadDownloadList(freeFontListType);
    }

    public class FontListCallback implements DownloadListLoader.LoadFinishListener {
        /**
         * Fixed per request so the callback rebuilds the page that asked for the load.
         */
        public int loadType;

        public FontListCallback(int type) {
            this.loadType = type;
        }

        @Override
        public void onLoadFinish(int errorNo, ArrayList<DownloadTask> result) {
            // Code 5 rebuilds the list from local data and sets the KEY_FONT_LIST flag; code 0
            // and other codes only hide the dialog.
            switch (errorNo) {
                case 5:
                    updateFontListView(getFontItems(loadType), loadType);
                    SPHelperTemp.getInstance().setBoolean("KEY_FONT_LIST", true);
                    APP.hideProgressDialog();
                    break;

                case 0:
                    APP.hideProgressDialog();
                    break;

                default:
                    APP.hideProgressDialog();
                    break;
            }
        }
    }

    private void updateFontListView(final ArrayList<DownloadTask> fontItems, final int pageType) {
        // Goes through runOnUiThread so it can be called from any thread; on the UI thread it runs
        // at once. If the page is not instantiated yet the items are dropped, and instantiateItem
        // builds the list when the page is created.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FontItemAdapter adapter = pagerAdapter.getFontItemAdapter(pageType);
                if (adapter != null) {
                    adapter.setItems(fontItems);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Runs once in initViews. A selection is reset to its default when its name is not in
     * FontManager's map for that type, or the mapped file is gone. A missing font directory resets
     * both.
     */
    private void syncFontSelection() {
        if (!FILE.isDirExist(PATH.getFontDir())) {
            configChanger.fontFamilyTo(SYSTEM_FONT, 0);
            configChanger.fontFamilyTo(FOLLOW_CHINESE, 1);
        } else {
            //判断是否有正在使用的中文字体
            SimpleArrayMap<String, String> fontMap = FontManager.getInstance().copyFontMap(0);
            String fontName = getFontFamilyName(0);
            if (fontMap == null || !fontMap.containsKey(fontName) || !FILE.isExist(fontMap.get(fontName))) {
                configChanger.fontFamilyTo(SYSTEM_FONT, 0);
            }

            fontMap = FontManager.getInstance().copyFontMap(1);
            fontName = getFontFamilyName(1);
            if (fontMap == null || !fontMap.containsKey(fontName) || !FILE.isExist(fontMap.get(fontName))) {
                configChanger.fontFamilyTo(FOLLOW_CHINESE, 1);
            }
        }
    }

    /**
     * Page 0 goes back to the system font; any other page goes back to following Chinese.
     */
    private void resetFontFamily(int pageType) {
        if (pageType == 0) {
            configChanger.fontFamilyTo(SYSTEM_FONT, 0);
        } else {
            configChanger.fontFamilyTo(FOLLOW_CHINESE, 1);
        }
    }

    @Override
    public void onDownloadUpdated(DownloadTask task) {
        if (task != null) {
            if ((task.type != 10) && (task.type != 7)) {
                return;
            }
        }

        int pagerSize = pagerAdapter.getCount();
        for (int i = 0; i < pagerSize; ++i) {
            ListView lvItems = pagerAdapter.getPageListView(i);
            if (lvItems == null) continue;

            int count = lvItems.getChildCount();
            for (int index = 0; index < count; ++index) {
                View v = lvItems.getChildAt(index);
                Object tag = v.getTag();
                if (tag == null) continue;
                if (!(tag instanceof FontItemHolder)) continue;

                FontItemHolder holder = (FontItemHolder) tag;
                if (holder.fontItem == null) continue;

                String path = holder.fontItem.progress.filePath;
                if (path.equals(task.progress.filePath)) {
                    holder.updateStatusView();
                    return;
                }
            }
        }
    }
}
