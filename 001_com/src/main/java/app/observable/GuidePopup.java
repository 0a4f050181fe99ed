/*
 * Shows short-lived guide tips as full-screen, transparent popup windows, keeping at most one of
 * them in a shared singleton. Both show methods record the activity weakly, inflate a tip layout,
 * style its text and background, and pass it to createPopup. createPopup dismisses any popup still
 * showing before it creates and positions the new one. The new-voice guide also schedules its own
 * dismissal after three seconds, and dismiss does nothing while the recorded activity is
 * finishing.
 */
package app.observable;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.lang.ref.WeakReference;

public class GuidePopup {
    public PopupWindow popup;
    /**
     * Volatile so that the double-checked creation in getInstance hands a fully built object to
     * other threads.
     */
    public volatile static GuidePopup instance;

    /** 当前TTS所在的Activity, 用以检测状态, 防止Activity被销毁后还进行操作 */
    public WeakReference<Activity> activityRef;

    public static GuidePopup getInstance() {
        if (instance == null) {
            synchronized (GuidePopup.class) {
                if (instance == null) {
                    instance = new GuidePopup();
                }
            }
        }
        return instance;
    }

    public void dismiss() {
        try {
            // While the recorded activity is finishing, the call returns at once and leaves both
            // popup and activityRef untouched.
            if (activityRef != null
                    && activityRef.get() != null
                    && activityRef.get().isFinishing()) {
                return;
            }

            // The field is cleared only when the popup was showing; a popup that was created but
            // never shown stays referenced.
            if (popup != null && popup.isShowing()) {
                popup.dismiss();
                popup = null;
            }

            activityRef = null;
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public void showNewVoiceGuide(Activity activity, View anchor, int popupWidth, int popupHeight, int arrowPosX) {
        // A missing or finishing activity shows nothing and leaves the current popup as it is.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // 关联
        activityRef = new WeakReference<>(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) inflater.inflate(R.layout.guide_tts_newvoice, null);
        TextView tv_tip = container.findViewById(R.id.tv_tip);
        if (arrowPosX > 0) {
            // 如果说有设定箭头位置, 则根据距离左边的总距离, 箭头宽度的一半来进行偏移
            ImageView iv_down_arrow = container.findViewById(R.id.iv_down_arrow);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iv_down_arrow.getLayoutParams();
            // Puts the arrow's centre on arrowPosX. With arrowPosX 200 and an arrow 24 px wide,
            // the left margin is 188 px; values of 0 or less keep the layout's own margin.
            layoutParams.setMargins(arrowPosX - APP.getResources().getDimensionPixelSize(R.dimen.guide_voice_arrow_width) / 2, 0, 0, 0);
            iv_down_arrow.setLayoutParams(layoutParams);
        }

        // 开始偏移
        popupHeight -= Util.dipToPixel2(39);

        // Rounded dark background with 4 dp corners, the same as the route guide; here the text
        // colour follows the global mEnableNight setting.
        Drawable background = Util.getShapeRoundBg(0, 0, Util.dipToPixel2(4), APP.getResources().getColor(R.color.color_E6232323));
        tv_tip.setTextColor(APP.getResources().getColor(ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? R.color.color_FF999999 : R.color.color_FFFCFCFC));
        tv_tip.setBackground(background);

        // 创建PopupWindow
        createPopup(container, anchor, popupWidth, popupHeight, false);
        // Captured so that the delayed task can tell whether this popup is still the current one.
        final PopupWindow shownPopup = popup;

        // 3s后消失
        if (IreaderApplication.getInstance().getMainHandler() != null) {
            // After 3s, dismisses this guide only if the singleton still holds it, so a guide
            // shown later than this one stays.
            IreaderApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (popup == shownPopup) {
                        dismiss();
                    }
                }
            }, 3 * 1000);
        }
    }

    public void showRouteGuide(Activity activity, View anchor, int popupWidth, int popupHeight) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // 关联
        activityRef = new WeakReference<>(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup container = (ViewGroup) inflater.inflate(R.layout.guide_tts_route, null);
        TextView tv_tip = container.findViewById(R.id.tv_tip);
        Drawable background = Util.getShapeRoundBg(0, 0, Util.dipToPixel2(4), APP.getResources().getColor(R.color.color_E6232323));
        // Text is dimmed only for the TXT book browser activity in read night mode; every other
        // case gets the light colour.
        tv_tip.setTextColor(APP.getResources().getColor(activity instanceof Activity_BookBrowser_TXT ? ConfigMgr.getInstance().getGeneralConfig().mReadNightMode ? R.color.color_FF999999 : R.color.color_FFFCFCFC : R.color.color_FFFCFCFC));
        tv_tip.setBackground(background);

        // 创建PopupWindow
        createPopup(container, anchor, popupWidth, popupHeight, true);
    }

    private void createPopup(ViewGroup container, View anchor, int popupWidth, int popupHeight, boolean isRouteAnim) {
        // Any popup still showing is dismissed first, so the new guide replaces the old one.
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        popup = null;

        popup = new PopupWindow(container);
        // The window fills the screen. The transparent background keeps
        // everything outside the tip visible.
        popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        // The window is focusable and outside-touchable, while setTouchable(false) stops its
        // content from receiving touches.
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setTouchable(false);

        // With clipping off, the window may extend past the screen edges.
        popup.setClippingEnabled(false);
        // Only the route guide gets a custom animation style.
        if (isRouteAnim) {
            popup.setAnimationStyle(R.style.pop_tts_route);
        }

        showPopupAt(anchor, popupWidth, popupHeight);
    }

    private void showPopupAt(View anchor, int x, int y) {
        try {
            // A null window token means the anchor is not attached, so nothing is shown and the
            // new popup stays in the field unshown.
            if(anchor == null || anchor.getWindowToken()==null){
                return;
            }
            // Placed with Gravity.BOTTOM, using x and the negated height value as offsets.
            popup.showAtLocation(anchor, Gravity.BOTTOM, x, -y);
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // On dismissal the animation style is set to -1 and applied with update().
                    popup.setAnimationStyle(-1);
                    popup.update();
                }
            });
        }catch (Exception e){
            LOG.e(e);
        }
    }

}
