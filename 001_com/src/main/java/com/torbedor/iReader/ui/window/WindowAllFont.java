/*
 * Shows the reader's fonts in a two-column grid and writes the picked font into the reading
 * config. build inflates the layout, buildView creates the RecyclerView and AdapterAllFont, and
 * initFontData records the current main font, resets config slots whose font file is gone, then
 * fills the adapter. buildFontList merges three sources into DownloadTask items: file names from
 * FontFileChecker, tasks from FileDownloadManager, and FontManager's name-to-path map turned into
 * path-to-name. mConfigChanger is shared by every write path and is created on first use unless
 * setConfigChanger supplied one. Download progress reaches the open list through onDownloadStatus,
 * and a finished list load rebuilds the items through FileDownloadListener.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.read.Config.ConfigChanger;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.chap.AdapterAllFont;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.reader.util.FontManager;

import download.list.DownloadListLoader;
import download.list.DownloadTask;

import event.EventTracker;
import tracking.BrightnessLogger;

import app.util.FontFileChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WindowAllFont extends WindowBase
{
    public RecyclerView mRecyclerView;
    public ImageView mArrowDown;
    /**
     * Sentinel family names stored in the config in place of a real font: slot 0 falls back to the
     * system font, and slot 1 (mFontEnFamily) to following slot 0. Each also serves as the name of
     * the first list entry.
     */
    public static final String SYSTEM_FONT_NAME = "系统字体";
    public static final String FOLLOW_CHINESE_FONT_NAME = "跟随中文";
    public DownloadListLoader mDownloadSF;
    public AdapterAllFont mAdapter;
    public ViewGroup mContent;
    public ConfigChanger mConfigChanger;
    public List<DownloadTask> mFontList;
    /**
     * Main font family captured in initFontData; onCloseAnimation compares the current value with
     * it to decide whether to send the change event.
     */
    public String mPreviousFont;

    public WindowAllFont(Context context)
    {
        super(context);
    }

    public WindowAllFont(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public WindowAllFont(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    /**
     * type 0 writes mFontFamily and type 1 writes mFontEnFamily; empty names are ignored. If slot
     * 1 currently follows slot 0, it is set to the new name first so it still matches. Example:
     * both slots hold "A" and the user picks "B" for slot 0; without the extra write, slot 1 would
     * keep "A" and stop reading as following.
     */
    private void applyFontFamily(String fontFamilyName, int type)
    {
        if(TextUtils.isEmpty(fontFamilyName))return;
        if(mConfigChanger == null) mConfigChanger = new ConfigChanger();
        if(type == 0 && FOLLOW_CHINESE_FONT_NAME.equals(getFontFamilyName(1)))
        {
//            跟随中文则将英文字体也修改为指定的中文
            mConfigChanger.fontFamilyTo(fontFamilyName, 1);
        }
        mConfigChanger.fontFamilyTo(fontFamilyName, type);
        // Redraws the grid so the selection marks reflect the new config.
        if(mAdapter != null) mAdapter.notifyDataSetChanged();
        BrightnessLogger.log(fontFamilyName, "a_font", "字体");
    }

    /**
     * 字体路径-字体名称Map对象
     * ArrayMap<String, String> fontName_path
     *
     */
    private ArrayMap<String, String> getFontPathMap(int all)
    {
        // The copy is keyed by family name with the path as value (checkFontFiles looks names up
        // in it and tests the value as a file), so the loop builds the reverse path-to-name map.
        // If two names share a path, the later one wins. A null or empty copy gives an empty map,
        // never null.
        ArrayMap<String, String> fontPathMap = FontManager.getInstance().copyFontMap(all);
        ArrayMap<String, String> fontName_path  = new ArrayMap<>();

        if(fontPathMap != null && !fontPathMap.isEmpty()){
            for(Map.Entry<String, String> entry:fontPathMap.entrySet()){
                fontName_path.put(entry.getValue(),entry.getKey());
            }
        }
        return fontName_path;
    }

    /**
     * output 0 returns the main family or the system sentinel when it is empty. Any other value
     * returns the English family, or the follow sentinel when that is empty or equal to the main
     * one. Example: main "A", English "A" gives "跟随中文".
     */
    private String getFontFamilyName(int output)
    {
        String result = SYSTEM_FONT_NAME;
        if(output == 0)
        {
            result = ConfigMgr.getInstance().getReadConfig().mFontFamily;
            if(TextUtils.isEmpty(result))
            {
                result = SYSTEM_FONT_NAME;
            }
        }else{
            result = ConfigMgr.getInstance().getReadConfig().mFontEnFamily;
            // The nested call always passes 0, so the recursion is one level deep.
            if(TextUtils.isEmpty(result) || result.equals(getFontFamilyName(0)))
            {
                result = FOLLOW_CHINESE_FONT_NAME;
            }
        }
        return result;
    }

    private void initFontData()
    {
        // Taken before checkFontFiles, so a reset made there because a file is missing also counts
        // as a change when the window closes.
        mPreviousFont = getFontFamilyName(0);
        mAdapter.setOnItemClickListener(new AdapterAllFont.FontChangeListener()
        {
            @Override
            public void onChangeFontName(String name, int type)
            {
                applyFontFamily(name, type);
            }

            @Override
            public void onItemClick(DownloadTask downloadTask, int view, int output)
            {

            }
        });

        // Required before the next two calls, which use mConfigChanger without a null check.
        if(mConfigChanger == null) mConfigChanger = new ConfigChanger();

        checkFontFiles();
        mFontList = buildFontList(0);
        // The cast holds because buildFontList always returns an ArrayList.
        mAdapter.setData((ArrayList<DownloadTask>) mFontList);
    }

    /**
     * fontType 0 selects download type 10 and map copy 0; any other value selects type 7 and the
     * copy of that number. The list always begins with the sentinel entry for that slot.
     */
    private ArrayList<DownloadTask> buildFontList(int fontType)
    {
        int downloadType = 7;
        if(fontType == 0) downloadType = 10;
        //不存在fonts文件夹时，默认使用系统字体
        if(!FILE.isDirExist(PATH.getFontDir()))
        {
            FILE.createDir(PATH.getFontDir());
            mConfigChanger.fontFamilyTo(SYSTEM_FONT_NAME, 0);
            mConfigChanger.fontFamilyTo(FOLLOW_CHINESE_FONT_NAME, 1);
        }
        List<String> fontFileNames = FontFileChecker.getFontFileNames();
        ArrayList<DownloadTask> downloadedFonts = FileDownloadManager.getInstance().getFilePropertys(downloadType);
        ArrayMap<String, String> downloadedPaths = getFontPathMap(fontType);

        ArrayList<DownloadTask> fontList = new ArrayList<>();
        int downloadedFontCount = downloadedFonts == null?0:downloadedFonts.size();

//        fonts文件加中字体文件存在
        if(fontFileNames != null && !fontFileNames.isEmpty())
        {
            // For each font file name, the item comes from the first match of three lookups: a
            // downloaded task whose path contains the name, then a map path containing the name,
            // then a new task at FontFileChecker's path. Matching is by substring, so a name "ab"
            // also matches ".../abc.ttf".
            for(String fontName:fontFileNames)
            {
                DownloadTask downloadTask = null;
                if(downloadedFonts != null && !downloadedFonts.isEmpty())
                {
                    for(DownloadTask downloadedFont:downloadedFonts)
                    {
                        String filePath = downloadedFont.progress.filePath;
                        if(TextUtils.isEmpty(filePath))continue;
                        if(filePath.contains(fontName))
                        {
                            downloadTask = downloadedFont;
                            if(!downloadedPaths.isEmpty() && downloadedPaths.containsKey(downloadedFont.progress.filePath))
                            {
                                downloadTask.progress.status = 4;
                                // A path that is used is taken out of the map so a later file name
                                // cannot claim it again.
                                downloadedPaths.remove(downloadedFont.progress.filePath);
                            }
                            break;
                        }
                    }
                }
                if(downloadTask == null)
                {
                    for(Map.Entry<String, String> downloadedPath:downloadedPaths.entrySet()){
                        String fontName_1 = downloadedPath.getValue();
                        String fontPath = downloadedPath.getKey();
                        // A map entry named like the system font is skipped.
                        if(SYSTEM_FONT_NAME.equals(fontName_1))continue;
                        if(!TextUtils.isEmpty(fontPath) && fontPath.contains(fontName)) {
                            // The display name comes from the map, while the path is the map key.
                            downloadTask = new DownloadTask(4096, fontPath, "", "", "", "", 0d, fontName_1, false);
                            downloadTask.progress.status = 4;
                            // The loop breaks right after the removal, so iteration over the entry
                            // set never continues once the map has changed.
                            downloadedPaths.remove(fontPath);
                            break;
                        }
                    }
                }
                if(downloadTask == null)
                {
                    // With no other match, the file name itself becomes the display name.
                    downloadTask = new DownloadTask(4096, FontFileChecker.getFontPath(fontName), "", "", "", "", 0d, fontName, false);
                    downloadTask.progress.status = 4;
                }
                fontList.add(downloadTask);
            }
        }else {

            //        fonts文件夹无字体文件
            List<DownloadTask> downloadedDownloaders = new ArrayList<>();
            // With no font files, every downloaded task is kept; it is set to status 4 only when
            // its path is also in the map.
            for(int j = 0; j< downloadedFontCount; j++)
            {
                DownloadTask task = downloadedFonts.get(j);
                if(!downloadedPaths.isEmpty() && downloadedPaths.containsKey(task.progress.filePath))
                {
                    task.progress.status = 4;
                    downloadedPaths.remove(task.progress.filePath);
                }
                downloadedDownloaders.add(task);
            }

            if(!downloadedDownloaders.isEmpty()) fontList.addAll(downloadedDownloaders);

            if(!downloadedPaths.isEmpty())
            {
                for(Map.Entry<String, String> downloadedPath:downloadedPaths.entrySet()){
                    String fontName = downloadedPath.getValue();
                    String fontPath = downloadedPath.getKey();
                    if(SYSTEM_FONT_NAME.equals(fontName))continue;
                    DownloadTask task = new DownloadTask(4096, fontPath, "", "", "", "", 0d, fontName, false);
                    task.progress.status = 4;
                    // Each leftover map entry is inserted at index 0, so these entries end up
                    // ahead of the downloaded tasks and in reverse map order.
                    fontList.add(0,task);
                }
            }

        }


        String fontName = fontType == 0?SYSTEM_FONT_NAME:FOLLOW_CHINESE_FONT_NAME;
        // Added last at index 0, so the sentinel with an empty path is always the first item.
        DownloadTask task = new DownloadTask(4096, "", "", "", "", "", 0d, fontName, false);
        task.progress.status = 4;
        fontList.add(0, task);
        return fontList;
    }

    /**
     * The progress dialog's cancel action stops the loader if one exists. The loader requests list
     * type 10 with a listener for font type 0, and its result reaches
     * FileDownloadListener.onLoadFinish.
     */
    private void startFontDownload()
    {
        APP.showProgressDialog(getResources().getString(R.string.dealing_tip), new APP.ProgressDialogListener()
        {
            @Override
            public void onCancel(Object tag)
            {
                if(mDownloadSF != null) mDownloadSF.cancel();
            }
        }, null);
        mDownloadSF = new DownloadListLoader(new FileDownloadListener(0));
        mDownloadSF.loadDownloadList(10);
    }

    /**
     * When the font folder is missing, both slots are reset. Otherwise each slot is reset to its
     * sentinel if its current name is absent from the matching map copy (2 for the main slot, 1
     * for the English slot) or the mapped file no longer exists.
     */
    private void checkFontFiles(){

        if(!FILE.isDirExist(PATH.getFontDir()))
        {
            mConfigChanger.fontFamilyTo(SYSTEM_FONT_NAME, 0);
            mConfigChanger.fontFamilyTo(FOLLOW_CHINESE_FONT_NAME, 1);
        }else{
            SimpleArrayMap<String,String> fontFileNames = FontManager.getInstance().copyFontMap(2);
            String currentCHNfontFamilyName = getFontFamilyName(0);
            if(fontFileNames == null || !fontFileNames.containsKey(currentCHNfontFamilyName) || !FILE.isExist(fontFileNames.get(currentCHNfontFamilyName))){
                mConfigChanger.fontFamilyTo(SYSTEM_FONT_NAME, 0);
            }

            SimpleArrayMap<String,String> fontFileNames2 = FontManager.getInstance().copyFontMap(1);
            String currentENfontFamilyName = getFontFamilyName(1);
            if(fontFileNames2 == null || !fontFileNames2.containsKey(currentENfontFamilyName) || !FILE.isExist(fontFileNames2.get(currentENfontFamilyName))){
                mConfigChanger.fontFamilyTo(FOLLOW_CHINESE_FONT_NAME, 1);
            }
        }

    }

    /**
     * Puts one slot back to its sentinel: 0 resets to the system font, and any other value resets
     * to following the main font.
     */
    private void resetFontFamily(int fontType)
    {
        if(fontType == 0)
        {
            mConfigChanger.fontFamilyTo(SYSTEM_FONT_NAME, 0);
        }else{
            mConfigChanger.fontFamilyTo(FOLLOW_CHINESE_FONT_NAME, 1);
        }
    }

    @Override
    public void build(int style)
    {
        super.build(style);
        enableAnimation();

        mContent = (ViewGroup) mInflater.inflate(R.layout.layout_change_font, null);
        // addButtom must come before buildView, which finds the list through the window rather
        // than the inflated content. buildView must come before initFontData, which uses mAdapter.
        addButtom(mContent);
        buildView(mContent);
        initFontData();
    }

    public void buildView(ViewGroup contentView){

        mArrowDown = (ImageView) contentView.findViewById(R.id.arrow_down_iv);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        mAdapter = new AdapterAllFont(mContext);
        mRecyclerView.setAdapter(mAdapter);

        mArrowDown.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                close();
            }
        });
    }

    @Override
    public void onCloseAnimation()
    {
        super.onCloseAnimation();
        // TextUtils.equals also handles a null mPreviousFont.
        if(!TextUtils.equals(mPreviousFont,getFontFamilyName(0))){
            // Falls back to an empty page URL when no page is being tracked.
            String pageUrl = EventTracker.getCurrentPage() == null ? "": EventTracker.getCurrentPage().getEventPageUrl();
            EventTracker.onEvent(pageUrl, "", "change_typeface", "切换字体");
        }
    }

    public void onDownloadStatus(final DownloadTask mDownloaderTask)
    {
        onDownloadStatus(mDownloaderTask, false);
    }

    public void setConfigChanger(ConfigChanger configChanger)
    {
        mConfigChanger = configChanger;
    }

    /**
     * Tasks whose type is not 10 or 7 are ignored. Only the rows currently attached to the
     * RecyclerView are searched, by matching the holder stored as the tag of the name view against
     * the task's file path. For a matching row that is downloading, a normal update refreshes that
     * row and stops the search; a forced stop shows a failure toast and the search continues.
     */
    public void onDownloadStatus(final DownloadTask mDownloaderTask, boolean isForceStop)
    {
        if(mDownloaderTask != null && mDownloaderTask.type != 10 && mDownloaderTask.type != 7)return;

        //列表尚未创建,不处理下载状态
        if(mRecyclerView == null) return;

        int childCount = mRecyclerView.getChildCount();
        for(int i=0;i<childCount;i++) {
            View mStatus = mRecyclerView.getChildAt(i).findViewById(R.id.download_item_Name);

            if(mStatus != null){

                Object tag = mStatus.getTag();
                LOG.E("font2", "onDownloadStatus tag: "+tag);
                if(tag != null &&  tag instanceof AdapterAllFont.AllFontHolder)
                {
                    AdapterAllFont.AllFontHolder holder = (AdapterAllFont.AllFontHolder) tag;
                    DownloadTask task = holder.fontItem;
                    if(task != null && task.progress.filePath.equals(mDownloaderTask.progress.filePath))
                    {
                        if(holder.isDownloading(mDownloaderTask))
                        {
                            if(!isForceStop)
                            {
                                holder.refreshStatus();
                                return;
                            }else{

                                APP.showToast(mDownloaderTask.name + APP.getString(R.string.download_fail));
                            }
                        }
                    }
                }
            }

        }


    }

    public class FileDownloadListener implements DownloadListLoader.LoadFinishListener
    {
        public int loadType;

        private FileDownloadListener(int loadType)
        {
            this.loadType = loadType;
        }

        @Override
        public void onLoadFinish(int result, ArrayList<DownloadTask> data)
        {
            // Result 0 only closes the dialog. Result 5 rebuilds the list for loadType, sets the
            // KEY_FONT_LIST flag and closes the dialog. Any other result leaves the dialog open.
            switch(result)
            {
                case 0:
                    APP.hideProgressDialog();
                    break;
                case 5:
                    mFontList = buildFontList(loadType);
                    mAdapter.setData((ArrayList<DownloadTask>) mFontList);
                    SPHelperTemp.getInstance().setBoolean("KEY_FONT_LIST", true);
                    APP.hideProgressDialog();
                    break;
            }
        }
    }
}
