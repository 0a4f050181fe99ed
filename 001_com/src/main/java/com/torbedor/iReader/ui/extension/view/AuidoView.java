package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.tools.Util;

/**
 * The control bar of audio embedded in a book page: a play/pause button and a stop button.
 * AudioPlayerController swaps the play button's background between play and pause.
 */
public class AuidoView extends LinearLayout {

    public ImageView mPlayView;
    public ImageView mStopView;

    public AuidoView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int size = Util.dipToPixel(context, 40);
        int margin = Util.dipToPixel(context, 8);

        mPlayView = new ImageView(context);
        // The bar appears once the audio has started, so it starts with the pause look.
        mPlayView.setBackgroundResource(R.drawable.book_view_audio_pause);
        LayoutParams playParams = new LayoutParams(size, size);
        playParams.rightMargin = margin;
        addView(mPlayView, playParams);

        mStopView = new ImageView(context);
        mStopView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        addView(mStopView, new LayoutParams(size, size));
    }
}
