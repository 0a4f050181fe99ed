/*
 * Row holder for a bookmark entry that shows the bookmark's summary with a fading gradient and a
 * formatted time. Row taps and taps on the more icon go to the listener stored in BaseHolder.
 * Night mode is checked once in the constructor, so the gradient choice lasts for the holder's
 * lifetime. Each bindData call replaces both click listeners so their captured bookmark and
 * position follow the row being shown.
 */
package com.torbedor.iReader.ui.adapter.holder;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.chap.listener.OnItemClickListener;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.BaseHolder;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.view.widget.StretchTextView;

import listener.ItemClickListener;

public class BookMarkHolder extends BaseHolder<View, BasePresenter, BookMark> {

    public TextView dateView;
    public StretchTextView contentView;
    public ImageView moreView;
    /**
     * Colors pair by index with gradientPositions; night mode replaces only the colors and leaves
     * the stops at 0, 0.1 and 1.
     */
    public int[] gradientColors = {0x00ffffff, 0x99ffffff, 0xffffffff};
    public float[] gradientPositions = {0f, 0.1f, 1f};

    public BookMarkHolder(Context context, ViewGroup parent) {
        super(LayoutInflater.from(context).inflate(R.layout.item_read_bookmark, parent, false));
        if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
            gradientColors = new int[]{0x1f1e1c, 0x991f1e1c, 0xff1f1e1c};
        }
        dateView = itemView.findViewById(R.id.date_tv);
        moreView = itemView.findViewById(R.id.more_iv);
        contentView = itemView.findViewById(R.id.content_tv);
        contentView.setTextColor(ContextCompat.getColor(contentView.getContext(), R.color.colorTextLightBody));
        contentView.setNightTextColor(ContextCompat.getColor(contentView.getContext(), R.color.nightReadMenuText));
        contentView.setNeedDrawArrow(false);
        contentView.setGradientColorPostionArr(gradientColors, gradientPositions);
    }

    @Override
    public void bindData(BookMark data, int postion) {
        String datestring = Util.getFormatTimeForUgc(data.mDate);
        String content = data.mSummary;
        // When the read config's mLanguage flag is set, the summary goes through
        // core.convertStrFanJian before it is shown.
        if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
            content = core.convertStrFanJian(content, 1);
        }
        contentView.setText(content);
        dateView.setText(datestring);
        holderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The four static getters all return itemClickListener, so this check covers the
                // call that follows.
                if (getRowClickListener(BookMarkHolder.this) != null) {
                    getItemClickListener(BookMarkHolder.this).onItemClick(data, postion, 0);
                }
            }
        });
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] pos = new int[2];
                v.getLocationInWindow(pos);
                // Only an ItemClickListener receives the more tap; any other listener type, or
                // none, leaves the tap without effect.
                if (getMoreListener(BookMarkHolder.this) instanceof ItemClickListener) {
                    DisplayMetrics dm = moreView.getResources().getDisplayMetrics();
                    // On a 720-pixel-wide screen with a 48-pixel icon at x 650, rightMargin is 22.
                    // The second value is the icon's bottom edge, so a popup can line up under the
                    // icon from the right.
                    int rightMargin = dm.widthPixels - pos[0] - moreView.getWidth();
                    ((ItemClickListener) getPopupListener(BookMarkHolder.this)).onMoreClick(data, postion, rightMargin,
                            pos[1] + moreView.getHeight());
                }
            }
        });
    }

    public static OnItemClickListener getRowClickListener(BookMarkHolder holder) {
        return holder.itemClickListener;
    }

    public static OnItemClickListener getItemClickListener(BookMarkHolder holder) {
        return holder.itemClickListener;
    }

    public static OnItemClickListener getMoreListener(BookMarkHolder holder) {
        return holder.itemClickListener;
    }

    public static OnItemClickListener getPopupListener(BookMarkHolder holder) {
        return holder.itemClickListener;
    }

}
