/*
 * Lists the shelf's folders as a move-to picker: row 0 is a header of actions and each later row
 * is a folder shown as a select-mode BookShelfCellView. The folder list is taken once from
 * BookShelfManager.getVolumes() in the constructor and is read by getItemCount and
 * onBindViewHolder, with row p showing folders[p - 1]. Taps on header options report
 * ACTION_NEW_FOLDER or ACTION_HOME, and taps on a folder's cover report ACTION_BOOK with that
 * folder, all through the MoveToActionListener given at construction.
 */
package com.torbedor.iReader.bookshelf.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.tools.Util;

import java.util.concurrent.CopyOnWriteArrayList;

import app.bookshelf2.BookShelfManager;
import app.bookshelf.BookShelfItem;
import bookshelf.cell.BookShelfCellView;

public class BookshelfMoveToAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_HEADER = 1;
    public static final int TYPE_BOOK = 2;
    public Context context;
    public CopyOnWriteArrayList<BookShelfItem> folders;
    public int shelfType;
    public int shelfStyle;
    public MoveToActionListener listener;
    /**
     * Used only in mode 1, where the single header option gets a left margin of DP_20 minus this
     * value.
     */
    public int leftMargin;
    /**
     * A value of 1 gives a header with only the create-folder option; any other value gives both
     * create-folder and home.
     */
    public int mode;

    public BookshelfMoveToAdapter(Context context, int shelfType, int leftMargin,
                                  int shelfStyle, int mode, MoveToActionListener listener) {
        this.context = context;
        this.shelfType = shelfType;
        this.leftMargin = leftMargin;
        this.shelfStyle = shelfStyle;
        this.mode = mode;
        this.listener = listener;
        folders = BookShelfManager.getInstance().getVolumes();
    }

    public static MoveToActionListener getListener(BookshelfMoveToAdapter adapter) {
        return adapter.listener;
    }

    /**
     * In mode 1 the one option sits at left margin DP_20 - leftMargin, so a leftMargin equal to
     * DP_20 puts it flush at the left edge. Otherwise three weight-1 dividers surround the two
     * options and share the spare width equally, which spaces the options evenly.
     */
    private View createHeaderLayout() {
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        if(mode == 1) {
            header.addView(createOptionView(APP.getString(R.string.bookshelf_moveto_create_folder), CONSTANT.DP_20 - leftMargin, true));
        } else {
            header.addView(createDivider());
            header.addView(createOptionView(APP.getString(R.string.bookshelf_moveto_create_folder), 0, true));
            header.addView(createDivider());
            header.addView(createOptionView(APP.getString(R.string.bookshelf_moveto_home), 0, false));
            header.addView(createDivider());
        }
        header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return header;
    }

    /**
     * Select mode is on for every folder cell; no click handler is set here because bindBook sets
     * one on the cover for each bound item.
     */
    private BookShelfCellView createBookView() {
        BookShelfCellView cell = new BookShelfCellView(context, shelfType, shelfStyle);
        cell.setSelectMode(true);
        return cell;
    }

    /**
     * Zero width with weight 1, so the divider takes an equal share of the leftover header width
     * and draws nothing.
     */
    private View createDivider() {
        View divider = new View(context);
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        l.weight = 1;
        divider.setLayoutParams(l);
        return divider;
    }

    /**
     * isCreate picks both the icon and the reported action. The click handler is attached only if
     * listener was non-null when the header was built, so a null listener leaves the option
     * without one.
     */
    private TextView createOptionView(String text, int margin, final boolean isCreate) {
        TextView option = new TextView(context);
        option.setText(text);
        option.setTextColor(Util.getSelectorColor(APP.getResources().getColor(R.color.common_text_secondary)));
        option.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        Drawable icon = Util.getSelectorDrawable(isCreate ? R.drawable.bookshelf_moveto_create : R.drawable.bookshelf_moveto_home);
        // setCompoundDrawables draws with the drawable's own bounds, so the bounds are set first
        // to size the icon at DP_20 square.
        icon.setBounds(0, 0, CONSTANT.DP_20, CONSTANT.DP_20);
        option.setCompoundDrawables(icon, null, null, null);
        option.setCompoundDrawablePadding(CONSTANT.DP_4);
        int padding = CONSTANT.DP_8;
        option.setPadding(0, padding, 0, padding);
        LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        l.gravity = Gravity.CENTER_VERTICAL;
        l.leftMargin = margin;
        l.topMargin = l.bottomMargin = CONSTANT.DP_12;
        option.setLayoutParams(l);
        if(listener != null) {
            option.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Header actions carry no folder, so the item argument is null.
                    listener.onAction(isCreate ? MoveToActionListener.ACTION_NEW_FOLDER : MoveToActionListener.ACTION_HOME, null);
                }
            });
        }
        return option;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, but the header row is still counted, so the picker always
        // shows at least one row.
        int folderSize = folders == null ? 0 : folders.size();
        // header row plus one row per folder
        int count = folderSize + 1;
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_BOOK;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Header holders need no binding; folder row p reads folders.get(p - 1), so row 1 is the
        // first folder.
        if(holder instanceof MoveToBookViewHolder) {
            BookShelfItem item = folders.get(position - 1);
            ((MoveToBookViewHolder)holder).bindBook(item);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if(TYPE_HEADER == viewType) {
            holder = new MoveToHeaderViewHolder(createHeaderLayout());
        } else {
            holder = new MoveToBookViewHolder(createBookView());
        }
        return holder;
    }

    public class MoveToHeaderViewHolder extends RecyclerView.ViewHolder {

        public MoveToHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }

    }

    public class MoveToBookViewHolder extends RecyclerView.ViewHolder {
        public BookShelfCellView bookView;

        public MoveToBookViewHolder(@NonNull View holderView) {
            super(holderView);
            bookView = (BookShelfCellView) holderView;
        }

        /**
         * Runs on every bind because holders are recycled: the cover's handler is replaced each
         * time so a tap reports the folder now bound rather than one from an earlier bind, and
         * with no listener any old handler is cleared.
         */
        public void bindBook(final BookShelfItem item) {
            if (listener == null) {
                bookView.cover.setOnClickListener(null);
            } else {
                bookView.cover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onAction(MoveToActionListener.ACTION_BOOK, item);
                    }
                });
            }
            bookView.setItem(item);
        }
    }

    /**
     * ACTION_NEW_FOLDER and ACTION_HOME are sent with a null item; ACTION_BOOK carries the tapped
     * folder.
     */
    public interface MoveToActionListener {
        int ACTION_NEW_FOLDER = 1;
        int ACTION_HOME = 2;
        int ACTION_BOOK = 3;
        void onAction(int action, BookShelfItem item);
    }

}
