/*
 * Handles a tap on the like control of one public note row. When NetworkTools.isUnknownDevice() is
 * true it shows a network error toast and does nothing else. Otherwise the toggle is handed to
 * PluginRely.doWithCheckLogin with the current activity. The toggle first changes the bean and the
 * row's views, then reports MENU_ID_LIKE to the listener.
 */
package com.torbedor.iReader.ui.window;

import android.view.View;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.model.PublicNoteBean;

import app.util.NetworkTools;

public class PublicNoteLikeClickListener
  implements View.OnClickListener
{

    /**
     * The holder and bean are kept so the click updates that same row's views and data. The
     * position is passed back to the listener unchanged.
     */
    public PublicNoteLikeClickListener(WindowPublicNoteBubble.NoteBubbleAdapter.NoteItemHolder noteItemHolder, PublicNoteBean notebean, WindowPublicNoteBubble.OnReadNoteBubbleClickListener onreadnotebubblelistener, int position)
    {
        holder = noteItemHolder;
        bean = notebean;
        listener = onreadnotebubblelistener;
        this.position = position;
    }

    public void onClick(View view)
    {
        if (NetworkTools.isUnknownDevice())
        {
            APP.showToast(R.string.network_general_error);
            return;
        } else
        {
            PluginRely.doWithCheckLogin(PluginRely.getCurrActivity(), new Runnable() {

                public void run()
                {
                    // The delta stays +1 only when the new state is liked. Example: liked false,
                    // likeNum 4 gives liked true, likeNum 5; a second tap gives false, 4.
                    int likeDelta = 1;
                    boolean liked;
                    if (!bean.liked)
                        liked = true;
                    else
                        liked = false;

                    bean.liked = liked;
                    // The like view gets the new state before the count is recomputed. The count
                    // views below are then set to match it.
                    WindowPublicNoteBubble.NoteBubbleAdapter.NoteItemHolder.getLikeView(holder).setLiked(bean.liked, true);
                    if (!bean.liked) {
                        likeDelta = -1;
                    }
                    bean.likeNum = likeDelta + bean.likeNum;
                    // The UGC layer and divider stay visible while there are likes or comments,
                    // but both count texts show only for likeNum above 0. Example: going from 1
                    // like to 0 with commentNum 3 keeps the layer and divider and hides both
                    // counts.
                    if (bean.likeNum > 0)
                    {
                        WindowPublicNoteBubble.NoteBubbleAdapter.NoteItemHolder.getUgcLayer(holder).setVisibility(View.VISIBLE);
                        WindowPublicNoteBubble.NoteBubbleAdapter.NoteItemHolder.getUgcDivider(holder).setVisibility(View.VISIBLE);
                        WindowPublicNoteBubble.NoteBubbleAdapter.NoteItemHolder.getLikedNumText(holder).setVisibility(View.VISIBLE);
                        WindowPublicNoteBubble.NoteBubbleAdapter.NoteItemHolder.getLikeCountText(holder).setVisibility(View.VISIBLE);
                    } else
                    {
                        if (bean.commentNum == 0)
                        {
                            WindowPublicNoteBubble.NoteBubbleAdapter.NoteItemHolder.getUgcLayer(holder).setVisibility(View.GONE);
                            WindowPublicNoteBubble.NoteBubbleAdapter.NoteItemHolder.getUgcDivider(holder).setVisibility(View.GONE);
                        } else
                        {
                            WindowPublicNoteBubble.NoteBubbleAdapter.NoteItemHolder.getUgcLayer(holder).setVisibility(View.VISIBLE);
                            WindowPublicNoteBubble.NoteBubbleAdapter.NoteItemHolder.getUgcDivider(holder).setVisibility(View.VISIBLE);
                        }
                        WindowPublicNoteBubble.NoteBubbleAdapter.NoteItemHolder.getLikedNumText(holder).setVisibility(View.GONE);
                        WindowPublicNoteBubble.NoteBubbleAdapter.NoteItemHolder.getLikeCountText(holder).setVisibility(View.GONE);
                    }
                    // Both texts are refreshed even when they were just hidden. The liked-number
                    // view gets the raw value; the other gets Util.formatLikeNum inside the
                    // public_note_like_count string.
                    WindowPublicNoteBubble.NoteBubbleAdapter.NoteItemHolder.getLikedNumText(holder).setText(String.valueOf(bean.likeNum));
                    WindowPublicNoteBubble.NoteBubbleAdapter.NoteItemHolder.getLikeCountText(holder).setText(APP.getAppContext().getResources().getString(R.string.public_note_like_count, new Object[] {
                        Util.formatLikeNum(bean.likeNum)
                    }));
                    // The listener is told after the view and bean are already updated, with
                    // MENU_ID_LIKE and this row's position.
                    listener.onClick(WindowPublicNoteBubble.OnReadNoteBubbleClickListener.MENU_ID_LIKE, bean, position);
                }
            });
            return;
        }
    }

    public final WindowPublicNoteBubble.NoteBubbleAdapter.NoteItemHolder holder;
    public final PublicNoteBean bean;
    public final WindowPublicNoteBubble.OnReadNoteBubbleClickListener listener;
    public final int position;

}
