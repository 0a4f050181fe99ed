/*
 * Keeps a list of IdeaNote entries in which a bookId of -1 marks a section title row and any other
 * value marks a note row. getItemViewType picks the view type from that flag, and NoteViewHolder
 * fills its title with a chapter name that BookSession looks up from the note's positionS.
 * removeItemAt deletes a note and also drops the title above it when no note is left under that
 * title. Subclasses create and bind the holders.
 */
package com.torbedor.iReader.read.ui.chap;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.IdeaNote;
import app.reader.notes.BookSession;

import com.vellelor.iReaderFree.R;

public abstract class AbsAdapterLineNote extends BaseRecyclerAdapter<IdeaNote, RecyclerView.ViewHolder> {

    /**
     * May be null; bindData then shows an empty title instead of calling it.
     */
    public BookSession textProvider;

    public static final int TYPE_TITLE = 0;
    public static final int TYPE_ITEM = 1;
    public static final int TYPE_OTHER = 2;

    public AbsAdapterLineNote(Context context, BookSession textProvider) {
        super(context);
        this.textProvider = textProvider;
    }

    public class NoteViewHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public TextView titleView;

        public NoteViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            titleView = itemView.findViewById(R.id.title_tv);
        }

        public void bindData(IdeaNote ideaNote) {
            String name = textProvider != null ? textProvider.getChapterName(ideaNote.positionS) : "";
            titleView.setText(name);
        }
    }

    /**
     * Removes the item; the title before it goes too when no item is left under it.
     */
    @Override
    public void removeItemAt(int position) {
        if (items == null || items.isEmpty() || position < 0 || position >= items.size()) {
            return;
        }
        boolean needRemoveTitle = false;
        int size = items.size();
        // Only the row directly above can be this item's title, so only that row is checked.
        int titlePosition = position - 1;

        if (titlePosition >= 0) {
            IdeaNote lastItemNote = items.get(titlePosition);
            if (lastItemNote != null && lastItemNote.bookId == -1) {
                // Example: for [T, A] with A at index 1 removed, A is last and index 0 is a title,
                // so both go and the list is empty.
                if (position == size - 1) {
                    needRemoveTitle = true;
                } else if (position + 1 < size) {
                    IdeaNote nextItemNote = items.get(position + 1);
                    // A title right below means this was the only note in its section; a note row
                    // below keeps the title.
                    if (nextItemNote != null && nextItemNote.bookId == -1) {
                        needRemoveTitle = true;
                    }
                }
            }
        }

        items.remove(position);
        if (needRemoveTitle) {
            // titlePosition is below position, so removing position first does not shift the
            // title's index.
            items.remove(titlePosition);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        IdeaNote note = getItem(position);
        // A null entry at this position would throw here, because the flag is read without a
        // check.
        if (note.bookId == -1) {
            return TYPE_TITLE;
        } else {
            return TYPE_ITEM;
        }
    }
}
