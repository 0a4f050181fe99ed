/*
 * An abstract panel that lists a book's notes in a RecyclerView and runs their menu actions.
 * setNotes sorts the notes, lets IdeaNote insert title rows, appends a footer row, hands the list
 * to the adapter and reports the count through onNoteCountChanged. Tapping a row records it as
 * currentNote and forwards it to actionListener, while the more button opens a dialog whose edit,
 * copy, share and delete entries call back into this class. Deleting queues a cloud deletion,
 * updates the reader, removes the row and reports the new count. updateNote edits whichever note
 * currentNote holds at that moment, and subclasses supply edit permission, count handling and the
 * empty view.
 */
package app.reader.panel;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.IdeaNote;
import app.reader.ReadCoverHelper;
import app.reader.ShareNoteHelper;
import app.reader.notes.BookSession;
import app.cloudsync.CloudManager;
import app.cloudsync.CloudUtils;
import event.EventTracker;
import listener.ItemClickListener;
import idea.IdeaManager;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.ViewHolderAdapter;
import com.torbedor.iReader.ui.adapter.holder.BookNoteHolder;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.EmptyViewGroup;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.window.IWindowControl;
import com.torbedor.iReader.ui.window.UGCOperationDialog;
import com.torbedor.iReader.ui.window.WindowLineNote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import app.util.StringUtil;
import reader.popup.PairCallback;

public abstract class NoteLineView extends RelativeLayout
{
    public static final int DEFAULT_MODE = 1;

    public View rootView;

    public EmptyViewGroup emptyView;

    public RecyclerView recyclerView;

    /**
     * Created with no data in initView; it receives noteList only once setNotes has rows besides
     * the footer.
     */
    public ViewHolderAdapter<IdeaNote> adapter;

    public BaseFragment fragment;
    public IWindowControl windowControl;
    public int fontColor;
    public int bgColor;
    public PairCallback actionListener;

    /**
     * setNotes only appends to this list, so rows from earlier calls stay ahead of the new batch,
     * and each batch ends with a footer row.
     */
    public List<IdeaNote> noteList;

    public IdeaManager dataListener;

    //当前选中的笔记（没选中为NULL）
    public IdeaNote currentNote;

    public BookSession reader;

    /**
     * A tap makes the row currentNote before forwarding it, so a later updateNote edits that row;
     * the more button opens the action menu for it.
     */
    public ItemClickListener<IdeaNote> itemListener = new ItemClickListener<IdeaNote>()
    {
        @Override
        public void onItemClick(IdeaNote noteData, int position, int pos)
        {
            currentNote = noteData;
            dispatchListItemClick(noteData, position);
        }

        @Override
        public void onMoreClick(IdeaNote noteData, int position, int mode, int tag)
        {
            openOperationMenu(noteData, position);
        }
    };
    public RenderConfig renderConfig;
    public WindowLineNote.OnClickListenerNote clickListener;

    public ArrayList<IdeaNote> noteItems;


    public abstract void onNoteCountChanged(int size);

    public abstract ArrayList<MenuItem> createMenuItems();

    public abstract boolean canEdit();

    public NoteLineView(Context context, BookSession reader, RenderConfig renderConfig)
    {
        super(context);
        this.reader = reader;
        // renderConfig has to be assigned before initView, which reads its colours during
        // construction.
        this.renderConfig = renderConfig;
        initView(context);
    }

    /**
     * 同步删除笔记到云端
     *
     * @param note 笔记
     */
    private void syncDeleteNote(IdeaNote note)
    {
        String bookKey = CloudUtils.getBookKey(reader.getBookItem());
        // Books without a cloud key get no cloud deletion, but deleteNote still removes the note
        // locally.
        if(StringUtil.isEmpty(bookKey)) return;
        String cloudId = note.unique;
        ArrayList<String> cloudIds = new ArrayList<>();
        cloudIds.add(cloudId);
        CloudManager.getInstance().queueItems(2, bookKey, cloudIds);
    }

    private void editNote(Object obj)
    {
        // Setting currentNote here ties a later updateNote call to the note opened for editing; a
        // null argument clears it and returns.
        currentNote = (IdeaNote) obj;
        if (currentNote == null)
        {
            return;
        }
        boolean tranType = ConfigMgr.getInstance().getReadConfig().mLanguage;
        String summary = currentNote.summary;
        // With the language setting on, a non-empty summary goes through the core's conversion
        // before it is handed on; the remark is passed unchanged.
        if (tranType && !TextUtils.isEmpty(summary))
        {
            summary = core.convertStrFanJian(summary, 1);
        }
        PluginRely.jumpPublisherAnnotation(String.valueOf(reader.getBookItem().mBookID),
                                           String.valueOf(currentNote.id),
                                           currentNote.getRemark(),
                                           summary,
                                           false,
                                           8465,
                                           true);
        EventTracker.track(this.fragment == null ? "" : this.fragment.getEventPageUrl(), getBookId(), "a_edit", "编辑");

    }

    private void showDeleteDialog(final IdeaNote note, final int position)
    {
        EventTracker.track(this.fragment == null ? "" : this.fragment.getEventPageUrl(), getBookId(), "a_del", "删除");
        APP.showDialog(APP.getString(R.string.tips_confirm_delete_note),
                       R.array.alert_btn_delete,

                new IDefaultFooterListener()
                {

                    @Override
                    public void onEvent(int which, Object obj)
                    {
                        // Only the value 11 deletes; any other value leaves the note in place.
                        switch (which)
                        {
                            case 11:
                                deleteNote(note, position);
                                break;
                            default:
                                break;
                        }

                    }
                }, null
                    );
    }

    /**
     * 分享笔记
     *
     * @param note
     */
    private void shareNote(IdeaNote note)
    {
        ShareNoteHelper.shareNoteImage(reader.getBookItem().mBookID, reader.getBookItem().mType, reader.getBookItem().mName,reader.getBookItem().mAuthor, note, this.fragment == null ? "" : this.fragment.getEventPageUrl());
    }

    //删除笔记
    private void deleteNote(IdeaNote note, int position)
    {
        // Cloud sync and the reader update run before the row is removed, and the note object is
        // still used afterwards for the toast text and the click listener.
        syncDeleteNote(note);
        reader.updateChapterNote(note);

        removeNoteAt(note, position);
        adapter.notifyDataSetChanged();
        APP.sendEmptyMessage(300);

        String message = note.isNote() ? getResources().getString(R.string.tips_delete_annotate_done) : getResources().getString(R.string.tips_delete_line_done);

        // Recounted from the adapter's data after the removal, so subclasses see the reduced
        // number.
        onNoteCountChanged(IdeaNote.getItemCount(adapter.getData()));
        if (clickListener != null)
        {
            clickListener.onClickDeleterNote(note, note.isNote());
        }
        APP.showToast(message);
    }

    private void initView(Context context)
    {
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_read_line_note, this);

        // Without a render config both colours fall back to 0.
        this.fontColor = renderConfig == null ? 0 : renderConfig.getFontColor();
        this.bgColor = renderConfig == null ? 0 : renderConfig.getBgColor();
        this.emptyView = (EmptyViewGroup) rootView.findViewById(R.id.empty_and_loading_view);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.content_recycler_view);
        recyclerView.setHasFixedSize(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setOverScrollMode(OVER_SCROLL_NEVER);
        adapter = new ViewHolderAdapter<IdeaNote>(getContext(), null);
        adapter.setOnItemClickListener(itemListener);
        recyclerView.setAdapter(adapter);
        // Stays empty until setNotes appends to it.
        noteList = new LinkedList<>();
    }


    /**
     * @param noteData
     * @param position 列表项位置
     */
    private void dispatchListItemClick(IdeaNote noteData, int position)
    {
        // Nothing happens on a tap unless an action listener has been set.
        if (actionListener != null)
        {
            actionListener.onPairRemoved(noteData, adapter, position);
        }

    }

    private void openOperationMenu(final IdeaNote note, final int position)
    {
        new UGCOperationDialog(getContext())
                .showEdit(!note.isOpen() && canEdit(),new Runnable()
                {
                    @Override
                    public void run()
                    {
                        editNote(note);
                    }
                })
                .showCopy(true, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Notes copy their remark, other entries their summary.
                        Util.setClipTxt(note.isNote() ? note.remark: note.summary);
                        PluginRely.showToast(R.string.content_copy);
                    }
                })
                .showShare(!ReadCoverHelper.isZeroType(reader.getBookItem().mBookID), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        shareNote(note);
                    }
                })
                .showDelete(true, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showDeleteDialog(note, position);
                    }
                })
                .show();

        // A pending highlight id is consumed once the menu opens: the label is hidden only if its
        // row is laid out, since findViewHolderForAdapterPosition gives null otherwise. The id is
        // then reset to -1, so this runs once.
        if(WindowLineNote.sHighLightId != -1)
        {
            int notePosition = findNotePosition(WindowLineNote.sHighLightId, adapter.getData());
            if (notePosition != -1)
            {
                RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(notePosition);
                if(viewHolder != null && viewHolder instanceof BookNoteHolder)
                {
                    BookNoteHolder bookHolder = (BookNoteHolder)viewHolder;
                    bookHolder.hideHighlightLabel();
                }
            }
            WindowLineNote.sHighLightId = -1;
        }
    }

    public void refresh()
    {
        // Same effect as notifyDataChanged, reached through the adapter that the RecyclerView
        // holds.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public void updateNote(String curTypeId, String remark, boolean isOpen, boolean fromNode)
    {
        // Needs a note selected by a row tap or editNote; otherwise nothing changes.
        if (currentNote == null)
        {
            return;
        }

        currentNote.remark = remark;
        // notesType becomes 3 for an open note and 2 otherwise, kept in step with isOpen.
        int animation = isOpen ? 3 : 2;
        currentNote.notesType = animation;
        currentNote.isOpen = isOpen;

        // With fromNode true both the reader update and the broadcast are skipped, so only the
        // in-memory note and the list change.
        if (!fromNode) reader.updateBookNote(currentNote, remark);
        adapter.notifyDataSetChanged();
        // With a data listener set, a note that is a BookHighLight is also passed to its
        // deleteHighLight.
        if (dataListener != null && currentNote instanceof BookHighLight)
        {
            BookHighLight lineNode = (BookHighLight) currentNote;
            dataListener.deleteHighLight(lineNode);
        }
        if (!fromNode) APP.sendEmptyMessage(300);
    }

    public void removeNoteAt(IdeaNote noteData, int position)
    {
        IdeaNote.remove(adapter.getData(), position, 1);
        // An item count of one or less means at most the footer row from setNotes is left.
        if (adapter.getItemCount() <= 1) showEmptyView();
    }

    public void deleteNoteWithLogin(final IdeaNote note, final int position)
    {
        // Deletes straight after the login check, without the confirmation dialog used from the
        // menu.
        PluginRely.doWithCheckLogin(PluginRely.getCurrActivity(), new Runnable()
        {
            @Override
            public void run()
            {
                deleteNote(note, position);
            }
        }

                                   );
    }

    /**
     * 列表为空时调用，子类可覆盖
     */
    public void showEmptyView()
    {

    }

    public int findNotePosition(long noteId, List<IdeaNote> arrayList)
    {
        // -1 means no note to look for. A null list counts as empty, null entries are skipped and
        // the first matching id wins.
        if (noteId == -1)
        {
            return -1;
        }
        int size = arrayList == null ? 0 : arrayList.size();
        for (int i = 0; i < size; i++)
        {
            IdeaNote note = arrayList.get(i);
            if (note != null && note.id == noteId)
            {
                return i;
            }
        }

        return -1;
    }

    public String getBookId()
    {
        // Falls back to "0" when there is no reader or book item, so callers always get a non-null
        // id.
        return reader == null || reader.getBookItem() == null ? String.valueOf(0) : String.valueOf(reader.getBookItem().mBookID);
    }


    public void notifyDataChanged()
    {
        adapter.notifyDataSetChanged();
    }

    public void setNotes(List<IdeaNote> noteItems)
    {
        int count = noteItems == null ? 0 : noteItems.size();
        if (count > 0)
        {
            // Sorted by IdeaNote's own ordering before title rows are added; the sort is skipped
            // for null or empty input.
            Collections.sort(noteItems);
        }
        List<IdeaNote> data = IdeaNote.addTitle(noteItems);
        noteList.addAll(data);
        // A BookHighLight with the footer style name closes every batch, so noteList has at least
        // one element afterwards.
        IdeaNote tailNode = new BookHighLight();
        tailNode.mStyleName = "STYLE_BOOK_EMPTY_FOOTER";
        noteList.add(tailNode);

        // Size one means only the footer was added, e.g. an empty batch into an empty list, so the
        // empty view is shown and the adapter keeps no data.
        if (noteList.size() == 1)
        {
            showEmptyView();
        }else
        {
            emptyView.showStatus(0, "");
            adapter.setData(noteList);
            adapter.notifyDataSetChanged();
        }

        if(WindowLineNote.sHighLightId != -1)
        {
            // The position is looked up in this batch's rows, which match noteList positions when
            // noteList started empty; an offset of 0 puts that row at the top.
            int position = findNotePosition(WindowLineNote.sHighLightId, data);

            if(position != -1)
            {
                recyclerView.scrollToPosition(position);
                ((LinearLayoutManager)recyclerView.getLayoutManager()).scrollToPositionWithOffset(position,0);
            }

        }
        // Counted from the adapter's data, which the empty branch above leaves unset.
        int size = IdeaNote.getItemCount(adapter.getData());
        onNoteCountChanged(size);
    }

    public void setWindowControl(IWindowControl windowControl)
    {
        this.windowControl = windowControl;
    }

    public void setFragment(BaseFragment fragment)
    {
        this.fragment = fragment;
    }

    public void setDataListener(IdeaManager dataListener)
    {
        this.dataListener = dataListener;
    }

    public void setActionListener(PairCallback listener)
    {
        this.actionListener = listener;
    }

    public void setClickListener(WindowLineNote.OnClickListenerNote clickListener)
    {
        this.clickListener = clickListener;
    }
}
