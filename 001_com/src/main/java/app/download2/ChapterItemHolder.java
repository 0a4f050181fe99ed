/*
 * Fills a shared download row with one ChapterBean. It shows only the title line and an info line
 * with duration and size, and hides the cover, subtitle and tag. Listener wiring and the
 * selection-mode shift work as in AlbumItemHolder: the checkbox and the row write 1 or 0 into the
 * entry before they call the listener.
 */
package app.download2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;

import com.torbedor.iReader.batch.adapter.DownloadItemLayout;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;

import app.util.StringUtil;

public class ChapterItemHolder extends DownloadViewHolder<ChapterBean> {

    /**
     * Put in front of the formatted duration in the info line.
     */
    public static final String DURATION_PREFIX = "时长 ";

    public int extraFlag;

    public ChapterItemHolder(Context ctx, DownloadItemLayout view) {
        super(ctx, view);
    }

    @Override
    public void bindView(DownloadViewHolder holder, ChapterBean data, boolean selectable) {
        // Padding is applied again on every bind: PADDING_LARGE on the left, PADDING_SMALL at top
        // and bottom, and none on the right.
        holder.contentLayout.setPadding(PADDING_LARGE, PADDING_SMALL, 0, PADDING_SMALL);
        StateListDrawable stateListDrawale = new StateListDrawable();
        stateListDrawale.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#FFFFFF")));
        holder.itemView.setBackgroundDrawable(stateListDrawale);
        holder.checkBox.setListener(new ThreeStateCheckBox.ThreeStateCheckBoxListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                data.setCheckStatus(checked ? 1 : 0);
                if (listener != null)
                    listener.onSelectionChanged();
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectable) {
                    // The new status comes from the state before the toggle: 1 becomes 0, and
                    // anything else becomes 1.
                    data.setCheckStatus(holder.checkBox.getState() == 1 ? 0 : 1);
                    holder.checkBox.toggleState();
                }
                if (listener != null) {
                    listener.onItemClick(data);
                }
            }
        });
        holder.checkBox.setState(data.getCheckedStatus());
        if (selectable)
            holder.contentLayout.setTranslationX(MANAGE_VIEW_HEIGHT);
        else
            holder.contentLayout.setTranslationX(0);
        holder.checkBox.setVisibility(selectable ? View.VISIBLE : View.GONE);
        holder.subtitleView.setVisibility(View.GONE);
        holder.tagView.setVisibility(View.GONE);
        holder.coverView.setVisibility(View.GONE);
        // titleView here is the layout's subtitle view, because DownloadViewHolder maps the fields
        // that way.
        holder.titleView.setVisibility(View.VISIBLE);
        holder.nameView.setVisibility(View.GONE);
        holder.titleView.setText(data.mChapterName);
        String formatDuration = DURATION_PREFIX + Util.getFormatDuration(data.mDuration);
        holder.infoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        holder.infoView.setTextColor(0xFF808080);
        // An empty mSize counts as 0 bytes, and a non-numeric one makes Long.parseLong throw. The
        // text is the duration, four spaces, then the formatted size.
        holder.infoView.setText(formatDuration + "    " + Util.fastFileSizeToM(StringUtil.isEmpty(data.mSize) ? 0L : Long.parseLong(data.mSize)));
        holder.arrowView.setVisibility(selectable ? View.INVISIBLE :View.VISIBLE);
        holder.arrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onActionClick(data);
                }
            }
        });
        // Sets the height on the divider's existing layout params to LINE_HEIGHT, which is at most
        // 2 pixels.
        holder.divider.getLayoutParams().height = LINE_HEIGHT;
    }

}
