/*
 * Shows a full-size placeholder that starts with an animated ball progress indicator drawn over a
 * centred vertical column holding an image above a message. showStatus replaces the indicator with
 * an empty or error image plus text, or hides the whole view for STATE_HIDDEN. showImage does the
 * same with any drawable resource. The state last passed to showStatus is kept in the state field,
 * and a tap on the message acts only when that state is STATE_RETRY: it brings back the spinner,
 * hides image and message, and calls the registered RetryListener so the caller can reload and
 * later call showStatus again.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;

public class EmptyViewGroup extends RelativeLayout {
    /**
     * Values accepted by showStatus; any other value loads no image but still shows the view,
     * hides the spinner and shows the message.
     */
    public static final int STATE_RETRY = 1;
    public static final int STATE_EMPTY = 2;
    public static final int STATE_HIDDEN = 0;
    public BallProgressBar progressBar;
    public String backgroundColor = "#fcfcfc";
    public ImageView imageView;
    public TextView messageView;
    /**
     * Last state given to showStatus, read by the message click handler; its initial 0 equals
     * STATE_HIDDEN, so taps do nothing until showStatus(STATE_RETRY, ...) is called.
     */
    public int state;
    /**
     * May stay null; the click handler checks it before calling onRetry.
     */
    public RetryListener listener;

    public EmptyViewGroup(Context context) {
        this(context, null);
    }

    public EmptyViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        int margin = Util.dipToPixel(context, 15);
        Util.dipToPixel(context, 150);
        Util.dipToPixel(context, 100);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        progressBar = new BallProgressBar(context);
        progressBar.setMaxRadius(5);
        progressBar.setMinRadius(2);
        progressBar.setmDistance(6);
        // The bar fills this view and is centred, so it covers the column while loading.
        progressBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        ((LayoutParams) progressBar.getLayoutParams()).addRule(CENTER_IN_PARENT, TRUE);

        messageView = new TextView(context);
        messageView.setTextSize(14);
        messageView.setTextColor(Color.parseColor("#7f818181"));
        // LinearLayout.LayoutParams are used because the parent is the vertical LinearLayout built
        // below; the 15 dp margins space the text from the image above and the edges below.
        messageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ((LinearLayout.LayoutParams) messageView.getLayoutParams()).topMargin = margin;
        ((LinearLayout.LayoutParams) messageView.getLayoutParams()).bottomMargin = margin;

        imageView = new ImageView(context);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Fixed indices keep the image above the message in the vertical column.
        linearLayout.addView(imageView, 0);
        linearLayout.addView(messageView, 1);
        ((LayoutParams) linearLayout.getLayoutParams()).addRule(CENTER_IN_PARENT, TRUE);

        addView(linearLayout);
        // The progress bar is added after the column, so it is drawn on top of it.
        addView(progressBar);
        // A new view starts in the loading state with the animation running until showStatus or
        // showImage is called.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.startBallAnimation();
        messageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == STATE_RETRY) {
                    // v is messageView, so the retry text disappears while reloading.
                    v.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.startBallAnimation();
                    imageView.setVisibility(View.GONE);
                    if (listener != null) {
                        listener.onRetry();
                    }
                }
            }
        });

    }

    public void showStatus(int state, String message) {
        // Stays null for any state other than empty or retry, which leaves the image as it was.
        Bitmap bitmap = null;
        this.state = state;

        if (state == STATE_EMPTY) {
            bitmap = VolleyLoader.getInstance().get(PluginRely
                    .getAppContext(), R.drawable.book_description_empty_icon);
        } else if (state == STATE_HIDDEN) {
            // Returns before touching the children, so the progress bar, image and message keep
            // whatever state they had.
            setVisibility(GONE);
            return;
        } else if (state == STATE_RETRY) {
            bitmap = VolleyLoader.getInstance().get(PluginRely
                    .getAppContext(), R.drawable.icon_loading_error);
        }
        // The image is changed only when a bitmap was obtained; otherwise its previous picture and
        // visibility remain.
        if (imageView != null && bitmap != null) {
            imageView.setVisibility(VISIBLE);
            imageView.setImageBitmap(bitmap);
            // The shadow tint is applied only in night mode; this method never clears a filter.
            boolean isNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
            if (isNight) {
                imageView.setColorFilter(Util.getNightShadowColor());
            }
        }
        if (progressBar != null) {
            // INVISIBLE together with stopBallAnimation halts the loading animation while the bar
            // keeps its place in the layout.
            progressBar.setVisibility(INVISIBLE);
            progressBar.stopBallAnimation();
        }
        setVisibility(VISIBLE);
        if (messageView != null) {
            messageView.setVisibility(VISIBLE);
            messageView.setText(message);
        }
    }

    public void setRetryListener(RetryListener listener) {
        this.listener = listener;
    }

    /**
     * Same display steps as showStatus but with a caller-chosen drawable, and state is not
     * changed, so a tap on the message behaves as for the last showStatus state.
     */
    public void showImage(String message, int resId) {
        if (imageView != null) {
            imageView.setVisibility(VISIBLE);
            imageView.setImageResource(resId);
            boolean isNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
            if (isNight) {
                imageView.setColorFilter(Util.getNightShadowColor());
            }
        }
        if (progressBar != null) {
            progressBar.setVisibility(INVISIBLE);
            progressBar.stopBallAnimation();
        }
        setVisibility(VISIBLE);
        if (messageView != null) {
            messageView.setVisibility(VISIBLE);
            messageView.setText(message);
        }
    }

    /**
     * Implemented by the owner to restart loading after the user taps the retry message.
     */
    public interface RetryListener {
        void onRetry();
    }

}
