/*
 * Base for rows built on a DownloadItemLayout. It copies the layout's child views into public
 * fields, holds the shared ItemActionListener and provides dimension constants that subclasses use
 * for padding, dividers and the selection-mode shift. Subclasses implement bindView to fill these
 * fields for one entry.
 */
package app.download2;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.batch.adapter.DownloadItemLayout;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.view.widget.BookCoverView;
import com.torbedor.iReader.ui.view.widget.TextViewTwoLinesTruncateMiddle;

public abstract class DownloadViewHolder<T extends DownloadData> extends RecyclerView.ViewHolder {

    public Context context;

    public TextViewTwoLinesTruncateMiddle titleView;
    public TextView nameView;
    public TextView subtitleView;
    public TextView infoView;
    public BookCoverView coverView;
    public LinearLayout contentLayout;
    public TextView tagView;
    public ImageView arrowView;
    public View divider;
    public ThreeStateCheckBox checkBox;

    public ItemActionListener listener;

    /**
     * These values are resolved once, when the class is first initialized, so PluginRely must
     * already be able to read resources by then.
     */
    public static final int ITEM_WIDTH = PluginRely.getDimen(R.dimen.menu_setting_item_width_80);
    public static final int ITEM_HEIGHT = PluginRely.getDimen(R.dimen.menu_setting_lineitem_height_60);
    public static final int MANAGE_VIEW_HEIGHT = PluginRely.getDimen(R.dimen.download_manage_view_height);
    public static final int PADDING_LARGE = PluginRely.getDimen(R.dimen.dp_20);
    public static final int PADDING_MEDIUM = PluginRely.getDimen(R.dimen.dp_16);
    public static final int PADDING_SMALL = PluginRely.getDimen(R.dimen.dp_10);
    public static final int DIVIDER_HEIGHT = PluginRely.getDimen(R.dimen.dp_1);
    /**
     * Caps the divider at 2 pixels: a DIVIDER_HEIGHT of 3 gives 2, and a DIVIDER_HEIGHT of 1 gives
     * 1.
     */
    public static final int LINE_HEIGHT = Math.min(2, DIVIDER_HEIGHT);

    public DownloadViewHolder(Context ctx, DownloadItemLayout view) {
        super(view);
        this.context = ctx;
        // Field names differ from the layout's: titleView takes the layout's subtitleView,
        // nameView its titleView and subtitleView its nameView. Subclasses use the holder's names.
        this.titleView = view.subtitleView;
        this.nameView = view.titleView;
        this.subtitleView = view.nameView;
        this.infoView = view.countView;
        this.coverView = view.coverView;
        this.contentLayout = view.contentLayout;
        this.divider = view.dividerView;
        this.checkBox = view.checkBox;
        this.arrowView = view.moreView;
        this.tagView = view.statusView;
    }


    public abstract void bindView(DownloadViewHolder holder, T data, boolean selectable);

    public interface ItemActionListener<T> {

        void onSelectionChanged();

        void onActionClick(T entry);

        void onItemClick(T entry);
    }

    /**
     * Raw-typed, so it receives entries of whatever type the subclass binds; it may be null, and
     * subclasses check for null before each call.
     */
    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }
}
