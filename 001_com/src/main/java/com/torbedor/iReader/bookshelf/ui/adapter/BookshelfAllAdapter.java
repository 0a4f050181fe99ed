/*
 * Feeds a RecyclerView with the shelf's books from the BookShelfManager singleton, with one
 * fixed-height spacer row ahead of them. Position 0 is the spacer and each later position p binds
 * the manager item at p - 1; the list is read live on every count and bind, and inFolder picks
 * which list is read. Each book cell is built with the adapter's two shared click listeners, which
 * forward the tapped cell to the BookItemListener set by setListener. Book holders are added to
 * attachedHolders when detached and removed when reattached, and refreshBookViews walks that list
 * to update select state, title, corner tag or cover without rebinding.
 */
package com.torbedor.iReader.bookshelf.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;

import app.bookshelf2.BookShelfManager;
import app.bookshelf2.BookUtils;
import app.bookshelf.BookShelfItem;
import bookshelf.cell.BookShelfCellView;

public class BookshelfAllAdapter extends RecyclerView.Adapter {

    public static final int TYPE_SPACE = 1;
    public static final int TYPE_BOOK = 2;
    public static final int TYPE_EXTRA = 3;

    public static final int SPACER_HEIGHT = CONSTANT.DP_12;
    /**
     * Type and style are handed to every BookShelfCellView this adapter creates and are fixed at
     * construction.
     */
    public int shelfType;
    public int shelfStyle;
    public Context context;
    public boolean inFolder;
    public BookItemListener listener;

    // Book holders currently detached from the window; refreshed when cached UI state changes
    public List<BookItemViewHolder> attachedHolders = new ArrayList<>();

    /**
     * Shared by all book cells. The view is cast to BookShelfCellView, which holds because only
     * createBookView attaches this listener; with no listener set the click does nothing.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(listener != null) {
                listener.onBookClick((BookShelfCellView) view);
            }
        }
    };

    /**
     * Returns the listener's answer so the host decides whether the long press is consumed; with
     * no listener it returns false and the press is not consumed.
     */
    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if(listener != null) {
                return listener.onBookLongClick((BookShelfCellView) view);
            }
            return false;
        }
    };

    public BookshelfAllAdapter(Context context, int shelfType, int style, boolean inFolder) {
        this.context = context;
        this.shelfType = shelfType;
        this.shelfStyle = style;
        this.inFolder = inFolder;
    }

    /**
     * Empty view spanning the full width and SPACER_HEIGHT tall, used only for position 0.
     */
    private View createSpacerView() {
        View divider = new View(context);
        divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, SPACER_HEIGHT));
        return divider;
    }

    /**
     * When the manager returns null for the index, setItem is skipped and a recycled cell keeps
     * showing the item it last held.
     */
    private void bindBook(BookShelfCellView cell, BookShelfItem item) {
        if(item != null && cell != null) {
            cell.setItem(item);
        }
    }

    public static BookItemListener getListener(BookshelfAllAdapter adapter) {
        return adapter.listener;
    }

    private BookShelfCellView createBookView() {
        BookShelfCellView cell = new BookShelfCellView(context, shelfType, shelfStyle);
        cell.setOnClickListener(clickListener);
        cell.setOnLongClickListener(longClickListener);
        return cell;
    }

    @VersionCode(10700)
    public int getShelfType() {
        return shelfType;
    }

    public int getShelfStyle() {
        return shelfStyle;
    }

    /**
     * Empties the tracked list and rebinds every row; after this, refreshBookViews has no holders
     * to walk until more book holders are detached.
     */
    public void clearAttachedHolders() {
        attachedHolders.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Size comes straight from the manager on each call, so the adapter keeps no copy to sync;
        // for example 5 books give 6 rows.
        int count = BookShelfManager.getInstance().getSize(inFolder);
        // one extra item for the leading spacer, only when there are books
        count = count == 0 ? 0 : count + 1;
        return count;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the spacer, which must stay in step with the position - 1 offset used
        // in onBindViewHolder.
        return position == 0 ? TYPE_SPACE : TYPE_BOOK;
    }

    public void setListener(BookItemListener listener) {
        this.listener = listener;
    }

    /**
     * Updates cells in place instead of through notify calls. Each flag turns one refresh on, and
     * a non-empty bookPathName is matched against item.uuid so only the matching cell gets its
     * cover state refreshed. Cells with no item are skipped.
     */
    public void refreshBookViews(boolean updateSelect, boolean updateName, boolean updateTag, String bookPathName) {
        LOG.eOnlyDebug("书架 - 全部页", "更新缓存UI，updateSelect=" + updateSelect
                + ", updateName=" + updateName
                + ", updateTag=" + updateTag
                + ", bookPathName=" + bookPathName);
        for(BookItemViewHolder holder : attachedHolders) {
            BookShelfCellView book = holder.bookView;
            if (book.item == null) continue;
            LOG.eOnlyDebug("书架 - 全部页", "更新缓存UI，bookName=" + book.item.bookName);
            if (updateSelect) book.refreshSelectStatus();
            if (updateName) book.updateTitle();
            // Online takes precedence over deleted: an item flagged as both gets tag 1; otherwise
            // deleted gets 3 and anything else 0.
            if (updateTag) {
                if (book.item.isOnline) {
                    book.cover.setRTTag(1);
                } else if (book.item.isDeleted) {
                    book.cover.setRTTag(3);
                } else {
                    book.cover.setRTTag(0);
                }
            }
            if (!TextUtils.isEmpty(bookPathName)) {
                if (book.item != null
                        && !TextUtils.isEmpty(book.item.uuid)
                        && book.item.uuid.equals(bookPathName)) {
                    BookUtils.refreshCoverState(book.item, book.cover);
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The type comes from the holder, so spacer holders are left unbound; book position p maps
        // to manager index p - 1, so position 1 is the first book.
        int type = holder.getItemViewType();
        if (TYPE_BOOK == type) {
            BookShelfItem book = BookShelfManager.getInstance().getItem(inFolder, position - 1);
            bindBook(((BookItemViewHolder)holder).bookView, book);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (TYPE_SPACE == viewType) {
            holder = new SpacerViewHolder(createSpacerView());
        } else {
            holder = new BookItemViewHolder(createBookView());
        }
        return holder;
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        // Reattaching takes the holder back out, so the list holds only book holders that are
        // currently off the window; spacer holders are never tracked.
        if (TYPE_BOOK == holder.getItemViewType()) {
            attachedHolders.remove(holder);
        }
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        if (TYPE_BOOK == holder.getItemViewType()) {
            // The cast holds because onCreateViewHolder builds a BookItemViewHolder for every type
            // other than the spacer.
            attachedHolders.add((BookItemViewHolder) holder);
        }
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Wraps a BookShelfCellView and exposes it both for binding and for refreshBookViews.
     */
    public class BookItemViewHolder extends RecyclerView.ViewHolder {
        public BookShelfCellView bookView;

        public BookItemViewHolder(View holderView) {
            super(holderView);
            bookView = (BookShelfCellView) holderView;
        }

    }

    public class SpacerViewHolder extends RecyclerView.ViewHolder {
        public SpacerViewHolder(View holderView) {
            super(holderView);
        }

    }

    /**
     * Implemented by the host; the value onBookLongClick returns is passed back as the long-click
     * result.
     */
    public interface BookItemListener {
        void onBookClick(BookShelfCellView clickedBook);
        boolean onBookLongClick(BookShelfCellView longClickedBook);
    }

}
