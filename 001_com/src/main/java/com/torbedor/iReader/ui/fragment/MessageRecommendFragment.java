/*
 * A message tab for the recommend category at tab position 3, with its own title. It supplies a
 * RecommendMessageAdapter bound to the presenter's list, and clears the list background after the
 * base fragment builds the view.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.function.Predicate;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.message.adapter.MessageAdapter;
import com.torbedor.iReader.message.adapter.RecommendMessageAdapter;
import com.vellelor.iReaderFree.R;

public class MessageRecommendFragment extends MessageBaseFragment {

    public MessageRecommendFragment() {
        // 永不执行的分支
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private MessageAdapter recommendAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Runs after the base call, so listView is already set; because the base reuses its cached
        // view, this runs again on each call.
        listView.setBackgroundResource(R.color.transparent);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public MessageAdapter createAdapter() {
        // Created once and reused, so every call returns the adapter bound to the same presenter
        // list.
        if (recommendAdapter == null) {
            recommendAdapter = new RecommendMessageAdapter(getActivity(), mPresenter.messageList,
                    R.layout.list_item_activity);
        }
        return recommendAdapter;
    }


    @Override
    public String getType() {
        return RECOMMEND_TYPE;
    }

    @Override
    public int getTabPosition() {
        return 3;
    }


    @Override
    public String getTitle() {
        return APP.getString(R.string.tab_recommend);
    }
}
