/*
 * Abstract presenter for fragments that show several linkage tabs. Subclasses supply the tab list,
 * refresh the whole page with a cache mode, and load more items for one tab, while tab refresh
 * does nothing unless overridden. onRestoreView passes a saved state bundle on to the fragment's
 * onViewRestored only when one exists.
 */
package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.Keep;

import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.ui.fragment.BaseMultiTabFragment;
import com.torbedor.iReader.ui.view.widget.linkageView.IHolderBean;
import com.torbedor.iReader.ui.view.widget.linkageView.LinkageTabInfo;

import java.util.List;

@VersionCode(20410)
@Keep
public abstract class BaseMultiTabPresenter<V extends BaseMultiTabFragment> extends FragmentPresenter<V> {

    public BaseMultiTabPresenter(V fragment) {
        super(fragment);
    }

    /**
     * Overrides must call super so that a saved bundle still reaches the view's onViewRestored.
     */
    @CallSuper
    public void onRestoreView(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            getView().onViewRestored(savedInstanceState);
        }
    }


    /**
     * 页面下拉刷新
     */
    public abstract void onPageRefresh(NetProxy.CacheMode cacheMode);

    /**
     * tab下拉刷新
     */
    public void onTabRefresh(int tabIndex) {

    }

    /**
     * tab加载更多
     */
    public abstract void onTabLoadMore(int tabIndex);


    public abstract List<LinkageTabInfo<IHolderBean>> getTabsInfo();

}
