/*
 * Shows a skin theme's preview images in a horizontal paged gallery and drives a single button
 * that downloads, cancels or applies that theme. onCreateView reads the title, preview URLs and
 * file path from the arguments, looks up the DownloadTask for that path and builds the gallery.
 * The inner DownloadController renders the task's status on the button and turns clicks into a
 * download status change or an applySkin call. onThemeUpdated feeds progress updates back into the
 * controller, which applies the skin automatically once the task reaches status 4 while the
 * fragment is showing. applySkin asks ThemeManager to switch, and themeCallback then saves the
 * chosen skin or deletes the unpacked file and resets progress.
 */
package com.torbedor.iReader.ui.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.UI.UIDownloadRoundTextView;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.themeDetail.GalleryRecyclerView;
import com.torbedor.iReader.ui.view.themeDetail.ThemeDetailAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import presenter.ThemeDetailPresenter;

import app.download.DownloadInfo2;

import app.util.BitmapUtil;

import reader.callback.TaskCallback;

import ui.gallery.ColorBitmapDrawable;

import ui.gallery.GalleryPager;

import download.list.DownloadTask;

import image.BitmapChecker;

/**
 * 皮肤主题详情Fragment
 *
 */
public class ThemeDetailFragment extends BaseFragment<ThemeDetailPresenter> {

    /**
     * Argument keys read in onCreateView; callers put the theme's file path, title and preview URL
     * list under these names.
     */
    public static final  String KEY_FILE_PATH = "filePath";
    public static final  String KEY_TITLE_UNUSED = "title";
    public static final  String KEY_URLS= "url";

    /**
     * 皮肤列表相关
     */
    public ArrayList<String> urls;
    public GalleryRecyclerView recyclerView;
    public ThemeDetailAdapter adapter;
    public ArrayList<Drawable> drawables;
    public GalleryPager galleryHelper = null;

    /**
     * 皮肤属性数据
     */
    public String title = "";
    public String filePath;
    public String skinName;

    /**
     * The task shown on this screen. When no task exists for filePath,
     * DownloadController.updateStatus replaces it with a built-in default task whose status is set
     * to 4.
     */
    public DownloadTask theme;
    public DownloadController downloadController;
    /**
     * A light grey background behind the app logo; it fills gallery slots until their images load,
     * and fills three slots when there are no URLs.
     */
    public Drawable placeholderDrawable = new ColorBitmapDrawable(Color.parseColor("#F2F2F2"), BitmapFactory.decodeResource(APP.getResources(), R.drawable.logo));
    /**
     * Set by applySkin, or by refreshDownloadState when it schedules one, and cleared by themeCallback. It stops refreshDownloadState from starting a
     * second apply while one is in progress.
     */
    public volatile boolean isApplying = false;

    //默认方式创建（请使用newInstance()或newInstanceWithArgs()方法）
    public ThemeDetailFragment() {
    }

    //创建Fragment并设置Presenter
    public static ThemeDetailFragment newInstance() {
        ThemeDetailFragment fragment = new ThemeDetailFragment();
        fragment.setPresenter(new ThemeDetailPresenter(fragment));
        return fragment;
    }

    //新建Fragment并传参
    public static ThemeDetailFragment newInstanceWithArgs(Bundle bundle) {
        // Builds through newInstance, so the presenter is attached before the arguments are set.
        ThemeDetailFragment fragment = newInstance();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Only an update whose progress filePath matches this screen's task is taken; its progress
     * object replaces the current one and the button is refreshed, which may start an automatic
     * apply.
     */
    public void onThemeUpdated(DownloadTask theme) {
        if (this.theme != null && this.theme.progress.filePath.equals(theme.progress.filePath)) {
            this.theme.progress = theme.progress;
            downloadController.refreshDownloadState();
        }
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(title);
        mToolbar.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        mToolbar.onThemeChanged(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // 解析Fragment传参
        Bundle bundle = getArguments();
        if (bundle != null) {
            title = bundle.getString(KEY_TITLE_UNUSED);
            urls = bundle.getStringArrayList(KEY_URLS);
            filePath = bundle.getString(KEY_FILE_PATH);
        }

        View rootView = inflater.inflate(R.layout.layout_theme_detail, container, false);
        this.recyclerView = (GalleryRecyclerView) rootView.findViewById(R.id.recyclerView);
        downloadController = new DownloadController();
        downloadController.initButton(rootView);

        // This lookup can return null; updateStatus then swaps in the default theme task, so theme
        // is never null once onCreateView returns.
        this.theme = FileDownloadManager.getInstance().getProperty(filePath);
        downloadController.updateStatus(theme);
        initList();

        return rootView;
    }

    //初始化列表
    private void initList() {
        drawables = new ArrayList<Drawable>();
        this.adapter = new ThemeDetailAdapter(getActivity(), drawables);
        this.recyclerView.setAdapter(adapter);

        // Horizontal layout plus GalleryPager starting at item 0 make the list page one preview at
        // a time.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(adapter);
        galleryHelper = new GalleryPager();
        galleryHelper.setCurrentItem(0);
        galleryHelper.attach(recyclerView);
        loadCovers();
    }

    /***加载多个控件所需图片****/
    private void loadCovers() {
        // A null URL list counts as zero previews.
        int count = 0;
        if (null == urls) {
            count = 0;
        } else {
            count = urls.size();
        }

        if (count == 0) {
            for (int i = 0; i < 3; i++) {
                drawables.add(placeholderDrawable);
            }
        }

        // Each slot at index i matches urls[i]: a cached bitmap is used directly, otherwise the
        // placeholder goes in and an asynchronous load later replaces that same index.
        for (int i = 0; i < count; i++) {
            // The cache key is derived from the URL, so the cache lookup and the loader share it
            // and repeated visits can reuse cached images.
            final String iconKey = FileDownloadConfig.getDownloadFullIconPathHashCode(String.valueOf(urls.get(i)));
            Bitmap bm = VolleyLoader.getInstance().getCachedBitmap(iconKey);
            if (!BitmapChecker.isInvalid(bm)) {
                drawables.add(i, new BitmapDrawable(bm));
            } else {
                drawables.add(i, placeholderDrawable);
                final int position = i;
                VolleyLoader.getInstance().get(urls.get(i), iconKey, new ImageListener() {
                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        if (!BitmapUtil.isRecycledOrNull(response.mBitmap)) {
                            // A response is used only if its key matches the one requested for
                            // this slot and its bitmap is neither null nor recycled; errors leave
                            // the placeholder in place.
                            if (response.mCacheKey.equals(iconKey)) {
                                drawables.set(position, new BitmapDrawable(response.getBitmap()));
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                    }
                }, 0, 0, Bitmap.Config.ARGB_8888);
            }
        }
        // Refreshes once after every slot, cached or placeholder, has been added; asynchronous
        // loads refresh again for each image that arrives.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onNavigationClick(View v) {
        getCoverFragmentManager().finishFragmentWithAnimation(this);
    }

    //下载管控器
    public class DownloadController {

        public UIDownloadRoundTextView statusButton;

        private void initButton(View view) {
            statusButton = (UIDownloadRoundTextView) view.findViewById(R.id.tv_download_item_Status);
            statusButton.setOnClickListener(clickListener);
        }

        public View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //判断当前是否正在使用（已下载&使用中）
                if (!TextUtils.isEmpty(theme.name) && theme.name.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin)) {
                    // Clicking the skin that is already in use does nothing.
                    return;
                }
                //当已下载&未使用
                if (theme.progress.status == 4 && (theme.name.equals(APP.getString(R.string.theme_default_title)) || FILE.isExist(FileDownloadConfig.getSkinUnzipDstPath(theme.name) + File.separator + "zy.skin"))) {
                    // Status 4 with either the default theme or an existing unpacked zy.skin file
                    // applies the skin; in every other case the click calls changeStatus on the
                    // download manager for this task's file path.
                    applySkin(theme.name, FileDownloadConfig.getSkinUnzipDstPath(theme.name) + File.separator + "zy.skin");
                } else {
                    //取消下载
                    FileDownloadManager.getInstance().changeStatus(theme.progress.filePath);
                }
            }
        };

        /**
         * Renders the field theme rather than the argument. It substitutes the default theme task
         * when the field is null, with a full ratio and an empty size text.
         */
        private void updateStatus(DownloadTask themeNew) {
            double ratio = 0.0;
            String percent = "";
            if (theme == null) {
                theme = new DownloadTask(2, null, 2304, null, null, APP.getString(R.string.theme_default_title), "", "1.0", null, null, 0, APP.getString(R.string.theme_default_title), false, null, APP.getString(R.string.theme_default_category), null);
                theme.progress.status = 4;

                ratio = 1.0;
            } else {
                ratio = theme.progress.getProgress();
                percent = DownloadInfo2.formatSizes(theme.progress.totalSize, theme.progress.downloadedSize);
            }
            if (!TextUtils.isEmpty(theme.name) && !theme.name.equals(ITheme.DEFAULT_SKIN_NAME)) {
                // 皮肤未被使用，且已成功下载，但是解压文件异常，则重新刷新进度
                // 皮肤被使用，是不需要刷新进度的
                if (!theme.name.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) && theme.progress.status == 4 && !FILE.isExist(FileDownloadConfig.getSkinUnzipDstPath(theme.name) + File.separator + "zy.skin")) {
                    // A non-default skin that is not in use, has status 4 and is missing its
                    // unpacked zy.skin file is shown with status 10000 instead.
                    theme.progress.status = 10000;
                }
            }
            applyStatus(theme.name, ratio, percent, theme.progress.status);
        }

        /**
         * 根据下载状态刷新主题下载进度UI
         */
        private void applyStatus(String skinName, double ratio, String percent, int status) {
            // The last flag tells the button whether this skin is the reader's current one.
            statusButton.setDownloadStatus(status, ratio, percent, skinName.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin));
        }

        /**
         * 根据最新下载状态刷新UI
         */
        private void refreshDownloadState() {

            // Ratio and size text are recomputed from the task's current byte counts on every
            // progress update.
            double ratio = DownloadInfo2.calcRatio(theme.progress.totalSize, theme.progress.downloadedSize);
            String percent = DownloadInfo2.formatSizes(theme.progress.totalSize, theme.progress.downloadedSize);
            // For any status other than 4, the button is redrawn. At status 4 it is not redrawn
            // here, because the apply path redraws it once the switch succeeds.
            if (theme.progress.status != 4) {
                int status = theme.progress.status;
                statusButton.setDownloadStatus(status, ratio, percent, theme.name.equals(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) && FILE.isExist(FileDownloadConfig.getSkinUnzipDstPath(theme.name) + File.separator + "zy.skin"));
            }
            //当前Fragment已显示且下载完成
            if (theme.progress.status == 4 && isShowing() && !isApplying) {
                // The flag is set before posting, so progress updates that arrive during the 100
                // ms delay cannot schedule a second apply.
                isApplying = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        applySkin(theme.name, FileDownloadConfig.getSkinUnzipDstPath(theme.name) + File.separator + "zy.skin");
                    }
                }, 100);
            }
        }
    }

    /**
     * 应用皮肤
     *
     * @param skinName    皮肤名称
     * @param zip_depress 皮肤文件路径
     */
    public void applySkin(String skinName, String zip_depress) {
        // skinName is stored in a field because themeCallback.onSuccess reads it to save the
        // chosen skin.
        isApplying = true;
        this.skinName = skinName;

        // 当前皮肤非自身
        if (!TextUtils.isEmpty(skinName) && !(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin.equals(skinName))) {
            //切换默认皮肤
            if (skinName.equals(APP.getString(R.string.theme_default_title))) {
                // The default theme is switched without a file path, and any other theme passes
                // the unpacked zy.skin path. Nothing happens when skinName is empty or already the
                // current skin.
                ThemeManager.getInstance().setThemeMode(0, null, themeCallback);
            } else {
                ThemeManager.getInstance().setThemeMode(4, zip_depress, themeCallback);
            }
            // A skin_select event with the skin name is sent, and feature task 17 is added, only
            // when a switch was actually requested.
            HashMap<String, String> map = new HashMap<>();
            map.put("val", skinName);
            BEvent.event("skin_select", map);
            TaskMgr.getInstance().addFeatureTask(17);
        }
    }

    /**
     * Completion callback for ThemeManager.setThemeMode. It must clear isApplying on both outcomes
     * so that later downloads can auto-apply again.
     */
    public TaskCallback themeCallback = new TaskCallback() {

        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess() {
            // 切换皮肤成功，变更当前皮肤资源
            ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(skinName);

            // 主题切换成功, 刷新view
            downloadController.updateStatus(theme);

            // Message 910035 goes through APP after the config change and button refresh, so that
            // any listener receiving it sees the new skin already saved.
            Message msg = Message.obtain();
            msg.what = 910035;
            APP.sendMessage(msg);
            isApplying = false;
        }

        @Override
        public void onError() {
            //删除下载过的数据
            String unzipPath = FileDownloadConfig.getSkinUnzipDstPath(theme.name);
            String fullPathName = unzipPath + File.separator + "zy.skin";
            // Progress is reset, the button redrawn and the failure toast shown only if deleting
            // the unpacked zy.skin file succeeds; the applying flag is cleared either way.
            if (FILE.delete(fullPathName)) {
                theme.progress.reset();
                downloadController.updateStatus(theme);
                APP.showToast(APP.getString(R.string.theme_apply_fail));
            }
            isApplying = false;
        }
    };

}
