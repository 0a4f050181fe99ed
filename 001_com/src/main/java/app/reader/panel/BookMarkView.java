/*
 * Shows the reader's bookmarks in a RecyclerView and handles deleting them one at a time.
 * setBookMarks must run first. It builds the adapter from the list grouped with title rows plus
 * one trailing footer row, sends row taps to the PairCallback and sends the more button to a
 * delete confirmation. A confirmed delete runs deleteBookMark, which queues a cloud removal,
 * deletes the database row, updates the adapter and empty state, and reports the new count. The
 * footer row is why counts subtract one and why a single item means an empty list.
 */
package app.reader.panel;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.ui.adapter.ViewHolderAdapter;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.window.UGCOperationDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.cloudsync.CloudManager;
import app.cloudsync.CloudUtils;
import app.reader.notes.BookSession;
import listener.ItemClickListener;
import app.util.StringUtil;
import reader.popup.PairCallback;

/**
 * description ：阅读书签
 */
public class BookMarkView extends LinearLayout {
    public static final int MENU_DELETE = 1;

    public ViewHolderAdapter<BookMark> adapter;
    public RecyclerView recyclerView;
    public int currentPosition = 0;
    public RenderConfig renderConfig;
    public BookSession readerHost;
    /**
     * Given the bookmark count, excluding the footer row, after each deletion.
     */
    public BookMarkCountListener changeListener;
    /**
     * Receives plain taps on list rows.
     */
    public PairCallback actionListener;

    public BookMarkView(Context context, RenderConfig renderConfig) {
        super(context);
        this.renderConfig = renderConfig;
        initView(context);
    }


    /**
     * The cloud removal is queued while the bookmark is still at hand. The database row is then
     * deleted and the in-memory list is cut at position, so the adapter, empty state and count
     * listener all see the new data. Messages 309 and 300 are posted through APP after the list
     * changes.
     */
    private void deleteBookMark(BookMark bookMark, int position) {
        // 删除云同步记录
        removeNoteRecord(bookMark);
        DBAdapter.getInstance().deleteBookMark(bookMark.mID);
        BookMark.remove(adapter.getData(), position, 1);
        adapter.notifyDataSetChanged();
        updateEmptyView();
        APP.sendEmptyMessage(309);
        APP.sendEmptyMessage(300);
        notifyItemCountChanged();
        APP.showToast(R.string.tips_delete_bookmark_done);
    }

    private void initView(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.layout_read_bookmark, this);
        recyclerView = (RecyclerView) this.findViewById(R.id.list_id);
    }

    /**
     * Needs the adapter set by setBookMarks. One item means only the footer row remains, so the
     * list is hidden and the empty image, chosen by night mode, is shown with the tip.
     */
    private void updateEmptyView() {
        TextView content = (TextView) this.findViewById(R.id.list_null_show_content_id);
        ImageView img = (ImageView) this.findViewById(R.id.list_null_show_img_id);
        if (adapter.getItemCount() == 1) {
            this.findViewById(R.id.list_id).setVisibility(GONE);
            this.findViewById(R.id.list_scrooll).setVisibility(VISIBLE);
            if (ConfigMgr.getInstance()
                    .getGeneralConfig()
                    .isReadNightMode()) {
                img.setImageResource(R.drawable.empty_user_related_night);
            } else {
                img.setImageResource(R.drawable.empty_user_related);
            }
            content.setText(R.string.tips_empty_bookmark);
        } else {
            this.findViewById(R.id.list_id).setVisibility(VISIBLE);
            this.findViewById(R.id.list_scrooll).setVisibility(GONE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Nothing is deleted until the dialog runs its callback; position is the adapter position
     * captured when the more button was tapped.
     */
    private void confirmDelete(BookMark bookMark, int position) {
        new UGCOperationDialog(getContext())
                .showDelete(true, new Runnable() {
                    @Override
                    public void run() {
                        deleteBookMark(bookMark, position);
                    }
                }).show();
    }

    /**
     * With no session or an empty book key there is nothing to sync, and the local delete goes
     * ahead alone. The record key joins the book key with the bookmark's position and is queued as
     * type 1 under that book key.
     */
    private void removeNoteRecord(BookMark bookMark) {
        if (readerHost == null) {
            return;
        }

        String bookKey = CloudUtils.getBookKey(readerHost.getBookItem());

        if (StringUtil.isNullOrEmpty(bookKey)) {
            return;
        }

        String key = CloudUtils.joinKey(bookKey, bookMark.mPositon);
        ArrayList<String> keys = new ArrayList<String>();
        keys.add(key);
        CloudManager.getInstance().queueItems(1, bookKey, keys);
    }

    private void notifyItemCountChanged() {
        if (changeListener != null) {
            // Subtracts one for the footer row appended in setBookMarks.
            int realCount = BookMark.getItemCount(adapter.getData()) - 1;
            changeListener.onChange(realCount);
        }
    }

    public void setBookMarks(List<BookMark> list) {
        // Title rows come from addBookMarkTitle, then a footer entry marked by its style name is
        // appended, so the adapter data always has at least one row.
        List<BookMark> sourceList = BookMark.addBookMarkTitle(list);
        BookMark bookMark = new BookMark();
        bookMark.mStyleName = "STYLE_BOOK_EMPTY_FOOTER";
        sourceList.add(bookMark);

        renderConfig.getFontColor();

        // Each call builds a new adapter, so data and listeners are bound again every time.
        adapter = new ViewHolderAdapter<BookMark>(getContext(), null);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        ItemClickListener<BookMark> listener = new ItemClickListener<BookMark>() {
            @Override
            public void onItemClick(BookMark cloneData, final int position, int viewType) {
                if (actionListener != null) {
                    // A plain tap hands the row, the adapter and its position to the PairCallback;
                    // with no callback set, the tap does nothing.
                    actionListener.onPairRemoved(cloneData, adapter, position);
                }
            }

            @Override
            public void onMoreClick(BookMark cloneData, final int position, int fingerX, int fingerY) {
                confirmDelete(cloneData, position);
            }
        };
        adapter.setOnItemClickListener(listener);
        adapter.setData(sourceList);
        adapter.notifyDataSetChanged();
        updateEmptyView();
    }

    public AlertDialog dialog;
    public ListDialogHelper dialogHelper;

    /**
     * Builds a two-entry list dialog keyed 1 and 2. Item taps only pass the index to
     * dialogHelper.updateView, and the helper is kept in a field so the listener can reach it.
     */
    public void showOptionsDialog(Activity activity, Object itemData) {
        Map<Integer, String> menuItems = new ArrayMap<Integer, String>();
        menuItems.put(1, APP.getString(R.string.mark_delete));
        menuItems.put(2, APP.getString(R.string.mark_clear));

        dialogHelper = new ListDialogHelper(activity, menuItems);
        OnZYItemClickListener dialogItemClickListener = new OnZYItemClickListener() {

            @Override
            public void onItemClick(ZYDialog zyDialog, AdapterView<?> parent, View view, int which, long id) {
                dialogHelper.updateView(which);
            }
        };

        dialog = dialogHelper.buildDialogSys(activity, dialogItemClickListener);
        dialog.show();
    }

    public void setReaderHost(BookSession session) {
        this.readerHost = session;
    }

    public interface BookMarkCountListener {
        void onChange(int count);
    }

    public void setChangeListener(BookMarkCountListener listener) {
        this.changeListener = listener;
    }

    public void setActionListener(PairCallback actionListener) {
        this.actionListener = actionListener;
    }
}
