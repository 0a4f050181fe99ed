/*
 * Shows one download row: chapter title, book name, progress text, a ring-style progress view and
 * a hint line. bind stores the item, then bindData fills the texts and chooses the hint text and
 * colour from downloadStatus. bindProgress maps the same status to an image type for the progress
 * view, and bindClicks sends clicks to the listener. The animator and lastValue are kept per
 * holder, and some statuses stop the animator so a recycled row does not keep animating old sizes.
 */
package com.torbedor.iReader.batch.adapter;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.ui.view.ProgressView;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.TextViewTwoLinesTruncateMiddle;
import com.torbedor.iReader.voice.entity.ChapterBean;

import batchview.IDownloadView;

public class DownloadingHolder extends RecyclerView.ViewHolder {

    public static final String TAG = "DownloadingHolder";

    public View itemView;
    public TextViewTwoLinesTruncateMiddle titleView;
    public TextView bookNameView;
    public TextView statusView;
    public ImageView clearView;
    public ProgressView progressView;
    /**
     * The item last bound; DownloadingAdapter.refreshHolder compares against it to find this row.
     */
    public DownloadData data;

    public IDownloadView listener;
    public TextView pauseHintView;
    public View dividerView;

    /**
     * End value of the last size animation; the next animation starts from it.
     */
    public long lastValue;
    public ValueAnimator animator;
    public static final int ANIMATION_DURATION = 2000;

    public DownloadingHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        titleView = itemView.findViewById(R.id.tv_download_title);
        bookNameView = itemView.findViewById(R.id.tv_download_book_name);
        statusView = itemView.findViewById(R.id.tv_download_status);
        pauseHintView = itemView.findViewById(R.id.tv_download_status_pause_hint);
        clearView = itemView.findViewById(R.id.iv_download_clear);
        progressView =  itemView.findViewById(R.id.iv_tail);
        // Both strokes are 2dp and the radius is 10dp, so the ring looks the same on every screen
        // density.
        progressView.setStrokeWidths(Util.dipToPixel(2), Util.dipToPixel(2)).setRadius(Util.dipToPixel(10)).setColors(itemView.getContext().getResources().getColor(R.color.download_normal_color), itemView.getContext().getResources().getColor(R.color.sliding_tab_strip_selected_color));
        // Progress is on a 0–100 scale, matching the percent from getDownloadPercent in bindData.
        progressView.setMax(100);
        dividerView = itemView.findViewById(R.id.download_divider);
    }

    /**
     * Order matters: data is saved first, so the click listeners and refreshHolder see the current
     * item.
     */
    public void bind(DownloadData data, DownloadingHolder holder) {
        this.data = data;
        bindData(data);
        bindProgress(data);
        bindClicks(data, holder);
    }

    private void bindData(DownloadData data) {
        if (data == null) {
            return;
        }
        titleView.setText(data.getChapterName());
        // ChapterBean titles may wrap to two lines, while other items use one line. Both end with
        // an ellipsis.
        if(data instanceof ChapterBean){
            titleView.setMaxLines(2);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
        }else{
            titleView.setMaxLines(1);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
        }
        if (!TextUtils.isEmpty(data.getBookName())) {
            bookNameView.setVisibility(View.VISIBLE);
            bookNameView.setText(data.getBookName());
        } else {
            // GONE removes the book-name line from the layout, so the row collapses when there is
            // no book name.
            bookNameView.setVisibility(View.GONE);

        }

        if (data instanceof ChapterBean) {
            // For ChapterBean items the text and percent come from the batch download manager,
            // using the book id and chapter id. If no text is reported, it shows "0/" followed by
            // getFileSize(). Other item types keep whatever status text and progress the view
            // already had.
            String progressStr = BatchDownloaderManager.instance().getDownloadProgress(((ChapterBean)data).mBookId,data.getChapterId());
            if(TextUtils.isEmpty(progressStr)){
                progressStr = "0/" + data.getFileSize();
            }
			statusView.setText(progressStr);
            progressView.setProgress(BatchDownloaderManager.instance().getDownloadPercent(((ChapterBean)data).mBookId,data.getChapterId()));
        }

        switch (data.downloadStatus) {

            // Status 4 only stops the animator, so the hint keeps what an earlier bind set on this
            // recycled view. The default case does not touch the hint either.
            case 4:
                cancelAnimator();
                break;

            case -2:
            case 1:
                pauseHintView.setTextColor(0x59222222);
                // INVISIBLE keeps the hint's space in the layout, so the row height does not
                // change between statuses.
                pauseHintView.setVisibility(View.INVISIBLE);
                pauseHintView.setText("");
                break;
            case 0:
            case 2:
                // Statuses 0 and 2 stop any running size animation before showing the pause hint.
                cancelAnimator();
                pauseHintView.setTextColor(0xff808080);
                pauseHintView.setVisibility(View.VISIBLE);
                pauseHintView.setText(PluginRely.getAppContext().getResources().getString(R.string.download_state_pause));
                break;

            case 3:
                pauseHintView.setTextColor(0xff808080);
                pauseHintView.setVisibility(View.VISIBLE);
                pauseHintView.setText(PluginRely.getAppContext().getResources().getString(R.string.download_state_quenueing));
                break;

            // Statuses -1 and 8 share the same hint colour and differ only in the string shown.
            case -1:
                pauseHintView.setVisibility(View.VISIBLE);
                pauseHintView.setTextColor( 0xffe8554d);
                pauseHintView.setText(PluginRely.getAppContext().getResources().getString(R.string.download_state_error));

                break;
            case 8:
                pauseHintView.setVisibility(View.VISIBLE);
                pauseHintView.setTextColor( 0xffe8554d);
                pauseHintView.setText(PluginRely.getAppContext().getResources().getString(R.string.download_state_needs_buy));

                break;

            default:
                break;

        }
    }

    private void bindClicks(final DownloadData data, DownloadingHolder holder) {
        // The item row and the progress view both call onItemClick. The listener field is read
        // when the click happens, so it must be set by then. data is the item captured at bind
        // time.
        itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    listener.onItemClick(data);
				}
			});
        progressView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(data);
                }
            });
        clearView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				    listener.onClearClick(data);
				}
			});
    }

    /**
     * If an animation is running and needPaused is true, the call does nothing and the running
     * animation continues. Otherwise any running animation is cancelled, and a new 2000 ms one
     * runs from lastValue to toValue, writing "current/total" text on every frame. lastValue is
     * set to the target straight away, so the next call starts where this one ends even if it is
     * cut short.
     */
    private void animateSize(final TextView view, long toValue, final long totalSize, boolean needPaused) {
        if (animator != null && animator.isRunning() && needPaused) {
            return;
        }
        if (animator != null && animator.isRunning()) {
            animator.cancel();
            animator = null;
        }
        animator = ValueAnimator.ofObject(new LongEvaluator(), lastValue, toValue);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                long value = (Long) animation.getAnimatedValue();
                view.setText(Util.fastFileSizeToM(value) + "/" + Util.fastFileSizeToM(totalSize) + "  " + "点击暂停");
            }
        });
        animator.start();
        lastValue = toValue;
    }




    /**
     * Interpolates linearly between two Long values and truncates the result. Example: start 100,
     * end 300, fraction 0.25 gives 100 + 0.25 × 200 = 150.
     */
    public static class LongEvaluator implements TypeEvaluator<Long> {


        @Override
        public Long evaluate(float fraction, Long startValue, Long endValue) {
            long startLong = startValue;
            return (long)(startLong + fraction * (endValue - startLong));
        }
    }

    /**
     * Setting the field to null makes the next animateSize create a fresh animator instead of
     * checking a stale one.
     */
    private void cancelAnimator() {
        if (animator != null) {
            if (animator.isRunning()) {
                animator.cancel();
            }
            animator = null;
        }
    }

    /**
     * Maps status to image type. Statuses -2, 1 and 4 map to 1; -1 maps to 4; 0, 2 and 8 map to 2;
     * 3 maps to 3. Any other status maps to 0.
     */
    private void bindProgress(DownloadData data) {
        if (data == null) {
            return;
        }
        int type = 0;
        switch (data.downloadStatus) {
            case -2:
            case 1:
            case 4:
                type = 1;
                break;
            case -1:
                type = 4;
                break;
            case 0:
            case 2:
                type = 2;
                break;
            case 3:
                type = 3;
                break;
            case 8:
                type = 2;
                break;
            default:
                break;
        }
        progressView.setImageType(type);
    }

    public static IDownloadView getListener(DownloadingHolder downloadHolder){
        return downloadHolder.listener;
    }

    public void setListener(IDownloadView listener) {
        this.listener = listener;
    }
}
