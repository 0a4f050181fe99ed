package com.torbedor.iReader.ui.presenter;

import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.ui.fragment.BaseLoadMoreFragment;

/**
 * Presenter of a BaseLoadMoreFragment: the fragment hands pull-to-refresh and load-more here.
 */
public abstract class BaseLoadMorePresenter<V extends BaseLoadMoreFragment> extends FragmentPresenter<V> {

    public BaseLoadMorePresenter(V fragment) {
        super(fragment);
    }

    public abstract void refresh(NetProxy.CacheMode cacheMode);

    public abstract void loadMore();
}
