/*
 * Feeds the TTS player list from a list of HolderBeans. Each bean names its row type as a string,
 * viewTypes maps that string to an int view type, and onCreateViewHolder turns the int into a
 * PlayerHeaderHolder or a PlayerRecommendHolder. Binding goes to BaseHolder.bindData, or to
 * bindPartial when payloads are present, and recycling calls BaseHolder.onRecycle. Every holder
 * created receives the context and presenter given at construction.
 */
package com.torbedor.iReader.read.Tts.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.read.Tts.bean.HolderBean;
import com.torbedor.iReader.read.Tts.holder.BaseHolder;
import com.torbedor.iReader.read.Tts.holder.PlayerRecommendHolder;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerRecyclerAdapter extends AbsAdapter<HolderBean> {

    /**
     * String keys returned by the beans' getHolderType; initViewTypes maps them to the int ids
     * below.
     */
    public static final String TYPE_PLAYER_HEADER = "type_player_header";
    public static final String TYPE_PLAYER_RECOMMEND = "type_player_recommend";

    public static final int VIEW_TYPE_HEADER = 1;
    public static final int VIEW_TYPE_RECOMMEND = 3;

    public Context context;
    public BasePresenter presenter;
    public List<HolderBean> holderBeans;

    /**
     * Built once in the constructor and never changed afterwards.
     */
    public Map<String, Integer> viewTypes;

    public PlayerRecyclerAdapter(Context context, BasePresenter presenter) {
        this.context = context;
        this.presenter = presenter;
        initViewTypes();
    }

    private void initViewTypes() {
        viewTypes = new HashMap<>();
        viewTypes.put(TYPE_PLAYER_HEADER, VIEW_TYPE_HEADER);
        viewTypes.put(TYPE_PLAYER_RECOMMEND, VIEW_TYPE_RECOMMEND);
    }

    /**
     * Appends to the list, creating it on the first call. It sends no change notification, so the
     * caller must notify the adapter.
     */
    public void addData(List<HolderBean> holderBeans) {
        if (this.holderBeans == null) {
            this.holderBeans = new ArrayList<>();
        }
        this.holderBeans.addAll(holderBeans);
    }

    public List<HolderBean> getData() {
        return this.holderBeans;
    }

    @Override
    public int getItemCount() {
        return holderBeans == null ? 0 : holderBeans.size();
    }

    /**
     * For example, a VoicePlay returns "type_player_header", which maps to 1 and becomes a
     * PlayerHeaderHolder. A null bean or an empty type falls back to RecyclerView's default type
     * 0, which takes the default branch below.
     */
    @Override
    public int getItemViewType(int position) {
        HolderBean holderBean = holderBeans.get(position);
        if (holderBean != null && !TextUtils.isEmpty(holderBean.getHolderType())) {
            return viewTypes.get(holderBean.getHolderType());
        }
        return super.getItemViewType(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BaseHolder) {
            ((BaseHolder) holder).bindData(holderBeans.get(position), position);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                return new PlayerHeaderHolder(context, presenter);
            case VIEW_TYPE_RECOMMEND:
                return new PlayerRecommendHolder(context, presenter);
            // Any unmapped view type gets a plain BaseHolder around a blank View.
            default:
                return new BaseHolder<View>(new View(parent.getContext()));
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // After the framework's own handling, BaseHolder rows get their onRecycle hook.
        if (holder instanceof BaseHolder) {
            ((BaseHolder<View>) holder).onRecycle();
        }
    }

    @Override
    public void setData(List<HolderBean> holderBeans) {
        // Stores the caller's list itself, so later changes to that list show up in the adapter.
        this.holderBeans = holderBeans;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // RecyclerView passes an empty list when a full rebind is wanted, so that case goes to the
        // two-argument overload.
        if (payloads != null && !payloads.isEmpty()) {
            if (holder instanceof BaseHolder)
                ((BaseHolder) holder).bindPartial(holderBeans.get(position), position, payloads);
        } else {
            onBindViewHolder(holder, position);
        }
    }
}
