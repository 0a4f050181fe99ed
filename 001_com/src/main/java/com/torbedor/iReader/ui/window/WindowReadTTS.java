/*
 * Builds the read-aloud control popup: a row of voice chips, a five-step speed bar, an exit button
 * and a sleep-timer label, all reporting to a TTSWindowListener. init fills the voice list and
 * speed before build inflates the layout and turns the first four voices into chips, so init must
 * come first. Chip clicks, setTTSCheckText and updateSelectVoice all select a voice the same way:
 * they set the TTSVoice flags, then repaint the chip row through highlightVoiceItem, which keeps
 * the highlighted child position in lastSelectedIndex. Voices past the fourth are reached through
 * a separate selection page, which receives the list as parcelables.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.View.box.NightImageView;
import com.torbedor.iReader.View.box.NightLinearLayout;
import com.torbedor.iReader.View.box.NightTextView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Tts.TTSVoiceSelectFragment;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.view.CustomSeekbar;

import app.page.PageRouter;

import reader.listener.TouchResponseListener;
import callback.TTSWindowListener;

import java.util.ArrayList;
import java.util.List;

import tts.TTSTimeoutManager;

import display.ScreenInsets;

/**
 * 类描述：tts弹窗
 */

public class WindowReadTTS extends WindowBase {
    /**
     * Combined voice list in index order; each TTSVoice.index equals its list position and, for
     * the first four, its child position in voiceLayer.
     */
    public ArrayList<TTSVoice> voices = new ArrayList<>();
    /**
     * Mode of the selected voice: 1 for entries from the ttsID arrays, 0 for the shareRead arrays,
     * as assigned in init.
     */
    public int currentMode;
    public TTSWindowListener listener;
    public LinearLayout voiceLayer;
    public CustomSeekbar speedSeekbar;
    public View exitView;
    public NightTextView timeOffText;

    /**
     * Child position in voiceLayer currently drawn as selected; starts at 0 and is replaced by
     * whatever position updateVoiceItem actually painted.
     */
    public int lastSelectedIndex;
    /**
     * When true, mode 0 voices are refused and mode 1 voices need a network; it is also forwarded
     * to the voice selection page.
     */
    public boolean onlyOnlineSupport;
    public @ColorInt
    int textColor = ThemeManager.getInstance().getColor(R.color.common_text_secondary);
    public @ColorInt int textColorNight = ThemeManager.getInstance().getColor(R.color.common_text_secondary_night);
    public @ColorInt
    int accentColor = ThemeManager.getInstance().getColor(R.color.common_accent);
    public @ColorInt int accentColorNight = ThemeManager.getInstance().getColor(R.color.common_accent_night);
    @SuppressWarnings("deprecation")
    public Drawable normalBackground = ThemeManager.getInstance().getDrawable(R.drawable.shape_round_stroke_e0);
    @SuppressWarnings("deprecation")
    public Drawable normalNightBackground = ThemeManager.getInstance().getDrawable(R.drawable.shape_round_stroke_66);
    @SuppressWarnings("deprecation")
    public Drawable selectedBackground = ThemeManager.getInstance().getDrawable(R.drawable.shape_round_stroke_accent);
    @SuppressWarnings("deprecation")
    public Drawable selectedNightBackground = ThemeManager.getInstance().getDrawable(R.drawable.shape_round_stroke_accent_night);
    @SuppressWarnings("deprecation")
    public Drawable arrowDrawable = ThemeManager.getInstance().getDrawable(R.drawable.arrow_right_dark);
    public static final int SPEED_MAX = 100;
    public static final int SPEED_LEVELS = 5;
    public static final int MORE_VOICE_INDEX = 3;
    /**
     * Speed on a 0 to 100 scale; divided by 25 it gives a seekbar step from 0 to 4.
     */
    public int speed;
    /**
     * A value of 1 reveals the supplier view during build.
     */
    public int supplierType;
    public int unusedIndex;

    /**
     * The flag is assigned only after the chained constructors and the WindowBase constructor have
     * returned.
     */
    public WindowReadTTS(Context context, boolean onlyOnlineSupport) {
        this(context, null);
        this.onlyOnlineSupport = onlyOnlineSupport;
    }

    public WindowReadTTS(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public WindowReadTTS(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Appends one TTSVoice per id, indexing from the current list size so indexes keep counting
     * across calls; a missing or short name array yields empty names, and only the first voice of
     * each call gets needShowTip. For example, two ttsIDs then three shareRead ids give indexes 0
     * and 1 in mode 1, then 2 to 4 in mode 0, with tips on 0 and 2. A null or empty id array adds
     * nothing.
     */
    private void addVoices(String[] voiceIDs, String[] voiceNames, int supperMode, @NonNull List<TTSVoice> voices) {
        int idsLength = voiceIDs == null ? 0 : voiceIDs.length;
        if (idsLength > 0) {
            for (int i = 0; i < idsLength; i++) {
                TTSVoice tts = new TTSVoice(voices.size(), voiceIDs[i], (voiceNames != null && voiceNames.length > i) ? voiceNames[i] : "", supperMode);
                if (i == 0) {
                    tts.needShowTip = true;
                } else {
                    tts.needShowTip = false;
                }
                voices.add(tts);
            }
        }
    }

    /**
     * Returns the index of the first voice whose mode matches and whose id equals either the given
     * id or the given name; with no match it falls back to 0, the first voice.
     */
    private int findVoiceIndex(int mode, String id, String name) {
        for (TTSVoice v : voices) {
            if (mode == v.mode && (v.id.equals(id) || v.id.equals(name))) {
                return v.index;
            }
        }
        return 0;
    }

    /**
     * Builds at most four chips, one per voice with index 0 to 3; when there are four or more
     * voices, the fourth chip shows the more label with an arrow instead of the voice name.
     */
    private void addVoiceViews(@NonNull List<TTSVoice> voices) {
        for (TTSVoice tts : voices) {
            if (tts.index > MORE_VOICE_INDEX) {
                // 超过第4个显示为更多
                break;
            }
            NightLinearLayout bg = new NightLinearLayout(getContext());
            int PADDING = PluginRely.getDimen(R.dimen.dp_10);
            bg.setOrientation(LinearLayout.HORIZONTAL);
            bg.setGravity(Gravity.CENTER);
            bg.setBackgroundDrawable(normalBackground);
            bg.setNightBackground(normalNightBackground);
            TextView tv = new TextView(getContext());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, PluginRely.getDimen(R.dimen.sp_12));
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(isNightMode() ? textColorNight : textColor);
            tv.setText(tts.index == MORE_VOICE_INDEX && voices.size() > MORE_VOICE_INDEX ? APP.getString(R.string.tts_read_voice_more) : tts.name);
            LinearLayout.LayoutParams tvParm = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bg.addView(tv, tvParm);
            // The arrow becomes the chip's second child, which updateVoiceItem relies on when
            // recoloring it.
            if (tts.index == MORE_VOICE_INDEX && voices.size() > MORE_VOICE_INDEX) {
                NightImageView right = new NightImageView(getContext());
                right.setImageDrawable(arrowDrawable);
                right.setColorNight(isNightMode() ? textColorNight : textColor);
                int arrowW = PluginRely.getDimen(R.dimen.dp_5);
                int arrowH = PluginRely.getDimen(R.dimen.dp_12);
                LinearLayout.LayoutParams arrowParm = new LinearLayout.LayoutParams(arrowW, arrowH);
                arrowParm.leftMargin = PluginRely.getDimen(R.dimen.dp_2);
                bg.addView(right, arrowParm);
            }
            // The tag carries the voice so voiceClickListener can read its index, mode and id.
            bg.setTag(tts);
            bg.setOnClickListener(voiceClickListener);
            //默认语音显示的item距离
            int parmSplit = PluginRely.getDimen(R.dimen.dp_16);
            //默认语音显示item的宽度
            int itemW = (PluginRely.getDisplayWidth() - parmSplit * 5) / 4;
            // Four chips share the screen with five gaps; for example a 1080 px display with 48 px
            // gaps gives (1080 - 240) / 4 = 210 px per chip.
            LinearLayout.LayoutParams parm = new LinearLayout.LayoutParams(itemW, PluginRely.getDimen(R.dimen.dp_28));
            //非最后一个普通语音右边距离展示
            parm.rightMargin = tts.index == MORE_VOICE_INDEX ? 0 : parmSplit;
            voiceLayer.addView(bg, parm);
        }
    }

    private boolean isNightMode() {
        return ConfigMgr.getInstance().getReadConfig().isNightMode();
    }

    /**
     * Sets isCurSelect on the voice whose index matches and clears it on the others, so the list
     * handed to the selection page carries the current choice; an index with no match clears every
     * flag.
     */
    private void markSelectedVoice(int selectedIndex) {
        if (voices == null || voices.size() == 0) {
            return;
        }
        for (TTSVoice v : this.voices) {
            v.isCurSelect = (v.index == selectedIndex);
        }
    }

    /**
     * Unpaints the previously highlighted chip first, then paints the new one and remembers the
     * position actually painted.
     */
    private void highlightVoiceItem(int selectedIndex) {
        updateVoiceItem(voiceLayer, lastSelectedIndex, false);
        lastSelectedIndex = updateVoiceItem(voiceLayer, selectedIndex, true);
    }

    /**
     * Recolors one chip's background, its text and, on the more chip, its arrow for the current
     * day or night theme. A position beyond the last child falls back to 0, and that adjusted
     * position is returned; for example, asking for 3 when only two chips exist repaints chip 0
     * and returns 0. With a null container nothing is painted and the position comes back
     * unchanged.
     */
    private int updateVoiceItem(ViewGroup container, int selectedIndex, boolean selected) {
        if (container != null && selectedIndex >= container.getChildCount()) {
            selectedIndex = 0;
        }
        if (container != null && selectedIndex < container.getChildCount()) {
            NightLinearLayout ll = (NightLinearLayout) container.getChildAt(selectedIndex);
            TextView tv = (TextView) ll.getChildAt(0);
            NightImageView right = null;
            if (selectedIndex == MORE_VOICE_INDEX && voices.size() > MORE_VOICE_INDEX) {
                right = (NightImageView) ll.getChildAt(1);
            }
            if (selected) {
                if (isNightMode()) {
                    ll.setBackground(selectedNightBackground);
                    tv.setTextColor(accentColorNight);
                    if (right != null) {
                        right.setColorFilter(accentColorNight);
                    }
                } else {
                    ll.setBackground(selectedBackground);
                    tv.setTextColor(accentColor);
                    if (right != null) {
                        right.setColorFilter(accentColor);
                    }
                }
            } else {
                if (isNightMode()) {
                    ll.setBackground(normalNightBackground);
                    tv.setTextColor(textColorNight);
                    if (right != null) {
                        right.setColorNight(textColorNight);
                    }
                } else {
                    ll.setBackground(normalBackground);
                    tv.setTextColor(textColor);
                    if (right != null) {
                        right.setColorFilter(textColor);
                    }
                }
            }
        }
        return selectedIndex;
    }

    @Override
    public void build(int flag) {
        super.build(flag);
        enableAnimation();
        ViewGroup content = (ViewGroup) mInflater.inflate(R.layout.pop_read_tts, null);
        // Left padding takes the first inset value from ScreenInsets.
        content.setPadding(ScreenInsets.getInsets()[0], 0, 0, 0);
        voiceLayer = (LinearLayout) content.findViewById(R.id.layer_voice);
        speedSeekbar = (CustomSeekbar) content.findViewById(R.id.tts_speed);
        exitView = content.findViewById(R.id.tts_exit);
        timeOffText = (NightTextView) content.findViewById(R.id.tv_time_off);
        if (supplierType == 1) {
            content.findViewById(R.id.supplier).setVisibility(VISIBLE);
        }
        // Maps the 0 to 100 speed onto the five steps; for example 50 gives step 2, the step
        // labelled as default below, and 60 truncates to 2 as well.
        int default_Tts_Speed_Pos = (speed / 25);
        // Only the third step gets a label.
        String[] defSpeed = new String[]{"", "", APP.getString(R.string.def)};
        speedSeekbar.setStepCount(SPEED_LEVELS).setHeight(PluginRely.getDimen(R.dimen.dp_60)).setLabels(defSpeed, PluginRely.getDimen(R.dimen.dp_2), PluginRely.getDimen(R.dimen.dp_8));
        speedSeekbar.setProgress(default_Tts_Speed_Pos);
        speedSeekbar.setProgressListener(new TouchResponseListener() {
            @Override
            public void onTouchResponse(int progress) {

            }

            @Override
            public void onTouchMoveResponse(int backProgress) {
                if (listener != null) {
                    listener.onSpeedChange(backProgress * 25);
                }
            }
        });
        addVoiceViews(voices);
        addButtom(content);
        exitView.setOnClickListener(controlClickListener);
        timeOffText.setOnClickListener(controlClickListener);
        // Shows the time left from TTSTimeoutManager, or the timed-off label when none remains.
        setTTSTimeout(TTSTimeoutManager.remainingTime);
    }


    //语音控件点击逻辑
    public View.OnClickListener voiceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignores rapid repeated taps.
            if (PluginRely.inQuickClick()) {
                return;
            }
            if (listener != null) {
                TTSVoice tts = (TTSVoice) v.getTag();
                boolean canSelect = true;
                // With four or more voices the fourth chip is the more entry, so it opens the full
                // selection page instead of choosing a voice; the page receives the whole list
                // with its isCurSelect flags, and the highlight does not change here.
                if (tts.index >= MORE_VOICE_INDEX && voices.size() > MORE_VOICE_INDEX) {
                    Bundle b = new Bundle();
                    b.putParcelableArrayList("tts_voices", voices);
                    b.putBoolean("isOnlySupportOnline", onlyOnlineSupport);
                    b.putBoolean("newActivity", true);
                    PluginRely.startActivityOrFragment(PluginRely.getCurrActivity(), PageRouter.getClassUrl(TTSVoiceSelectFragment.class), b);
                    return;
                } else if (onlyOnlineSupport) {
                    // Under online-only support, mode 0 voices are refused outright and mode 1
                    // voices are refused when the network is unavailable.
                    if (tts.mode == 0) {
                        PluginRely.showToast(R.string.tts_read_voice_change_only_online_support);
                        return;
                    } else if (tts.mode == 1 && PluginRely.isNetInvalid()) {
                        PluginRely.showToast(R.string.tts_read_voice_read_net_invalid);
                        return;
                    }
                }
                if (listener != null) {
                    // The listener has the final say; when it refuses, the mode, flags and
                    // highlight stay as they were.
                    canSelect = listener.canChangeVoice(tts.mode, tts.id);
                }
                if (canSelect) {
                    // The listener is told of the change before the chip row is repainted.
                    currentMode = tts.mode;
                    listener.onVoiceChange(currentMode, tts.id, tts.name);
                    markSelectedVoice(tts.index);
                    highlightVoiceItem(tts.index);
                }
            }
        }
    };

    /**
     * Fills the voice list with the ttsID voices as mode 1, followed by the shareRead voices as
     * mode 0, so the ttsID voices take the leading chip positions. It must run before build, and
     * calling it again appends rather than replaces.
     */
    public void init(int speed, String[] shareReadID, String[] shareReadName, String[] ttsID, String[] ttsName, int type) {
        this.speed = speed;
        supplierType = type;
        addVoices(ttsID, ttsName, 1, voices);
        addVoices(shareReadID, shareReadName, 0, voices);
    }

    public void setListener(TTSWindowListener listener) {
        this.listener = listener;
    }

    /**
     * Selects the voice that matches the mode and the id or name, falling back to the first voice;
     * a voice past the fourth highlights the more chip at position 3.
     */
    public void setTTSCheckText(int mode, String id, String name) {
        currentMode = mode;
        int find = findVoiceIndex(mode, id, name);
        markSelectedVoice(find);
        highlightVoiceItem(Math.min(find, 3));
    }

    /**
     * Type 5 shows the end-of-chapter label and type 0 the timed-off label, the same codes the
     * timeout popup uses; other types leave the current text, such as a countdown, as it is.
     * timeOffText is assigned in build, so this must run after build.
     */
    public void setTTSTimeOffType(int type) {
        if (type == 5)
            timeOffText.setText(APP.getString(R.string.read_chapter_off));
        else if (type == 0)
            timeOffText.setText(APP.getString(R.string.timed_off));
    }

    @SuppressLint("SetTextI18n")
    public void setTTSTimeout(long timeout) {
        int s = (int) (timeout / 1000);
        if (timeout <= 0) {
            timeOffText.setText(APP.getString(R.string.timed_off));
        } else {
            int min = s / 60;
            int sec = s - min * 60;

            String minStr = min < 10 ? ("0" + min) : (min + "");
            String secStr = sec < 10 ? ("0" + sec) : (sec + "");
            timeOffText.setText(minStr + ":" + secStr);
        }
    }

    /**
     * Shared by the exit view and the timer label, which are told apart by identity; nothing
     * happens without a listener.
     */
    public View.OnClickListener controlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == exitView) {
                if (listener != null) {
                    listener.onExit();
                }
            } else if (v == timeOffText) {
                if (listener != null) {
                    listener.onTimeOffClick();
                }
            }
        }
    };

    @VersionCode(11400)
    public void updateSelectVoice(TTSVoice tts) {
        if (tts == null) {
            return;
        }
        currentMode = tts.mode;
        markSelectedVoice(tts.index);
        highlightVoiceItem(Math.min(tts.index, 3));
    }

    /**
     * Voice entry that can be sent in a Parcel to the selection page; index is its position in the
     * combined list, and mode is 1 or 0 as set by init.
     */
    public static final class TTSVoice implements Parcelable {
        public int index;
        public String id;
        public String name;
        public int mode;
        public boolean isCurSelect;
        public boolean needShowTip = false;

        public TTSVoice(int index, String id, String name, int mode) {
            this.index = index;
            this.id = id;
            this.name = name;
            this.mode = mode;
        }

        @Override
        public String toString() {
            return "TTSVoice{" +
                    "index=" + index +
                    ", id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", mode=" + mode +
                    ", isCurSelect=" + isCurSelect +
                    ", needShowTip=" + needShowTip +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.index);
            dest.writeString(this.id);
            dest.writeString(this.name);
            dest.writeInt(this.mode);
            dest.writeByte(this.isCurSelect ? (byte) 1 : (byte) 0);
            dest.writeByte(this.needShowTip ? (byte) 1 : (byte) 0);
        }

        /**
         * Reads the fields in the same order writeToParcel wrote them; any nonzero byte counts as
         * true.
         */
        public TTSVoice(Parcel in) {
            this.index = in.readInt();
            this.id = in.readString();
            this.name = in.readString();
            this.mode = in.readInt();
            this.isCurSelect = in.readByte() != 0;
            this.needShowTip = in.readByte() != 0;
        }

        public static final Parcelable.Creator<TTSVoice> CREATOR = new Parcelable.Creator<TTSVoice>() {
            @Override
            public TTSVoice createFromParcel(Parcel source) {
                return new TTSVoice(source);
            }

            @Override
            public TTSVoice[] newArray(int size) {
                return new TTSVoice[size];
            }
        };
    }
}
