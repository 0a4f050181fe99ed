package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;

/**
 * Status button of a download row: shows the label of the download status, the percentage while
 * downloading, or "in use". Screens can replace the label of any status with addStatusText.
 */
public class UIDownloadStatuTextView extends TextView {

    public static final int STATUS_FREE_DOWNLOAD = 10000;

    public SparseArray<String> statusTexts;
    public String percentFormat;
    public int status;
    public double progress;
    public boolean inUse;

    public UIDownloadStatuTextView(Context context) {
        super(context);
        init();
    }

    public UIDownloadStatuTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UIDownloadStatuTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        Context context = getContext();
        statusTexts = new SparseArray<String>();
        statusTexts.put(4, context.getString(R.string.skin_list_use));
        statusTexts.put(2, context.getString(R.string.skin_list_resume));
        statusTexts.put(1, context.getString(R.string.skin_list_pause));
        statusTexts.put(6, context.getString(R.string.plugin_installed));
        statusTexts.put(7, context.getString(R.string.plugin_Update));
        statusTexts.put(5, context.getString(R.string.plugin_install));
        statusTexts.put(STATUS_FREE_DOWNLOAD, context.getString(R.string.skin_list_free_download));
        percentFormat = context.getString(R.string.download_percent);
        setGravity(Gravity.CENTER);
    }

    public void addStatusText(int status, String text) {
        statusTexts.put(status, text);
    }

    /**
     * Status 1 (downloading) shows the progress as a whole percentage: 0.456 gives 45%. Statuses
     * without a label show the free-download label.
     */
    public void setStatus(int status, double progress, boolean inUse) {
        this.status = status;
        this.progress = progress;
        this.inUse = inUse;
        String text;
        if (inUse) {
            text = getContext().getString(R.string.skin_list_useing);
        } else if (status == 1) {
            text = percentFormat + (int) (progress * 100) + "%";
        } else {
            text = statusTexts.get(status);
            if (text == null) {
                text = statusTexts.get(STATUS_FREE_DOWNLOAD);
            }
        }
        setText(text);
    }

    public void updateStatus(int status, double ratio, boolean inUse) {
        setStatus(status, ratio, inUse);
    }
}
