/*
 * Fetches a tip from the server and shows it as a rounded bubble at the bottom right of a
 * container, swapping out any bubble already on screen. requestBubbleInfo throttles calls by
 * showDuration and the requesting flag, sends the HTTP request and parses the reply. showBubble
 * then works on the main thread: it binds the new text to primaryView, moves the old text to
 * secondaryView and runs showWithAnimation, which calls scheduleAutoHide when it ends. The
 * auto-hide posts hideTask after remainingTime, which pauseBubble and resumeBubble freeze and
 * resume. The shared animating, requesting and paused flags keep animations and requests from
 * overlapping.
 */
package app.reader.panel;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import org.json.JSONObject;

import app.util.StringUtil;

/**
 * description ：阅读tips 气泡
 */
public class ReadBubble {
    public static final int DEFAULT_SECONDS = 1;
    /**
     * Floor for showDuration: one second, in milliseconds.
     */
    public static final int MIN_DURATION_MS = DEFAULT_SECONDS * 1000;
    public FrameLayout container;
    public View primaryView;
    public View secondaryView;
    /**
     * In milliseconds; the shortest gap between requests in requestBubbleInfo, set from the
     * server's flushTime.
     */
    public int showDuration;
    /**
     * elapsedRealtime of the last request that got past the throttle.
     */
    public long lastRequestTime;
    public boolean requesting;
    public int bubbleWidth;
    public int marginEnd;
    public boolean animating;
    /**
     * Posted on container by scheduleAutoHide; fades the primary bubble and drops any leftover
     * secondary one.
     */
    public Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            fadeOut();
            if (secondaryView != null && secondaryView.getVisibility() == View.VISIBLE) {
                secondaryView.setVisibility(View.GONE);
            }
        }
    };
    /**
     * elapsedRealtime when the current countdown began; 0 means no countdown is running, so
     * pauseCountdown subtracts nothing.
     */
    public long lastShownTime;
    /**
     * Milliseconds left before the auto-hide, set from the server's closeTime and reduced by each
     * pause.
     */
    public int remainingTime;
    /**
     * busType of the bubble on screen; part of the key that records a click.
     */
    public int bubbleId;
    public boolean paused;
    /**
     * Kept so showBubble can finish a running fade-out before reusing primaryView.
     */
    private Animator fadeOutAnimator;

    /**
     * The 160dp bubble width and 8dp right margin also set the slide distance in
     * showWithAnimation.
     */
    public ReadBubble(FrameLayout customTips) {
        setShowDuration(DEFAULT_SECONDS);
        lastRequestTime = 0;
        container = customTips;
        bubbleWidth = Util.dipToPixel(160);
        marginEnd = Util.dipToPixel(8);
    }

    /**
     * Cancels the pending hide and subtracts the time already shown. Example: remainingTime 5000
     * ms, with the countdown started at 10000 and paused at 12000, leaves 3000 ms. lastShownTime
     * goes back to 0 so a second pause subtracts nothing.
     */
    private void pauseCountdown() {
        if (hideTask != null && container != null) {
            container.removeCallbacks(hideTask);
            if (lastShownTime != 0) {
                remainingTime -= SystemClock.elapsedRealtime() - lastShownTime;
                lastShownTime = 0;
            }
        }
    }

    /**
     * Converts seconds to milliseconds with a one-second floor, so a flushTime of 0 or less still
     * gives 1000 ms.
     */
    private void setShowDuration(int seconds) {
        showDuration = seconds * 1000;
        if (showDuration < MIN_DURATION_MS) {
            showDuration = MIN_DURATION_MS;
        }
    }

    /**
     * Runs only when primaryView is visible and no animation is in progress.
     */
    private void showWithAnimation() {
        if (animating || primaryView == null || primaryView.getVisibility() != View.VISIBLE) {
            return;
        }

        // The slide distance is a quarter of the bubble width plus the margin: 40dp plus 8dp =
        // 48dp, in pixels. The new bubble enters from that far right while fading in, and a
        // visible old bubble moves the same distance left while fading out.
        int transformY = (int) (bubbleWidth * 0.25) + marginEnd;

        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator primaryTranslationAnim = ObjectAnimator.ofFloat(primaryView, "translationX", transformY, 0);
        ObjectAnimator primaryAlphaAnim = ObjectAnimator.ofFloat(primaryView, "alpha", 0, 1);
        AnimatorSet.Builder animBuilder = animatorSet.play(primaryTranslationAnim).with(primaryAlphaAnim);

        if (secondaryView != null && secondaryView.getVisibility() == View.VISIBLE) {
            ObjectAnimator secondaryTranslationAnim = ObjectAnimator.ofFloat(secondaryView, "translationX", 0, -transformY);
            ObjectAnimator secondaryAlphaAnim = ObjectAnimator.ofFloat(secondaryView, "alpha", 1, 0);
            animBuilder.with(secondaryTranslationAnim).with(secondaryAlphaAnim);
        }

        animatorSet.setDuration(300);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            // Once the swap finishes, the old bubble is hidden and the auto-hide countdown starts.
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                if (secondaryView != null && secondaryView.getVisibility() == View.VISIBLE) {
                    secondaryView.setVisibility(View.GONE);
                }
                scheduleAutoHide();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animatorSet.start();
    }

    /**
     * Uses the same guards as showWithAnimation, so it does nothing while another animation runs
     * or while the bubble is hidden.
     */
    private void fadeOut() {
        if (animating || primaryView == null || primaryView.getVisibility() != View.VISIBLE) {
            return;
        }

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(primaryView, "alpha", 1, 0);
        fadeOutAnimator = alphaAnimator;
        alphaAnimator.setDuration(300);
        alphaAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            // Once faded, the bubble is set GONE and its click listener is removed, so a hidden
            // bubble cannot open the link.
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                if (primaryView != null && primaryView.getVisibility() == View.VISIBLE) {
                    primaryView.setVisibility(View.GONE);
                    primaryView.setOnClickListener(null);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        alphaAnimator.start();
    }

    /**
     * Returns null without a context. Builds a 160dp by 44dp frame anchored bottom right, with a
     * bottom margin of 16dp plus two theme dimensions, a rounded stroked background and two
     * stacked single-line texts.
     */
    private View createBubbleView(Context context) {
        if (context == null) {
            return null;
        }

        int viewHeight = Util.dipToPixel(44);
        int paddingX = Util.dipToPixel(13);
        int paddingY = Util.dipToPixel(16);
        paddingY += ThemeManager.getInstance().getDimensionPixelSize(R.dimen.common_divider_height);
        paddingY += ThemeManager.getInstance().getDimensionPixelSize(R.dimen.bookshelf_bottom_tab_height);
        int textColor = context.getResources().getColor(R.color.common_text_secondary);
        FrameLayout bubbleView = new FrameLayout(context);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bubbleWidth, viewHeight);
        layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        layoutParams.rightMargin = marginEnd;
        layoutParams.bottomMargin = paddingY;
        bubbleView.setLayoutParams(layoutParams);
        bubbleView.setPadding(paddingX, 0, paddingX, 0);
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(Util.dipToPixel(22));
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        shape.setStroke(Util.dipToPixel(2), Color.parseColor("#FFF5E1C3"));
        int[] gradientColors = new int[]{Color.parseColor("#FFFFF3E1"), Color.parseColor("#E6FFF8F4")};
        // The gradient colours and orientation are applied from API 16 up; older versions get the
        // first colour as a solid fill.
        if (Build.VERSION.SDK_INT >= 16) {
            shape.setColors(gradientColors);
            shape.setOrientation(GradientDrawable.Orientation.BR_TL);
        } else {
            shape.setColor(gradientColors[0]);
        }
        bubbleView.setBackgroundDrawable(shape);

        LinearLayout textContainer = new LinearLayout(context);
        FrameLayout.LayoutParams textContainerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textContainerParams.gravity = Gravity.CENTER;
        textContainer.setLayoutParams(textContainerParams);
        bubbleView.addView(textContainer);

        textContainer.setOrientation(LinearLayout.VERTICAL);
        TextView titleText = new TextView(context);
        titleText.setTextColor(textColor);
        titleText.setTextSize(12);
        titleText.setGravity(Gravity.CENTER_HORIZONTAL);
        titleText.setIncludeFontPadding(false);
        titleText.setSingleLine();
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleText.setLayoutParams(titleTextParams);
        textContainer.addView(titleText);

        TextView labelText = new TextView(context);
        labelText.setTextColor(textColor);
        labelText.setTextSize(12);
        labelText.setGravity(Gravity.CENTER_HORIZONTAL);
        labelText.setIncludeFontPadding(false);
        labelText.setSingleLine();
        // The second line is ellipsised in the middle, the title at its end.
        labelText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        LinearLayout.LayoutParams labelTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelText.setLayoutParams(labelTextParams);
        textContainer.addView(labelText);
        // showBubble finds the text views through this BubbleHolder tag; the view stays hidden
        // until it is bound.
        bubbleView.setTag(new BubbleHolder(bubbleView, titleText, labelText));
        bubbleView.setVisibility(View.GONE);
        return bubbleView;
    }

    /**
     * The key is per account and per bubble type; for example, user u1 with busType 3 gives
     * bubbleViewClickPre_u1_3.
     */
    private String buildClickKey() {
        String account = PluginRely.getUserName();
        return "bubbleViewClickPre_" + account + "_" + bubbleId;
    }

    /**
     * requesting is reset on the main thread, where showBubble also resets it.
     */
    private void clearRequestFlag() {
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                requesting = false;
            }
        });
    }

    /**
     * closeTime and flushTime are in seconds.
     */
    private void showBubble(final String title, final String content, final String url, int closeTime, final int flushTime, int busType) {
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (container == null) {
                    return;
                }

                // The request flag is cleared and the throttle updated before the empty check, so
                // an empty reply still frees the next request and sets its spacing.
                requesting = false;
                setShowDuration(flushTime);

                if (StringUtil.isEmpty(title) && StringUtil.isEmpty(content)) {
                    return;
                }
                // A new bubble restarts the countdown from closeTime; for example, closeTime 5
                // gives 5000 ms, and 0 hides the bubble as soon as the countdown starts.
                pauseCountdown();
                remainingTime = closeTime * 1000;
                bubbleId = busType;

                if (primaryView == null) {
                    primaryView = createBubbleView(container.getContext());
                    container.addView(primaryView);
                }

                // Ending a running fade-out fires its end callback at once and sets primaryView
                // GONE, so the old text is not copied to secondaryView below.
                if (fadeOutAnimator != null && fadeOutAnimator.isRunning()) {
                    fadeOutAnimator.end();
                }

                BubbleHolder viewHolder = (BubbleHolder) primaryView.getTag();

                // A bubble still on screen has its text copied to secondaryView without a link, so
                // the old bubble can slide out while primaryView shows the new text.
                if (primaryView.getVisibility() == View.VISIBLE) {
                    if (secondaryView == null) {
                        secondaryView = createBubbleView(container.getContext());
                        container.addView(secondaryView);
                    }
                    ((BubbleHolder) secondaryView.getTag()).bind(viewHolder.title, viewHolder.content, "");
                    secondaryView.setVisibility(View.VISIBLE);
                }

                viewHolder.bind(title, content, url);
                primaryView.setVisibility(View.VISIBLE);
                showWithAnimation();
            }
        });
    }

    /**
     * True once the user has opened a bubble of the current type under the current account.
     */
    private boolean hasClickedBubble() {
        return SPHelperTemp.getInstance().getBoolean(buildClickKey(), false);
    }

    /**
     * The paused flag stops scheduleAutoHide from restarting the countdown until resumeBubble is
     * called.
     */
    public void pauseBubble() {
        paused = true;
        pauseCountdown();
    }

    public void resumeBubble() {
        paused = false;
        scheduleAutoHide();
    }

    /**
     * Skips while a request is out or an animation runs, or when less than showDuration has
     * passed. For example, with 1000 ms, a call 600 ms after the last request returns at once.
     */
    public void requestBubbleInfo() {
        long now = SystemClock.elapsedRealtime();
        if (container == null || animating || requesting || (now - lastRequestTime) < showDuration) {
            return;
        }

        requesting = true;
        lastRequestTime = now;

        String builtUrl = URL.appendURLParam(URL.URL_BUBBLE_INFO);
        builtUrl = PluginRely.appendURLParamWithSign(builtUrl, "usr");

        HttpRequest2 request = new HttpRequest2();
        request.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int what, Object obj) {
                // Event 0 only clears the flag; event 5 carries the reply string.
                if (what == 0) {
                    clearRequestFlag();
                } else if (what == 5) {
                    try {
                        JSONObject resultJson = new JSONObject((String) obj);
                        // Only code 0 shows a bubble; a missing body or any parse error falls
                        // through to clearRequestFlag.
                        int responseCode = resultJson.optInt("code", -1);
                        if (responseCode == 0) {
                            JSONObject respInfo = resultJson.optJSONObject("body");
                            int flushTime = respInfo.optInt("flushTime", 0);
                            String titleContent = "";
                            String bubbleContent = "";
                            String clickUrl = "";
                            int closeTime = 0;
                            int busType = 0;
                            JSONObject bubbleInfo = respInfo.optJSONObject("bubbleInfo");
                            if (bubbleInfo != null) {
                                clickUrl = bubbleInfo.optString("url", "");
                                closeTime = bubbleInfo.optInt("closeTime", 0);
                                busType = bubbleInfo.optInt("busType", 0);

                                JSONObject bContentInfo = bubbleInfo.optJSONObject("bContent");
                                if (bContentInfo != null) {
                                    titleContent = bContentInfo.optString("title", "");
                                    bubbleContent = bContentInfo.optString("content", "");
                                }
                            }

                            // For busType 1, a title ending in a full-width colon gets a leading
                            // space.
                            if (1 == busType) {
                                if (titleContent.endsWith("：")) {
                                    titleContent = " " + titleContent;
                                }
                            }
                            showBubble(titleContent, bubbleContent, clickUrl, closeTime, flushTime, busType);
                            return;
                        }
                    } catch (Exception e) {
                        // do nothing.
                    }
                    clearRequestFlag();
                }
            }
        });
        request.getForString(builtUrl);
    }

    /**
     * The auto-hide applies only once the user has clicked a bubble of this type; otherwise no
     * hide is posted. When it does apply, the start time is recorded for pauseCountdown and
     * hideTask is posted after remainingTime.
     */
    private void scheduleAutoHide() {
        if (paused || container == null || primaryView == null || primaryView.getVisibility() != View.VISIBLE) {
            return;
        }

        if (!hasClickedBubble()) {
            return;
        }

        lastShownTime = SystemClock.elapsedRealtime();
        container.postDelayed(hideTask, remainingTime);
    }

    /**
     * Ties a bubble view to its two text views and keeps the last bound title, content and link so
     * showBubble can copy them to secondaryView.
     */
    public class BubbleHolder {
        public View root;
        public TextView titleView;
        public TextView contentView;
        public String title;
        public String content;
        public String url;

        public BubbleHolder(View root, TextView titleView, TextView contentView) {
            this.root = root;
            this.titleView = titleView;
            this.contentView = contentView;
        }

        /**
         * With a link, a click records the click flag, opens the link in the current activity,
         * stops the countdown and hides the bubble at once; without a link, the click listener is
         * cleared. An empty title or content hides its text view.
         */
        public void bind(String title, String content, final String url) {
            this.title = title;
            this.content = content;
            this.url = url;

            if (root != null) {
                if (!StringUtil.isEmpty(url)) {
                    root.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!hasClickedBubble()) {
                                SPHelperTemp.getInstance().setBoolean(buildClickKey(), true);
                            }
                            PluginRely.startActivityOrFragment(APP.getCurrActivity(), url, null);
                            pauseCountdown();
                            root.setVisibility(View.GONE);
                        }
                    });
                } else {
                    root.setOnClickListener(null);
                }
            }

            if (titleView != null) {
                if (StringUtil.isEmpty(title)) {
                    titleView.setVisibility(View.GONE);
                } else {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(title);
                }
            }

            if (contentView != null) {
                if (StringUtil.isEmpty(content)) {
                    contentView.setVisibility(View.GONE);
                } else {
                    contentView.setVisibility(View.VISIBLE);
                    contentView.setText(content);
                }
            }
        }
    }
}
