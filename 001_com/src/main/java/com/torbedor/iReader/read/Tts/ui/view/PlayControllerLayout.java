/*
 * Builds the text-to-speech playback control panel entirely in code and forwards its clicks and
 * seek gestures to listeners that callers install. The constructor builds the views in initView
 * first and then attaches click listeners, so the listener wiring relies on every view already
 * existing. Playback progress comes in through setDuration and updateProgress. The seek bar's
 * change listener turns a drag into a time label, a floating tip and, on release, one onSeek call.
 * bindPlayStatus swaps the play/pause icon and starts or stops a rotating loading image driven by
 * a lazily created ValueAnimator, which is cancelled again when the view leaves the window.
 */
package com.torbedor.iReader.read.Tts.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.CircleColorDrawable;

import app.observable.TtsUtils;

public class PlayControllerLayout extends FrameLayout implements View.OnClickListener {

    /**
     * Receives one callback per control; onClick picks the method by comparing the clicked view
     * with the stored button fields.
     */
    public interface ControlListener {
        void onSpeedClick();

        void onTimerClick();

        void onDownloadClick();

        void onBuyClick();

        void onPreviousClick();

        void onNextClick();

        void onRewindClick();

        void onForwardClick();

        void onPlayClick(View view);
    }

    /**
     * progress is the seek bar fraction from 0 to 1, and seek is that fraction applied to
     * totalDuration, truncated to int.
     */
    public interface SeekListener {
        void onSeek(float progress, int seek);
    }


    public FrameLayout progressContainer;
    public ImageView rewindButton;
    public ImageView previousButton;
    public ImageView playButton;
    public ImageView nextButton;
    public ImageView forwardButton;
    public TextView speedText;
    public TextView timerText;
    public TextView downloadText;
    public TextView buyText;

    public NoRequestLayoutSeekBar progressSeekBar;
    public NoRequestLayoutTextView currentTimeView;
    public NoRequestLayoutTextView totalTimeView;

    public TextView timeTipView;

    public ControlListener controlListener;
    public SeekListener seekListener;
    /**
     * Set only between onStartTrackingTouch and onStopTrackingTouch; while it is true,
     * updateProgress leaves the bar and time label alone so the user's drag is not overwritten.
     */
    public boolean tracking;

    /**
     * Holds the total length in whatever unit TtsUtils.formatDuration takes; it scales seek bar
     * progress into times and seek positions.
     */
    public int totalDuration;
    /**
     * Stays null until setDuration runs, so before then formatTimeText renders the total as the
     * text null through Java string concatenation.
     */
    public String totalTimeText;

    /**
     * Created on the first startRotateAnimation call and reused afterwards; it stays null if the
     * loading state is never entered.
     */
    public ValueAnimator rotateAnimator;
    public ImageView loadingView;

    public PlayControllerLayout(Context context) {
        this(context, null);
    }

    public PlayControllerLayout(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayControllerLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
        bindClickListeners();
    }

    private void initView(final Context context) {

        // Consume clicks so they don't reach the views underneath
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Full width and content height, so the panel takes as much height as its three stacked
        // rows need.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setBackgroundResource(R.drawable.tts_shape_control);

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        addView(layout);

        int padding = Util.dipToPixel(context, 10);
        int timeWidth = Util.dipToPixel2(35);
        LinearLayout progressLayout = new LinearLayout(context);
        progressLayout.setOrientation(LinearLayout.HORIZONTAL);
        progressLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel(context, 48)));
        progressLayout.setPadding(Util.dipToPixel2(16), 0, Util.dipToPixel2(16), 0);
        progressLayout.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(progressLayout);

        int textColor = getResources().getColor(R.color.read_bookmark_bg);
        int timeColor = getResources().getColor(R.color.color_FFB3B3B3);
        // The current time label sits left of the seek bar. Its minimum width keeps the bar from
        // shifting as the text changes length.
        this.currentTimeView = createTimeTextView(context, timeColor);
        currentTimeView.setTextAndTrack("00:00");
        currentTimeView.setMinWidth(timeWidth);
        progressLayout.addView(this.currentTimeView);

        int margin =Util.dipToPixel2(5);
        progressContainer = new FrameLayout(context);
        LinearLayout.LayoutParams progressLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        progressLayoutParams.leftMargin = margin;
        progressLayoutParams.rightMargin = margin;
        // Width 0 with weight 1 gives the seek container all horizontal space left between the two
        // time labels.
        progressLayoutParams.weight = 1;
        progressContainer.setLayoutParams(progressLayoutParams);
        progressLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        progressLayout.addView(progressContainer);

        View secondView = new View(context);
        FrameLayout.LayoutParams secondLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        secondLayoutParams.gravity = Gravity.CENTER;
        // These side margins equal the seek bar's horizontal padding of margin*2, so this
        // background strip lines up with the bar's track drawn on top of it.
        secondLayoutParams.leftMargin = margin*2;
        secondLayoutParams.rightMargin = margin*2;
        secondView.setLayoutParams(secondLayoutParams);
        secondView.setBackgroundResource(R.drawable.voice_seek_bar_second_loading);
        progressContainer.addView(secondView);

        this.progressSeekBar = new NoRequestLayoutSeekBar(context);
        this.progressSeekBar.setThumb(getResources().getDrawable(R.drawable.icon_seek_bar_progress));
        this.progressSeekBar.setProgress(0);
        // With the default max of 100, a secondary progress of 100 fills the whole secondary layer
        // of the track.
        this.progressSeekBar.setSecondaryProgress(100);
        this.progressSeekBar.setBackground(null);
        this.progressSeekBar.setThumbOffset(0);
        this.progressSeekBar.setDuplicateParentStateEnabled(true);
        this.progressSeekBar.setProgressDrawable(
                getResources().getDrawable(R.drawable.voice_play_control_seek_style));
        this.progressSeekBar.setPadding(margin*2,margin,margin*2,margin);
        this.progressSeekBar.setLayoutParams(
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final int sidePadding = Util.dipToPixel2(16);
        // The display width is read once, at construction. A later change in screen width does not
        // update the tip placement range used below.
        int seekWidth = PluginRely.getDisplayWidth() - 2 * (sidePadding);
        final int seekBarWitdhFactor = seekWidth;
        this.progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is a 0–100 percentage of totalDuration; for example, progress 25 with
                // totalDuration 240 formats 60.
                String time = TtsUtils.formatDuration((long) (progress / 100.0 * totalDuration));
                // Only user drags update the label here, because updateProgress writes the label
                // itself when it moves the bar programmatically.
                if (fromUser) {
                    currentTimeView.setTextAndTrack(time);
                }
                // timeTipView must have been supplied through setTimeTipView before progress
                // changes while this panel is visible, since it is used here without a null check.
                if (getVisibility() == VISIBLE) {
                    // Slides the tip across the usable width so it never runs past the right end.
                    // For example, with sidePadding 48, seekWidth 984, a tip 200 wide and progress
                    // 50: 48 + 784 * 0.5 = 440.
                    timeTipView.setX((sidePadding) + (seekBarWitdhFactor - timeTipView.getWidth()) * (progress / 100f));
                    timeTipView.setText(formatTimeText(time));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
                // Disables the host's gesture handling for the duration of the drag, so the drag
                // is not read as a page gesture.
                PluginRely.enableGesture(false);
                if (timeTipView.getVisibility() != VISIBLE) {
                    timeTipView.setVisibility(VISIBLE);
                }
                // Seeds the tip with the current label before any progress change arrives, pairing
                // it with the total through formatTimeText.
                timeTipView.setText(formatTimeText(currentTimeView.getText().toString()));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tracking = false;
                timeTipView.setVisibility(View.INVISIBLE);
                if (seekListener != null) {
                    // Converts the 0–100 progress into a fraction; for example, progress 40 with
                    // totalDuration 300 gives 0.4 and seek 120. The seek is reported only on
                    // release, not on every move.
                    float value = seekBar.getProgress() * 0.01F;
                    seekListener.onSeek(value, (int) (totalDuration * value));
                }
            }
        });

        // The cast requires the seek style drawable to be a LayerDrawable, and getDrawable(2)
        // requires it to have at least three layers.
        LayerDrawable layerDrawable = (LayerDrawable) progressSeekBar.getProgressDrawable();
        Drawable thirdDrawable = layerDrawable.getDrawable(2);
        // SRC_ATOP tints only the opaque pixels of the third layer with the theme font color and
        // keeps its shape.
        thirdDrawable.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.theme_color_font), PorterDuff.Mode.SRC_ATOP));
        FrameLayout.LayoutParams seekBarLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        seekBarLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        progressContainer.addView(this.progressSeekBar, seekBarLayoutParams);

        // The total time label closes the progress row on the right, mirroring the current time
        // label.
        this.totalTimeView = createTimeTextView(context, timeColor);
        totalTimeView.setTextAndTrack("00:00");
        totalTimeView.setMinWidth(timeWidth);
        progressLayout.addView(this.totalTimeView);

        LinearLayout theLayout = new LinearLayout(context);
        theLayout.setOrientation(LinearLayout.HORIZONTAL);
        theLayout.setGravity(Gravity.CENTER_VERTICAL);
        theLayout.setPadding(padding, 0, padding, 0);
        theLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel2(64)));
        layout.addView(theLayout);
        int weightMostPadding = Util.dipToPixel(context, 9);
        int weightMiniPadding = Util.dipToPixel(context, 9);


        // The rewind and forward icons are smaller than previous and next, and get inner padding
        // on top of the 24dp size passed to wrapImageButton.
        rewindButton = new ImageView(context);
        rewindButton.setPadding(weightMiniPadding, weightMiniPadding, weightMiniPadding, weightMiniPadding);
        theLayout.addView(wrapImageButton(context, R.drawable.icon_play_back_fiiteen_sec, Util.dipToPixel2(24), rewindButton));

        previousButton = new ImageView(context);
        theLayout.addView(wrapImageButton(context, R.drawable.icon_play_control_pre, Util.dipToPixel2(36), previousButton));

        // The play button sits in the middle with a fixed size and margins, while the four buttons
        // around it share the rest of the row equally by weight.
        theLayout.addView(createPlayButtonLayout(context));

        nextButton = new ImageView(context);
        theLayout.addView(wrapImageButton(context, R.drawable.icon_play_control_next, Util.dipToPixel2(36), nextButton));

        forwardButton = new ImageView(context);
        forwardButton.setPadding(weightMiniPadding, weightMiniPadding, weightMiniPadding, weightMiniPadding);
        theLayout.addView(wrapImageButton(context, R.drawable.icon_play_forward_fiiteen_sec, Util.dipToPixel2(24), forwardButton));

        LinearLayout extraLayout = new LinearLayout(context);
        // Turning off clipping lets children of this row draw beyond their own bounds.
        extraLayout.setClipChildren(false);
        extraLayout.setOrientation(LinearLayout.HORIZONTAL);
        extraLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel(context, 48)));
        layout.addView(extraLayout);

        TextView speedTv = createTextView(context, textColor, "倍速");
        extraLayout.addView(speedTv);
        this.speedText = speedTv;

        TextView timerTv = createTextView(context, textColor, "定时");
        timerText = timerTv;
        extraLayout.addView(timerText);

        downloadText = createTextView(context, textColor, "下载");
        // The download and buy labels start hidden. Because each label has weight 1, hiding one
        // with GONE gives its share of the row to the labels still shown.
        downloadText.setVisibility(GONE);
        extraLayout.addView(downloadText);

        buyText = createTextView(context, textColor, "购买");
        buyText.setVisibility(GONE);
        extraLayout.addView(buyText);
    }

    private TextView createTextView(Context context, int textColor, String text) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        textView.setTextColor(textColor);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setText(text);
        textView.setIncludeFontPadding(false);
        textView.setGravity(Gravity.CENTER);
        // Width 0 with weight 1 splits the row equally among all visible labels; longer text is
        // cut to one line with an ellipsis.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        textView.setLayoutParams(layoutParams);
        return textView;
    }

    /**
     * Wraps the icon in a weighted cell that fills the row height, and centers the icon at a fixed
     * square size inside it. ScaleType CENTER draws the image unscaled, so a bitmap larger than
     * iconSize gets cropped.
     */
    private View wrapImageButton(Context context, int iconId, int iconSize, ImageView voiceButton) {
        FrameLayout buttonLayout = new FrameLayout(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        buttonLayout.setLayoutParams(params);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(iconSize, iconSize);
        layoutParams.gravity = Gravity.CENTER;
        voiceButton.setLayoutParams(layoutParams);
        voiceButton.setImageResource(iconId);
        voiceButton.setScaleType(ImageView.ScaleType.CENTER);
        buttonLayout.addView(voiceButton);
        return buttonLayout;
    }

    /**
     * Stacks the play button and the loading image at the same centered spot in a fixed 52dp
     * square, so the rotating image draws over the button while it is visible.
     */
    private RelativeLayout createPlayButtonLayout(Context context) {
        RelativeLayout layout = new RelativeLayout(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Util.dipToPixel2(52), Util.dipToPixel2(52));
        layoutParams.leftMargin = Util.dipToPixel2(20);
        layoutParams.rightMargin = Util.dipToPixel2(20);
        layout.setLayoutParams(layoutParams);

        playButton = new ImageView(context);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        playButton.setScaleType(ImageView.ScaleType.CENTER);
        playButton.setLayoutParams(relativeLayoutParams);
        playButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_play_control_play));
        // The pressed and normal circles come from createButtonBackground, so the button changes
        // color while pressed.
        playButton.setBackgroundDrawable(createButtonBackground());
        layout.addView(playButton);

        loadingView = new ImageView(context);
        RelativeLayout.LayoutParams loadingLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadingLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingView.setLayoutParams(loadingLayoutParams);
        loadingView.setImageResource(R.drawable.icon_play_control_loading);
        loadingView.setVisibility(GONE);
        layout.addView(loadingView);
        return layout;
    }

    private NoRequestLayoutTextView createTimeTextView(Context context, int color) {
        NoRequestLayoutTextView textView = new NoRequestLayoutTextView(context);
        textView.setTextColor(color);
        // The single-argument setTextSize is in scaled pixels, unlike the dip unit used for the
        // bottom row labels.
        textView.setTextSize(12);
        textView.setIncludeFontPadding(false);
        textView.setMaxLines(1);
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return textView;
    }

    private void bindClickListeners() {
        rewindButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        // speedText is always assigned in initView, so this null check only matters if that
        // assignment is removed.
        if (speedText != null) {
            speedText.setOnClickListener(this);
        }
        timerText.setOnClickListener(this);
        downloadText.setOnClickListener(this);
        buyText.setOnClickListener(this);
    }

    public void setTimerText(String text) {
        timerText.setText(text);
    }

    public void setDuration(int duration) {
        // The total is stored whenever it differs. The label is rewritten only when the formatted
        // text changes, which avoids redundant setTextAndTrack calls on repeated updates.
        if (totalDuration != duration) {
            totalDuration = duration;
        }
        totalTimeText = TtsUtils.formatDuration(duration);
        if (!totalTimeText.equals(totalTimeView.getText().toString())) {
            totalTimeView.setTextAndTrack(totalTimeText);
        }
    }


    public void setBuyVisible(boolean visible) {
        if (!visible) {
            buyText.setVisibility(GONE);
        } else {
            buyText.setVisibility(VISIBLE);
        }
    }

    /**
     * The status is stored as the play button's tag first, so the view passed to onPlayClick
     * carries the last bound status whatever the case. Status 1 shows pause and starts the
     * spinner, 3 shows pause and stops it, and 0 or 4 show play and stop it. Any other value
     * changes nothing but the tag.
     */
    public void bindPlayStatus(int status) {
        LOG.D("TTS-MSG-STATUS", "bindPlayStatus:" + String.valueOf(status));
        playButton.setTag(status);
        switch (status) {
            case 1:
                startRotateAnimation();
                playButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_play_control_pause));
                break;
            case 3:
                stopRotateAnimation();
                playButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_play_control_pause));
                break;
            case 0:
            case 4:
                stopRotateAnimation();
                playButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_play_control_play));
                break;
            default:
                break;
        }
    }

    /**
     * A button with a neighbor gets the pressable circle background. Without one it gets a plain
     * circle in the normal switch-thumb color; the same instance is shared when both sides lack a
     * neighbor.
     */
    public void setSideButtonBackgrounds(boolean hasPrevious, boolean hasNext) {
        int color = getResources().getColor(R.color.colorSwitchThumbNormal);
        CircleColorDrawable circleColorDrawable = new CircleColorDrawable(color);
        if (hasPrevious) {
            previousButton.setBackgroundDrawable(createButtonBackground());

        } else {
            previousButton.setBackgroundDrawable(circleColorDrawable);
        }
        if (hasNext) {
            nextButton.setBackgroundDrawable(createButtonBackground());
        } else {
            nextButton.setBackgroundDrawable(circleColorDrawable);
        }
    }

    public void hideLoading() {
        stopRotateAnimation();
    }

    /**
     * Builds a new StateListDrawable on each call so buttons never share drawable state. The
     * pressed entry must come before the empty state set, because the first matching entry wins
     * and an empty set matches any state.
     */
    public Drawable createButtonBackground() {
        StateListDrawable stateListDrawable = new StateListDrawable();
        CircleColorDrawable pressedDrawable = new CircleColorDrawable(getResources().getColor(R.color.major_yellow_60));
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        CircleColorDrawable normalDrawable = new CircleColorDrawable(getResources().getColor(R.color.book_store_major_yellow));
        stateListDrawable.addState(new int[]{}, normalDrawable);
        return stateListDrawable;
    }


    private void startRotateAnimation() {
        if (null == rotateAnimator) {
            // Animates a fraction from 0 to 1 linearly, restarting forever, so the loading image
            // turns through 360 degrees every 800 ms at constant speed.
            rotateAnimator = ValueAnimator.ofFloat(0, 1);
            rotateAnimator.setInterpolator(new LinearInterpolator());
            rotateAnimator.setDuration(800);
            rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
            rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
            rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    loadingView.setRotation(animation.getAnimatedFraction() * 360);
                }
            });
        }
        // Starting only when not running prevents repeated status 1 updates from restarting the
        // spin from zero.
        if (!rotateAnimator.isRunning()) {
            loadingView.setVisibility(VISIBLE);
            rotateAnimator.start();
        }
    }

    private void stopRotateAnimation() {
        // Cancelling leaves the animator in place, so a later startRotateAnimation reuses it; the
        // loading image is hidden even when no animator exists yet.
        if (rotateAnimator != null && rotateAnimator.isRunning()) {
            rotateAnimator.cancel();
        }
        if (loadingView.getVisibility() == VISIBLE) {
            loadingView.setVisibility(GONE);
        }
    }

    /**
     * Gives text plus a slash plus the total, for example 01:00 with total 04:00 becomes
     * 01:00/04:00.
     */
    public String formatTimeText(String text) {
        return text + "/" + totalTimeText;
    }

    public int getProgress() {
        if (progressSeekBar == null) {
            return 0;
        }
        return progressSeekBar.getProgress();
    }

    @Override
    public void onClick(View v) {
        if (controlListener == null) {
            return;
        }
        // When Util.inQuickClick() reports true the click is dropped, and no listener method runs
        // for it.
        if (Util.inQuickClick()) {
            return;
        }
        if (v == rewindButton) {
            controlListener.onRewindClick();
        } else if (v == previousButton) {
            controlListener.onPreviousClick();
        } else if (v == playButton) {
            controlListener.onPlayClick(v);
        } else if (v == nextButton) {
            controlListener.onNextClick();
        } else if (v == forwardButton) {
            controlListener.onForwardClick();
        } else if (v == speedText) {
            controlListener.onSpeedClick();
        } else if (v == timerText) {
            controlListener.onTimerClick();
        } else if (v == downloadText) {
            controlListener.onDownloadClick();
        } else if (v == buyText) {
            controlListener.onBuyClick();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling on detach stops the endless animator from running after the view leaves the
        // window. loadingView's visibility is left as is, and bindPlayStatus(1) can start the
        // animator again.
        if (rotateAnimator != null && rotateAnimator.isRunning()) {
            rotateAnimator.cancel();

        }
    }

    public void setDownloadText(String text) {
        // Text containing a percent sign gets the theme font color and any other text the
        // secondary color. TextUtils.isEmpty also covers null, so null text takes the secondary
        // color branch.
        if (!TextUtils.isEmpty(text) && text.contains("%")) {
            downloadText.setTextColor(getResources().getColor(R.color.theme_color_font));
        } else {
            downloadText.setTextColor(getResources().getColor(R.color.item_h2_text_color));
        }
        downloadText.setText(text);
    }

    public void setDownloadVisibility(int visibility) {
        downloadText.setVisibility(visibility);
    }

    public void setControlListener(ControlListener listener) {
        this.controlListener = listener;
    }

    public void setSeekListener(SeekListener seekListener) {
        this.seekListener = seekListener;
    }

    public void updateProgress(int duration, int total) {
        // Skipped during a user drag. Otherwise the position becomes a percentage of total; for
        // example, duration 90 of total 360 gives 0.25 and progress 25. With total 0 the double
        // division yields NaN or Infinity, which the int cast turns into 0 or Integer.MAX_VALUE
        // before the SeekBar clamps it to its range.
        if (!tracking) {
            currentTimeView.setTextAndTrack(TtsUtils.formatDuration(duration));
            double progress = duration* 1.0 / total;
            progressSeekBar.setProgress((int) (progress * 100));
        }
    }

    /**
     * Must be called before the seek bar is dragged or moved while visible, since the seek
     * listener uses this view without a null check.
     */
    public void setTimeTipView(TextView textView) {
        this.timeTipView = textView;
    }

    public void setSeekEnabled(boolean enabled) {
        if (progressSeekBar == null) {
            return;
        }
        progressSeekBar.setEnabled(enabled);
    }

    public void setSpeedText(String spd) {
        speedText.setText(spd);
    }


}
