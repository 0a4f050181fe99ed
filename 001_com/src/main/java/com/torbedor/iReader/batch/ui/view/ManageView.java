/*
 * Builds a 40dp grey header bar for a download list, with a count label and a storage label on the
 * left, a right-aligned text button, and a start/stop-all button. The bar has two modes, chosen
 * through setManageMode. In MODE_MANAGE the right button toggles editing between "manage" and
 * "done" and reports onManageStart or onManageFinish. In MODE_DEFAULT the same button reads
 * "clear" and reports onClear, while the start/stop-all button toggles paused and reports
 * onPauseAll or onStartAll. Both buttons flip one shared active flag, so its meaning depends on
 * the current mode. Callers fill in the labels through setBookInfo or setChapterInfo.
 */
package com.torbedor.iReader.batch.ui.view;

import app.reader.ThemeColorHelper;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

import java.util.Locale;

public class ManageView extends RelativeLayout {

    /**
     * Callbacks fired from the two click handlers. onManageStart and onManageFinish come from the
     * right button in MODE_MANAGE, and onClear comes from it in MODE_DEFAULT. onPauseAll and
     * onStartAll come from the start/stop-all button.
     */
    public interface ManageViewListener {

        void onManageFinish();

        void onClear();

        void onStartAll();

        void onPauseAll();

        void onManageStart();

    }

    public Context mContext;

    public TextView countText;

    public TextView spaceText;

    public TextView manageText;

    public TextView pauseAllText;

    public RelativeLayout pauseAllLayout;

    public ManageViewListener listener;

    /**
     * space and count keep the last values given to setBookInfo or setChapterInfo, so updateSpace
     * and updateChapterCount can rebuild the labels from them. Until then they are "" and 0, which
     * is what init formats.
     */
    public String space = "";
    public int count;


    /**
     * Starts as MODE_MANAGE. It is changed only through setManageMode, which also re-applies
     * visibility and text through switchMode.
     */
    public int mode = MODE_MANAGE;
    public final static int MODE_MANAGE = 0;

    public final static int MODE_DEFAULT = 1;

    public static final float ALPHA_HALF = 0.5F;

    public static final float ALPHA_FULL = 1.0F;

    // Shared toggle: editing state in manage mode, paused state for the start/stop-all button
    public boolean active = false;


    public ManageView(Context context) {
        this(context, null);
    }

    public ManageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ManageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
        // init ends by setting manageText to "done". switchMode has to run after it so that a new
        // view reads "manage", which matches active starting as false.
        switchMode(mode);
    }

    private void init(final Context context) {
        int normalColor = getResources().getColor(R.color.common_text_secondary);
        int pressedColor = ThemeColorHelper.withAlpha(normalColor, 0.5f);
        int disabledColor = ThemeColorHelper.withAlpha(normalColor, 0.3f);

        mContext = context;
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, Util.dipToPixel(40)));
        setPadding(Util.dipToPixel(context, 20), 0, Util.dipToPixel(context, 20), 0);
        setBackgroundColor(Color.parseColor("#FFF6F6F6"));
        countText = new TextView(context);
        countText.setId(R.id.id_download_tv_album_count);
        // This text is only a placeholder built from the default count and space, until real
        // values arrive.
        countText.setText(mContext.getString(R.string.download_book_count, count));
        countText.setTextColor(PluginRely.getColor(R.color.color_FF808080));
        countText.setTextSize(13);
        countText.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) countText.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) countText.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) countText.getLayoutParams()).rightMargin = Util.dipToPixel(context, 5);


        spaceText = new TextView(context);
        spaceText.setId(R.id.id_download_tv_album_space);
        spaceText.setText(mContext.getString(R.string.download_storage_space, space));
        spaceText.setTextColor(PluginRely.getColor(R.color.color_FF808080));
        spaceText.setTextSize(13);
        spaceText.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) spaceText.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, countText.getId());
        ((RelativeLayout.LayoutParams) spaceText.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

        manageText = new TextView(context) {
            @Override
            public void setPressed(boolean pressed) {
                super.setPressed(pressed);
            }
        };
        manageText.setId(R.id.id_download_tv_manage);
        manageText.setText(context.getString(R.string.manage));
        // The colour state list uses the secondary text colour, at 50% alpha when pressed and 30%
        // when disabled.
        manageText.setTextColor(Util.createColorStateList(normalColor, pressedColor, disabledColor));
        manageText.setTextSize(13);
        manageText.setGravity(Gravity.CENTER);
        manageText.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        ((RelativeLayout.LayoutParams) manageText.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) manageText.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        manageText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag flips before the listener check, so state changes even with no
                // listener. In MODE_DEFAULT it stays as it is, since only onClear is called and the
                // start/stop-all button keeps its paused state in it.
                if (mode == MODE_MANAGE)
                    active = !active;
                if (listener != null) {
                    switch (mode) {
                        case MODE_MANAGE:
                            // The label is updated before the callback runs, so the listener
                            // already sees "done" or "manage".
                            manageDownload(context, active);
                            if(active)
                                listener.onManageStart();
                            else
                                listener.onManageFinish();
                            break;
                        case MODE_DEFAULT:
                            listener.onClear();
                            break;
                    }
                }
            }
        });
        // This layout gets no position rules, so RelativeLayout places it at the left edge, where
        // countText and spaceText sit. switchMode shows the pause text only in MODE_DEFAULT, which
        // is when those two labels are hidden.
        pauseAllLayout = new RelativeLayout(context);
        pauseAllLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        pauseAllLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the same flag the manage button uses. Starting from false, one tap sets it
                // to true, changes the text to start-all and fires onPauseAll.
                active = !active;
                pauseAllDownload(context, active);
                if (listener != null) {
                    if (active)
                        listener.onPauseAll();
                    else
                        listener.onStartAll();
                }
            }
        });


        pauseAllText = new TextView(context);
        pauseAllText.setText(context.getString(R.string.download_stop_all));
        pauseAllText.setTextColor(Util.createColorStateList(normalColor, pressedColor, disabledColor));
        pauseAllText.setTextSize(14);
        pauseAllText.setGravity(Gravity.CENTER);
        pauseAllText.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        ((RelativeLayout.LayoutParams) pauseAllText.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) pauseAllText.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        pauseAllLayout.addView(pauseAllText);

        addView(countText);
        addView(spaceText);
        addView(manageText);

        addView(pauseAllLayout);

        // This "done" text is replaced right away by switchMode in the three-argument constructor.
        manageDownload(context, true);

    }

    /**
     * editing true shows "done"; false shows "manage". Count and space stay visible
     * either way.
     */
    private void manageDownload(Context context, boolean editing) {
        if (editing) {
            manageText.setText(context.getString(R.string.done));
            countText.setVisibility(View.VISIBLE);
            spaceText.setVisibility(View.VISIBLE);
        } else {
            manageText.setText(context.getString(R.string.manage));
            countText.setVisibility(View.VISIBLE);
            spaceText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * paused true shows "Start all"; false shows "Pause all". The color is read from ThemeManager
     * on every call, so the current theme applies.
     */
    private void pauseAllDownload(Context context, boolean paused) {
        if (paused) {
            pauseAllText.setText(context.getString(R.string.download_start_all));
            int normalColor = ThemeManager.getInstance().getColor(R.color.sliding_tab_strip_selected_color);
            int pressedColor = ThemeColorHelper.withAlpha(normalColor, 0.5f);
            int disabledColor = ThemeColorHelper.withAlpha(normalColor, 0.3f);
            pauseAllText.setTextColor(Util.createColorStateList(normalColor, pressedColor, disabledColor));
        } else {
            pauseAllText.setText(context.getString(R.string.download_stop_all));
            int normalColor = ThemeManager.getInstance().getColor(R.color.sliding_tab_strip_selected_color);
            int pressedColor = ThemeColorHelper.withAlpha(normalColor, 0.5f);
            int disabledColor = ThemeColorHelper.withAlpha(normalColor, 0.3f);
            pauseAllText.setTextColor(Util.createColorStateList(normalColor, pressedColor, disabledColor));
        }
    }


    /**
     * Any value other than the two modes changes nothing. MODE_DEFAULT turns manageText into a
     * 14sp "clear" button and shows only the start/stop-all text. MODE_MANAGE brings back the 13sp
     * "manage" button with the count and space labels. active is not reset here, so its value
     * carries over from one mode to the other.
     */
    private void switchMode(int newMode) {
        switch (newMode) {
            case MODE_DEFAULT:
                pauseAllText.setVisibility(VISIBLE);
                spaceText.setVisibility(GONE);
                countText.setVisibility(GONE);
                manageText.setTextSize(14);
                manageText.setText(mContext.getString(R.string.clear));
                break;
            case MODE_MANAGE:
                manageText.setText(mContext.getString(R.string.manage));
                spaceText.setVisibility(VISIBLE);
                countText.setVisibility(VISIBLE);
                pauseAllText.setVisibility(GONE);
                manageText.setTextSize(13);
                break;
        }
    }

    public boolean isActive() {
        return active;
    }

    public void setListener(ManageViewListener listener) {
        this.listener = listener;
    }

    public void setBookInfo(int bookNum, String spaceStr, int overTime) {
        count = bookNum;
        space = spaceStr;
        // Formats with Locale.CHINESE. For example, setBookInfo(12, "3.5M", 0) stores 12 and
        // "3.5M" and puts them into the count and storage templates.
        countText.setText(String.format(Locale.CHINESE, mContext.getString(R.string.download_book_count), count));
        spaceText.setText(String.format(Locale.CHINESE, mContext.getString(R.string.download_storage_space), space));
    }

    public void setChapterInfo(int chapter, String spaceStr, int overTime) {
        count = chapter;
        space = spaceStr;
        countText.setText(String.format(Locale.CHINESE, mContext.getString(R.string.download_chapter_count), count));
        spaceText.setText(String.format(Locale.CHINESE, mContext.getString(R.string.download_storage_space), space));
    }

    /**
     * Uses the chapter template even if the count was last set through setBookInfo.
     */
    public void updateChapterCount() {
        countText.setText(String.format(Locale.CHINESE, mContext.getString(R.string.download_chapter_count), count));
    }

    public void setManageMode(boolean manage) {
        mode = manage ? MODE_MANAGE : MODE_DEFAULT;
        switchMode(mode);
    }

    public void updateSpace() {
        // Formats with the default locale, unlike setBookInfo and setChapterInfo.
        spaceText.setText(String.format(mContext.getString(R.string.download_storage_space), space));
    }

    /**
     * Does nothing in MODE_DEFAULT. In MODE_MANAGE it flips editing and updates the label, but
     * calls no listener method.
     */
    public void toggleManage() {
        if (mode != MODE_MANAGE)
            return;
        active = !active;
        manageDownload(mContext, active);
    }

    /**
     * Sets active and the button text directly without any callback, so the view can be synced
     * with state held elsewhere.
     */
    public void setPaused(boolean pause) {
        active = pause;
        pauseAllDownload(mContext, active);
    }
}
