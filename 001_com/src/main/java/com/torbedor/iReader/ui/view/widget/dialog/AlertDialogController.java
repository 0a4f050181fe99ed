/*
 * Builds and shows AppCompat alert dialogs with up to three buttons, and routes their clicks,
 * cancels and dismissals to listeners held on the controller. Every other showDialog overload
 * fills in default labels, wraps a string in a DefaultView content view or reads labels from a
 * string-array resource, then ends in the eight-argument View overload (the resource one only when
 * its array is non-empty). That overload replaces any dialog still showing and keeps the new one
 * in the dialog field; showDialogSingle builds the same dialog without touching that field. Button
 * clicks report event codes 11, 12 or 13 and a cancel reports 1, and each callback reads paramObj
 * at the moment it fires. Once shown, the static helpers recolor the buttons, resize the dialog in
 * multi-window mode and add a night-mode overlay.
 */
package com.torbedor.iReader.ui.view.widget.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import app.util.StringUtil;

import reader.overlay.ImmersiveActivity;

public final class AlertDialogController {
    /**
     * Dialog created by the eight-argument showDialog, cleared by dismiss() and by its button
     * clicks. A cancel leaves it set, so non-null does not mean showing; isShowing() checks both.
     * showDialogSingle never sets it.
     */
    public AlertDialog dialog;

    /* 结果监听 */
    public IDefaultFooterListener footerListener;
    /**
     * Consulted on each key event of either dialog kind; when null the key is left unhandled
     * (false).
     */
    public DialogInterface.OnKeyListener keyListener;
    /**
     * Called from onDismiss with the dialog and the current paramObj, before message 920008 is
     * sent and immersive mode is re-applied.
     */
    public IDismissListener dismissListener;
    /**
     * Opaque value handed back to every listener callback. It is read when the callback fires, not
     * when the dialog is built, and dismiss() resets it to null.
     */
    public Object paramObj;

    /*
     * 处理返回
     */
    private void dismissAndNotify(int listenerEvent, Object paramObj) {
        // Dismisses and clears the stored dialog before notifying, so a listener that opens
        // another dialog from onEvent stores it in an empty field, and this call can't dismiss it.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (footerListener != null) {
            footerListener.onEvent(listenerEvent, paramObj);
        }
    }

    /**
     * Notify-only variant used by showDialogSingle, whose dialog is not held in the field and so
     * has nothing to clear.
     */
    private void notifyEvent(int listenerEvent, Object paramObj) {
        if (footerListener != null) {
            footerListener.onEvent(listenerEvent, paramObj);
        }
    }

    /*
     * 自行传递返回值
     */
    public void setListenerResult(IDefaultFooterListener footerListener) {
        // Receives the button codes 11, 12 and 13 and the cancel code 1 from both dialog kinds.
        this.footerListener = footerListener;
    }

    public void setOnKeyListener(DialogInterface.OnKeyListener listener) {
        // Only stored here; the wrapper installed at build time reads it on each key, so it can be
        // set or swapped while a dialog is open.
        this.keyListener = listener;
    }

    public synchronized void setParamObj(Object obj) {
        // Shares the lock with dismiss(), which clears this value. Because callbacks read the
        // field when they fire, it can be set after showDialog as long as the user has not yet
        // acted.
        paramObj = obj;
    }

    public void callBackNegativeClick() {
        // Programmatic equivalent of pressing the btnNeg button of the eight-argument dialog: it
        // dismisses the stored dialog and reports code 12 with the current paramObj.
        dismissAndNotify(12, paramObj);
    }

    public void setDismissListener(IDismissListener l) {
        this.dismissListener = l;
    }

    public synchronized void dismiss() {
        // Any Throwable from dismiss is caught and printed; paramObj and dialog are then cleared
        // even when nothing was showing.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        paramObj = null;
        dialog = null;
    }

    public boolean isShowing() {
        // Always false for a dialog from showDialogSingle, since that one is never stored.
        return dialog != null && dialog.isShowing();
    }

    public void showDialog(final Context ctx, String content, String title, String btnNeg, String btnPos, boolean isCancelable) {
        // Text message with two buttons; touch-outside dismissal is off.
        showDialog(ctx, content, title, btnNeg, btnPos, isCancelable, false);
    }

    public void showDialog(final Context ctx, String content, String title, String btnNeg, String btnPos, String btnNex, boolean isCancelable, boolean touchOutSide) {
        // Wraps the text in DefaultView's content view; the cast selects the View overload.
        showDialog(ctx, (View) DefaultView.getDefaultContent(content, null), title, btnNeg, btnPos, btnNex, isCancelable, touchOutSide);
    }

    public void showDialog(final Context ctx, String content, String title, int resId_Btn, boolean isCancelable) {
        showDialog(ctx, DefaultView.getDefaultContent(content, null), title, resId_Btn, isCancelable);
    }

    public void showDialog(final Context ctx, String content, String title) {
        // Cancel and OK labels, cancelable, touch-outside dismissal off.
        showDialog(ctx, content, title, APP.getString(R.string.btn_cancel), APP.getString(R.string.btn_ok), true);
    }

    public void showDialog(final Context ctx, View content, String title, String btnNeg, String btnPos, boolean isCancelable) {
        // Unlike the String form above, this View form turns touch-outside dismissal on.
        showDialog(ctx, content, title, btnNeg, btnPos, isCancelable, true);
    }

    public void showDialog(final Context ctx, View content, String title, boolean isCancelable, boolean touchOutSide) {
        showDialog(ctx, content, title, APP.getString(R.string.btn_cancel), APP.getString(R.string.btn_ok), isCancelable, touchOutSide);
    }

    public void showDialogSingle(final Context ctx, View content, String title, String btnNeg, String btnPos, String btnNex, boolean isCancelable, boolean touchOutSide) {
        // Nothing is shown and no listener is called for a null context or content, or for an
        // activity that is finishing.
        if (ctx == null || content == null) {
            return;
        }
        if (ctx instanceof Activity && ((Activity) ctx).isFinishing()) {
            return;
        }
        // posEmpty is true when btnPos has text, and it selects the three-button layout. With
        // btnNeg "No", btnPos "Yes", btnNex "Later", the positive button shows Yes (13), the
        // negative Later (11) and the neutral No (12). With btnPos empty, the positive shows
        // btnNex (11), the negative btnNeg (12), and there is no neutral.
        final boolean posEmpty = !StringUtil.isEmpty(btnPos);
        // The content's layout params must be null or FrameLayout.LayoutParams, or the cast
        // throws. Their margins become the spacing around the content, or 0 on each side when
        // there are none.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getLayoutParams();

        int marginLeft = params == null ? 0 : params.leftMargin;
        int marginTop = params == null ? 0 : params.topMargin;
        int marginRight = params == null ? 0 : params.rightMargin;
        int marginBottom = params == null ? 0 : params.bottomMargin;

        AlertDialog.Builder build = new AlertDialog.Builder(ctx, R.style.Overwrite_ThemeOverlay_AppCompat_Dialog_Alert)
                .setCancelable(isCancelable)
                .setTitle(title)
                .setView(content, marginLeft, marginTop, marginRight, marginBottom)
                .setPositiveButton(posEmpty ? btnPos : btnNex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only notifies; AlertDialog closes itself after a button click.
                        AlertDialogController.this.notifyEvent(posEmpty ? 13 : 11, getParamObj(AlertDialogController.this));
                    }
                })
                .setNegativeButton(posEmpty ? btnNex : btnNeg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialogController.this.notifyEvent(posEmpty ? 11 : 12, getParamObj(AlertDialogController.this));
                    }
                });
        if (posEmpty) {
            build.setNeutralButton(btnNeg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AlertDialogController.this.notifyEvent(12, getParamObj(AlertDialogController.this));
                }
            });
        }

        // Kept in a local, not the field, so any dialog owned by the controller stays stored and
        // this one is out of reach of dismiss() and isShowing().
        final AlertDialog dialog = build.create();
        // Window attributes are edited after create() and written back before show(); unlike
        // showDialog, no dim amount is set.
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(layoutParams);

        dialog.setCanceledOnTouchOutside(touchOutSide);
        dialog.setCancelable(isCancelable);
        // On any dismissal, whether by button, cancel or code, the dismiss listener runs first,
        // then empty message 920008 is sent through APP, then immersive mode is re-applied if the
        // reading config and device allow it and the current activity is an ImmersiveActivity.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (AlertDialogController.this.dismissListener != null) {
                    AlertDialogController.this.dismissListener.onDismiss(dialog, getParamObj(AlertDialogController.this));
                }
                APP.sendEmptyMessage(920008);
                boolean isNotchOk = ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive && (DeviceInfor.isCanImmersive(IreaderApplication.getInstance()));
                if (isNotchOk && (APP.getCurrActivity() instanceof ImmersiveActivity)) {
                    ((ImmersiveActivity) APP.getCurrActivity()).applyImmersive();
                }
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (AlertDialogController.this.keyListener != null) {
                    return AlertDialogController.this.keyListener.onKey(dialog, keyCode, event);
                }
                return false;
            }
        });
        // A cancel (back key, or outside touch when enabled) reports code 1. A cancel also
        // dismisses, so the dismiss callback runs as well and 920008 is sent from both.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (AlertDialogController.this.footerListener != null) {
                    AlertDialogController.this.footerListener.onEvent(1, getParamObj(AlertDialogController.this));
                }
                APP.sendEmptyMessage(920008);
            }
        });
        // Styles the local dialog captured above once it is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                buildButtonColor(dialog, posEmpty);
                buildAlertScreen(dialog);
                buildAlertNight(dialog);
            }
        });

        dialog.show();
    }

    public void showDialog(final Context ctx, View content, String title, String btnNeg, String btnPos, String btnNex, boolean isCancelable, boolean touchOutSide) {
        if (ctx == null || content == null) {
            return;
        }
        if (ctx instanceof Activity && ((Activity) ctx).isFinishing()) {
            return;
        }
        // One dialog per controller: a previous one still showing is dismissed without a
        // footerListener event (its own dismiss callback still runs) and dropped before the new
        // one is built.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Throwable t) {
            }
            dialog = null;
        }
        // Same button-to-code mapping as showDialogSingle.
        final boolean posEmpty = !StringUtil.isEmpty(btnPos);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) content.getLayoutParams();

        int marginLeft = params == null ? 0 : params.leftMargin;
        int marginTop = params == null ? 0 : params.topMargin;
        int marginRight = params == null ? 0 : params.rightMargin;
        int marginBottom = params == null ? 0 : params.bottomMargin;

        AlertDialog.Builder build = new AlertDialog.Builder(ctx, R.style.Overwrite_ThemeOverlay_AppCompat_Dialog_Alert)
                .setCancelable(isCancelable)
                .setTitle(title)
                .setView(content, marginLeft, marginTop, marginRight, marginBottom)
                .setPositiveButton(posEmpty ? btnPos : btnNex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Goes through dispatchEvent, so the stored dialog is dismissed and the
                        // field cleared before footerListener gets 13 or 11.
                        dispatchEvent(AlertDialogController.this, posEmpty ? 13 : 11, getParamObj(AlertDialogController.this));
                    }
                })
                .setNegativeButton(posEmpty ? btnNex : btnNeg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dispatchEvent(AlertDialogController.this, posEmpty ? 11 : 12, getParamObj(AlertDialogController.this));
                    }
                });
        if (posEmpty) {
            build.setNeutralButton(btnNeg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dispatchEvent(AlertDialogController.this, 12, getParamObj(AlertDialogController.this));
                }
            });
        }

        // Stored in the field so that dismiss(), isShowing() and the click handlers act on it.
        dialog = build.create();
        WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.gravity = Gravity.CENTER;
        // Dims the content behind the window by 0.4 on the scale from 0 (no dim) to 1 (fully
        // dark).
        layoutParams.dimAmount = 0.4f;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCanceledOnTouchOutside(touchOutSide);
        dialog.setCancelable(isCancelable);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (AlertDialogController.this.dismissListener != null) {
                    AlertDialogController.this.dismissListener.onDismiss(dialog, getParamObj(AlertDialogController.this));
                }
                APP.sendEmptyMessage(920008);
                boolean isNotchOk = (ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive) && (DeviceInfor.isCanImmersive(IreaderApplication.getInstance()));
                if (isNotchOk && (APP.getCurrActivity() instanceof ImmersiveActivity)) {
                    ((ImmersiveActivity) APP.getCurrActivity()).applyImmersive();
                }
            }
        });

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (AlertDialogController.this.keyListener != null) {
                    return AlertDialogController.this.keyListener.onKey(dialog, keyCode, event);
                }
                return false;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (AlertDialogController.this.footerListener != null) {
                    AlertDialogController.this.footerListener.onEvent(1, getParamObj(AlertDialogController.this));
                }
                APP.sendEmptyMessage(920008);
            }
        });
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Reads the field when the show callback runs; if it has been cleared by then,
                // each helper's null check makes it do nothing.
                buildButtonColor(getDialog(AlertDialogController.this), posEmpty);
                buildAlertScreen(getDialog(AlertDialogController.this));
                buildAlertNight(getDialog(AlertDialogController.this));
            }
        });

        dialog.show();
    }

    public void showDialog(final Context ctx, View content, String title, String btnNeg, String btnPos, boolean isCancelable, boolean touchBoundSide) {
        // btnPos is passed as btnNex with an empty btnPos, so its button is the positive one
        // reporting 11, and btnNeg's is the negative one reporting 12.
        showDialog(ctx, content, title, btnNeg, "", btnPos, isCancelable, touchBoundSide);
    }

    public void showDialog(final Context ctx, View content, String title) {
        showDialog(ctx, content, title, APP.getString(R.string.btn_cancel), APP.getString(R.string.btn_ok), true);
    }

    public void showDialog(final Context ctx, View content, String title, int resId_Btn, boolean isCancelable, boolean touchBoundSide) {
        // Labels come from a string-array resource and are assigned by the array's length.
        CharSequence[] array = APP.getResources().getTextArray(resId_Btn);
        String btnNex = "";
        String btnPos = "";
        String btnNeg = "";

        if (array != null && array.length >= 1) {
            if (array.length == 1) {
                btnNex = array[0].toString();
            } else {
                if (array.length == 2) {
                    btnNex = array[0].toString();
                    btnPos = array[1].toString();
                } else {
                    if (array.length == 3) {
                        btnPos = array[2].toString();
                        btnNeg = array[0].toString();
                        btnNex = array[1].toString();
                    }
                }
            }

            // The local btnPos goes into the btnNeg slot and the local btnNeg into the btnPos
            // slot. Traced: [A] gives a positive A (11); [A, B] gives a positive A (11) and a
            // negative B (12); [A, B, C] gives a positive A (13), a negative B (11) and a neutral
            // C (12). Four or more items show a dialog with every label empty.
            showDialog(ctx, content, title, btnPos, btnNeg, btnNex, isCancelable, touchBoundSide);
        }
    }

    public void showDialog(final Context ctx, String content, String title, String btnNeg, String btnPos, boolean isCancelable, boolean touchBoundSide) {
        // Goes through the two-button View form, so touchBoundSide becomes the touch-outside flag.
        showDialog(ctx, (View) DefaultView.getDefaultContent(content, null), title, btnNeg, btnPos, isCancelable, touchBoundSide);
    }

    public void showDialog(final Context ctx, String content, String title, int resId_Btn) {
        showDialog(ctx, content, title, resId_Btn, true);
    }

    public void showDialog(final Context ctx, View content, String title, int resId_Btn, boolean isCancelable) {
        showDialog(ctx, content, title, resId_Btn, isCancelable, false);
    }

    /**
     * Gives the buttons press-state color selectors on transparent backgrounds. The positive
     * button always takes the accent color and the negative takes the secondary color, unless
     * needMiddle finds a neutral button: that one then takes the secondary color and the negative
     * switches to accent. Null buttons are skipped.
     */
    public static void buildButtonColor(AlertDialog dialog, boolean needMiddle) {
        if (dialog == null) {
            return;
        }
        int trans = APP.getResources().getColor(R.color.transparent);
        ColorStateList accentSelector = Util.getSelectorColor(APP.getResources().getColor(R.color.common_accent_primary));
        ColorStateList secSelector = Util.getSelectorColor(APP.getResources().getColor(R.color.common_text_secondary));

        Button button3 = null;

        if (needMiddle) {
            button3 = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            if (button3 != null) {
                button3.setTextColor(secSelector);
                button3.setBackgroundColor(trans);
                // with a neutral button present, the negative button takes the accent color
                secSelector = accentSelector;
            }
        }

        Button button1 = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button button2 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        if (button1 != null) {
            if (button2 != null) {
                int visibity = button2.getVisibility();
            }
            button1.setTextColor(accentSelector);
            button1.setBackgroundColor(trans);
        }

        if (button2 != null) {
            button2.setTextColor(secSelector);
            button2.setBackgroundColor(trans);
        }
        // The brand check is repeated inside applySonyButtonBackground, which also skips null
        // buttons, such as button3 when needMiddle is false.
        if (Util.isBrandAndLowerAndroid50("sony")) {
            applySonyButtonBackground(button1, button2, button3);
        }
    }

    /**
     * Replaces the background of each non-null button with a selector drawable, only on devices
     * for which Util.isBrandAndLowerAndroid50("sony") holds; elsewhere it returns at once.
     */
    public static void applySonyButtonBackground(Button... buttons) {
        if (Util.isBrandAndLowerAndroid50("sony") == false) {
            return;
        }
        for (Button btn : buttons) {
            if (btn != null) {
                btn.setBackgroundDrawable(APP.getResources().getDrawable(R.drawable.alert_button_v4_bg_selector));
            }
        }
    }

    /**
     * 多窗口模式下按窗口宽度调整对话框宽度
     *
     * @param dialog
     */
    public static void buildAlertScreen(AlertDialog dialog) {
        if (APP.isInMultiWindowMode == false || dialog == null) {
            return;
        }
        // Assumes the dialog context is two ContextThemeWrapper layers around the Activity; any
        // other wrapping makes these casts throw.
        Activity activity = (Activity) ((ContextThemeWrapper) ((ContextThemeWrapper) dialog.getContext()).getBaseContext()).getBaseContext();
        int width = activity.getWindow().getDecorView().getWidth();
        float percentage = Util.getFractionFromAttribute(dialog.getContext(), android.R.attr.windowMinWidthMinor);
        ViewGroup.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        // Width is the activity's decor width times the theme's windowMinWidthMinor fraction, e.g.
        // 1080 px × 0.65 = 702 px.
        layoutParams.width = (int) (width * percentage);
        dialog.getWindow().setAttributes((WindowManager.LayoutParams) layoutParams);
    }

    /**
     * 夜间模式下给对话框加一层遮罩
     *
     * @param dialog
     */
    public static void buildAlertNight(final AlertDialog dialog) {
        if (dialog == null || (dialog.getWindow() == null || (dialog.getWindow().getDecorView() == null || !ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()))) {
            return;
        }
        // The overlay goes into the first FrameLayout that findFrameLayout reaches below the decor
        // view, never the decor itself.
        final ViewGroup rootLayout = findFrameLayout((ViewGroup) dialog.getWindow().getDecorView());
        if (rootLayout == null) {
            return;
        }
        final View contentLayout = new View(APP.getAppContext());
        // Black at alpha round(255 × 0.6) = 153, i.e. 60% opacity.
        contentLayout.setBackgroundColor(Color.argb(Math.round(255 * 0.6f), 0, 0, 0));
        // Added later through APP's current handler, with rootLayout's width and height read when
        // the runnable runs, not when it is posted. Each call adds another overlay.
        APP.getCurrHandler().post(new Runnable() {
            public void run() {
                rootLayout.addView(contentLayout, rootLayout.getWidth(), rootLayout.getHeight());
            }
        });
    }

    /**
     * Searches children only, in order. It returns the first child that is a FrameLayout and skips
     * plain views; at the first ViewGroup that is not a FrameLayout it returns whatever the
     * recursion finds there, without trying later siblings. A null child ends the search with
     * null. E.g. [TextView, LinearLayout[View, FrameLayout]] yields that inner FrameLayout, while
     * [LinearLayout[View], FrameLayout] yields null.
     */
    public static FrameLayout findFrameLayout(ViewGroup rootLayout) {
        int childCount = rootLayout.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = rootLayout.getChildAt(i);
            if (child == null) {
                return null;
            }
            if (child instanceof FrameLayout) {
                return (FrameLayout) child;
            }
            if (!(child instanceof ViewGroup)) continue;
            ViewGroup childRootLayout = (ViewGroup) child;
            return AlertDialogController.findFrameLayout(childRootLayout);
        }
        return null;
    }

    /**
     * Static accessors used by the anonymous listeners; each reads the field at the moment it is
     * called.
     */
    public static Object getParamObj(AlertDialogController alertDialogController) {
        return alertDialogController.paramObj;
    }

    public static void dispatchEvent(AlertDialogController alertDialogController, int listenerEvent, Object paramObj) {
        alertDialogController.dismissAndNotify(listenerEvent, paramObj);
    }

    public static AlertDialog getDialog(AlertDialogController alertDialogController) {
        return alertDialogController.dialog;
    }

    public static IDismissListener getDismissListener(AlertDialogController alertDialogController) {
        return alertDialogController.dismissListener;
    }

    public static DialogInterface.OnKeyListener getKeyListener(AlertDialogController alertDialogController) {
        return alertDialogController.keyListener;
    }

    public static IDefaultFooterListener getFooterListener(AlertDialogController alertDialogController) {
        return alertDialogController.footerListener;
    }
}
