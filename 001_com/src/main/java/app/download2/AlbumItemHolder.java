/*
 * Fills a shared download row with one VoiceAlbumInfo entry. bindView replaces the checkbox, row
 * and arrow listeners on every bind so they act on the current entry, and passes events to the
 * listener inherited from DownloadViewHolder. In selection mode the content is shifted right by
 * MANAGE_VIEW_HEIGHT to make room for the checkbox. The arrow is then made invisible, so it still
 * takes up its space.
 */
package app.download2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.batch.adapter.DownloadItemLayout;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.tools.Util;

import app.util.StringUtil;

public class AlbumItemHolder extends DownloadViewHolder<VoiceAlbumInfo> {


    public AlbumItemHolder(Context ctx, DownloadItemLayout view) {
        super(ctx, view);
    }

    @Override
    public void bindView(DownloadViewHolder holder, VoiceAlbumInfo data, boolean selectable) {
        // A new drawable with only a pressed state is set on each bind, so the row is white while
        // pressed and has no background otherwise.
        StateListDrawable stateListDrawale = new StateListDrawable();
        stateListDrawale.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#FFFFFF")));
        holder.itemView.setBackgroundDrawable(stateListDrawale);
        // A checkbox tap writes 1 or 0 into the entry's check status before the listener is told,
        // so the listener already reads the new value.
        holder.checkBox.setListener(new ThreeStateCheckBox.ThreeStateCheckBoxListener() {
            @Override
            public void onCheckedChanged(boolean checked) {
                data.setCheckStatus(checked ? 1 : 0);
                if (listener != null) {
                    listener.onSelectionChanged();
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectable) {
                    // The new status comes from the checkbox state before it toggles: state 1
                    // becomes 0, and any other state becomes 1.
                    data.setCheckStatus(holder.checkBox.getState() == 1 ? 0 : 1);
                    holder.checkBox.toggleState();
                }
                // onItemClick fires on every row click, whether or not the row is selectable.
                if (listener != null) {
                    listener.onItemClick(data);
                }
            }
        });
        holder.checkBox.setState(data.getCheckedStatus());
        if (selectable)
            holder.contentLayout.setTranslationX(MANAGE_VIEW_HEIGHT);
        else
            holder.contentLayout.setTranslationX(0);
        holder.checkBox.setVisibility(selectable ? View.VISIBLE : View.GONE);
        // An empty album type counts as 0, and a non-numeric one makes Integer.parseInt throw. For
        // a type that matches neither constant, the subtitle and cover keep whatever an earlier
        // bind of this reused row set.
        int albumType = TextUtils.isEmpty(data.mAlbumType) ? 0 : Integer.parseInt(data.mAlbumType);
        if (albumType == CONSTANT.BOOKTYPE_ALBUM) {
            String speakers = data.getAlbumSpeakerDesc();
            if (!StringUtil.isEmpty(speakers)) {
                holder.subtitleView.setText(speakers);
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
            }
            holder.coverView.setCover(27, data.mVoiceAlbumId);
            holder.coverView.setTagShow(false);
        } else if (albumType == CONSTANT.BOOKTYPE_VOICE) {
            if (!TextUtils.isEmpty(data.getPlayer())) {
                holder.subtitleView.setText(data.getPlayer());
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
            }
            holder.coverView.setCover(24, data.mCoverPic);
        }
        holder.coverView.setVisibility(View.VISIBLE);
        // A blank name is replaced with a single space, and the change is written into the entry
        // itself.
        if (TextUtils.isEmpty(data.mAlbumName)) {
            data.mAlbumName = " ";
        }
        holder.titleView.setVisibility(View.GONE);
        holder.nameView.setVisibility(View.VISIBLE);
        holder.nameView.setText(data.mAlbumName);
        holder.tagView.setVisibility(View.GONE);
        // The info line joins the count, a fixed label and the size that Util.fastFileSizeToM
        // formats from storageSpace.
        holder.infoView.setText(data.count + "集  共" + Util.fastFileSizeToM(data.storageSpace));
        holder.arrowView.setVisibility(selectable ? View.INVISIBLE : View.VISIBLE);
        holder.arrowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onActionClick(data);
                }
            }
        });
        holder.divider.setVisibility(View.GONE);
    }

}
