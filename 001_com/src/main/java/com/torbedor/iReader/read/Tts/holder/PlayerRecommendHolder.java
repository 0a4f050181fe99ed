/*
 * Holder for a recommendation row. It builds a PlayerRecommendLayout as its item view, and on bind
 * passes the recommendation data to it. Item taps go to the presenter, which opens the tapped
 * item's url.
 */
package com.torbedor.iReader.read.Tts.holder;

import android.content.Context;

import com.torbedor.iReader.read.Tts.bean.HolderBean;
import com.torbedor.iReader.read.Tts.bean.TTSPlayPage;
import com.torbedor.iReader.read.Tts.ui.view.PlayerRecommendLayout;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import tts2.TtsPlayerPresenter;

public class PlayerRecommendHolder extends BaseHolder<PlayerRecommendLayout> {


    public PlayerRecommendHolder(Context context, BasePresenter presenter) {
        super(new PlayerRecommendLayout(context),presenter);
    }

    @Override
    public void bindData(HolderBean data, int position) {
        super.bindData(data, position);

        // Nothing is bound when there is no presenter or its view is detached, or when the data is
        // not a RecommendBean; the layout then keeps whatever it showed before.
        if(presenter!=null&&presenter.isViewAttached()) {
            if (data instanceof TTSPlayPage.RecommendBean) {
                view.setRecommendBean((TTSPlayPage.RecommendBean) data);
                // A new listener is set on every bind, and it casts presenter to
                // TtsPlayerPresenter, so this holder must be built with that presenter type.
                view.setItemClickListener(new PlayerRecommendLayout.RecommendItemClickListener() {
                    @Override
                    public void onItemClick(int position, TTSPlayPage.RecommendItemBean itemData) {
                        ((TtsPlayerPresenter)presenter).openActivityOrFragment(itemData.url);
                    }
                });
            }
        }
    }
}
