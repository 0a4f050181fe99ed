package com.torbedor.iReader.batch.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import app.download2.DownloadAdapter;

/**
 * One page of the chapter selection pager: a list of the chapters given in the arguments
 * ("chapterList", page "index"). The list itself is the root view, so the pager can refresh it;
 * selecting rows is handled by the rows.
 */
public class SelectionItemFragment<T extends DownloadData> extends BaseFragment {

    public int index;
    public ListView listView;
    public DownloadAdapter<T> adapter;

    @Override
    public boolean isUseToolbar() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        List<T> chapters = null;
        Bundle args = getArguments();
        if (args != null) {
            index = args.getInt("index");
            chapters = (List<T>) args.getSerializable("chapterList");
        }
        if (chapters == null) {
            chapters = new ArrayList<T>();
        }
        listView = new ListView(getActivity());
        listView.setDivider(null);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setVerticalScrollBarEnabled(false);
        adapter = new DownloadAdapter<T>(getActivity(), chapters);
        listView.setAdapter(adapter);
        return listView;
    }
}
