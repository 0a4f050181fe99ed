/*
 * Row holder for a reading note entry that shows the note's summary text, a formatted time and an
 * icon chosen by note type. Row taps and taps on the more icon go to the listener stored in
 * BaseHolder. Night mode is read once in the constructor to pick gradient colors and icon
 * drawables, so a holder keeps that theme for its lifetime. bindData rewires both click listeners
 * on every bind so the captured note and position match the row currently shown.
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

import app.model.IdeaNote;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.chap.listener.OnItemClickListener;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.BaseHolder;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.view.widget.StretchTextView;

import listener.ItemClickListener;

public class BookLineHolder extends BaseHolder<View, BasePresenter, IdeaNote> {

    public TextView dateView;
    public StretchTextView quotationView;
    public ImageView moreView;
    public ImageView labelView;
    /**
     * Colors pair by index with gradientPositions, giving stops at 0, 0.1 and 1 for the fade
     * applied to the quotation text.
     */
    public int[] gradientColors = {0x00ffffff, 0x99ffffff, 0xffffffff};
    public float[] gradientPositions = {0f, 0.1f, 1f};
    public int lineIconRes = R.drawable.read_line;
    public int rectIconRes = R.drawable.read_rect;
    public int waveIconRes = R.drawable.read_wave;

    public BookLineHolder(Context context, ViewGroup parent) {
        super(LayoutInflater.from(context).inflate(R.layout.item_read_bookline, parent, false));
        if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
            // Night mode swaps in the dark gradient colors and the night variants of all three
            // label icons before the views are configured below.
            gradientColors = new int[]{0x1f1e1c, 0x991f1e1c, 0xff1f1e1c};
            lineIconRes = R.drawable.night_read_line;
            rectIconRes = R.drawable.night_read_rect;
            waveIconRes = R.drawable.read_wave_night;
        }
        dateView = itemView.findViewById(R.id.date_tv);
        moreView = itemView.findViewById(R.id.more_iv);
        quotationView = itemView.findViewById(R.id.quotation_tv);
        labelView = itemView.findViewById(R.id.label_iv);
        quotationView.setTextColor(ContextCompat.getColor(quotationView.getContext(), R.color.colorTextLightBody));
        quotationView.setNightTextColor(ContextCompat.getColor(quotationView.getContext(), R.color.nightReadMenuText));
        quotationView.setNeedDrawArrow(false);
        quotationView.setGradientColorPostionArr(gradientColors, gradientPositions);
    }

    @Override
    public void bindData(IdeaNote note, int postion) {
        String quotation = note.summary;
        // When the read config's mLanguage flag is set, the summary goes through
        // core.convertStrFanJian before display.
        if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
            quotation = core.convertStrFanJian(quotation, 1);
        }
        quotationView.setText(quotation);
        String datestring = Util.getFormatTimeForUgc(note.style);
        dateView.setText(datestring);
        int style = note.notesType;
        // Type 0 shows the line icon and type 1 the rect icon; any other value, including unknown
        // ones, shows the wave icon.
        if (style == 0) {
            labelView.setImageResource(lineIconRes);
        } else if (style == 1) {
            labelView.setImageResource(rectIconRes);
        } else {
            labelView.setImageResource(waveIconRes);
        }
        holderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All four static getters return the same itemClickListener field, so this null
                // check guards the call below.
                if (getRowClickListener(BookLineHolder.this) != null) {
                    getItemClickListener(BookLineHolder.this).onItemClick(note, postion, 0);
                }
            }
        });
        moreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] pos = new int[2];
                v.getLocationInWindow(pos);
                // The cast below is valid because getPopupListener returns the same object checked
                // here; a listener that is not an ItemClickListener makes the more tap do nothing.
                if (getMoreListener(BookLineHolder.this) instanceof ItemClickListener) {
                    DisplayMetrics dm = moreView.getResources().getDisplayMetrics();
                    // Distance from the icon's right edge to the screen's right edge. On a
                    // 1080-pixel-wide screen with a 60-pixel icon at x 990, rightMargin is 30. The
                    // vertical value passed is the icon's bottom edge in window coordinates.
                    int rightMargin = dm.widthPixels - pos[0] - moreView.getWidth();
                    ((ItemClickListener) getPopupListener(BookLineHolder.this)).onMoreClick(note, postion, rightMargin,
                            pos[1] + moreView.getHeight());
                }
            }
        });
    }

    public static OnItemClickListener getRowClickListener(BookLineHolder holder) {
        return holder.itemClickListener;
    }

    public static OnItemClickListener getItemClickListener(BookLineHolder holder) {
        return holder.itemClickListener;
    }

    public static OnItemClickListener getMoreListener(BookLineHolder holder) {
        return holder.itemClickListener;
    }

    public static OnItemClickListener getPopupListener(BookLineHolder holder) {
        return holder.itemClickListener;
    }

}
