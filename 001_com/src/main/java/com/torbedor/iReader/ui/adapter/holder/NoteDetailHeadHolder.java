/*
 * Builds the header of the note detail page: avatar, nickname, date or privacy line, the note text
 * and the quoted passage. The constructor applies theme colors, choosing day or night colors
 * according to the NoteDetailPresenter's isNightMode flag. bindData fills the views and wires
 * clicks to the profile page, the more menu and the reader. After layout it lifts the line limits
 * and reports the header's measured height back to the presenter.
 */
package com.torbedor.iReader.ui.adapter.holder;

import app.reader.ReadCoverHelper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.manage.TeenagerModeManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.adapter.BaseHolder;
import com.torbedor.iReader.ui.model.NoteDetailHeaderBean;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.view.AdapterImageView;
import com.torbedor.iReader.ui.view.MultiShapeView;

import app.presenter.NoteDetailPresenter;

import app.page.PageRouter;

import listener.ItemClickListener;

/**
 * 笔记详情页的头部显示
 */
public class NoteDetailHeadHolder extends BaseHolder<View, BasePresenter, NoteDetailHeaderBean> {
    public AdapterImageView avatarView;
    public TextView nameView;
    public TextView dateView;
    public ImageView privacyIcon;
    public ImageView moreIcon;
    public TextView contentView;
    public TextView quoteView;
    public Context context;
    public View headDivider;
    public View bottomDivider;

    public NoteDetailHeadHolder(Context context, BasePresenter presenter) {
        // Inflated with no parent, so the layout root's own layout params are not applied against
        // any container.
        super(LayoutInflater.from(context).inflate(R.layout.item_note_detail_head, null), presenter);
        this.context = context;
        avatarView = itemView.findViewById(R.id.civ_avatar);
        nameView = itemView.findViewById(R.id.tv_name);
        dateView = itemView.findViewById(R.id.tv_date);
        privacyIcon = itemView.findViewById(R.id.iv_privacy);
        moreIcon = itemView.findViewById(R.id.iv_more);
        contentView = itemView.findViewById(R.id.tv_content);
        quoteView = itemView.findViewById(R.id.tv_quote);
        headDivider = itemView.findViewById(R.id.view_note_head_divider);
        bottomDivider = itemView.findViewById(R.id.view_note_header_bottom_divider);
        // Only the more and privacy icons are tinted, and only in night mode; in day mode they
        // keep their default colors.
        if (isNightMode()) {
            moreIcon.setColorFilter(getThemeColor(R.color.nightReadIcon));
            privacyIcon.setColorFilter(getThemeColor(R.color.nightReadIcon));
        }

        avatarView.setRatio(1,1);
        avatarView.setShapeType(MultiShapeView.SHAPE_CIRCLE);
        avatarView.setNightMode(isNightMode());

        itemView.setBackgroundColor(getThemeColor(isNightMode() ? R.color.nightReadLayout : com.vellelor.iReaderFree.R.color.white));
        nameView.setTextColor(getThemeColor(isNightMode() ? R.color.common_text_primary_night : R.color.common_text_primary));
        dateView.setTextColor(isNightMode() ? getThemeColor(R.color.common_text_tertiary_night) : getThemeColor(R.color.common_text_tertiary));
        contentView.setTextColor(getThemeColor(isNightMode() ? R.color.common_text_secondary_night : R.color.common_text_secondary));
        quoteView.setTextColor(isNightMode() ? getThemeColor(R.color.common_text_tertiary_night) : getThemeColor(R.color.common_text_tertiary));
        headDivider.setBackgroundColor(getThemeColor(isNightMode() ? R.color.common_divider_night : R.color.common_divider));
        bottomDivider.setBackgroundColor(getThemeColor(isNightMode() ? com.vellelor.iReaderFree.R.color.black : R.color.common_bg_dark));
    }

    private int getThemeColor(@ColorRes int colorId) {
        return ThemeManager.getInstance().getColor(colorId);
    }

    /**
     * Returns false for any presenter that is not a NoteDetailPresenter.
     */
    private boolean isNightMode() {
        if (presenter instanceof NoteDetailPresenter) {
            return ((NoteDetailPresenter) presenter).isNightMode;
        }
        return false;
    }

    @Override
    public void bindData(NoteDetailHeaderBean data, int position) {
        // A null bean leaves the views exactly as the previous bind set them.
        if (null == data) {
            return;
        }
        // An empty avatar URL goes straight to the default image without starting a load.
        if (!TextUtils.isEmpty(data.avatar)) {
            PluginRely.loadImage(avatarView, data.avatar, 0, 0, R.drawable.icon_default_avatar,
                    ThemeManager.getInstance().getDrawable(R.drawable.icon_default_avatar), Bitmap.Config.RGB_565);
        } else {
            avatarView.setImageResource(R.drawable.icon_default_avatar);
        }
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "ireaderpro://native/user/profile?targetUser=" + data.name;
                // Casts context to Activity, so the holder must be created with an Activity
                // context.
                PageRouter.openUrl((Activity) context, url, null);
            }
        });
        nameView.setText(data.nick);

        String time = data.time;
        // Privacy comes from the presenter, not the bean, and defaults to public.
        boolean pravite = false;
        if (presenter instanceof NoteDetailPresenter) {
            pravite = ((NoteDetailPresenter) presenter).isPrivate();
        }
        if (pravite) {
            privacyIcon.setVisibility(View.VISIBLE);
            dateView.setText(context.getResources().getString(R.string.public_note_date_and_privacy, time, " ", " "));
        } else {
            privacyIcon.setVisibility(View.GONE);
            dateView.setText(time);
        }

        moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the list row, the header reports the more tap at coordinates 0, 0.
                if(itemClickListener instanceof ItemClickListener){
                    ((ItemClickListener) itemClickListener).onMoreClick(data, position, 0, 0);
                }
            }
        });
        contentView.setText(data.note);
        // Each runnable removes the line limit once the view has been laid out and then asks for a
        // fresh height, so whichever runs last decides the reported value.
        contentView.post(new Runnable() {
            @Override
            public void run() {
                contentView.setMaxLines(Integer.MAX_VALUE);
                postMeasuredHeight();
            }
        });
        quoteView.setText(data.content);
        quoteView.post(new Runnable() {
            @Override
            public void run() {
                quoteView.setMaxLines(Integer.MAX_VALUE);
                postMeasuredHeight();
            }
        });

        quoteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter instanceof NoteDetailPresenter) {
                    NoteDetailPresenter detailPresenter = (NoteDetailPresenter) presenter;
                    // Opens the reader at data.start, using the presenter's book id rather than
                    // data.bookId.
                    detailPresenter.openInReader(detailPresenter.getBookId(), data.start);
                }
            }
        });
        // The bottom divider is hidden when the bean has no book id, as judged by
        // ReadCoverHelper.isZeroId, or when teenager mode is on.
        if (ReadCoverHelper.isZeroId(data.bookId) || TeenagerModeManager.getInstance().isTeenagerMode()) {
            bottomDivider.setVisibility(View.GONE);
        } else {
            bottomDivider.setVisibility(View.VISIBLE);
        }
    }

    // 布局完成后把头部高度交给 presenter
    private void postMeasuredHeight() {
        // The extra post waits until the layout has been measured again after the line limits
        // change. The cast relies on the presenter being a NoteDetailPresenter.
        itemView.post(new Runnable() {
            @Override
            public void run() {
                ((NoteDetailPresenter) presenter).pendingRequests = itemView.getMeasuredHeight();
            }
        });
    }
}
