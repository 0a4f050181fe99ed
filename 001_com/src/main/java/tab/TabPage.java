package tab;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * One page of a tabbed pager with its title: either a vertical list built around an adapter
 * (getView) or a ready-made view (getContainer).
 */
public class TabPage {

    public String title;
    public RecyclerView.Adapter adapter;
    public RecyclerView view;
    public ViewGroup container;

    public TabPage(Context context, String title, RecyclerView.Adapter adapter) {
        this.title = title;
        this.adapter = adapter;
        view = new RecyclerView(context);
        view.setLayoutManager(new LinearLayoutManager(context));
        view.setAdapter(adapter);
    }

    public TabPage(Context context, String title, ViewGroup container) {
        this.title = title;
        this.container = container;
    }

    public String getTitle() {
        return title;
    }

    public RecyclerView getView() {
        return view;
    }

    public ViewGroup getContainer() {
        return container;
    }

    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    /**
     * Redraws the page's list with its current data.
     */
    public void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        } else if (container != null) {
            refreshLists(container);
        }
    }

    private static void refreshLists(View view) {
        if (view instanceof RecyclerView) {
            RecyclerView.Adapter listAdapter = ((RecyclerView) view).getAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
            return;
        }
        if (view instanceof AbsListView) {
            ListAdapter listAdapter = ((AbsListView) view).getAdapter();
            if (listAdapter instanceof BaseAdapter) {
                ((BaseAdapter) listAdapter).notifyDataSetChanged();
            }
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                refreshLists(group.getChildAt(i));
            }
        }
    }
}
