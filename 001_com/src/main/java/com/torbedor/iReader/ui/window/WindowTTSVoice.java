/*
 * Builds a bottom-panel picker for text-to-speech voices. init turns parallel id/name arrays into
 * online and local TTSVoice lists, marks genders from bracketed id lists and groups the voices by
 * gender. setCheckedTTS chooses the selected id. build then fills a two-column grid through
 * TtsVoiceAdapter, so init and setCheckedTTS should come before build. A tap goes through
 * notifyVoiceChanged, which first asks the listener's onTTSChangeMode and calls onTTSChangeVoice
 * only if that returns true. changeMode and changeVoiceSuccess then re-mark the selection and
 * refresh the grid.
 */
package com.torbedor.iReader.ui.window;

import app.reader.ThemeColorHelper;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Tts.bean.TTSVoice;
import com.torbedor.iReader.tools.Util;

import tts2.TtsPlayerPresenter;

import app.voice.TtsVoiceAdapter;

import java.util.ArrayList;
import java.util.List;

public class WindowTTSVoice extends WindowBase {
    /**
     * Passed to the adapter as the list type it is built for.
     */
    public static final String VOICE_ONLINE = "在线语音";
    public static final String VOICE_OFFLINE = "离线语音";

    public TtsPlayerPresenter host;
    public GridView voiceGrid;
    public TtsVoiceAdapter voiceAdapter;
    public FrameLayout voiceContainer;
    public List<TTSVoice> onlineVoices;//在线音色,包括了部分离线音色
    public List<TTSVoice> localVoices;//仅离线音色
    /**
     * Set by init from groupByGender; when it holds no gendered voice, build hides the gender row.
     */
    public VoiceDiffGender diffGender;
    public boolean useSystemVoice;//本地TTS
    /**
     * Also rewritten on each tap whose mode change the listener accepts.
     */
    public int checkedMode;//0：本地，1：在线
    public String checkedVoiceId;
    public OnTTSVoiceChangedListener voiceChangedListener;

    public ImageView mIvBack;

    /**
     * The host supplies the context through its view and is handed to the adapter; the other
     * constructors leave host null.
     */
    public WindowTTSVoice(TtsPlayerPresenter host) {
        super(host.getView().getContext());
        this.host = host;
    }

    public WindowTTSVoice(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowTTSVoice(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void build(int which) {
        super.build(which);
        enableAnimation();
        View shadowView = new View(getContext());
        // The shadow is inserted at index 0, so it stays behind everything added later.
        shadowView.setBackgroundColor(0x80000000);
        shadowView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        addView(shadowView, 0);
        ViewGroup group = (ViewGroup) mInflater.inflate(R.layout.pop_read_tts_voice, null);
        voiceContainer =  group.findViewById(R.id.voice_container);
        mIvBack = group.findViewById(R.id.back);
        LinearLayout llGender = group.findViewById(R.id.ll_gender);
        if (diffGender == null || !diffGender.isAvailable()) {
            llGender.setVisibility(View.GONE);
        }
        // The grid is built with the application context from PluginRely rather than this window's
        // context.
        voiceGrid = new GridView(PluginRely.getAppContext());
        voiceGrid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        voiceGrid.setPadding(0, Util.dipToPixel2(10), 0, Util.dipToPixel2(20));
        voiceGrid.setClipToPadding(false);
        voiceGrid.setCacheColorHint(0);
        voiceGrid.setSelector(new ColorDrawable(0));
        voiceGrid.setVerticalScrollBarEnabled(false);
        voiceGrid.setVerticalScrollBarEnabled(false);
        voiceGrid.setHorizontalScrollBarEnabled(false);
        voiceGrid.setScrollingCacheEnabled(false);
        voiceGrid.setFadingEdgeLength(0);
        voiceGrid.setScrollbarFadingEnabled(false);
        voiceGrid.setNumColumns(2);
        voiceGrid.setHorizontalSpacing(Util.dipToPixel2(20));
        voiceGrid.setVerticalSpacing(Util.dipToPixel2(12));
        voiceGrid.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Receives onlineVoices, which, when no genders were marked, init has already extended
        // with the local voices.
        voiceAdapter = new TtsVoiceAdapter(host, VOICE_ONLINE);
        voiceAdapter.setVoices(onlineVoices, diffGender);
        voiceAdapter.setSelectedVoice(checkedVoiceId);
        voiceGrid.setAdapter(voiceAdapter);
        voiceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rapid repeat taps are ignored, as are empty placeholder items such as those
                // VoiceDiffGender.getItem returns for missing slots.
                if(Util.inQuickClick())return;
                TTSVoice voice = (TTSVoice) voiceAdapter.getItem(position);
                if (voice.isEmpty()) {
                    return;
                }
                notifyVoiceChanged(voice, voice.isLocal(), position);
            }
        });
        voiceContainer.addView(voiceGrid);
        addButtom(group);
        setButtomBackground(R.drawable.bg_tts_voice_dialog);
        View line = group.findViewById(R.id.line);
        // Divider colour is the theme_bg2 colour at 10% alpha.
        line.setBackgroundColor(ThemeColorHelper.getThemeColorWithAlpha("theme_bg2", 0.1f));
    }

    /**
     * 确保checkedMode 和 checkedId改变时能刷新UI,同时刷新所有语音列表
     */
    public void changeMode() {
        // 刷新
        voiceAdapter.setSelectedVoice(checkedVoiceId);
        // Redraws the grid with the stored checkedVoiceId; it needs build to have run first so
        // that voiceAdapter exists.
        voiceAdapter.notifyDataSetChanged();
    }

    /**
     * 确保改变checkedId时能刷新UI,同时刷新所有语音列表
     */
    public void changeVoiceSuccess(String checkedId) {
        // 刷新
        voiceAdapter.setSelectedVoice(checkedId);
        // Marks the given id only; checkedVoiceId itself is left unchanged.
        voiceAdapter.notifyDataSetChanged();
    }



    /**
     * Ids and names are paired by index, and the longer array's extra entries are dropped; for
     * example, 3 ids and 2 names give 2 voices. When either array of a pair is null, that list is
     * not rebuilt.
     */
    public void init(String[] localIds, String[] localNames, String[] onlineIds, String[] onlineNames,
                     boolean useSystemVoice, String maleVoices, String femaleVoices) {
        if (onlineIds != null && onlineNames != null) {
            onlineVoices = new ArrayList<>();
            int min = Math.min(onlineIds.length, onlineNames.length);
            for (int i = 0; i < min; i++) {
                TTSVoice voice = new TTSVoice(onlineIds[i], onlineNames[i]);
                voice.setLocal(false);
                markGender(voice, maleVoices, femaleVoices);
                onlineVoices.add(voice);
            }
        }

        if (localIds != null && localNames != null) {
            localVoices = new ArrayList<>();
            int min = Math.min(localIds.length, localNames.length);
            for (int i = 0; i < min; i++) {
                TTSVoice voice = new TTSVoice(localIds[i], localNames[i]);
                voice.setLocal(true);
                markGender(voice, maleVoices, femaleVoices);
                localVoices.add(voice);
            }
        }

        diffGender = groupByGender();
        // With no gendered voice, local voices are merged into onlineVoices. For local [A,B,C,D]
        // and online [X,Y] the result is [A,B,X,Y,C,D], while a single local [A] is appended to
        // give [X,Y,A].
        if (!diffGender.isAvailable() && localVoices != null) {
            if (onlineVoices == null) {
                onlineVoices = new ArrayList<>();
            }
            if(localVoices.size()>=2){
                onlineVoices.addAll(0, localVoices.subList(0, 2));
                int size = localVoices.size();
                onlineVoices.addAll(localVoices.subList(2, size));
            } else {
                onlineVoices.addAll(localVoices);
            }
        }

        this.useSystemVoice = useSystemVoice;
    }

    /**
     * 根据男声、女声列表中的 [voiceId] 标记性别，1：男声，2：女声
     */
    private void markGender(TTSVoice voice, String male, String female) {
        // A null list or id leaves the gender untouched. The brackets keep partial ids from
        // matching: "[1]" is not found in "[12]". The male list is checked first, so an id listed
        // in both lists counts as male.
        if (male == null || female == null || voice == null || voice.getVoiceId() == null) {
            return;
        }
        String voiceId = "[" + voice.getVoiceId() + "]";
        if (male.contains(voiceId)) {
            voice.setGender(1);
        } else if (female.contains(voiceId)) {
            voice.setGender(2);
        }
    }

    /**
     * Returns an empty grouping unless both lists exist. Voices are ordered as the first two
     * locals, then all online voices, then the remaining locals; for local [A,B,C] and online [X]
     * that is A,B,X,C. Each voice is then filed by gender 1 or 2, and any other value is skipped.
     */
    private VoiceDiffGender groupByGender() {
        final VoiceDiffGender diff = new VoiceDiffGender();
        if (onlineVoices == null || localVoices == null) {
            return diff;
        }
        List<TTSVoice> ttsVoices = new ArrayList<>();
        // 两个及以上，前两个插入在线的前面
        // 一个，直接加在在线语音前面
        if (localVoices.size() >= 2) {
            ttsVoices.addAll(localVoices.subList(0, 2));
            ttsVoices.addAll(onlineVoices);
            ttsVoices.addAll(localVoices.subList(2, localVoices.size()));
        } else {
            ttsVoices.addAll(localVoices);
            ttsVoices.addAll(onlineVoices);
        }
        for (TTSVoice voice : ttsVoices) {
            if (voice.getGender() == 1) {
                diff.addMale(voice);
            } else if (voice.getGender() == 2) {
                diff.addFemale(voice);
            }
        }
        return diff;
    }

    /**
     * Local voices ask for mode 0 and online voices for mode 1. If onTTSChangeMode returns false,
     * nothing else happens. If it returns true, checkedMode is updated and onTTSChangeVoice gets
     * the id, the name and the grid position. With no listener, checkedMode is left unchanged.
     */
    private void notifyVoiceChanged(TTSVoice voice, boolean local, int position) {
        if (voiceChangedListener != null) {
            String voiceId = voice.getVoiceId();
            String voiceName = voice.getVoiceName();
            boolean changeMode;
            if (local) {
                changeMode = true;
                if (voiceChangedListener != null) {
                    changeMode = voiceChangedListener.onTTSChangeMode(0, voiceId);
                }
            } else {
                changeMode = true;
                if (voiceChangedListener != null) {
                    changeMode = voiceChangedListener.onTTSChangeMode(1, voiceId);
                }
            }
            if (changeMode) {
                if (voiceChangedListener != null) {
                    voiceChangedListener.onTTSChangeVoice(checkedMode = local ? 0 : 1, voiceId,
                            voiceName,position);
                }
            }
        }
    }

    /**
     * Mode 1 selects the online id; 0 and any other value select the local id. The mode is stored
     * as given.
     */
    public void setCheckedTTS(int checkedMode, String checkedLocalTtsID, String checkedOnlineTtsID) {
        this.checkedMode = checkedMode;
        if (checkedMode == 1) {
            this.checkedVoiceId = checkedOnlineTtsID;
        } else if (checkedMode == 0) {
            this.checkedVoiceId = checkedLocalTtsID;
        } else {
            this.checkedVoiceId = checkedLocalTtsID;
        }
    }

    public void setOnTTSVoiceChangedListener(OnTTSVoiceChangedListener listener) {
        voiceChangedListener = listener;
    }

    /**
     * onTTSChangeMode is always called before onTTSChangeVoice and can veto it by returning false.
     */
    public interface OnTTSVoiceChangedListener {
        /**
         * @param mode 0:local,1:online
         * @param modeId modelID
         */
        void onTTSChangeVoice(int mode, String modeId, String modeName,int positions);

        /**
         * @param mode 0:local,1:online
         * @param modeId modelID
         */
        boolean onTTSChangeMode(int mode, String modeId);

    }

    /**
     * Holds voices in two gender lists that the grid reads as alternating columns.
     */
    public static class VoiceDiffGender {
        public List<TTSVoice> maleVoices = new ArrayList<>();
        public List<TTSVoice> femaleVoices = new ArrayList<>();

        /**
         * After reset, isAvailable returns false until voices are added again.
         */
        public void reset() {
            maleVoices.clear();
            femaleVoices.clear();
        }

        public void addMale(TTSVoice voice) {
            maleVoices.add(voice);
        }

        public void addFemale(TTSVoice voice) {
            femaleVoices.add(voice);
        }

        public boolean isAvailable() {
            return maleVoices.size() > 0 || femaleVoices.size() > 0;
        }

        /**
         * Number of grid rows, since each row pairs one male and one female voice; for example, 3
         * male and 1 female give 3 rows.
         */
        public int getLines() {
            return Math.max(maleVoices.size(), femaleVoices.size());
        }

        /**
         * Even positions read the male list and odd positions the female list, at index
         * position/2; for example, position 5 reads female index 2. An index past the list's end
         * returns a new voice marked empty.
         */
        public TTSVoice getItem(int position) {
            TTSVoice voice = new TTSVoice();
            voice.setEmpty(true);
            if (position % 2 == 0) {
                if (maleVoices.size() > 0 && (position / 2) < maleVoices.size()) {
                    voice = maleVoices.get(position / 2);
                }
            } else {
                if (femaleVoices.size() > 0 && (position / 2) < femaleVoices.size()) {
                    voice = femaleVoices.get(position / 2);
                }
            }

            return voice;
        }


        /**
         * Marks as selected exactly the voices whose id equals voiceId and clears all others;
         * voiceId must not be null because equals is called on it.
         */
        public void updateSelected(String voiceId) {
            for (TTSVoice voice : maleVoices) {
                voice.setSelected(voiceId.equals(voice.getVoiceId()));
            }
            for (TTSVoice voice : femaleVoices) {
                voice.setSelected(voiceId.equals(voice.getVoiceId()));
            }
        }
    }

}
