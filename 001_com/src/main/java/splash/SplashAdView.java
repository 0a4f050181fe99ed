/*
 * Builds a full-screen splash view in code and, once given an ad, shows it and schedules the
 * message that ends the splash. The constructor stacks three layers: a hidden light image, an ad
 * group that leaves room at the bottom, and a bottom bar with ad logo, divider and app logo. setAd
 * first renders the ad content and starts its timing, then fits the bottom bar to the ad's logos.
 * Each way out (logo timeout, skip button, countdown end or ad click) goes through delayMessage,
 * which posts message code 15 to the handler passed in, carrying the jump link or an empty string.
 */
package splash;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.ad.ui.AdViewGroup;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

import app.splash.SplashAd;
import app.util.BitmapUtil;
import app.util.StringUtil;

public class SplashAdView extends FrameLayout {

    /**
     * 闪屏页底部的高度
     */
    public static final int BOTTOM_HEIGHT = PluginRely.getDimen(R.dimen.dp_106);

    /**
     * 用于延时发送消息
     */
    public Handler handler = null;

    public ImageView lightImage;

    public FrameLayout adContainer;

    public FrameLayout bottomBar;

    public LinearLayout infoBar;

    public ImageView thumbImage;

    public ImageView iconImage;

    public TextView titleText;

    public View divider;

    public ImageView logoImage;

    public TextView skipButton;

    /**
     * Created only when an ad image is shown; the click handlers cancel it so its onFinish does
     * not post another end message.
     */
    public CountDownTimer countDownTimer;

    /**
     * Becomes true once delayMessage has queued an end message.
     */
    public boolean skipPending;

    public Context mContext;

    /**
     * The handler may be null; then scheduleSkip posts nothing and ad clicks get no listener, so
     * the view never ends the splash by itself.
     */
    public SplashAdView(Activity context, Handler handler) {
        super(context);
        mContext = context;
        this.handler = handler;
        initViews();
    }

    /**
     * Resets adContainer first so a previous ad's listener, background and child views do not
     * linger. With an ad image the bitmap becomes the container background; otherwise the light
     * image is shown behind a centered text-ad image.
     */
    private void renderAd(final SplashAd ad) {
        final boolean hasAdImage = ad != null && ad.hasAdImage();

        adContainer.setOnClickListener(null);
        adContainer.setBackgroundDrawable(null);
        adContainer.removeAllViews();

        if (hasAdImage) {
            adContainer.setBackgroundDrawable(new BitmapDrawable(ad.adBitmap));
            // Without a handler the jump cannot be sent, as scheduleSkip sends nothing then.
            if (handler != null && !StringUtil.isEmpty(ad.jumpLink)) {
                adContainer.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A click jumps at once with the ad link, and the countdown stops so its
                        // onFinish posts no second end message.
                        delayMessage(0, ad.jumpLink);
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                    }
                });
            }
        } else {//显示图片问题的广告
            lightImage.setVisibility(View.VISIBLE);
            FrameLayout txtAdContainer = new FrameLayout(mContext);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            txtAdContainer.setLayoutParams(lp);

            int screenWidth = PluginRely.getDisplayWidth();

            ImageView textIV = new ImageView(mContext);
            textIV.setScaleType(ScaleType.FIT_XY);
            textIV.setImageResource(R.drawable.ad_txt);
            // Sizes the text image from screen width alone: for a 1080 px wide screen w is 816 and
            // the height is (int)(816 * 0.25490198f) = 208.
            int w = (int) (screenWidth * 0.75555557f);
            FrameLayout.LayoutParams adTxtLp = new FrameLayout.LayoutParams(w, (int) (w * 0.25490198f));
            adTxtLp.gravity = Gravity.CENTER;
            textIV.setLayoutParams(adTxtLp);
            txtAdContainer.addView(textIV);

            adContainer.addView(txtAdContainer);
        }
        // Runs for both branches, so an ad without an image still ends the splash after the short
        // timeout.
        scheduleSkip(ad);
    }

    /**
     * 闪屏页Logo设置
     */
    private void updateLayout(SplashAd ad) {
        final boolean hasAdImage = ad != null && ad.hasAdImage();

        //是否有角标 logo
        final boolean hasCustomLogo = ad != null
                && (!BitmapUtil.isRecycledOrNull(ad.customLogo)
                && ad.customLogo.getWidth() > 0
                && ad.customLogo.getHeight() > 0);

        //是否有品牌Logo
        final boolean hasLogo = hasCustomLogo
                || (ad != null
                && !StringUtil.isEmpty(ad.companyName)
                && !BitmapUtil.isRecycledOrNull(ad.companyLogo));

        // The app logo can be hidden only when the ad brings its own logo, and the divider shows
        // only when both an ad logo and the app logo are visible.
        final boolean hideAppLogo = hasLogo && ad.hideAppLogo;
        logoImage.setVisibility(hideAppLogo ? View.GONE : View.VISIBLE);
        divider.setVisibility(hasLogo && !hideAppLogo ? View.VISIBLE : View.GONE);

        // Since the divider is gone whenever there is no ad logo or the app logo is hidden, this
        // reduces to the case with no ad logo: the app logo then stands alone and is enlarged from
        // 96x28 dp to 110x32 dp.
        if (divider.getVisibility() == View.GONE && !hideAppLogo) {
            LinearLayout.LayoutParams logoLayoutParams = (LinearLayout.LayoutParams) logoImage.getLayoutParams();
            logoLayoutParams.width = PluginRely.getDimen(R.dimen.dp_110);
            logoLayoutParams.height = PluginRely.getDimen(R.dimen.dp_32);
            logoImage.setLayoutParams(logoLayoutParams);
        }

        if (hasAdImage) {
            // Only image ads get a white bottom bar; otherwise the bar shows the view's gradient
            // background.
            bottomBar.setBackgroundColor(PluginRely.getColor(com.vellelor.iReaderFree.R.color.white));
        }

        if (hasLogo) {
            if (hasCustomLogo) {
                thumbImage.setVisibility(View.VISIBLE);
                iconImage.setVisibility(View.GONE);
                titleText.setVisibility(View.GONE);
                thumbImage.setImageBitmap(ad.customLogo);

                // Fits the custom logo to a fixed height, 32 dp when it stands alone or 28 dp
                // beside the app logo, keeping its aspect ratio and capping its width. Say
                // maxHeight is 84 px and the bitmap is 200x100: yx is 0.5 and yw is 168; if
                // maxWidth were 150, yw becomes 150 and the height (int)(150 * 0.5) = 75.
                int maxHeight = hideAppLogo ? PluginRely.getDimen(R.dimen.dp_32) : PluginRely.getDimen(R.dimen.dp_28);
                // hasCustomLogo guarantees a non-zero width and height, so yx is finite and
                // non-zero.
                float yx = ((float) ad.customLogo.getHeight()) / ad.customLogo.getWidth();
                int yw = (int) (maxHeight / yx);
                int logoW = logoImage.getVisibility() == View.VISIBLE ? logoImage.getLayoutParams().width : 0;
                int dW = 0;
                if (divider.getVisibility() == View.VISIBLE) {
                    ViewGroup.MarginLayoutParams dividerLayoutParams = (ViewGroup.MarginLayoutParams) divider.getLayoutParams();
                    dW = dividerLayoutParams.width + dividerLayoutParams.leftMargin + dividerLayoutParams.rightMargin;
                }
                // Room left on a row of full display width after the bar's side paddings, the app
                // logo and the divider with its margins.
                int maxWidth = DeviceInfor.DisplayWidth() - bottomBar.getPaddingLeft() - bottomBar.getPaddingRight() - logoW - dW;
                if (yw > maxWidth) {
                    yw = maxWidth;
                    maxHeight = (int) (yw * yx);
                }
                // The 1x1 params set in initBottomBar were replaced by LinearLayout's own params
                // when the view was added, which is why this cast to MarginLayoutParams holds.
                ViewGroup.MarginLayoutParams thumbLayoutParams = (ViewGroup.MarginLayoutParams) thumbImage.getLayoutParams();
                thumbLayoutParams.width = yw;
                thumbLayoutParams.height = maxHeight;
            } else {
                thumbImage.setVisibility(View.GONE);
                iconImage.setVisibility(View.VISIBLE);
                titleText.setVisibility(View.VISIBLE);
                iconImage.setImageBitmap(ad.companyLogo);
                titleText.setText(ad.companyName);
            }
            infoBar.setVisibility(View.VISIBLE);
        } else {
            infoBar.setVisibility(View.GONE);
        }


        // Full-screen ads take the whole display: system bars are hidden with sticky immersive
        // flags, the bottom bar and app logo are removed, and the ad group loses the bottom margin
        // reserved for the bar in initViews.
        if (null != ad && ad.isFullScreen()) {   //全屏广告隐藏开屏底部
            if (mContext instanceof Activity) {
                ((Activity) mContext).getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
            bottomBar.setVisibility(View.GONE);
            logoImage.setVisibility(View.GONE);
            // Found by the id given in initViews; its params are FrameLayout params because it was
            // added to this FrameLayout.
            RelativeLayout welcomeAd = (RelativeLayout) findViewById(R.id.id_welcome_ad);
            if (welcomeAd != null) {
                FrameLayout.LayoutParams adParas = (FrameLayout.LayoutParams) welcomeAd.getLayoutParams();
                adParas.bottomMargin = 0;
            }
        } else {
            // Otherwise the bar leaves the INVISIBLE state it starts in and is shown.
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs a non-null handler; each caller in this class is reached only after scheduleSkip or
     * renderAd has checked it. The message carries code 15 and the jump link, where an empty
     * string means no jump.
     */
    private void delayMessage(long duration, String jumpUrl) {
        skipPending = true;
        Message msg = Message.obtain();
        msg.what = 15;
        msg.obj = jumpUrl;
        handler.sendMessageDelayed(msg, duration);
    }

    /**
     * Accepts null, which is treated like an ad without an image: a text ad, an end message after
     * 300 ms, no ad logo and a visible bottom bar.
     */
    public void setAd(SplashAd ad) {
        renderAd(ad);
        updateLayout(ad);
    }

    private void scheduleSkip(SplashAd ad) {
        if (handler == null) {
            return;
        }
        boolean hasAd = ad != null && ad.hasAdImage();
        if (!hasAd) {
            // An ad without an image ends the splash after 300 ms with no jump; an image ad waits
            // for its countdown or a click instead.
            delayMessage(300, "");//LOGO的时间
        } else {
            showSkipButton(ad.showTime);//广告时间
        }
    }

    /**
     * Child order sets drawing order: the light image at the back, then the ad group, then the
     * bottom bar; the skip button added later sits on top of all of them.
     */
    private void initViews() {
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundResource(R.drawable.bg_ad_gradient);

        int statusBarHeight = PluginRely.getStatusBarHeight();
        int lightAdHeight = PluginRely.getDisplayHeight();
        int lightAdImageHeight = (int) (PluginRely.getDisplayWidth() * 1.4777777f);

        // Height between the status bar and the bottom bar; the light image is centered in it when
        // it fits, else placed right under the status bar. With a 2340 px display, an 80 px status
        // bar, BOTTOM_HEIGHT 318 and an image height of 1595, adH is 1942 and topMargin is
        // (int)(80 + 347 / 2f) = 253.
        int adH = lightAdHeight - statusBarHeight - BOTTOM_HEIGHT;

        lightImage = new ImageView(mContext);
        lightImage.setScaleType(ScaleType.FIT_XY);
        lightImage.setImageResource(R.drawable.ad_light);
        FrameLayout.LayoutParams lightAdLP = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, lightAdImageHeight);
        lightAdLP.topMargin = adH > lightAdImageHeight ? (int) (statusBarHeight + (adH - lightAdImageHeight) / 2f) : statusBarHeight;
        lightImage.setLayoutParams(lightAdLP);
        lightImage.setVisibility(View.GONE);
        addView(lightImage);

        RelativeLayout welcomeAD = new AdViewGroup(mContext);
        welcomeAD.setId(R.id.id_welcome_ad);
        welcomeAD.setBackgroundColor(getResources().getColor(R.color.transparent));

        adContainer = new FrameLayout(mContext);
        adContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        welcomeAD.addView(adContainer);

        LayoutParams adLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Keeps the ad group clear of the bottom bar; updateLayout sets this to zero for
        // full-screen ads.
        adLP.bottomMargin = BOTTOM_HEIGHT;
        welcomeAD.setLayoutParams(adLP);
        addView(welcomeAD);

        bottomBar = new FrameLayout(mContext);
        bottomBar.setPadding(CONSTANT.DP_24, 0, CONSTANT.DP_24, 0);
        LayoutParams bottomBarLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, BOTTOM_HEIGHT);
        bottomBarLayoutParams.gravity = Gravity.BOTTOM;
        bottomBar.setLayoutParams(bottomBarLayoutParams);

        initBottomBar();

        addView(bottomBar);
    }

    /**
     * Builds a centered horizontal row: the info bar (a custom thumbnail, or an icon plus title),
     * then the divider, then the app logo. Parts start hidden or at default sizes until
     * updateLayout decides what to show.
     */
    private void initBottomBar() {
        // root
        LinearLayout rootLayoutBar = new LinearLayout(mContext);
        rootLayoutBar.setOrientation(LinearLayout.HORIZONTAL);
        rootLayoutBar.setGravity(Gravity.CENTER_VERTICAL);

        // info bar
        infoBar = new LinearLayout(mContext);
        infoBar.setVisibility(RelativeLayout.GONE);
        infoBar.setOrientation(LinearLayout.HORIZONTAL);
        infoBar.setGravity(Gravity.CENTER_VERTICAL);

        thumbImage = new ImageView(mContext);
        thumbImage.setVisibility(View.GONE);
        thumbImage.setScaleType(ImageView.ScaleType.FIT_XY);
        // Placeholder size; updateLayout sets the real size from the custom logo bitmap.
        thumbImage.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        infoBar.addView(thumbImage);

        iconImage = new ImageView(mContext);
        iconImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int logoSize = PluginRely.getDimen(R.dimen.dp_28);
        iconImage.setLayoutParams(new ViewGroup.LayoutParams(logoSize, logoSize));
        infoBar.addView(iconImage);

        titleText = new TextView(mContext);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, PluginRely.getDimen(R.dimen.sp_16));
        titleText.setTextColor(getResources().getColor(R.color.common_text_secondary));
        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleLayoutParams.leftMargin = PluginRely.getDimen(R.dimen.dp_4);
        titleText.setLayoutParams(titleLayoutParams);
        infoBar.addView(titleText);

        ViewGroup.LayoutParams infoLP = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        infoBar.setLayoutParams(infoLP);
        rootLayoutBar.addView(infoBar);

        // divider
        divider = new View(mContext);
        divider.setBackgroundColor(getResources().getColor(R.color.common_divider));
        LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(
                PluginRely.getDimen(R.dimen.common_divider_height),
                CONSTANT.DP_20);
        dividerLayoutParams.leftMargin = dividerLayoutParams.rightMargin = CONSTANT.DP_20;
        divider.setLayoutParams(dividerLayoutParams);
        rootLayoutBar.addView(divider);

        // logo
        logoImage = new ImageView(mContext);
        logoImage.setImageResource(R.drawable.ad_logo);
        LinearLayout.LayoutParams logoLayoutParams = new LinearLayout.LayoutParams(
                PluginRely.getDimen(R.dimen.dp_96),
                PluginRely.getDimen(R.dimen.dp_28));
        logoImage.setLayoutParams(logoLayoutParams);
        rootLayoutBar.addView(logoImage);

        FrameLayout.LayoutParams rootLP = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rootLP.gravity = Gravity.CENTER;
        rootLayoutBar.setLayoutParams(rootLP);
        bottomBar.addView(rootLayoutBar);
        // Kept invisible, still taking its space, until updateLayout shows or removes it.
        bottomBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Durations under one second are raised to 1000 ms, so the countdown lasts at least a second.
     */
    private void showSkipButton(int showTime) {
        if (showTime < 1000) {
            showTime = 1000;
        }

        skipButton = new TextView(mContext);
        skipButton.setBackgroundResource(R.drawable.shape_ad_count_down_bg);
        skipButton.setTextColor(getResources().getColor(R.color.select_text_white));
        skipButton.setGravity(Gravity.CENTER);
        skipButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
        final int showtime = showTime;
        // The first label truncates to whole seconds, so 3500 ms shows 3.
        skipButton.setText("跳过" + " " + (showtime / 1000));
        skipButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Skipping sends no link and cancels the countdown so onFinish does not post a
                // second end message.
                delayMessage(0, "");
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
            }
        });

        LayoutParams skipBtnParams = new LayoutParams(Util.dipToPixel(48), Util.dipToPixel(24));
        skipBtnParams.topMargin = Util.getStatusBarHeight();
        skipBtnParams.rightMargin = Util.dipToPixel2(16);
        skipBtnParams.gravity = Gravity.TOP | Gravity.RIGHT;
        skipButton.setLayoutParams(skipBtnParams);
        addView(skipButton);

        // Ticks every 500 ms, and each label rounds the time left up, so 2400 ms left shows 3.
        countDownTimer = new CountDownTimer(showTime, 500) {
            @Override
            @SuppressLint("SetTextI18n")
            public void onTick(long millisUntilFinished) {
                skipButton.setText("跳过" + " " + (int) Math.ceil(millisUntilFinished / 1000f));
            }

            @Override
            public void onFinish() {
                // When time runs out the splash ends with no jump, just as with the skip button.
                delayMessage(0, "");
            }
        }.start();
    }
}
