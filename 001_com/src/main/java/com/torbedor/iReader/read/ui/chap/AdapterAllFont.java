/*
 * Drives a font picker list of DownloadTask rows. Each holder first matches the task's download
 * status to the files on disk, then draws one of three states on FontProStatusView: type 2 for the
 * font in use, type 3 with progress while downloading, and type 1 otherwise. It shows a preview
 * bitmap instead of the name text when one exists. A click either switches the font through
 * FontChangeListener or starts a download through FileDownloadManager, and moves the file path to
 * the end of downloadingFonts. refreshStatus and updateDownloadedState later use that list to
 * decide which finished download becomes the new font and which rows show a toast.
 */
package com.torbedor.iReader.read.ui.chap;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.NightImageView;
import com.torbedor.iReader.View.box.NightTextView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.chap.listener.OnItemClickListener;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.FontProStatusView;

import app.download.DownloadInfo2;
import app.reader.util.FontManager;
import app.util.FontFileChecker;
import font.FontNameCodec;

import download.list.DownloadTask;

import java.util.ArrayList;
import java.util.List;

public class AdapterAllFont extends BaseRecyclerAdapter<DownloadTask, AdapterAllFont.AllFontHolder> {

    /**
     * File paths of rows the user tapped, most recent last; the click handler removes and then
     * re-adds a path, so each appears once and the latest tap sits at the end.
     */
    public List<String> downloadingFonts = new ArrayList<>();
    public int padding;

    public AdapterAllFont(Context context) {
        super(context);
        padding = Util.dipToPixel(context, 10);
    }

    @Override
    public AllFontHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_all_font, parent, false);
        AllFontHolder holder = new AllFontHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(AllFontHolder holder, int position) {
        DownloadTask task = getItem(position);
        holder.bind(task, position);
    }

    public class AllFontHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public NightTextView nameView;
        public final RelativeLayout contentLayout;
        public final FontProStatusView statusView;
        public final NightImageView nameImage;
        public final NightTextView sizeView;
        /**
         * Height that resizeIcon gives every preview bitmap; the width follows the bitmap's aspect
         * ratio.
         */
        public final int iconSize = PluginRely.getDimen(R.dimen.dp_20);
        public final int paddingSize = PluginRely.getDimen(R.dimen.dp_8);
        public final int dividerHeight = PluginRely.getDimen(R.dimen.dp_1);

        /**
         * State of the row last bound; the click and refresh handlers read these, so they act on
         * whatever bind was last given.
         */
        public DownloadTask fontItem;
        public int position;

        public AllFontHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameView = itemView.findViewById(R.id.download_item_Name);
            contentLayout = itemView.findViewById(R.id.font_content_layout);
            statusView = itemView.findViewById(R.id.font_status_view);
            nameImage = itemView.findViewById(R.id.font_name_image);
            sizeView = itemView.findViewById(R.id.font_file_size);
            // The status pill is 156x44 dp with a corner radius of half its height (22 dp), which
            // gives it round ends.
            statusView.setWH(PluginRely.getDimen(R.dimen.dp_156), PluginRely.getDimen(R.dimen.dp_44)).setRadius(PluginRely.getDimen(R.dimen.dp_44) / 2);
        }

        private void bind(DownloadTask c, int position) {
            itemView.setOnClickListener(clickListener);
            // Even positions are inset on the left and odd ones on the right; positions 0 and 1
            // also get a top inset of dividerHeight.
            if (position % 2 == 0) {
                contentLayout.setPadding(paddingSize, 0, 0, 0);
            } else {
                contentLayout.setPadding(0, 0, paddingSize, 0);
            }

            if (position < 2) {
                itemView.setPadding(0, dividerHeight, 0, 0);
            } else {
                itemView.setPadding(0, 0, 0, 0);
            }
            // The tag lets code that holds only the name view reach this holder.
            nameView.setTag(this);

            fontItem = c;
            if (fontItem == null) {
                return;
            }
            double percent = 0;
            // Only tasks of type 10 or 7 have their status matched to disk here; other types keep
            // their stored status.
            if (c.type == 10 || c.type == 7) {
                boolean isComplete = FILE.isExist(fontItem.progress.filePath);

                DownloadInfo2 progress = fontItem.progress;
                switch (progress.status) {
                    case 4:
                        // 已完成但文件不存在时重置状态
                        if (!isComplete) {
                            progress.status = -1;
                        }
                        break;
                    case 5:
                        percent = 100f;
                        break;
                    default:
                        // A final file on disk moves any status other than 4 or 5 to 4; for
                        // example, status -1 with the file present becomes 4.
                        if (isComplete) {
                            percent = 1f;
                            progress.status = 4;
                        } else if (FILE.isExist(progress.tmpFilePath)) {
                            // With only a temp file present, the ratio comes from totalSize and
                            // downloadedSize.
                            percent = DownloadInfo2.calcRatio(progress.totalSize, progress.downloadedSize);
                        }
                        break;
                }
            }
            updateView(percent);
        }

        public View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fontItem == null) {
                    return;
                }
                sizeView.setVisibility(View.GONE);
                downloadingFonts.remove(fontItem.progress.filePath);
                downloadingFonts.add(fontItem.progress.filePath);
                // Type 4096 rows switch straight to the font by name, with no network or status
                // check, and log a "use_font" event carrying the name under "val".
                if (fontItem.type == 4096) {
                    if (listener instanceof FontChangeListener) {
                        ((FontChangeListener) listener).onChangeFontName(fontItem.name, position);
                    }
                    ArrayMap<String, String> params = new ArrayMap<String, String>();
                    params.put("val", fontItem.name);
                    BEvent.event("use_font", params);
                } else {
                    // The network check is skipped for a downloaded font, so it can still be
                    // switched to with no network.
                    if (PluginRely.isNetInvalid() && fontItem.progress.status != 4) {
                        APP.showToast(R.string.network_general_error);
                        return;
                    }
                    int status = fontItem.progress.status;
                    if (status == 5) {
                        return;
                    }
                    String path = fontItem.progress.filePath;
                    if (status == 4) {
                        // A downloaded font is applied only if it is not already the one in use,
                        // so tapping the current font does nothing.
                        if (!isCurrentFont(fontItem, position)) {
                            saveFont(path, position);
                        }
                    } else {
                        showDownloading();
                        // Status 1 stops after drawing the downloading state, so changeStatus is
                        // not called a second time for the same path.
                        if (fontItem.progress.status == 1) {
                            return;
                        }

                        FILE.createDir(PATH.getFontDir());
                        // The directory is checked again after createDir, because the creation can
                        // fail; a failure ends in a toast instead of a download.
                        if (FILE.isDirExist(PATH.getFontDir())) {
                            FileDownloadManager.getInstance().changeStatus(path);
                        } else {
                            APP.showToast(R.string.create_folder_fail);
                        }
                    }
                }
            }
        };

        /**
         * 显示下载中效果
         */
        public void showDownloading() {
            statusView.setType(3);
            nameImage.setVisibility(View.GONE);
            nameView.setVisibility(View.VISIBLE);
            nameView.setNightTextColor(nameView.getResources().getColor(R.color.nightColorTextAccent));
            nameView.setTextColor(nameView.getResources().getColor(R.color.common_accent));
            nameView.setText(APP.getString(R.string.downloading));
            sizeView.setVisibility(View.GONE);
            // The cast truncates, so a progress of 42.7 draws as 42.
            statusView.setProgress((int) fontItem.progress.progress);
        }

        private void saveFont(String path, int position) {
            FontNameCodec codec = new FontNameCodec();
            String fontName = "";
            try {
                // The name is read from the font file itself and is registered with FontManager
                // only if that read succeeds. An exception leaves the name empty, which falls back
                // to DEFAULT_FONT_NAME, and the listener is still notified.
                fontName = codec.readFontName(path);
                FontManager.getInstance().putFontOfType(fontName, path, position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(fontName)) {
                fontName = DEFAULT_FONT_NAME;
            }

            if (listener instanceof FontChangeListener) {
                ((FontChangeListener) listener).onChangeFontName(fontName, position);
            }
        }

        private void resizeIcon(Bitmap bmp, View view) {
            // A zero height would divide by zero in the width formula below.
            if (bmp == null || bmp.isRecycled() || bmp.getHeight() == 0) {
                return;
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
            int height = iconSize;
            // The product is formed before the integer division; with iconSize 60 and a 200x50
            // bitmap, the width is 60*200/50 = 240.
            int width = height * bmp.getWidth() / bmp.getHeight();
            params.width = width;
            params.height = height;
            view.setLayoutParams(params);
        }

        private boolean isCurrentFont(DownloadTask fontItem, int position) {
            String font = getFontFamily(position);
            String fontName = getFontName(fontItem);
            // An empty name on either side counts as not current, so such rows never draw the
            // selected state.
            if (TextUtils.isEmpty(fontName) || TextUtils.isEmpty(font)) {
                return false;
            }

            boolean isCurrentFont = fontName.equals(font);
            // This side effect stores the position-0 match for the follow-Chinese row; it runs on
            // every bind and click that calls this method.
            if (isCurrentFont && position == 0) {
                selectedFont = fontItem.iconUrl;
                selectedEnFont = fontItem.getSavePath();
            }
            return isCurrentFont;
        }

        private String getFontFamily(int position) {
            String font;
            if (position == 0) {
                font = ConfigMgr.getInstance().getReadConfig().mFontFamily;
                if (TextUtils.isEmpty(font)) {
                    // 默认字体
                    font = DEFAULT_FONT_NAME;
                }
            } else {
                // 用英文字体需要跟中文做对比。
                font = ConfigMgr.getInstance().getReadConfig().mFontEnFamily;
                // getFontFamily(0) does not recurse again. If both families are "X", or the
                // English one is empty, the result is FOLLOW_CHINESE_FONT, so only the
                // follow-Chinese row matches at this position.
                if (TextUtils.isEmpty(font) || font.equals(getFontFamily(0))) {
                    font = FOLLOW_CHINESE_FONT;
                }
            }

            return font;
        }

        private String getFontName(DownloadTask fontItem) {
            String fontName;
            if (TextUtils.isEmpty(fontItem.progress.filePath)) {
                // 没有文件路径时使用名称
                fontName = fontItem.name;
            } else {
                // With a file path, the name comes from FontManager rather than from the task's
                // display name.
                fontName = FontManager.getInstance().resolveFontName(fontItem.progress.filePath);
            }
            return fontName;
        }

        private void updateView(double percent) {
            nameView.setText(fontItem.name);

            // This call may set selectedFont, so it must run before the follow-Chinese icon copy
            // at the end of this method.
            boolean isCurrentSelectedFont = isCurrentFont(fontItem, position);
            String name = FontFileChecker.getFontImagePath(fontItem.name);

            // 是否为预置字体
            boolean builtInFont = fontItem.progress.filePath.contains(FontFileChecker.PRESET_FONT_KEY);
            // 是当前选择字体
            if (isCurrentSelectedFont){
                statusView.setType(2);
                // 有字体图片时展示图片
                if (FILE.isExist(name) || builtInFont){
                    nameImage.setVisibility(View.VISIBLE);
                    nameView.setVisibility(View.GONE);
                    Bitmap bitmap;
                    if (builtInFont) {
                        // Preset fonts use a bundled drawable instead of a preview file on disk.
                        bitmap = VolleyLoader.getInstance().get(itemView.getContext(), R.drawable.fang_zheng_you_hei);
                    } else {
                        bitmap = VolleyLoader.getInstance().get(itemView.getContext(), name);
                    }
                    nameImage.setImageBitmap(bitmap);
                    resizeIcon(bitmap, nameImage);
                    if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()){
                        nameImage.setColorFilter(PluginRely.getColor(R.color.nightColorTextAccent));
                    } else {
                        nameImage.setColorFilter(PluginRely.getColor(R.color.common_accent));
                    }
                } else {
                    nameImage.setVisibility(View.GONE);
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setNightTextColor(nameView.getResources().getColor(R.color.nightColorTextAccent));
                    nameView.setTextColor(nameView.getResources().getColor(R.color.common_accent));
                }
            }
            // 下载中
            else if(!downloadingFonts.isEmpty() && downloadingFonts.contains(fontItem.progress.filePath) && fontItem.progress.status == 1) {
                statusView.setType(3);
                statusView.setProgress((int) fontItem.progress.progress);
                nameView.setVisibility(View.VISIBLE);
                nameImage.setVisibility(View.GONE);
                nameView.setNightTextColor(nameView.getResources().getColor(R.color.nightColorTextAccent));
                nameView.setTextColor(nameView.getResources().getColor(R.color.common_accent));
                nameView.setText(APP.getString(R.string.downloading));
            } else {
                statusView.setType(1);
                // 未选中 有字体图片时展示图片
                if (FILE.isExist(name) || builtInFont){
                    nameImage.setVisibility(View.VISIBLE);
                    nameView.setVisibility(View.GONE);
                    Bitmap bitmap;
                    if (builtInFont) {
                        bitmap = VolleyLoader.getInstance().get(itemView.getContext(), R.drawable.fang_zheng_you_hei);
                    } else {
                        bitmap = VolleyLoader.getInstance().get(itemView.getContext(), name);
                    }
                    nameImage.setImageBitmap(bitmap);
                    resizeIcon(bitmap, nameImage);
                    if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()){
                        nameImage.setColorFilter(PluginRely.getColor(R.color.nightReadMenuText));
                    } else {
                        // When not in night mode, the filter is cleared so that a reused holder
                        // does not keep a tint from an earlier bind.
                        nameImage.setColorFilter(null);
                    }
                } else {
                    nameImage.setVisibility(View.GONE);
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setNightTextColor(nameView.getResources().getColor(R.color.nightReadMenuText));
                    nameView.setTextColor(nameView.getResources().getColor(R.color.colorTextLightBody));
                }
            }

            // 是否完成状态以及是否在下载中
            if (fontItem.progress.status == 4
                    || fontItem.progress.status == 1 && !downloadingFonts.isEmpty() && downloadingFonts.contains(fontItem.progress.filePath)) {
                sizeView.setVisibility(View.GONE);
            } else {
                sizeView.setText(fontItem.showSize);
                sizeView.setVisibility(View.VISIBLE);
            }

            // 跟随中文设置默认图片
            if (FOLLOW_CHINESE_FONT.equals(fontItem.name)) {
                // selectedFont stays null until some position-0 row has matched the current font.
                fontItem.iconUrl = selectedFont;
            }
        }

        public void updateDownloadedState() {
            // This requires a non-empty downloadingFonts, because get(-1) throws. Example: after
            // taps on A then B, A finishing takes the else branch and is redrawn as unselected,
            // yet it still gets the success toast because A is in the list.
            if (TextUtils.equals(fontItem.progress.filePath, downloadingFonts.get(downloadingFonts.size() - 1))) {
                if (isCurrentFont(fontItem, position)) {
                    // Returning here also skips the success toast below.
                    return;
                } else {
                    statusView.setType(2);
                    if (listener instanceof FontChangeListener) {
                        ((FontChangeListener) listener).onChangeFontName(fontItem.name, position);
                    }
                }
            } else {
                String name = FontFileChecker.getFontImagePath(fontItem.name);

                // 是否为预置字体
                boolean builtInFont = fontItem.progress.filePath.contains(FontFileChecker.PRESET_FONT_KEY);
                if (FILE.isExist(name) || builtInFont) {
                    nameImage.setVisibility(View.VISIBLE);
                    nameView.setVisibility(View.GONE);
                    Bitmap bitmap;
                    if (builtInFont) {
                        bitmap = VolleyLoader.getInstance().get(itemView.getContext(), R.drawable.fang_zheng_you_hei);
                    } else {
                        bitmap = VolleyLoader.getInstance().get(itemView.getContext(), name);
                    }
                    resizeIcon(bitmap, nameImage);
                    nameImage.setImageBitmap(bitmap);
                    if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()){
                        nameImage.setColorFilter(PluginRely.getColor(R.color.nightReadMenuText));
                    } else {
                        nameImage.setColorFilter(null);
                    }
                } else {
                    nameImage.setVisibility(View.GONE);
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setNightTextColor(nameView.getResources().getColor(R.color.nightReadMenuText));
                    nameView.setTextColor(nameView.getResources().getColor(R.color.colorTextLightBody));
                }
                statusView.setType(1);
            }
            // Only rows the user tapped get the success toast.
            if (downloadingFonts.contains(fontItem.progress.filePath)) {
                PluginRely.showToast(fontItem.name + APP.getString(R.string.download_text_success));
            }
        }

        /**
         * The parameter hides the field of the same name; only the argument's path is tested.
         */
        public boolean isDownloading(DownloadTask fontItem) {
            if (downloadingFonts.isEmpty()) {
                return false;
            }
            return downloadingFonts.contains(fontItem.progress.filePath);
        }

        public void refreshStatus() {
            DownloadInfo2 progress = fontItem.progress;
            double percent = 0;
            // The ratio is used only by the -1 case below.
            percent = DownloadInfo2.calcRatio(progress.totalSize, progress.downloadedSize);

            switch (progress.status) {
                case -1:
                    if (percent > 0) {
                        // The status moves to 1 without a redraw; the next refresh reaches the
                        // case 1 branch and draws the progress.
                        progress.status = 1;
                    } else if (downloadingFonts.contains(fontItem.progress.filePath)) {
                        // Zero progress on a path the user tapped is reported as a failed
                        // download.
                        PluginRely.showToast(fontItem.name + APP.getString(R.string.download_fail));
                    }
                    break;
                case 1:
                    showDownloading();
                    break;
                case 4:
                    updateDownloadedState();
                    break;
                case 5:
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Holders call onChangeFontName only after an instanceof check, so a plain OnItemClickListener
     * receives no font changes.
     */
    public interface FontChangeListener extends OnItemClickListener<DownloadTask> {
        void onChangeFontName(String fontName, int position);
    }

    /**
     * Used when the configured reading font is empty and when a font file's name cannot be read.
     */
    public static final String DEFAULT_FONT_NAME = "系统字体";
    /**
     * Both matched against fontItem.name and returned by getFontFamily, so the follow-Chinese row
     * counts as current when no separate English font is set.
     */
    public static final String FOLLOW_CHINESE_FONT = "跟随中文";
    public String selectedFont;
    public String selectedEnFont;

}
