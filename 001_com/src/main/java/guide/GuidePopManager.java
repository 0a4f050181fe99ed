/*
 * Shows at most one guide popup at a time (a bookshelf slide hint, a reading-screen hint, a TTS
 * plugin download panel, or a text hint under an anchor), and marks most of them as seen in
 * SPHelperTemp. Each show method checks that no popup is showing, creates a GuidePop, displays it
 * and then calls bindGuideListeners. bindGuideListeners installs a touch interceptor that sets
 * currentState and may dismiss the popup, plus a dismiss listener that reports the guide name and
 * state to GuideActionListener and clears popup. lastDismissTime is shared with the TTS guide,
 * which refuses to reopen within 200 ms of a dismissal. Download progress for the TTS plugin
 * reaches the open panel through resumeTtsDownload.
 */
package guide;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torbedor.iReader.guide.function.ui.AbsGuidePop;
import com.torbedor.iReader.guide.function.ui.GuidePop;
import com.torbedor.iReader.tools.Util;

import download.list.DownloadTask;

import app.plugin.dict.PluginManager2;

import plugin.download.PluginDownloadStatus;

/**
 * 功能：
 * 1、同一时间最多只有一个引导界面
 * 2、每个引导界面都可以监听PoP关闭动作，回调方法中可判断本次引导所处的状态，根据状态作相应操作
 */
public class GuidePopManager implements View.OnTouchListener {
    /**
     * The states are distinct bit values (1, 2, 4, 8, 16), but the code compares them with == and
     * never combines them.
     */
    public static final int STATE_IDLE = 1;
    public static final int STATE_ARMED = 1 << 1;
    public static final int STATE_SLIDE = 1 << 2;
    public static final int STATE_RESERVED = 1 << 3;
    public static final int STATE_TTS = 1 << 4;

    public GuidePop popup;
    /**
     * Set on every dismissal and read by showReadTtsGuide to enforce its 200 ms gap.
     */
    public long lastDismissTime;
    public int touchSlop;
    public float touchDownX;
    public PluginDownloadStatus ttsManager;
    public GuideActionListener actionListener;
    public int currentState;
    /**
     * Only the TTS guide sets this to true, so resumeTtsDownload forwards progress to that panel
     * alone.
     */
    public boolean guideShown = false;
    public static int guideCount = 0;

    public static boolean isActivityDestroyed(Activity activity) {
        // Activity.isDestroyed exists only from API 17, so older devices always report false here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return (activity != null && activity.isDestroyed());
        }
        return false;
    }

    /*****************************************************************************************/
    // 1. 绑定引导Pop Window 监听
    /*****************************************************************************************/
    private void showSimpleGuide(final String guideName) {
        bindGuideListeners(guideName, STATE_IDLE);
    }

    /**
     * The mode decides how touches end the guide: slide direction for STATE_SLIDE, no dismissal
     * from the interceptor for STATE_TTS, and dismissal on any touch otherwise.
     */
    private void bindGuideListeners(final String guideName, final int mode) {
        if (popup != null) {
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // The listener receives the state set by the last intercepted touch, and popup
                    // is cleared only afterwards so a new guide can show.
                    if (actionListener != null) {
                        actionListener.onGuideAction(guideName, currentState);
                    }
                    popup = null;
                    guideShown = false;
                    lastDismissTime = System.currentTimeMillis();
                }
            });
        }
        if (popup != null) {
            touchSlop = ViewConfiguration.get(APP.getAppContext()).getScaledTouchSlop();
            popup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (STATE_SLIDE == mode) {
                        int action = event.getAction();
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                                // The down position is kept so that the up, cancel or outside
                                // event can measure horizontal travel.
                                touchDownX = event.getX();
                                break;
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_OUTSIDE:
                            case MotionEvent.ACTION_UP:
                                //Pop消失：左滑时状态为STATE_SLIDE，否则为STATE_IDLE
                                float diffX = event.getX() - touchDownX;
                                // Example: down at x=300 and up at x=250 with a slop of 24 gives
                                // diffX=-50, so the state is STATE_SLIDE; a rightward or short
                                // move gives STATE_IDLE.
                                if (diffX < 0 && -diffX > touchSlop) {
                                    currentState = STATE_SLIDE;
                                } else {
                                    currentState = STATE_IDLE;
                                }
                                dismissGuide();
                                break;
                        }
                    } else if (STATE_TTS == mode) {
                        // The TTS panel stays open on touch; it closes through outside touches
                        // because it is set outside-touchable.
                        currentState = STATE_TTS;
                    } else {
                        currentState = STATE_IDLE;
                        dismissGuide();
                    }
                    // Returning false leaves each event to the popup's own handling, so the
                    // panel's buttons still receive clicks.
                    return false;
                }
            });
        }
    }

    /**
     * Dismissing a showing popup triggers the dismiss listener, which also clears popup; the flag
     * and time are reset even when nothing was showing.
     */
    public void dismissGuide() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        guideShown = false;
        lastDismissTime = System.currentTimeMillis();
    }

    /**
     * Returns the serial of the showing popup, or 0 when no popup is visible.
     */
    public int getGuideSerial() {
        if (popup != null && popup.isShowing()) {
            return popup.mSN;
        }
        return 0;
    }

    public boolean isShowing() {
        return (popup != null && popup.isShowing());
    }

    public void resumeTtsDownload(DownloadTask task) {
        //当前状态为TTS引导状态，位于后台时正在下载Plugin_TTS时，状态变化时进行相应通知
        if (isShowing() && guideShown
                && ttsManager != null
                && task != null
                && 17 == task.type
                && PluginManager2.getDownloadPath("plugin_tts").equals(task.progress.filePath)) {
            ttsManager.notifyStatus(task);
        }
    }

    public void setActionListener(GuideActionListener actionListener) {
        this.actionListener = actionListener;
    }


    /*****************************************************************************************/
    // 2. 弹出引导Pop Window
    /*****************************************************************************************/
    /**
     * 滑动进入书架引导，显示在窗口底部
     */
    public void showBookshelfSlideGuide(Activity context) {
        // Nothing shows if another guide is visible or the activity is gone.
        if (!isShowing()
                && context != null
                && !isActivityDestroyed(context)) {
            View rootView = AbsGuidePop.getLayout(context, R.layout.guide_bookshelf_slide);
            ImageView imageView = (ImageView) rootView.findViewById(R.id.guide_bookshelf_slide_img);
            // The animated hint loads as a GIF, and DATA caching stores the decoded source rather
            // than transformed frames.
            Glide.with(context)
                    .asGif()
                    .load(R.drawable.guide_bookshelf_slide)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .into(imageView);
            popup = new GuidePop(rootView);
            // With clipping disabled, the popup window may extend past the screen edges at the
            // bottom.
            popup.setClippingEnabled(false);
            popup.showAtLocation(context.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            // Listeners are bound only after the popup is shown, so a slide gesture is measured
            // from then on.
            bindGuideListeners("GuideBookshelfSlide", STATE_SLIDE);
            // The guide name doubles as the preference key, marking this guide as seen.
            SPHelperTemp.getInstance().setBoolean("GuideBookshelfSlide", true);
        }
    }

    /**
     * 阅读界面引导，显示在窗口底部
     */
    public void showReadCenterGuide(Activity context) {
        if (!isShowing()
                && context != null
                && !isActivityDestroyed(context)) {
            View rootView = AbsGuidePop.getLayout(context, R.layout.guide_read_center_remind);

            ImageView imageView = (ImageView) rootView.findViewById(R.id.guide_read_center_img);
            Glide.with(context).asGif().load(R.drawable.guide_read_center).diskCacheStrategy(DiskCacheStrategy.DATA).into(imageView);
            popup = new GuidePop(rootView);
            popup.setClippingEnabled(false);
            // 引导条显示在屏幕底部
            popup.showAtLocation(context.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
            showSimpleGuide("GuideReadCenter");
            SPHelperTemp.getInstance().setBoolean("GuideReadCenter", true);
        }
    }

    /**
     * 弹出tts插件下载引导，插件状态为3时不显示
     *
     * @return false:插件状态为3；其余情况为true
     */
    public boolean showReadTtsGuide(Activity context, final View anchor, final Runnable onFinish) {
        // Plugin state 3 returns false with nothing shown; every other path returns true, even
        // when no popup appears.
        PluginDownloadStatus pluginStatus = new PluginDownloadStatus("plugin_tts");
        if (pluginStatus.getPluginState() == 3) {
            return false;
        }
        if (!isShowing() && anchor != null) {
            long interval = System.currentTimeMillis() - lastDismissTime;
            // A dismissal under 200 ms ago suppresses the panel; the method still returns true.
            if (interval < 200) {
                return true;
            }
            // Kept in a field so resumeTtsDownload and the status click reach the same status
            // object.
            ttsManager = pluginStatus;
            View rootView = AbsGuidePop.getLayout(context, R.layout.guide_read_tts);
            TextView tipText = (TextView) rootView.findViewById(R.id.tv_download_tip);
            final TextView progressText = (TextView) rootView.findViewById(R.id.tv_download_progress);
            final TextView statusText = (TextView) rootView.findViewById(R.id.tv_download_status);
            if (ttsManager.getPluginState() == 2) {
                //需要更新，显示“引擎升级”提示
                tipText.setText(R.string.guide_read_update_tts);
            }
            ttsManager.setListener(new PluginDownloadStatus.StatusListener() {
                @Override
                public void onStatusChanged(DownloadTask task, String progessText, String statusDesc, int status) {
                    progressText.setText(progessText);
                    statusText.setText(statusDesc);
                    // The status button is disabled for statuses 5 and 6; status 6 also runs
                    // onFinish when one was given.
                    if (6 == status || 5 == status) {
                        statusText.setEnabled(false);
                    } else {
                        statusText.setEnabled(true);
                    }
                    //状态为6时执行完成回调
                    if (status == 6) {
                        if (onFinish != null) {
                            onFinish.run();
                        }
                    }
                }
            });
            statusText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ttsManager.refreshStatus();
                }
            });
            // Pushes the plugin's current property through the listener once, so the texts are
            // filled before the panel appears.
            ttsManager.notifyStatus(PluginManager2.getInstance().getPluginProperty("plugin_tts"));
            // The negative offset of 8 dp places the full-width panel slightly over the bottom of
            // the anchor.
            int yOffset = -Util.dipToPixel(8);
            popup = new GuidePop(rootView);
            popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setOutsideTouchable(true);
            popup.showAsDropDown(anchor, 0, yOffset);
            guideShown = true;
            // Unlike the other guides, this one writes no seen flag to SPHelperTemp.
            bindGuideListeners("GuideReadTTS", STATE_TTS);
        }
        return true;
    }


    /*****************************************************************************************/
    // 3. 杂项，其它需要进行是否初次使用进行引导的功能
    /*****************************************************************************************/
    public GuidePop showModeGuide(View anchor, String guideDesc, final String guideName) {
        // Builds its layout from the current activity rather than a passed one, and returns the
        // popup, or null when nothing was shown.
        if (!isShowing() && anchor != null && !TextUtils.isEmpty(guideDesc)) {
            Activity activity = APP.getCurrActivity();
            View rootView = AbsGuidePop.getLayout(activity, R.layout.guide_layout_mode);
            TextView guideText = (TextView) rootView.findViewById(R.id.guide_desc);
            guideText.setText(guideDesc);

            popup = new GuidePop(rootView);
            popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setOutsideTouchable(true);
            popup.showAsDropDown(anchor, 0, 0);

            showSimpleGuide(guideName);
            // 保持状态
            SPHelperTemp.getInstance().setBoolean(guideName, true);
            return popup;
        }
        return null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch is left unconsumed.
        return false;
    }

    public interface GuideActionListener {
        /**
         * Called on dismissal with the guide name and the state set by the last intercepted touch.
         */
        void onGuideAction(String guideName, int currentState);
    }
}
