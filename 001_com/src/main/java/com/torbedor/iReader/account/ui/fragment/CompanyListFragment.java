/*
 * Paged list of companies the user can switch to. The constructor attaches the presenter, and
 * onCreateView asks it to load the list before building an OverallRefreshView around the adapter.
 * Results come back through showCompanies: a first page replaces the data and later pages append.
 * Failures come back through showError. Tapping an item in either known mode shows a progress
 * dialog and asks the presenter to change company.
 */
package com.torbedor.iReader.account.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.ui.adapter.CompanyListAdapter;
import com.torbedor.iReader.account.ui.model.Company;
import com.torbedor.iReader.account.ui.model.CompanyList;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.ui.chap.listener.OnItemClickListener;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.OverallRefreshView;

import account.login.CompanyListPresenter;

import java.util.List;

public class CompanyListFragment extends BaseFragment<CompanyListPresenter> implements OverallRefreshView.OnRefreshLoadMoreListener {

    public RecyclerView.Adapter adapter;
    public OverallRefreshView refreshView;

    public CompanyListFragment() {
        // Creating the presenter in the constructor ensures it exists before onCreateView calls
        // refreshList.
        setPresenter(new CompanyListPresenter(this));
    }

    private RecyclerView.Adapter getAdapter() {
        CompanyListAdapter adapter = new CompanyListAdapter(getActivity(), mPresenter);
        adapter.setOnItemClickListener(new OnItemClickListener<Company>() {
            @Override
            public void onItemClick(Company item, int position, int id) {
                if (PluginRely.inQuickClick()) {
                    return;
                }
                // Both modes currently take the same path, and any other showType ignores the tap.
                if (mPresenter.showType == CompanyListPresenter.MODE_ORDER_A) {
                    PluginRely.showProgressDialog(getResources().getString(R.string.processing));
                    mPresenter.changeCompany(item);
                } else  if (mPresenter.showType == CompanyListPresenter.MODE_ORDER_B) {
                    PluginRely.showProgressDialog(getResources().getString(R.string.processing));
                    mPresenter.changeCompany(item);
                }
            }
        });
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The load starts before the adapter exists. Results delivered before the adapter is
        // assigned fail the instanceof check in showCompanies and are dropped.
        mPresenter.refreshList();
        // The superclass view is discarded, and refreshView is returned as the content instead.
        super.onCreateView(inflater, container, savedInstanceState);
        refreshView = new OverallRefreshView(getActivity());
        refreshView.initView(getIsImmersive(), isUseToolbar(), true);
        refreshView.setRefreshListener(this);
        adapter = getAdapter();
        refreshView.setAdapter(adapter);
        refreshView.getSuperRecycleView().setBackgroundColor(getResources().getColor(R.color.common_bg));
        // Pull-to-refresh is turned off while load-more stays active through onLoadMore.
        refreshView.setEnableRefresh(false);
        return refreshView;
    }

    @Override
    public String getEventPageName() {
        return getResources().getString(R.string.title_change_company);
    }

    @Override
    public String getTitle() {
        return getResources().getString(R.string.title_change_company);
    }

    @Override
    public void onLoadMore() {
        mPresenter.loadMore();
    }

    @Override
    public void onRefresh() {
        mPresenter.reloadList();
    }

    public void showCompanies(CompanyList companyList,boolean isnext) {
        if (adapter instanceof CompanyListAdapter) {
            CompanyListAdapter adapter = (CompanyListAdapter) this.adapter;
            if (mPresenter != null) {
                // The adapter's mode is synced with the presenter on every delivery, so a mode
                // change applies to the next page.
                adapter.setMode(mPresenter.showType);
            }
            List<Company> list = companyList.items;
            // When isnext is true, only non-empty pages are appended. When false, the list
            // replaces the data even if it is null or empty.
            if (isnext) {
                if (list != null && !list.isEmpty()) {
                    adapter.addData(list);
                }
            } else {
                adapter.setData(list);
            }
            // A missing page object counts as the last page. For example, page null gives
            // loadDataDone(false), which ends load-more.
            boolean hasNextPage = companyList.page != null && companyList.page.hasNextPage();
            refreshView.loadDataDone(hasNextPage);
        }
    }

    public void showError(int errorCode, String msg) {
        // Errors that arrive before the view exists are ignored.
        if (refreshView != null) {
            refreshView.loadError(errorCode, msg);
        }
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The status bar mode is reapplied on every resume, for example after returning from
        // another fragment.
        getCoverFragmentManager().setStatusBarMode(this,true);
    }
}
