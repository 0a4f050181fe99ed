/*
 * Hosts an editor's bottom control bar and the emoji panel under it, and sizes that panel to match
 * the soft keyboard. One of the initControlBar methods must run first: it sets the layout mode,
 * finds the bar's views and calls bindListeners, and until then setVisibility forces GONE. Showing
 * the view resets it to keyboard input and sizes the panel. A global layout listener then feeds
 * onLayoutChanged, which measures the visible window frame, derives the keyboard height, saves it
 * through ZyEditorHelper and reapplies it. Clicks go through onClick to the switch, submit, insert
 * and style actions, and onPause/onResume save the draft and detach and reattach the layout
 * listener.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.bean.BookInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.ZyEditorEmotView;
import com.torbedor.iReader.ui.view.widget.editor.emot.ZyEditorUiUtil;

import http.HttpListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.NavigationBarUtil;
import app.util.StringUtil;

/**
 * 自有编辑器组件界面层: 主要包含底部控制按钮栏和表情键盘切换控件和表情键盘界面ZyEditorEmotView
 * 作为布局中的顶级容器可获取布局层面的组件的状态信息，可根据不同的位置统一按照约束管理布局
 */
public class ZyEditorView extends FrameLayout implements View.OnClickListener {
    public static final  int  MODE_FULL_SCREEN              = 1;// 全屏界面模式(悬浮弹窗)
    public static final  int  MODE_EDIT_WITH_CONTROLS       = 2;// 非全屏界面模式(控件嵌入到输入界面)
    public static final  int  INPUT_MODE_EMOT               = 1;// 模式1：表情输入
    public static final  int  INPUT_MODE_KEYBOARD           = 2;// 模式2：键盘输入
    /**
     * One dip in pixels, computed once at class load; updateNavigationHeight adds it and
     * updateStatusBarOffset subtracts it again, so the offset ends up equal to the raw navigation
     * bar height.
     */
    public static final  int  DIP_ONE_PX                    = Util.dipToPixel2(1);
    /**
     * Serves as the style buttons' animation length and as the delay before the second
     * showSoftInput attempt.
     */
    public static final  int  ANIM_DURATION_MS              = 400;
    private              int  textColorNormal;
    private              int  textColorWarning;
    private              int  overlayColor;
    /**
     * Upper bound compared against editText.getLengthFormated() for the counter and in
     * checkSubmit.
     */
    private              int  maxLength;
    /**
     * Seeded from the height ZyEditorHelper kept, then replaced whenever onLayoutChanged measures
     * a different value or applyKeyboardHeight is called.
     */
    private              int  keyboardHeight;// 键盘弹出时最终的表情区域高度
    /**
     * Set to 0 by applyKeyboardHeight, so the next onLayoutChanged treats its measurement as the
     * first and uses the whole visible height as the change.
     */
    private              int  windowHeight;// 窗口高度，根据窗口第初次显示时自动更新，系统虚拟按键变更时需同步更新此值
    /**
     * Subtracted from the measured keyboard height; non-zero only in portrait, outside
     * multi-window, while a navigation bar is shown.
     */
    private              int  statusBarOffset;// 导航栏高度偏移值：计算键盘高度时扣除
    /**
     * 0 until the view is first shown; setVisibility(VISIBLE) then sets it to INPUT_MODE_KEYBOARD.
     */
    private              int  inputMode;  // 输入方式：表情面板-1、键盘-2
    private              int  layoutMode; // 布局模式: -1->未初始化、1->全屏、2->非全屏(改编辑框)
    /**
     * Selects which controls and limits apply: 1, 3, 98 and 99 each get special handling in the
     * init and bind methods.
     */
    private              int  entrance;
    /**
     * Holds the helper's navigation height plus DIP_ONE_PX.
     */
    private              int  navigationHeight;
    private              boolean insertImgAuthorized;// 是否有插入图片权限
    @VersionCode(750)
    private              String  maxLengthText;
    /**
     * When non-empty while unauthorized, canInsertImg shows it instead of asking the server again.
     */
    private              String  insertImgToast;
    /**
     * Stores the key given to updateEditTextHint, not the hint text shown.
     */
    private              String  hintText;

    private Context                                   context;
    private InputMethodManager                        inputMethodManager;
    private ZyEditText                                editText;
    private View                                      controlBar;
    private View                                      adjustView;
    private ImageView                                 switchView;
    private TextView                                  submitView;
    private TextView                                  countView;
    private ImageView                                 insertImgView;
    private ImageView                                 insertBookView;
    private View                                      styleView;
    private ImageView                                 styleBoldView;
    private ImageView                                 styleRedView;
    private ZyEditorEmotView                          emotView;
    private ZyEditorHelper.IInteractListener          interactListener;// 控件交互回调监听
    private ZyEditorHelper.IUIListener                uiListener;
    /**
     * Makes uiListener.show run at most once per showing; setVisibility(VISIBLE) resets it.
     */
    private boolean                                   uiShown;
    /**
     * Set only by onPause while visible; it blocks listener registration in onAttachedToWindow and
     * lets onResume do its work.
     */
    private boolean                                   paused;
    private boolean                                   multiWindow;// 是否是分屏模式
    /**
     * Window height saved on entering multi-window, because applyKeyboardHeight zeroes
     * windowHeight while in that mode; it is restored on leaving.
     */
    private int                                       savedWindowHeight;// 缓冲窗口(被遮挡前)高度，分屏变换阶段有效
    private String                                    bEventPage;// 点击事件:页面
    private String                                    bEventSource;// 点击事件:来源
    private HttpRequest2                              authRequest;// 插图点评权限相关的网络请求
    /**
     * Guards against starting a second permission request while one is in flight; cleared by the
     * response handler.
     */
    private boolean                                   authRequested;// 是否已发起插图点评权限的网络请求
    /**
     * Kept so the listener is removed from the same observer it was added to, even if the view
     * later gets a different one.
     */
    private ViewTreeObserver                          viewTreeObserver;
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    public ZyEditorView(Context context) {
        super(context);
        initView(context);
    }

    public ZyEditorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ZyEditorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /** 初始化界面 */
    private void initView(Context ctx) {
        context = ctx;
        // Starts from the keyboard height ZyEditorHelper saved, so the emoji panel can open at the
        // right size before any keyboard has been measured here.
        keyboardHeight = ZyEditorHelper.getKeyboardHeight();
        Resources resources = getResources();
        textColorNormal = resources.getColor(R.color.common_text_secondary);
        textColorWarning = resources.getColor(R.color.common_warning);
        overlayColor = getResources().getColor(R.color.color_80FFFFFF);
        updateNavigationHeight();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // The layout is inflated without a parent and added with full width and wrapped height, so
        // its own root layout params are not used.
        addView(layoutInflater.inflate(R.layout.zyeditor_layout, null), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        emotView = (ZyEditorEmotView) findViewById(R.id.zyeditor_emot_layout);
        // 初始化参数
        paused = false;
        multiWindow = false;
        // -1 makes the setVisibility override force GONE until an initControlBar method assigns a
        // real mode.
        layoutMode = -1;// 默认未初始化
    }

    /** 同步多窗口化状态，用于快速访问 */
    private void updateMultiWindowState() {
        // Only moves false to true; switching back to false is left to onMultiWindowModeChanged.
        if (!multiWindow) {
            Activity activity = APP.getCurrActivity();
            if (null != activity && activity instanceof ActivityBase) {
                multiWindow = ((ActivityBase) activity).isInMultiWindow();
            }
        }
    }

    /** 绑定各组件监听事件 */
    private void bindListeners() {
        // 点击监听
        switchView.setOnClickListener(this);
        // In full-screen mode without a submit button this view stays null, so every optional
        // control is null-checked.
        if (null != submitView) {
            submitView.setOnClickListener(this);
            // Stays disabled until afterTextChanged finds content that passes the length rules.
            submitView.setEnabled(false);// 默认不可用，待内容发生改变时改变此状态
        }
        if (null != adjustView) {
            adjustView.setOnClickListener(this);
        }
        if (null != insertImgView) {
            insertImgView.setOnClickListener(this);
        }
        if (null != insertBookView) {
            insertBookView.setOnClickListener(this);
        }
        if (null != styleView) {
            styleView.setOnClickListener(this);
        }
        if (null != styleBoldView) {
            styleBoldView.setOnClickListener(this);
        }
        if (null != styleRedView) {
            styleRedView.setOnClickListener(this);
        }
        emotView.setEntrance(entrance);
        // Danmu (3) always gets its resource limit message; book review (99) gets the custom text
        // only when one was given.
        if (3 == entrance) {// 弹幕
            editText.setMaxLength(maxLength, getResources().getString(R.string.editor_danmu_input_limits));
        } else if (99 == entrance && !StringUtil.isEmpty(maxLengthText)) {
            editText.setMaxLength(maxLength, maxLengthText);
        }
        editText.setOnClickListener(this);
        // 输入框长按监听
        editText.setZyOnLongClickListener(new ZyEditText.IZyOnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                showKeyboardIfEmotHidden();
                return false;
            }
        });
        // 返回键时同步表情键盘区域状态
        editText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is handled only on key down while the emoji panel is open. Full-screen mode
                // collapses the panel to 0 and flips to keyboard mode without calling
                // setInputMode, so no soft input is requested; the embedded mode hides the whole
                // view. Returning true consumes the key; otherwise it passes on to normal back
                // handling.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (INPUT_MODE_EMOT == inputMode && emotView.getLayoutParams().height > 0) {
                        if (isModeFullScreen()) {
                            applyKeyboardHeight(0);
                            inputMode = INPUT_MODE_KEYBOARD;
                            switchView.setImageResource(MODE_FULL_SCREEN == layoutMode ? R.drawable.zyeditor_switch_emot_fullscreen : R.drawable.zyeditor_switch_emot);
                            emotView.showKeyboard();
                        } else {
                            setVisibility(View.INVISIBLE);
                        }
                        return true;
                    }
                }
                return false;
            }
        });
        // 监听输入框文本内容变化事件
        editText.setZyTextWatcher(new ZyEditText.IZyTextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Content counts only if the text minus its fixed prefix is non-blank, so
                // whitespace alone never enables submit.
                int contentLength = editText.getTextWithoutFixPre().trim().length();
                boolean hasContent = contentLength != 0;
                boolean valid = false;
                if (null != countView) {
                    int txtLength = editText.getLengthFormated();
                    // Full-screen shows "used/max" and turns to the warning colour past the limit,
                    // but submit still enables on any content; checkSubmit rejects overlong text
                    // later.
                    if (MODE_FULL_SCREEN == layoutMode) {
                        String strCount = txtLength + "/" + maxLength;
                        countView.setText(strCount);
                        if (txtLength > maxLength) {
                            countView.setTextColor(textColorWarning);
                        } else {
                            countView.setTextColor(textColorNormal);
                        }
                        valid = hasContent;
                    } else {
                        // Embedded mode shows the remaining count only near or past the limit.
                        // With max 100: length 95 shows "5" and enables submit; length 105 shows
                        // "-5" in the warning colour and keeps submit disabled; length 50 hides
                        // the counter and enables submit, since remain 50 is below max.
                        int remain = maxLength - txtLength;
                        if (remain < 11 && remain >= 0) {
                            countView.setVisibility(View.VISIBLE);
                            countView.setText(String.valueOf(remain));
                            countView.setTextColor(textColorNormal);
                            valid = hasContent;
                        } else if (remain < 0) {
                            countView.setVisibility(View.VISIBLE);
                            countView.setText(String.valueOf(remain));
                            countView.setTextColor(textColorWarning);
                        } else {
                            if (remain < maxLength) {
                                valid = hasContent;
                            }
                            countView.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Without a counter (danmu, or a custom limit text), any non-blank content
                    // enables submit.
                    valid = hasContent;
                }
                if (null != submitView) {
                    submitView.setEnabled(valid);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }

    /** 刷新界面高度 */
    private void onLayoutChanged() {
        // 更新编辑区域高度
        if (getVisibility() == View.VISIBLE && !isInMultiWindowMode()) {
            Rect rect = new Rect();
            getRootView().getWindowVisibleDisplayFrame(rect);
            // Height of the visible window frame, which shrinks when the soft keyboard resizes the
            // window.
            int recBottom = rect.bottom - rect.top;// 显示区域高度
            int rootBottom = getRootView().getHeight();// 根布局的高度
            int diffHeight = 0;
            // After a reset the change equals the whole visible height. With root 2000: a visible
            // 1100 (keyboard up) passes both tests below and is handled as an opening; a visible
            // 1950 exceeds 0.8 × 2000 and is ignored.
            if (windowHeight == 0) {
                windowHeight = recBottom;
                diffHeight = windowHeight;
            } else {
                diffHeight = windowHeight - recBottom;
                windowHeight = recBottom;
            }
            // If the window grew by exactly the offset, the navigation bar was hidden, so the
            // offset is dropped and recomputed below.
            if (statusBarOffset > 0 && statusBarOffset == -diffHeight) {
                statusBarOffset = 0;
            }
            // True while the visible area is at least a quarter shorter than the root, e.g. root
            // 2000 and window 1400 gives 600 × 4 = 2400 ≥ 2000, so an already open keyboard is
            // still recognised when the step change is small.
            boolean rootViewChangeScale = ((rootBottom - windowHeight) * 4 >= rootBottom);
            // Only changes of at least a quarter of the root height, or a still-shrunk window,
            // count as keyboard moves; a jump over 80% of the root is ignored.
            if ((Math.abs(diffHeight) * 4 >= rootBottom || rootViewChangeScale) && !(diffHeight > rootBottom * 0.8)) {
                if (diffHeight > 0 || rootViewChangeScale) {
                    // The keyboard height is root minus visible height minus status bar and
                    // offset, e.g. root 2000, window 1200, status bar 60, offset 0 gives 740.
                    int diff = rootBottom - windowHeight;
                    int statusBarHeight = 0;
                    // In landscape the status bar is deducted only when the reading config shows
                    // system bars.
                    if (ZyEditorHelper.isLandscape()) {
                        if (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar)
                            statusBarHeight = PluginRely.getStatusBarHeight();
                    } else
                        statusBarHeight = PluginRely.getStatusBarHeight();
                    if (statusBarOffset == 0) {
                        updateStatusBarOffset();
                    }
                    diff -= statusBarHeight + statusBarOffset;
                    // A new height is stored through ZyEditorHelper for later showings and applied
                    // to the panel at once.
                    if (diff != keyboardHeight) {
                        keyboardHeight = diff;
                        ZyEditorHelper.setKeyboardHeight(diff);
                        applyKeyboardHeight(computeKeyboardHeight());
                    }
                    // The soft keyboard appeared while emoji mode was active, so the mode and icon
                    // are switched to keyboard.
                    if (INPUT_MODE_KEYBOARD != inputMode) {
                        setInputMode(INPUT_MODE_KEYBOARD);
                    }
                    if (!uiShown && null != uiListener) {
                        // Passes the listener the bar's top position within the window plus the
                        // status bar height, together with the keyboard height.
                        int offsetX = recBottom - controlBar.getHeight() + statusBarHeight;
                        uiListener.show(offsetX, keyboardHeight);
                        uiShown = true;
                    }
                } else {
                    // The window grew back, meaning the keyboard closed. If the panel is in
                    // keyboard state, full-screen mode collapses it and embedded mode hides the
                    // view.
                    if (emotView.isKeyboardShown()) {
                        if (MODE_FULL_SCREEN == layoutMode) {
                            applyKeyboardHeight(0);
                        } else {
                            setVisibility(View.INVISIBLE);
                        }
                    }
                }

            }
        }
    }

    /** 显示键盘 */
    private void showSoftInput() {
        // 调用键盘
        if (null == context) {
            return;
        }
        if (null == inputMethodManager) {
            // Fetched lazily from the application context and reused by both show and hide.
            inputMethodManager = (InputMethodManager) APP.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        try {
            // showSoftInput can report failure while the edit text is not yet focused or attached,
            // so one retry is posted after 400 ms; runtime exceptions from the service are
            // swallowed.
            boolean success = inputMethodManager.showSoftInput(editText, 0);
            if (!success) {
                editText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        inputMethodManager.showSoftInput(editText, 0);
                    }
                }, ANIM_DURATION_MS);
            }
        } catch (RuntimeException e) {
        }
    }

    /** 隐藏键盘 */
    private void hideSoftInput() {
        if (null == context) {
            return;
        }
        if (null == inputMethodManager) {
            inputMethodManager = (InputMethodManager) APP.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        // Hiding is requested only when the input method reports itself active.
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /** 应用键盘高度 -1: 非全屏模式下仅设置控制栏底部间距, 其余: 同时应用至编辑框的全屏控件布局、表情键盘布局中 */
    private void applyKeyboardHeight(int keyboardHeight) {
        // Resetting windowHeight makes the next layout pass measure from scratch instead of
        // comparing against a stale height.
        windowHeight = 0;
        // -1 changes only the embedded control bar's bottom margin and leaves the stored height
        // and the panel untouched.
        if (-1 == keyboardHeight) {
            if (MODE_EDIT_WITH_CONTROLS == layoutMode) {
                ((LinearLayout.LayoutParams) controlBar.getLayoutParams()).bottomMargin = Util.dipToPixel2(APP.getAppContext(), ANIM_DURATION_MS);
            }
            return;
        }
        this.keyboardHeight = keyboardHeight;
        // Work happens only when the panel height actually changes, so repeated calls with the
        // same value cost nothing.
        if (emotView.getLayoutParams().height != keyboardHeight) {
            emotView.getLayoutParams().height = keyboardHeight;
            if (MODE_FULL_SCREEN == layoutMode) {
                // In full-screen mode the whole view is sized to bar plus panel; embedded mode
                // instead clears any bottom margin on the bar.
                getLayoutParams().height = controlBar.getLayoutParams().height + keyboardHeight;
            } else {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) controlBar.getLayoutParams();
                if (params.bottomMargin > 0) {
                    params.bottomMargin = 0;
                }
            }
            // A positive height refreshes the emoji data; a zero height asks for a layout so the
            // mutated params take effect.
            if (keyboardHeight > 0) {
                emotView.updateData();
            } else {
                requestLayout();
            }
        }
    }

    /** 计算对应键盘高度 */
    private int computeKeyboardHeight() {
        int toHeight = 0;
        // In multi-window, or full-screen landscape, keyboard mode collapses the panel to 0 and
        // emoji mode uses a fixed panel height; otherwise the saved keyboard height is used for
        // both modes.
        if (isInMultiWindowMode() || (MODE_FULL_SCREEN == layoutMode && ZyEditorHelper.isLandscape())) {
            if (INPUT_MODE_KEYBOARD == inputMode) {
                toHeight = 0;
            } else {
                toHeight = ZyEditorUiUtil.KEYBOARDHEIGHT_INMULTIWINDOWMODE;
            }
        } else {
            toHeight = ZyEditorHelper.getKeyboardHeight();
        }
        return toHeight;
    }

    /** 设置输入方式 */
    private void setInputMode(int inputMode) {
        this.inputMode = inputMode;
        // The switch icon always shows the other mode, so emoji mode displays the keyboard icon
        // and hides the soft input.
        if (INPUT_MODE_EMOT == inputMode) {
            switchView.setImageResource(MODE_FULL_SCREEN == layoutMode ? R.drawable.zyeditor_switch_keyboard_fullscreen : R.drawable.zyeditor_switch_keyboard);
            emotView.showEmot();
            hideSoftInput();
        } else if (INPUT_MODE_KEYBOARD == inputMode) {
            showSoftInput();
            switchView.setImageResource(MODE_FULL_SCREEN == layoutMode ? R.drawable.zyeditor_switch_emot_fullscreen : R.drawable.zyeditor_switch_emot);
            emotView.showKeyboard();
        }
        // Outside multi-window the height is reapplied only when entering emoji mode with a
        // collapsed panel, for example after back set it to 0; in multi-window it is always
        // recomputed because the result depends on the mode.
        if (isInMultiWindowMode() || (INPUT_MODE_EMOT == this.inputMode && emotView.getLayoutParams().height == 0)) {
            applyKeyboardHeight(computeKeyboardHeight());
        }
    }

    /** 键盘切换 */
    private void switchKeyboardEmot() {
        if (INPUT_MODE_EMOT == inputMode) {
            setInputMode(INPUT_MODE_KEYBOARD);
        } else {
            setInputMode(INPUT_MODE_EMOT);
            // The switch event is logged only when moving to emoji mode.
            ZyEditorBEventUtil.clickSwitchToEmot(entrance, isIdeaInBook());
        }
    }

    /** 键盘输入模式下表情区域高度为0时，主动唤起键盘 */
    private void showKeyboardIfEmotHidden() {
        // Reopens the panel and the keyboard after back collapsed the panel in keyboard mode;
        // tapping or long-pressing the edit text comes here.
        if (INPUT_MODE_KEYBOARD == inputMode && null != emotView.getLayoutParams() && emotView.getLayoutParams().height == 0) {
            applyKeyboardHeight(computeKeyboardHeight());
            showSoftInput();
        }
    }

    /** 点击提交 */
    public boolean checkSubmit() {
        // The click is logged before validation, so rejected submits are counted too.
        ZyEditorBEventUtil.clickSubmit(entrance, isIdeaInBook());
        boolean res = true;
        // The network check runs only when no submit button is visible; otherwise checks go length
        // first, then image spans for entrance 1.
        if (!isIdeaInBook() && !ZyEditorHelper.checkNet()) {
            return false;
        }
        if (editText.getLengthFormated() > maxLength) {// 长度超出限制
            APP.showToast(String.format(getResources().getString(R.string.editor_input_limits), String.valueOf(maxLength)));
            return false;
        }
        if (1 == entrance && !editText.checkImgSpanValid()) {// 点评
            APP.showToast(R.string.editor_submit_imgfail);
            return false;
        }
        return res;
    }

    /** 点击插入图片 */
    private boolean canInsertImg() {
        ZyEditorBEventUtil.clickBtnInsertImg();
        boolean res = true;
        // Returns true only when authorized and the button's tag is not true. Unauthorized with a
        // toast shows it; unauthorized without one shows a notice and asks the server when the
        // network is up; authorized with the tag true shows the limit of 10.
        if (!insertImgAuthorized && !StringUtil.isEmpty(insertImgToast)) {
            APP.showToast(insertImgToast);// 不支持提示
        } else if (!insertImgAuthorized) {// 支持且需要检测权限
            if (ZyEditorHelper.checkNet()) {
                APP.showToast(R.string.editor_insertimg_auth_request);
                requestInsertImgAuth();
            }
        } else if (null == insertImgView.getTag() || !((boolean) insertImgView.getTag())) {
            return res;
        } else {// 插图数量达到上限提示
            APP.showToast(String.format(getResources().getString(R.string.editor_insert_img_limits), String.valueOf(10)));
        }
        return !res;
    }

    /** 点击插入书籍 */
    private boolean canInsertBook() {
        ZyEditorBEventUtil.clickBtnInsertBook();
        boolean res = true;
        // The tag holds the disabled state set by updateInsertBookState; true means the book limit
        // of 10 is reached.
        if (null != insertBookView.getTag() && (boolean) insertBookView.getTag()) {// 书籍数量达到上限提示
            APP.showToast(String.format(getResources().getString(R.string.editor_insert_book_limits), String.valueOf(10)));
            return !res;
        }
        return res;
    }

    /** 点击文字风格 */
    private void showStyleControls() {
        ZyEditorBEventUtil.clickBtnStyle();
        // The style entry button is replaced by the bold and red buttons, whose states are synced
        // to the cursor before they animate in.
        styleView.setVisibility(View.GONE);
        styleBoldView.setVisibility(View.VISIBLE);
        styleRedView.setVisibility(View.VISIBLE);
        updateBoldState(editText.isCurCursorBold());
        updateRedState(editText.isCurCursorRed());
        // Both buttons fade in while sliding from the left, bold from 7 dp and red from 14 dp, all
        // together over 400 ms with deceleration.
        ObjectAnimator anim0 = ObjectAnimator.ofFloat(styleBoldView, "alpha", 0.f, 1.f);
        ObjectAnimator anim1 = ObjectAnimator.ofFloat(styleBoldView, "translationX", -Util.dipToPixel2(7), 0.f);
        ObjectAnimator anim2 = ObjectAnimator.ofFloat(styleRedView, "alpha", 0.f, 1.f);
        ObjectAnimator anim3 = ObjectAnimator.ofFloat(styleRedView, "translationX", -Util.dipToPixel2(14), 0.f);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(ANIM_DURATION_MS);
        set.setInterpolator(new DecelerateInterpolator());
        set.play(anim0).with(anim1).with(anim2).with(anim3);
        set.start();
    }

    /** 更新插入图片图标显示状态（无权限时不更新） */
    private void updateInsertImgState(boolean disable) {
        // While unauthorized the dim overlay from initControlBar stays, so edit-text updates are
        // ignored.
        if (insertImgView.getVisibility() == View.VISIBLE && insertImgAuthorized) {
            // The tag caches the disabled state, with null counting as false, so the filter is
            // touched only on a real change.
            if ((null != insertImgView.getTag() && (boolean) insertImgView.getTag()) != disable) {
                if (disable) {
                    insertImgView.setColorFilter(overlayColor);
                } else {
                    insertImgView.clearColorFilter();
                }
                insertImgView.setTag(disable);
            }
        }
    }

    /** 更新插入书籍图标显示状态 */
    private void updateInsertBookState(boolean disable) {
        if (insertBookView.getVisibility() == View.VISIBLE) {
            if ((null != insertBookView.getTag() && (boolean) insertBookView.getTag()) != disable) {
                if (disable) {
                    insertBookView.setColorFilter(overlayColor);
                } else {
                    insertBookView.clearColorFilter();
                }
                insertBookView.setTag(disable);
            }
        }
    }

    /** 更新文字风格：加粗状态图标显示状态 */
    private void updateBoldState(boolean selected) {
        if (styleBoldView.getVisibility() == View.VISIBLE) {
            // A null tag always applies, so the first call sets both the icon and the background.
            if (null == styleBoldView.getTag() || ((boolean) styleBoldView.getTag()) != selected) {
                styleBoldView.setImageResource(selected ? R.drawable.zyeditor_style_bold_selected : R.drawable.zyeditor_style_bold);
                styleBoldView.setBackgroundResource(selected ? R.drawable.shape_zyeditor_controlbar_btn_selected : R.drawable.select_zyeditor_controlbar_btn);
                styleBoldView.setTag(selected);
            }
        }
    }

    /** 更新文字风格：红色状态图标显示状态 */
    private void updateRedState(boolean selected) {
        if (styleRedView.getVisibility() == View.VISIBLE) {
            if (null == styleRedView.getTag() || ((boolean) styleRedView.getTag()) != selected) {
                styleRedView.setImageResource(selected ? R.drawable.zyeditor_style_red_selected : R.drawable.zyeditor_style_red);
                styleRedView.setBackgroundResource(selected ? R.drawable.shape_zyeditor_controlbar_btn_selected : R.drawable.select_zyeditor_controlbar_btn);
                styleRedView.setTag(selected);
            }
        }
    }

    /** 隐藏界面 */
    public void disapear() {
        // Goes through the setVisibility override, which also clears focus, hides the keyboard and
        // notifies the UI listener, before the text is emptied.
        setVisibility(View.INVISIBLE);
        editText.clearFocus();
        editText.setText("");
    }

    /** 根据各参数初始化界面 -- 默认用于全屏模式 */
    public void initControlBar(int entrance, ZyEditText editText, int maxLength, TextView countView, ZyEditorHelper.IInteractListener listener, boolean showSubmit) {
        // Full-screen mode uses the caller's edit text and counter; countView must be non-null
        // because its default text is set right away.
        layoutMode = MODE_FULL_SCREEN;
        this.entrance = entrance;
        this.maxLength = maxLength;
        interactListener = listener;
        this.editText = editText;
        controlBar = findViewById(R.id.zyeditor_controlbar_fullscreen);
        controlBar.setVisibility(View.VISIBLE);
        switchView = (ImageView) findViewById(R.id.zyeditor_iv_switch_fullscreen);
        if (showSubmit) {
            submitView = (TextView) findViewById(R.id.zyeditor_tv_submit_fullscreen);
            findViewById(R.id.zyeditor_stub_submit).setVisibility(View.VISIBLE);
            submitView.setVisibility(View.VISIBLE);
        }
        this.countView = countView;
        this.countView.setText(String.format(getResources().getString(R.string.editor_count_default), String.valueOf(maxLength)));
        // Entrance 1 gets image, book and style buttons. The image button starts dimmed and
        // unauthorized until initAuthInsertImg or the server grants access.
        if (1 == entrance) {
            insertImgView = (ImageView) findViewById(R.id.zyeditor_iv_insert_img);
            insertImgView.setVisibility(View.VISIBLE);
            insertImgView.setColorFilter(overlayColor);
            insertImgAuthorized = false;
            insertBookView = (ImageView) findViewById(R.id.zyeditor_iv_insert_book);
            insertBookView.setVisibility(View.VISIBLE);
            styleView = findViewById(R.id.zyeditor_iv_style);
            styleView.setVisibility(View.VISIBLE);
            styleBoldView = (ImageView) findViewById(R.id.zyeditor_iv_style_bold);
            styleRedView = (ImageView) findViewById(R.id.zyeditor_iv_style_red);
            // Connects the edit text's state reports to the enable/disable and selected icons of
            // these buttons.
            this.editText.setZyUIUpdateListener(new ZyEditText.IZyUIUpdateListener() {
                @Override
                public void updateInsertImg(boolean disable) {
                    updateInsertImgState(disable);
                }

                @Override
                public void updateInsertBook(boolean disable) {
                    updateInsertBookState(disable);
                }

                @Override
                public void updateStyleBold(boolean selected) {
                    updateBoldState(selected);
                }

                @Override
                public void updateStyleRed(boolean selected) {
                    updateRedState(selected);
                }
            });
            this.editText.updateCursor(false);
        } else if (98 == entrance) {
            insertBookView = (ImageView) findViewById(R.id.zyeditor_iv_insert_book);
            insertBookView.setVisibility(View.VISIBLE);
            this.editText.setZyUIUpdateListener(new ZyEditText.IZyUIUpdateListener() {
                @Override
                public void updateInsertImg(boolean disable) {}

                @Override
                public void updateInsertBook(boolean disable) {
                    updateInsertBookState(disable);
                }

                @Override
                public void updateStyleBold(boolean selected) {}

                @Override
                public void updateStyleRed(boolean selected) {}
            });
        }
        bindListeners();
    }

    /** 根据各参数初始化界面 -- 默认用于非全屏模式 */
    public void initControlBar(int entrance, int maxLength, ZyEditorHelper.IInteractListener listener) {
        // Embedded mode uses the edit text, switch and submit views inside the inflated layout.
        layoutMode = MODE_EDIT_WITH_CONTROLS;
        this.entrance = entrance;
        this.maxLength = maxLength;
        interactListener = listener;
        controlBar = findViewById(R.id.zyeditor_controlbar_withedit);
        adjustView = findViewById(R.id.zyeditor_stubview_adjust);
        controlBar.setVisibility(View.VISIBLE);
        adjustView.setVisibility(View.VISIBLE);
        editText = (ZyEditText) findViewById(R.id.zyeditor_et_input);
        switchView = (ImageView) findViewById(R.id.zyeditor_iv_switch_withedit);
        submitView = (TextView) findViewById(R.id.zyeditor_tv_submit_withedit);
        // Danmu leaves countView null, so the counter logic is skipped and the danmu submit label
        // is used.
        if (3 != this.entrance) {// 非弹幕
            countView = (TextView) findViewById(R.id.zyeditor_tv_count_withedit);
            submitView.setText(getResources().getString(R.string.editor_submit));
        } else {
            submitView.setText(getResources().getString(R.string.editor_danmu_submit));
        }
        bindListeners();
    }

    /** 初始化界面 -- 用于非全屏模式下的书评界面 */
    @VersionCode(750)
    public void initControlBarNotFullScreen(int entrance, int maxLength, boolean showSubmit, String submitText, String maxLengthText, ZyEditorHelper.IInteractListener listener) {
        // Only entrance 99 takes this path; every other entrance falls back to the embedded
        // initControlBar.
        if (99 != entrance) {
            // 非书评使用其他的初始化
            initControlBar(entrance, maxLength, listener);
            return;
        }
        layoutMode = MODE_EDIT_WITH_CONTROLS;
        this.entrance = entrance;
        this.maxLength = maxLength;
        interactListener = listener;
        controlBar = findViewById(R.id.zyeditor_controlbar_withedit);
        adjustView = findViewById(R.id.zyeditor_stubview_adjust);
        controlBar.setVisibility(View.VISIBLE);
        adjustView.setVisibility(View.VISIBLE);
        editText = (ZyEditText) findViewById(R.id.zyeditor_et_input);
        switchView = (ImageView) findViewById(R.id.zyeditor_iv_switch_withedit);
        // 书评不需要切换
        switchView.setVisibility(View.GONE);
        submitView = (TextView) findViewById(R.id.zyeditor_tv_submit_withedit);
        if (StringUtil.isEmpty(submitText)) {
            submitView.setText(getResources().getString(R.string.editor_submit));
        } else {
            submitView.setText(submitText);
        }
        // A custom limit text replaces the counter: countView stays unset and bindListeners passes
        // the text to setMaxLength.
        if (StringUtil.isEmpty(maxLengthText)) {
            countView = (TextView) findViewById(R.id.zyeditor_tv_count_withedit);
        } else {
            this.maxLengthText = maxLengthText;
        }
        bindListeners();
    }

    /** 更新输入框提示 */
    public void updateEditTextHint(String key, String value) {
        if (null == editText) return;
        // A new or null key clears the text and sets the hint; repeating the last key leaves the
        // typed text, e.g. "a" twice clears only the first time.
        if (hintText == null || key == null || !key.equals(hintText)) {
            hintText = key;
            editText.setText("");
            editText.setHint(value);
        }
    }

    /** 初始化插入图片权限提示 */
    public void initAuthInsertImg(boolean authorized, String toast) {
        // Only views set up for entrance 1 in full-screen have this button; other setups ignore
        // the call.
        if (null == insertImgView) return;
        insertImgAuthorized = authorized;
        if (authorized) {
            insertImgView.clearColorFilter();
        } else if (StringUtil.isEmpty(toast)) {
            requestInsertImgAuth();
        } else {
            insertImgAuthorized = false;
            insertImgToast = toast;
        }
    }

    /**
     * 设置埋点相关参数
     *
     * @param pageName 书籍编辑界面所在页面 -- 继承前一界面
     * @param source   书籍编辑界面入口来自处 -- 继承前一界面
     */
    public void initBEvent(String pageName, String source, int entrance) {
        bEventPage = pageName;
        bEventSource = source;
        // Also overwrites entrance, which the init methods set and which later selects limits and
        // event data.
        this.entrance = entrance;
        emotView.initBEvent(pageName, source, entrance);
    }

    /**
     * 获取编辑控制栏实际占位高度
     */
    @VersionCode(790)
    public int getControlBarHeight() {
        int height = 0;
        // Returns 0 before an initControlBar method has run or before the bar is laid out.
        if (null != controlBar) {
            height = controlBar.getHeight();
        }
        return height;
    }

    /**
     * 获取编辑框对象
     */
    @VersionCode(750)
    public ZyEditText getViewEditText() {
        return editText;
    }

    /** 插入书籍 */
    public void inputBookItem(int bookId, String bookName, String bookAuthor, String bookCoverUrl) {
        BookInsertInfo bookInfo = new BookInsertInfo();
        bookInfo.bookId = bookId;
        bookInfo.bookName = bookName;
        bookInfo.author = bookAuthor;
        bookInfo.pic = bookCoverUrl;
        // editText must already be set by an initControlBar method.
        editText.inputBookItem(bookInfo);
    }


    /** 插入图片 */
    public void inputImg(String filename, String bookId) {
        editText.inputImg(filename, bookId);
    }

    /** 提交结果回调：成功后清楚缓存记录（草稿） */
    public void submitSuccess() {
        editText.deleteCache(entrance);
    }

    /** 点击删除表情 */
    public void delEmot() {
        editText.delEmot();
    }

    /** 点击表情包、表情 */
    public void clickEmot(EmotPackInfo packInfo, EmotInfo emotInfo) {
        ZyEditorBEventUtil.clickEmot(entrance, isIdeaInBook(), emotInfo);
        // ZyEditorHelper decides whether the tap may insert; size and type come from the pack and
        // id, name and text from the emoji. The second argument is true only for danmu.
        if (ZyEditorHelper.checkItemClick(packInfo, emotInfo, bEventPage, bEventSource, entrance)) {
            ZyEditorHelper.EmotSaveFormat emotInfoFormat = new ZyEditorHelper.EmotSaveFormat();
            emotInfoFormat.emotId = emotInfo.id;
            emotInfoFormat.packId = packInfo.id;
            emotInfoFormat.name = emotInfo.name;
            emotInfoFormat.width = packInfo.show_width;
            emotInfoFormat.height = packInfo.show_height;
            emotInfoFormat.type = packInfo.type;
            emotInfoFormat.strChar = emotInfo.sticker_str;
            editText.inputEmot(emotInfoFormat, 3 == entrance);
        }
    }

    /** 注册布局变化监听 */
    private void setupGlobalLayoutListener() {
        // The view can reattach under a different observer, so the old listener is removed first,
        // which also nulls it, and the current observer is adopted.
        if (viewTreeObserver == null || getViewTreeObserver() != viewTreeObserver) {
            // 先释放掉之前的 不同的viewTree关联监听
            removeGlobalLayoutListener();
            viewTreeObserver = getViewTreeObserver();
        }
        // A listener is added only when none exists, which keeps repeated calls from registering
        // duplicates.
        if (globalLayoutListener == null) {
            globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    onLayoutChanged();
                }
            };
            viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    /** 移除关联布局监听 */
    private void removeGlobalLayoutListener() {
        if (globalLayoutListener != null) {
            // Removal is skipped on a dead observer, but the reference is still dropped so setup
            // will register a fresh one.
            if (null != viewTreeObserver && viewTreeObserver.isAlive()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener);
                } else {
                    viewTreeObserver.removeGlobalOnLayoutListener(globalLayoutListener);
                }
            }
            globalLayoutListener = null;
        }
    }

    /** 提交按钮是否可见 */
    public boolean isIdeaInBook() {
        // True when a submit button was set up and is visible; it also feeds every click event and
        // relaxes the network check in checkSubmit.
        return null != submitView && submitView.getVisibility() == View.VISIBLE;
    }

    /** 是否处于多窗口化真实状态 */
    public boolean isInMultiWindowMode() {
        return multiWindow;
    }

    /** 是否为全屏模式 */
    public boolean isModeFullScreen() {
        return MODE_FULL_SCREEN == layoutMode;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // While paused, registration waits for onResume.
        if (!paused) {
            setupGlobalLayoutListener();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // The listener is removed before detaching, while the observer is still reachable.
        removeGlobalLayoutListener();
        super.onDetachedFromWindow();
        hideSoftInput();
    }

    @Override
    public void onClick(View v) {
        if (v == switchView) {
            // The switch uses a shorter 200 ms debounce than the other buttons.
            if (Util.inQuickClick(200L)) return;
            switchKeyboardEmot();
        } else if (v == submitView) {
            if (Util.inQuickClick()) return;
            if (!checkSubmit()) return;
            if (null != interactListener) {
                interactListener.submit(this, editText.getTextFormated());
            }
        } else if (v == adjustView) {
            setVisibility(View.INVISIBLE);
        } else if (v == insertImgView) {
            if (Util.inQuickClick()) return;
            if (!canInsertImg()) return;
            if (null != interactListener) {
                interactListener.insertImg(this);
            }
        } else if (v == insertBookView) {
            if (Util.inQuickClick()) return;
            if (!canInsertBook()) return;
            if (null != interactListener) {
                interactListener.insertBook(this, editText.getBookIds());
            }
        } else if (v == styleView) {
            if (Util.inQuickClick()) return;
            showStyleControls();
        } else if (v == styleBoldView) {
            if (Util.inQuickClick()) return;
            toggleStyleBold();
        } else if (v == styleRedView) {
            if (Util.inQuickClick()) return;
            toggleStyleRed();
        } else if (v == editText) {
            showKeyboardIfEmotHidden();
        }
    }

    /** 点击文字颜色为红色 */
    private void toggleStyleRed() {
        ZyEditorBEventUtil.clickBtnRed();
        // The tag mirrors the button's selected state, so the click flips between clearing and
        // applying red.
        if (styleRedView.getTag() != null && (boolean) styleRedView.getTag()) {
            editText.clearStyleColorRed();
            updateRedState(false);
        } else {
            editText.setStyleColorRed();
            updateRedState(true);
        }
    }

    /** 点击文字加粗 */
    private void toggleStyleBold() {
        ZyEditorBEventUtil.clickBtnBold();
        // Like the red button, the tag holds the current bold state.
        if (styleBoldView.getTag() != null && (boolean) styleBoldView.getTag()) {
            editText.clearStyleBold();
            updateBoldState(false);
        } else {
            editText.setStyleBold();
            updateBoldState(true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        if (getVisibility() == View.VISIBLE) {
            // In landscape, keyboard mode with an open panel asks for the soft input again.
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (INPUT_MODE_KEYBOARD == inputMode && emotView.getLayoutParams().height > 0) {
                    showSoftInput();
                }
            } else {
                // Back in portrait, an emoji panel still at the fixed multi-window height is
                // resized to the saved keyboard height.
                if (INPUT_MODE_EMOT == inputMode && !isInMultiWindowMode() && ZyEditorUiUtil.KEYBOARDHEIGHT_INMULTIWINDOWMODE == emotView.getLayoutParams().height) {
                    applyKeyboardHeight(computeKeyboardHeight());
                }
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Until initialised the view is forced GONE whatever is requested.
        if (layoutMode == -1) {// 未初始化
            super.setVisibility(View.GONE);
        } else {
            super.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                // Showing resets the one-shot UI notification and reloads emoji data, multi-window
                // state and offset. Mode is set to keyboard before computing the height so the
                // keyboard-mode size is used. Focus is requested before setInputMode so
                // showSoftInput has a focused target.
                uiShown = false;
                ZyeditorFetcher.initEmot();
                updateMultiWindowState();
                updateStatusBarOffset();
                inputMode = INPUT_MODE_KEYBOARD;
                applyKeyboardHeight(computeKeyboardHeight());
                editText.requestFocus();
                setInputMode(INPUT_MODE_KEYBOARD);
                ZyEditorBEventUtil.showEntrace(entrance, isIdeaInBook());
            } else {
                // Any non-visible state drops focus, hides the keyboard and tells the UI listener.
                editText.clearFocus();
                hideSoftInput();
                if (null != uiListener) {
                    uiListener.hide();
                }
            }
        }
    }

    /** 设置互动监听对象 */
    @VersionCode(742)
    public void setInteractListener(ZyEditorHelper.IInteractListener interactListener) {
        this.interactListener = interactListener;
    }

    /** 设置UI监听对象 */
    public void setUIListener(ZyEditorHelper.IUIListener listener) {
        uiListener = listener;
    }

    /** app多窗口化 */
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        multiWindow = isInMultiWindowMode;
        if (isInMultiWindowMode) {
            // windowHeight is saved before applyKeyboardHeight zeroes it and is restored below
            // when multi-window ends.
            savedWindowHeight = windowHeight;
        }
        if (getVisibility() == View.VISIBLE) {
            int toHeight = computeKeyboardHeight();
            applyKeyboardHeight(toHeight);
            // Focus and input mode are reapplied when keyboard mode has an open panel, or when the
            // computed height is -1, to keep the keyboard shown.
            if ((INPUT_MODE_KEYBOARD == inputMode && emotView.getLayoutParams().height > 0) || -1 == toHeight) {
                editText.requestFocus();
                setInputMode(inputMode);// 保证键盘是弹出状态
            }
        }
        if (!multiWindow) {
            windowHeight = savedWindowHeight;// 被遮挡前的高度，此高度即为键盘收起时的高度
        }
    }

    /** 布局容器获取焦点则可显示键盘 */
    public void onResume() {
        // The offset is refreshed on every resume; the rest runs only after a pause recorded while
        // visible.
        updateStatusBarOffset();
        if (!paused) {
            return;
        }
        paused = false;
        int delay = 0;
        if (getVisibility() == View.VISIBLE) {
            if (emotView.getLayoutParams().height > 0) {
                // Keyboard mode reopens the keyboard after 200 ms and delays listener registration
                // to 500 ms, so the measurement resumes after the keyboard request; emoji mode
                // only refocuses, with no delay.
                if (INPUT_MODE_KEYBOARD == inputMode) {
                    delay = 500;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            editText.requestFocus();
                            setInputMode(inputMode);
                        }
                    }, 200);
                } else {
                    editText.requestFocus();
                }
            }
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setupGlobalLayoutListener();
            }
        }, delay);
    }

    /** 暂停时保存输入内容（草稿） */
    public void onPause() {
        // Nothing happens while hidden, so paused stays false and the next onResume returns early.
        if (getVisibility() == View.VISIBLE) {
            paused = true;
            // The draft is saved per entrance; submitSuccess deletes it.
            editText.saveCache(entrance);
            removeGlobalLayoutListener();
            if (INPUT_MODE_KEYBOARD == inputMode && emotView.getLayoutParams().height > 0) {
                hideSoftInput();
            }
        }
    }

    /** 同步导航栏偏移值 */
    private void updateStatusBarOffset() {
        updateNavigationHeight();
        statusBarOffset = 0;
        // 仅竖屏模式且非多窗口化下需要计算偏移值
        if (!ZyEditorHelper.isLandscape() && !isInMultiWindowMode() && context instanceof Activity) {
            try {
                if (navigationHeight > DIP_ONE_PX && NavigationBarUtil.isNavigationBarShown(APP.getCurrActivity())) {
                    statusBarOffset = navigationHeight - DIP_ONE_PX;
                }
            } catch (Exception e) {

            }
        }
    }

    /** 获取导航栏的高度 */
    private void updateNavigationHeight() {
        navigationHeight = ZyEditorHelper.getNavigationHeight(context);
        navigationHeight += DIP_ONE_PX;
    }

    /** 查询插入图片权限 */
    private void requestInsertImgAuth() {
        // One request object with its listener is created lazily and reused for later requests.
        if (null == authRequest) {
            authRequest = new HttpRequest2();
            authRequest.setEventListener(new HttpListener() {
                @Override
                public void onHttpEvent(HttpRequest httpRequest, int evtCode, final Object obj) {
                    // Event code 0 only clears the in-flight flag; code 5 parses the string
                    // payload. Both run on the main thread because they touch views and fields the
                    // UI reads.
                    switch (evtCode) {
                        case 0:
                            IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    authRequested = false;
                                }
                            });
                            break;
                        case 5:
                            IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // json格式数据解析成JSONObject对象
                                    try {
                                        // Reads caUpImg and upImgToast from body; a refusal
                                        // without a message gets the default message so
                                        // canInsertImg shows text rather than asking again.
                                        JSONObject jsonObj = new JSONObject(String.valueOf(obj)).getJSONObject("body");
                                        insertImgAuthorized = jsonObj.optBoolean("caUpImg");
                                        insertImgToast = jsonObj.optString("upImgToast");
                                        if (!insertImgAuthorized && StringUtil.isEmpty(insertImgToast)) {
                                            insertImgToast = APP.getString(R.string.editor_insertimg_auth_default);
                                        }
                                    } catch (JSONException e) {
                                        // Unparsable data leaves the user unauthorized with an
                                        // empty message, so the next insert tap asks the server
                                        // again.
                                        insertImgAuthorized = false;
                                        insertImgToast = "";
                                    }
                                    if (insertImgAuthorized) {
                                        insertImgView.clearColorFilter();// 恢复插入图片的可用状态
                                    }
                                    authRequested = false;
                                }
                            });
                            break;
                    }
                }
            });
        }
        // A new request cancels the previous one and starts only when none is in flight; the flag
        // is cleared only by the two handled event codes.
        if (!authRequested) {// 避免重复请求
            authRequest.cancel();
            authRequested = true;
            authRequest.getForString(URL.appendURLParam(URL.URL_EDITOR_TOPIC_AUTH));
        }
    }

}
