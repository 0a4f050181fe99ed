/*
 * Maps a list of Styled items to RecyclerView view holders. Each item's style name becomes an
 * integer view type through StyleTypes, that type picks a holder class registered in the
 * constructor, and the class is built by reflection. The public methods mirror the count, type,
 * create, bind and recycle steps of a RecyclerView adapter. Binding passes the item at the
 * position to the holder's BaseHolder methods, and holders that are not BaseHolder instances are
 * left untouched.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.RecyclerView;

import app.report.Styled;

import com.torbedor.iReader.read.ui.chap.listener.OnItemClickListener;
import com.torbedor.iReader.ui.adapter.BaseHolder;
import com.torbedor.iReader.ui.adapter.holder.BookEmptyHolder;
import com.torbedor.iReader.ui.adapter.holder.BookLineHolder;
import com.torbedor.iReader.ui.adapter.holder.BookLineTitleHolder;
import com.torbedor.iReader.ui.adapter.holder.BookMarkHolder;
import com.torbedor.iReader.ui.adapter.holder.BookMarkTitleHolder;
import com.torbedor.iReader.ui.adapter.holder.BookNoteHeadHolder;
import com.torbedor.iReader.ui.adapter.holder.BookNoteHolder;
import com.torbedor.iReader.ui.adapter.holder.NoteDetailCommentHolder;
import com.torbedor.iReader.ui.adapter.holder.NoteDetailHeadHolder;
import com.torbedor.iReader.ui.adapter.holder.NoteDetailLikeHolder;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class HolderAdapter<T extends Styled> {
    public Context context;
    public BasePresenter presenter;

    public List<T> items;

    /**
     * Maps each view type to a holder class. registerHolders fills it from the constructor, so it
     * is non-null afterwards unless reassigned.
     */
    public ArrayMap<Integer, Class> holderClasses;

    public HolderAdapter(Context context, BasePresenter presenter){
        this.context = context;
        this.presenter = presenter;
        // Registration must run here so that createHolder and createPresenterHolder can resolve
        // types on their first use.
        registerHolders();
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * Returns null when no list is set, so bindHolder passes null data instead of failing; a
     * position outside the list still throws.
     */
    private T getItem(int i) {
        return items != null ? items.get(i) : null;
    }

    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * An item whose style name is null, empty or unknown yields TYPE_NONE (-1), which has no
     * registered class, so createHolder returns null for it.
     */
    public int getItemViewType(int position) {
        return StyleTypes.getStyleType(items.get(position));
    }

    public void setItems(List<T> items) {
        this.items = items;
    }

    public void addItems(List<T> items) {
        if (this.items == null) this.items = new ArrayList<>();
        // Appends at the end; the list given to setItems is stored and changed in place, not
        // copied.
        this.items.addAll(this.items.size(), items);
    }

    public void bindHolder(RecyclerView.ViewHolder baseHolder, int position) {
        if (baseHolder != null && baseHolder instanceof BaseHolder) {
            ((BaseHolder) baseHolder).bindData(getItem(position), position);
        }
    }

    public void bindHolderWithListener(RecyclerView.ViewHolder baseHolder, int position, OnItemClickListener listener) {
        if (baseHolder != null && baseHolder instanceof BaseHolder) {
            BaseHolder holder = (BaseHolder) baseHolder;
            holder.bindData(getItem(position), position);
            holder.setOnItemClickListener(listener);
        }
    }

    /**
     * payloads go to bindPartial so a holder can refresh part of its view without a full rebind.
     */
    public void bindHolderWithPayloads(RecyclerView.ViewHolder baseHolder, int position, List payloads) {
        if (baseHolder != null && baseHolder instanceof BaseHolder) {
            ((BaseHolder) baseHolder).bindPartial(getItem(position), position, payloads);
        }
    }

    public void recycleHolder(RecyclerView.ViewHolder baseHolder) {
        if (baseHolder != null && baseHolder instanceof BaseHolder) {
            ((BaseHolder) baseHolder).release();
        }
    }

    /**
     * The holder class needs a public (Context, ViewGroup) constructor. For example, viewType 500
     * resolves to BookMarkHolder, which is built with this adapter's context and the parent group.
     */
    public RecyclerView.ViewHolder createHolder(ViewGroup viewGroup, int viewType) {
        Class holderClass = holderClasses != null ? holderClasses.get(viewType) : null;
        if (holderClass == null) return null;
        RecyclerView.ViewHolder holder;
        try {
            Constructor constructor = holderClass.getConstructor(Context.class, ViewGroup.class);
            holder = (RecyclerView.ViewHolder) constructor.newInstance(context, viewGroup);
        } catch (Throwable ex) {
            // Falls back to an empty holder when the class can't be built this way
            holder = new BaseHolder<>(new View(context));
        }
        return holder;
    }

    /**
     * Uses the same lookup as createHolder but builds through a public (Context, BasePresenter)
     * constructor, passing this adapter's presenter and no parent group.
     */
    public RecyclerView.ViewHolder createPresenterHolder(int viewType) {
        Class holderClass = holderClasses != null ? holderClasses.get(viewType) : null;
        if (holderClass == null) return null;
        RecyclerView.ViewHolder holder;
        try {
            Constructor constructor = holderClass.getConstructor(Context.class, BasePresenter.class);
            holder = (RecyclerView.ViewHolder) constructor.newInstance(context, presenter);
        } catch (Throwable ex) {
            // Uses the same fallback as createHolder: a BaseHolder over a blank View.
            holder = new BaseHolder<>(new View(context));
        }
        return holder;
    }

    private void registerHolders(){
        registerHolder(StyleTypes.TYPE_BOOK_MARK, BookMarkHolder.class);
        registerHolder(StyleTypes.TYPE_BOOK_MARK_TITLE, BookMarkTitleHolder.class);
        registerHolder(StyleTypes.TYPE_BOOK_LINE, BookLineHolder.class);
        registerHolder(StyleTypes.TYPE_BOOK_LINE_TITLE, BookLineTitleHolder.class);
        registerHolder(StyleTypes.TYPE_BOOK_NOTE, BookNoteHolder.class);
        registerHolder(StyleTypes.TYPE_BOOK_NOTE_DETAIL_HEAD, BookNoteHeadHolder.class);
        registerHolder(StyleTypes.TYPE_BOOK_EMPTY_FOOTER, BookEmptyHolder.class);
        registerHolder(StyleTypes.TYPE_NOTE_DETAIL_HEADER, NoteDetailHeadHolder.class);
        registerHolder(StyleTypes.TYPE_NOTE_DETAIL_COMMENT, NoteDetailCommentHolder.class);
        registerHolder(StyleTypes.TYPE_NOTE_DETAIL_LIKE, NoteDetailLikeHolder.class);
    }

    /**
     * A later call with the same type replaces the earlier class.
     */
    private void registerHolder(int type, Class clazz) {
        if (holderClasses == null) holderClasses = new ArrayMap<>();
        holderClasses.put(type, clazz);
    }
}
