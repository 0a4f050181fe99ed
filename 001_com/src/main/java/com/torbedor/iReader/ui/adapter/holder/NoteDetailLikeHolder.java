/*
 * Builds and fills one row of a likes list, an avatar circle followed by a nickname, with the
 * views created in code rather than inflated from a layout. The constructor hands the presenter to
 * createItemView, which builds the row and tags its two child views with ids, and then looks those
 * views up again by the same ids. createItemView reads night mode from the presenter only when it
 * is a NoteDetailPresenter. bindData loads the avatar or a default icon, sets the nickname and
 * makes a tap on the row open that user's profile through PageRouter.
 */
package com.torbedor.iReader.ui.adapter.holder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.BaseHolder;
import com.torbedor.iReader.ui.model.NoteDetailLikeBean;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.view.AdapterImageView;
import com.torbedor.iReader.ui.view.MultiShapeView;

import app.presenter.NoteDetailPresenter;

import app.page.PageRouter;

public class NoteDetailLikeHolder extends BaseHolder<View, BasePresenter, NoteDetailLikeBean> {

    public AdapterImageView mAvatarView;
    public TextView mNameView;
    public Context mContext;

    public NoteDetailLikeHolder(Context context, BasePresenter presenter) {
        // createItemView is static because the row must exist before super runs; the ids it
        // assigns are the ones the two lookups below depend on.
        super(createItemView(context, presenter), presenter);
        mContext = context;
        mAvatarView = itemView.findViewById(R.id.id_like_avatar);
        mNameView = itemView.findViewById(R.id.id_like_name);
    }

    public static Context getContext(NoteDetailLikeHolder holder) {
        return holder.mContext;
    }

    public static View createItemView(final Context context, BasePresenter presenter) {
        // Any presenter that is not a NoteDetailPresenter gets the day background and day text
        // colour.
        boolean nightMode = presenter instanceof NoteDetailPresenter && ((NoteDetailPresenter) presenter).isNightMode;
        int padding20 = Util.dipToPixel(20);
        int padding16 = Util.dipToPixel(16);
        LinearLayout layout = new LinearLayout(context);
        layout.setPadding(padding20, padding16, padding20, padding16);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(nightMode ? R.drawable.bg_list_item_night : R.drawable.bg_list_item));
        // avatar
        int avatarSize = Util.dipToPixel(32);
        AdapterImageView holderImage = new AdapterImageView(context);
        // The 1:1 ratio, the circle shape and the square 32dp params together keep the avatar
        // round.
        holderImage.setRatio(1, 1);
        holderImage.setShapeType(MultiShapeView.SHAPE_CIRCLE);
        holderImage.setNightMode(nightMode);
        holderImage.setId(R.id.id_like_avatar);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(avatarSize, avatarSize);
        params.gravity = Gravity.CENTER_VERTICAL;
        layout.addView(holderImage, params);
        // name
        TextView nameView = new TextView(context);
        nameView.setId(R.id.id_like_name);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        nameView.setTextColor(getThemeColor(nightMode ? R.color.common_text_primary_night : R.color.common_text_primary));
        nameView.setIncludeFontPadding(false);
        // Keeps a long nickname on one line, so every row has the same height.
        nameView.setSingleLine(true);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.leftMargin = Util.dipToPixel(8);
        layout.addView(nameView, params);
        return layout;
    }

    public static int getThemeColor(@ColorRes int resId) {
        return ThemeManager.getInstance().getColor(resId);
    }

    @Override
    public void bindData(NoteDetailLikeBean bean, int position) {

        // A null bean returns before anything is set, so a reused row keeps the avatar, name and
        // click target of its previous bind.
        if (bean == null) {
            return;
        }
        // A non-empty avatar URL is loaded through PluginRely, which is given the default avatar
        // both as a resource id and as a themed drawable.
        if (!TextUtils.isEmpty(bean.avatar)) {
            PluginRely.loadImage(mAvatarView, bean.avatar,
                    0, 0, R.drawable.icon_default_avatar,
                    ThemeManager.getInstance().getDrawable(R.drawable.icon_default_avatar), Bitmap.Config.RGB_565);

        } else {
            // A null or empty URL sets the default icon directly, so a reused row never keeps
            // another user's picture.
            mAvatarView.setImageResource(R.drawable.icon_default_avatar);
        }
        mNameView.setText(bean.nick);
        // Each bind installs a new listener that replaces the old one, so a tap always uses the
        // bean bound last.
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, a bean whose id is 42 produces the URL ending in targetUser=42.
                final String url = "ireaderpro://native/user/profile?targetUser=" + bean.id;
                // The context passed to the constructor is cast to Activity here, so a holder
                // built with any other kind of Context throws ClassCastException when tapped.
                PageRouter.openUrl((Activity) NoteDetailLikeHolder.getContext(NoteDetailLikeHolder.this), url, null);
            }
        });
    }
}
