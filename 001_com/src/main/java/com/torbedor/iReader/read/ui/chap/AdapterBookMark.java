/*
 * Lists bookmarks grouped under chapter titles; an entry whose mBookID is -1 is a title row
 * showing mChapterName, and any other entry is a bookmark row showing its date and summary. The
 * summary is passed through core.convertStrFanJian when the read config's mLanguage flag is set. A
 * tap on the content reports the bookmark to the listener, and a tap on the more icon reports a
 * menu width and the icon's window y to an ItemClickListener. removeItemAt keeps a title from
 * being left with no bookmarks under it.
 */
package com.torbedor.iReader.read.ui.chap;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import listener.ItemClickListener;

public class AdapterBookMark extends BaseRecyclerAdapter<BookMark, RecyclerView.ViewHolder> {

    public static final int TYPE_TITLE = 0;
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_OTHER = 2;
    /**
     * Set through setMarkOffset and added to 16 dp to give the menu width passed to onMoreClick.
     */
    public int markOffset;

    public AdapterBookMark(Context context, int source) {
        super(context);
    }

    public class BookMarkViewHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public TextView dateView;
        public ImageView moreIcon;
        public TextView contentView;
        public ImageView dividerIcon;

        public BookMarkViewHolder(View view) {
            super(view);
            itemView = view;
            dateView = view.findViewById(R.id.date_tv);
            moreIcon = view.findViewById(R.id.more_iv);
            contentView = view.findViewById(R.id.content_tv);
            dividerIcon = view.findViewById(R.id.item_div);
        }

        public void bind(BookMark mark) {
            if (mark != null) {
                String date = Util.getyyyy_MM_dd(mark.mDate);
                String content = mark.mSummary;
                if (ConfigMgr.getInstance().getReadConfig().mLanguage) {// 简繁转换
                    content = core.convertStrFanJian(content, 1);
                }
                contentView.setText(content);
                dateView.setText(date);
            }
        }
    }

    public class TitleViewHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public TextView titleView;

        public TitleViewHolder(View view) {
            super(view);
            itemView = view;
            titleView = view.findViewById(R.id.title_tv);
        }

        public void bind(BookMark mark) {
            titleView.setText(mark.mChapterName);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_TITLE) {
            View view = inflater.inflate(R.layout.item_read_mark_title, viewGroup, false);
            return new TitleViewHolder(view);
        }
        View view = inflater.inflate(R.layout.item_read_bookmark, viewGroup, false);
        return new BookMarkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        BookMark mark = items.get(i);
        // This repeats the test in getItemViewType, so the holder created for the row's type
        // always matches the cast below.
        int itemViewType = mark.mBookID == -1 ? TYPE_TITLE : TYPE_ITEM;
        if (itemViewType == TYPE_TITLE) {
            TitleViewHolder vh = (TitleViewHolder) viewHolder;
            vh.bind(mark);
            return;
        }
        BookMarkViewHolder vh = (BookMarkViewHolder) viewHolder;
        vh.bind(mark);
        // The listeners capture this row's mark and index. They are fresh after a removal because
        // removeItemAt calls notifyDataSetChanged, which rebinds every row.
        vh.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(mark, i, 1);
                }
            }
        });
        vh.moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] viewXY = new int[2];
                v.getLocationInWindow(viewXY);
                if (listener instanceof ItemClickListener) {
                    int x = context.getResources().getDisplayMetrics().widthPixels;
                    // Example: a markOffset of 200 with 16 dp at a density of 2 (32 px) gives a
                    // menu width of 232.
                    int menuWidth = markOffset + Util.dipToPixel(16);
                    ((ItemClickListener)listener).onMoreClick(mark, i, menuWidth, viewXY[1]);
                }
            }
        });
    }

    public void setMarkOffset(int markOffset) {
        this.markOffset = markOffset;
    }

    @Override
    public int getItemViewType(int position) {
        BookMark mark = getItem(position);
        if (mark.mBookID == -1) {
            return TYPE_TITLE;
        } else {
            return TYPE_ITEM;
        }
    }

    /**
     * Removes the bookmark; the title before it goes too when no bookmark is left under it.
     */
    @Override
    public void removeItemAt(int position) {
        if (items == null || items.isEmpty() || position < 0 || position >= items.size()) {
            return;
        }
        boolean needRemoveTitle = false;
        int size = items.size();
        int titlePosition = position - 1;

        // Only the row directly above can be the title of this bookmark's section.
        if (titlePosition >= 0) {
            BookMark lastItemMark = items.get(titlePosition);
            if (lastItemMark != null && lastItemMark.mBookID == -1) {
                // Example: in [T, A, T, B], removing B (the last row) also removes the T above it,
                // leaving [T, A]; removing A, with a title below it, leaves [T, B].
                if (position == size - 1) {
                    needRemoveTitle = true;
                } else if (position + 1 < size) {
                    BookMark nextItemMark = items.get(position + 1);
                    if (nextItemMark != null && nextItemMark.mBookID == -1) {
                        needRemoveTitle = true;
                    }
                }
            }
        }

        items.remove(position);
        if (needRemoveTitle) {
            // The title index is below position, so the earlier removal does not shift it.
            items.remove(titlePosition);
        }
        notifyDataSetChanged();
    }
}
