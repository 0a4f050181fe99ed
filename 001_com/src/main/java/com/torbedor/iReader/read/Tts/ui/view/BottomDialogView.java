/*
 * Full-screen overlay that slides a white panel up from the bottom over a dim backdrop. setContent
 * places the caller's view, sizes the tap area above it and sets the slide distance. show and
 * dismiss both start one shared animator whose direction follows the expanded flag, and the
 * animator's listeners set the final position, hide the overlay and notify the DismissListener.
 * Taps above the panel, or on the optional close bar, call dismiss; setCloseButtonVisible and
 * setContent should run before show.
 */
package com.torbedor.iReader.read.Tts.ui.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

public class BottomDialogView extends FrameLayout {
    /**
     * True while shown or sliding in; it is flipped before the animator starts, and the animation
     * callbacks read it to choose the direction.
     */
    public boolean expanded;
    public Drawable background;
    public RelativeLayout closeBar;
    public FrameLayout contentContainer;
    /**
     * Pixel distance the panel sits below its resting place when hidden: the content height, plus
     * 48dp when the close bar was visible at setContent time.
     */
    public int contentOffset;
    public RelativeLayout container;
    public DismissListener dismissListener;
    public View mask;
    public TextView titleView;
    public ValueAnimator animator;
    /**
     * Animation length in milliseconds, applied again on each show and dismiss.
     */
    public int duration = 300;

    /**
     * Creates the single 0-to-1 animator on first use; the same instance serves both directions,
     * so the listeners map its fraction according to expanded.
     */
    private void ensureAnimator() {
        if (animator == null) {
            animator = ValueAnimator.ofFloat(0, 1);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float progress = animation.getAnimatedFraction();
                    if (expanded) {
                        // Expanding: the backdrop alpha argument rises from 0 to 255 and the panel
                        // moves up from contentOffset to 0; e.g. at fraction 0.5 with offset 600
                        // the alpha is 127 and the translation is 300.
                        background.setAlpha((int) (255 * progress));
                        container.setTranslationY(contentOffset * (1 - progress));
                    } else {
                        // Collapsing mirrors this: the alpha falls toward 0 and the panel slides
                        // down to contentOffset.
                        background.setAlpha((int) ((1 - progress) * 255));
                        container.setTranslationY(contentOffset * progress);
                    }
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animator) {
                    // A cancelled run gets the same end state as a finished one, so the panel is
                    // never left halfway.
                    if (expanded) {
                        container.setTranslationY(0);
                        background.setAlpha(255);
                    } else {
                        // Once collapsed the overlay leaves layout entirely, and the listener
                        // learns the dialog is gone.
                        setVisibility(GONE);
                        if (dismissListener != null) {
                            dismissListener.onDismiss();
                        }
                    }

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    if (expanded) {
                        container.setTranslationY(0);
                        background.setAlpha(255);
                    } else {
                        setVisibility(GONE);
                        if (dismissListener != null) {
                            dismissListener.onDismiss();
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }

                @Override
                public void onAnimationStart(Animator animator) {
                    // Setting VISIBLE here lets show work again after an earlier dismiss set the
                    // overlay to GONE.
                    setVisibility(VISIBLE);
                }
            });
        }


    }

    private void setupViews(Context ctx) {
        // The dark translucent backdrop is kept in a field so the animator can fade it through
        // setAlpha.
        background = new ColorDrawable(0x80222222);
        setBackgroundDrawable(background);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mask = new View(ctx);
        // The mask starts at zero height; setContent stretches it over the space above the panel,
        // so taps there dismiss.
        mask.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        mask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        addView(mask);
        container = new RelativeLayout(ctx);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        container.setBackgroundColor(getResources().getColor(R.color.white));
        container.setLayoutParams(lp);
        addView(container);
        // The empty click listener makes the panel clickable, so it takes taps on itself instead
        // of letting them reach the overlay behind it.
        container.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        closeBar = new RelativeLayout(ctx);
        // The bar needs an id because the content container is placed below it by that id.
        closeBar.setId(com.vellelor.iReaderFree.R.id.id_close_bottom_dialog);
        ImageView close = new ImageView(ctx);
        close.setImageResource(com.vellelor.iReaderFree.R.drawable.tts_upback);
        RelativeLayout.LayoutParams close_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        close_lp.addRule(RelativeLayout.CENTER_VERTICAL);
        close_lp.leftMargin = Util.dipToPixel2(24);
        closeBar.addView(close, close_lp);

        View line = new View(ctx);
        line.setBackgroundColor(getResources().getColor(com.vellelor.iReaderFree.R.color.color_FFE0E0E0));
        RelativeLayout.LayoutParams line_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Util.dipToPixel2(1));
        line_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        closeBar.addView(line, line_lp);


        titleView=new TextView(ctx);
        titleView.setTextColor(getResources().getColor(com.vellelor.iReaderFree.R.color.read_bookmark_bg));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);

        RelativeLayout.LayoutParams title_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        title_lp.addRule(RelativeLayout.CENTER_IN_PARENT);

        closeBar.addView(titleView,title_lp);

        // Hidden by default; setCloseButtonVisible shows it and gives it a dismiss listener.
        closeBar.setVisibility(GONE);

        RelativeLayout.LayoutParams bar_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel2(48));
        bar_lp.addRule(RelativeLayout.LEFT_OF);
        container.addView(closeBar, bar_lp);


        contentContainer = new FrameLayout(ctx);
        RelativeLayout.LayoutParams content_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        content_lp.addRule(RelativeLayout.BELOW, closeBar.getId());
        contentContainer.setLayoutParams(content_lp);
        container.addView(contentContainer);

    }

    public BottomDialogView(@NonNull Context ctx) {
        this(ctx, null);
    }

    public BottomDialogView(@NonNull Context ctx, @Nullable AttributeSet attr) {
        this(ctx, attr, 0);
    }

    public BottomDialogView(@NonNull Context ctx, @Nullable AttributeSet attrs, int defStyle) {
        super(ctx, attrs, defStyle);
        setupViews(ctx);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch that reaches the overlay first calls PluginRely.enableGesture(false), then
        // goes through normal dispatch.
        PluginRely.enableGesture(false);
        return super.dispatchTouchEvent(ev);
    }


    public void dismiss() {
        ensureAnimator();
        // Ignored while any animation runs or when already collapsed, so repeated taps cannot
        // restart or reverse a slide midway.
        if (!animator.isRunning() && expanded) {
            expanded = false;
            animator.setDuration(duration);
            animator.start();
        }

    }

    public void setContent(View contentView, int height) {
        // The mask covers the screen height above the panel; e.g. a display height of 1920 and a
        // content height of 600 leave a 1320px tap area.
        mask.getLayoutParams().height = PluginRely.getDisplayHeight() - height;
        contentOffset = height;
        // The bar's 48dp is counted only if it is already visible, so setCloseButtonVisible(true)
        // must come before this call.
        if(closeBar.getVisibility()==VISIBLE)
        {
            contentOffset+=Util.dipToPixel(getContext(),48);
        }
        // If the same view is already the first child it is not re-added, so repeated calls only
        // update the sizes.
        if (contentContainer.getChildAt(0) != contentView) {
            contentContainer.removeAllViews();
            contentContainer.addView(contentView);
        }
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public void setTitle(String title)
    {
        // An empty or null title leaves the current text unchanged.
        if(!TextUtils.isEmpty(title)&&titleView!=null)
        {
            titleView.setText(title);
        }
    }

    public void show() {
        ensureAnimator();
        // Starts only from the collapsed, idle state, so a show during a running dismiss is
        // dropped rather than queued.
        if (!animator.isRunning() && !expanded) {
            expanded = true;
            container.setTranslationY(contentOffset); //reset translationY avoid use previous state
            animator.setDuration(duration);
            animator.start();
        }
    }

    public void setCloseButtonVisible(boolean visible)
    {
        closeBar.setVisibility(visible?VISIBLE:GONE);
        if (visible) {
            // A fresh listener is set on each call with true; hiding the bar keeps the old
            // listener, but a GONE bar receives no taps.
            closeBar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    /**
     * Notified when a collapse animation ends or is cancelled.
     */
    public interface DismissListener {
        void onDismiss();
    }

}
