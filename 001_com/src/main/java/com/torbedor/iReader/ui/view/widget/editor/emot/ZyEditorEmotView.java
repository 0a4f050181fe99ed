/*
 * Runs the emoticon panel of the editor, which stacks three full-size children and uses visibility
 * to show one of them: an error/loading view, a blank placeholder that stands in for the soft
 * keyboard, and the emoticon pager with its pack strip. Pack data comes from
 * ZyEditorHelper.getLstEmot and is turned into a page adapter and a pack adapter by updateData.
 * That build is put off until the panel or keyboard is first shown (pendingUpdate), and it is
 * redone when the fetcher's listener reports success. The pager and the pack strip follow each
 * other: selecting a page selects its pack, and tapping a pack moves the indicator. Touch handling
 * switches plugin gestures off for the length of a touch and repeats deletion while the delete
 * button is held.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;
import com.torbedor.iReader.ui.view.widget.CirclePageIndicator;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorBEventUtil;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.view.widget.editor.ZyeditorFetcher;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

import java.lang.ref.SoftReference;
import java.util.List;

public class ZyEditorEmotView extends FrameLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {

    public Context                             context;
    public int                                 entrance;

    public View                                errorView;
    public MaterialProgressBar                 loadingProgress;
    public View                                errorLayout;
    public View                                keyboardPlaceholder;
    public View                                emotView;
    public ViewPager                           viewPager;
    public CirclePageIndicator                 indicator;
    public View                                deleteButton;
    public View                                packShadow;
    public RecyclerView                        packRecyclerView;

    /**
     * Starts true in initView and is cleared after the first updateData run from showEmot or
     * showKeyboard, so the adapters are built on first display rather than at construction.
     */
    public boolean                             pendingUpdate;
    public ZyEditorEmotPageAdapter             pageAdapter;
    public ZyEditorEmotPackAdapter             packAdapter;
    public List<EmotPackInfo>                  emotPacks;

    /**
     * Created once and reused, so the identity check in onDetachedFromWindow compares against the
     * same object that was registered.
     */
    public ZyeditorFetcher.HttpFinishListener  httpFinishListener;
    public ZyEditorEmotPackAdapter.OnItemClickListener
                                               onItemClickListener;

    public String                              bEventKey;
    public String                              bEventValue;

    public ZyEditorEmotView(Context context) {
        super(context);
        initView(context);
    }

    public ZyEditorEmotView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ZyEditorEmotView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ZyEditorEmotView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * On update(true) the adapters are rebuilt. If the error view is on screen, success switches
     * to the emoticon panel, and failure stops the spinner and brings back the retry layout.
     * updateAfterFee and updateAsset refresh pack items and page assets, and skip any adapter not
     * yet built.
     */
    private ZyeditorFetcher.HttpFinishListener getHttpFinishListener() {
        if (httpFinishListener == null) {
            httpFinishListener = new ZyeditorFetcher.HttpFinishListener() {
                @Override
                public void update(boolean isSuccess) {
                    if (isSuccess) {
                        updateData();
                    }
                    if (errorView.getVisibility() == VISIBLE) {
                        if (isSuccess) {
                            showEmot();
                        } else {
                            loadingProgress.stopProgressAnim();
                            loadingProgress.setVisibility(INVISIBLE);
                            errorLayout.setVisibility(VISIBLE);
                        }
                    }
                }

                @Override
                public void updateAfterFee(int packId) {
                    if (packAdapter != null) {
                        packAdapter.updateItemAfterFee(packId);
                    }
                    if (pageAdapter != null) {
                        pageAdapter.updateItemAsset();
                    }
                }

                @Override
                public void updateAsset(List<EmotPackInfo> list) {
                    if (packAdapter != null) {
                        packAdapter.updateItemAsset(list);
                    }
                    if (pageAdapter != null) {
                        pageAdapter.updateItemAsset();
                    }
                }
            };
        }
        return httpFinishListener;
    }

    /**
     * Maps the tapped pack position to its page index through getItemIndexOfSub and moves the
     * indicator there, then reports the pack click.
     */
    private ZyEditorEmotPackAdapter.OnItemClickListener getOnItemClickListener() {
        if (onItemClickListener == null) {
            onItemClickListener = new ZyEditorEmotPackAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    indicator.setCurrentItem(pageAdapter.getItemIndexOfSub(position));
                    clickEmotPack(position);
                }
            };
        }
        return onItemClickListener;
    }

    /**
     * Walks up the ancestor chain and returns the nearest ZyEditorView, or null when the view is
     * detached or not hosted in one; every caller treats null as "do nothing".
     */
    private ZyEditorView getEditorView() {
        for (ViewParent parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof ZyEditorView) {
                return (ZyEditorView) parent;
            }
        }
        return null;
    }

    /**
     * Positions at or past the end of the pack list, and a missing editor, end the call without
     * reporting anything.
     */
    private void clickEmotPack(int position) {
        if (packAdapter == null || packAdapter.getDataSource() == null
                        || packAdapter.getDataSource().size() <= position) {
            return;
        }
        ZyEditorView editorView = getEditorView();
        if (editorView == null) {
            return;
        }
        EmotPackInfo emotPackInfo = (EmotPackInfo) packAdapter.getDataSource().get(position);
        ZyEditorBEventUtil.clickEmotPack(entrance, editorView.isIdeaInBook(),
                emotPackInfo);
    }

    private void deleteEmot() {
        ZyEditorView editorView = getEditorView();
        if (editorView != null) {
            editorView.delEmot();
        }
    }

    /**
     * Children are added in this order: error view, placeholder, emoticon view. All of them fill
     * the parent, so only visibility decides what shows. At first only the placeholder is visible,
     * so isKeyboardShown returns true until showEmot runs.
     */
    private void initView(Context context) {
        this.context = context;
        pendingUpdate = true;
        setBackgroundColor(getResources().getColor(R.color.color_fffcfcfc));

        // 加载失败布局
        errorView = LayoutInflater.from(this.context)
                        .inflate(R.layout.zyeditor_emot_error_layout, null);
        errorView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        errorLayout = errorView.findViewById(R.id.error_layout);
        loadingProgress = (MaterialProgressBar) errorView.findViewById(R.id.loading_progress);

        // 键盘占位View
        keyboardPlaceholder = new View(this.context);
        keyboardPlaceholder.setLayoutParams(
                        new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // 表情布局
        emotView = LayoutInflater.from(this.context).inflate(R.layout.zyeditor_emot_layout,
                null);
        emotView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        viewPager = (ViewPager) emotView.findViewById(R.id.zyeditor_emot_viewpager);
        indicator = (CirclePageIndicator) emotView.findViewById(R.id.zyeditor_emot_indicator);
        packRecyclerView = (RecyclerView) emotView.findViewById(R.id.zyeditor_emot_pack_lst);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.context,
                LinearLayoutManager.HORIZONTAL, false);
        packRecyclerView.setLayoutManager(layoutManager);
        deleteButton = emotView.findViewById(R.id.zyeditor_emot_del);
        packShadow = emotView.findViewById(R.id.zyeditor_pack_shadow);

        errorView.setVisibility(GONE);
        addView(errorView);
        keyboardPlaceholder.setVisibility(VISIBLE);
        addView(keyboardPlaceholder);
        emotView.setVisibility(GONE);
        addView(emotView);

        // The last constructed or attached view replaces any earlier registration;
        // onDetachedFromWindow sets it back to null if it is still this view's.
        ZyeditorFetcher.sHttListener = new SoftReference<>(getHttpFinishListener());

        errorLayout.setOnClickListener(this);
        indicator.setOnPageChangeListener(this);
        deleteButton.setOnClickListener(this);

        // Default entrance; initBEvent or setEntrance replace it, and the value is passed to
        // getLstEmot and to the pack-click event.
        entrance = 3;
    }

    private boolean isEditorInMultiWindow() {
        ZyEditorView editorView = getEditorView();
        if (editorView != null) {
            return editorView.isInMultiWindowMode();
        }
        return false;
    }

    /**
     * Multi-window mode alone makes this true; otherwise the editor must be in full-screen mode
     * and the device in landscape.
     */
    private boolean isEditorFullScreenLandscape() {
        boolean result = isEditorInMultiWindow();
        if (!result) {
            ZyEditorView editorView = getEditorView();
            if (editorView != null) {
                result = editorView.isModeFullScreen() && ZyEditorHelper.isLandscape();
            }
        }
        return result;
    }

    /**
     * Uses strict inequalities on raw screen coordinates, so a touch on the exact edge counts as
     * outside: for a view at left 100 with width 50, rawX 100 and 150 both fail, while 101 passes.
     */
    private boolean isTouchInView(MotionEvent event, View view) {
        if (event == null) {
            return false;
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int right = left + view.getWidth();
        int top = location[1];
        int bottom = top + view.getHeight();
        return event.getRawX() > left && event.getRawX() < right &&
                        event.getRawY() > top && event.getRawY() < bottom;
    }

    public void initBEvent(String bEventKey, String bEventValue, int entrance) {
        this.bEventKey = bEventKey;
        this.bEventValue = bEventValue;
        this.entrance = entrance;
    }

    public boolean isKeyboardShown() {
        return keyboardPlaceholder != null && keyboardPlaceholder.getVisibility() == VISIBLE;
    }

    /**
     * The retry tap is dropped if it follows another click too quickly. Otherwise it shows the
     * spinner, hides the retry layout and starts the fetch; the result comes back through the
     * listener's update.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.error_layout) {
            if (Util.inQuickClick()) {
                return;
            }
            loadingProgress.setVisibility(VISIBLE);
            loadingProgress.startProgressAnim();
            errorLayout.setVisibility(INVISIBLE);
            ZyeditorFetcher.initEmot();
        } else if (viewId == R.id.zyeditor_emot_del) {
            deleteEmot();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered again on attach because an earlier detach may have cleared the registration,
        // or another instance may have replaced it.
        ZyeditorFetcher.sHttListener = new SoftReference<>(getHttpFinishListener());
    }

    @Override
    public void onDetachedFromWindow() {
        // Clears the registration only if it still holds this view's listener, so detaching an
        // older panel does not unregister a newer one.
        if (ZyeditorFetcher.sHttListener != null
                && ZyeditorFetcher.sHttListener.get() == httpFinishListener) {
            ZyeditorFetcher.sHttListener = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Deletes one emoticon and posts itself again every 100 ms until onInterceptTouchEvent removes
     * it on up, cancel or outside. The first run comes 500 ms after a down on the delete button,
     * so a one-second hold deletes at 500, 600 … 1000 ms.
     */
    public Runnable longPressDelRunnable = new Runnable() {
        @Override
        public void run() {
            deleteEmot();
            postDelayed(longPressDelRunnable, 100);
        }
    };

    /**
     * Gestures come back on at the end of a touch, or right away on a down that no view handled,
     * since that touch gets no further events through here.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || (action == MotionEvent.ACTION_DOWN && !handled)) {
            PluginRely.enableGesture(true);
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The indicator sees every intercepted event before this view decides anything.
        indicator.onInterceptTouchEvent(ev);
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Turns the plugin gesture off for the whole touch; dispatchTouchEvent turns it back
            // on at up/cancel, or at once when nothing takes the down.
            PluginRely.enableGesture(false);
            if (isTouchInView(ev, deleteButton)) {
                postDelayed(longPressDelRunnable, 500);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
            removeCallbacks(longPressDelRunnable);
            break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    /**
     * Maps the page to its pack, and acts only when setSelectedItem returns true. The comparisons
     * use <= and >=, so a pack sitting on the edge of the visible range is also scrolled to: with
     * items 2..6 visible, pack 6 triggers scrollToPosition(6).
     */
    @Override
    public void onPageSelected(int position) {
        int packIndex = pageAdapter.getPackIndex(position);
        if (packAdapter.setSelectedItem(packIndex)) {
            clickEmotPack(packIndex);
            LinearLayoutManager layoutManager = (LinearLayoutManager) packRecyclerView.getLayoutManager();
            if (packIndex <= layoutManager.findFirstVisibleItemPosition() ||
                            packIndex >= layoutManager.findLastVisibleItemPosition()) {
                packRecyclerView.scrollToPosition(packIndex);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Turns plugin gestures back on when an up, cancel or outside event reaches this view itself.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
            PluginRely.enableGesture(true);
            break;
        }
        return super.onTouchEvent(ev);
    }

    public void setEntrance(int entrance) {
        this.entrance = entrance;
    }

    /**
     * Loads packs if none are held. When packs exist it hides the error view, shows the panel and
     * rebuilds only if an update is pending or the pager is empty. With no packs it shows the
     * error view, with the spinner if a request is running and the retry layout otherwise.
     */
    public void showEmot() {
        if (emotPacks == null || emotPacks.size() == 0) {
            emotPacks = ZyEditorHelper.getLstEmot(entrance);
        }
        if (emotPacks.size() > 0) {
            if (errorView.getVisibility() != GONE) {
                loadingProgress.stopProgressAnim();
                errorView.setVisibility(GONE);
            }
            keyboardPlaceholder.setVisibility(INVISIBLE);
            emotView.setVisibility(VISIBLE);
            if (pendingUpdate || pageAdapter == null || pageAdapter.getCount() == 0) {
                updateData();
                pendingUpdate = false;
            }
        } else {
            keyboardPlaceholder.setVisibility(INVISIBLE);
            emotView.setVisibility(INVISIBLE);
            errorView.setVisibility(VISIBLE);
            if (ZyeditorFetcher.sIsInNetRequest) {
                loadingProgress.setVisibility(VISIBLE);
                loadingProgress.startProgressAnim();
                errorLayout.setVisibility(INVISIBLE);
            } else {
                loadingProgress.setVisibility(INVISIBLE);
                loadingProgress.stopProgressAnim();
                errorLayout.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Hides both panels so the placeholder takes the keyboard's place, but still runs a pending
     * build so the panel is ready for the next showEmot.
     */
    public void showKeyboard() {
        errorView.setVisibility(INVISIBLE);
        emotView.setVisibility(INVISIBLE);
        keyboardPlaceholder.setVisibility(VISIBLE);
        if (pendingUpdate) {
            updateData();
            pendingUpdate = false;
        }
    }

    /**
     * Each call rereads the packs and replaces both adapters. The first layout flag is true in
     * multi-window or full-screen landscape; the second only in multi-window landscape.
     */
    public void updateData() {
        emotPacks = ZyEditorHelper.getLstEmot(entrance);
        pageAdapter = new ZyEditorEmotPageAdapter(this.context, emotPacks,
                isEditorFullScreenLandscape(), isEditorInMultiWindow() && ZyEditorHelper.isLandscape());
        viewPager.setAdapter(pageAdapter);
        indicator.setViewPager(viewPager);
        indicator.setDisplaySubs(pageAdapter.getDisplaySubs());
        packAdapter = new ZyEditorEmotPackAdapter(this.context, emotPacks);
        packAdapter.setOnItemClickListener(getOnItemClickListener());
        packRecyclerView.setAdapter(packAdapter);
        indicator.setPadding(0, 0, 0, ZyEditorUiUtil.getPaddingIndicatorBottom());
        // Posted so it runs after layout, when widths are known. The shadow shows when the first
        // item's width times the pack count exceeds the strip: 60 px × 8 = 480 > 400 shows it.
        // With no children laid out the shadow is left as it is.
        post(new Runnable() {
            @Override
            public void run() {
                int viewWidth = packRecyclerView.getWidth();
                LinearLayoutManager layoutManager =
                                (LinearLayoutManager) packRecyclerView.getLayoutManager();
                if (layoutManager.getChildCount() <= 0) {
                    return;
                }
                View itemView = layoutManager.getChildAt(0);
                boolean needShow = itemView.getWidth() * emotPacks.size() > viewWidth;
                packShadow.setVisibility(needShow ? VISIBLE : GONE);
            }
        });
    }

}
