/*
 * Shows one row per text-to-speech voice and lets the user pick one. setVoices rebuilds the rows
 * and records the flagged current voice in the presenter. A row click checks reading state and
 * network, broadcasts the chosen voice, then uses each voice's index to move the highlight from
 * the old row to the new one. Colours follow the reader's night-mode setting, which is read again
 * whenever a row or colour is built.
 */
package com.torbedor.iReader.read.Tts;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.window.WindowReadTTS;

import java.util.List;

import presenter.TTSVoiceSelectPresenter;

public class TTSVoiceSelectFragment extends BaseFragment<TTSVoiceSelectPresenter> {
    public LinearLayout voiceContainer;
    public ViewGroup rootView;

    public TTSVoiceSelectFragment() {
        // The presenter is attached in the constructor, so mPresenter exists before any view
        // callback or click.
        setPresenter(new TTSVoiceSelectPresenter(this));
    }

    private void initView() {
        // Must run after rootView is inflated; onCreateView ensures that order.
        voiceContainer = (LinearLayout) rootView.findViewById(R.id.layer_voice);
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.tts_read_voice_setting);
    }

    private boolean isNightMode() {
        return ConfigMgr.getInstance().getReadConfig().isNightMode();
    }

    public void setVoices(List<WindowReadTTS.TTSVoice> voices) {
        // The container is cleared first so that repeated calls do not stack rows. A null or empty
        // list leaves it empty and keeps the previous curVoice.
        voiceContainer.removeAllViews();
        if (voices == null || voices.size() == 0) {
            return;
        }
        for (WindowReadTTS.TTSVoice voice : voices) {
            // Rows are added in list order, so a row's child position equals its list position.
            // updateVoiceItem looks rows up by voice.index, which must match that position.
            View voiceView = createVoiceItemView(voice);
            voiceContainer.addView(voiceView);
            // If several voices are flagged as current, the last one wins.
            if (voice.isCurSelect) {
                mPresenter.curVoice = voice;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated tree is kept across calls, so a recreated view reuses the same rows. The
        // cast requires the layout's root to be a LinearLayout.
        if (rootView == null) {
            rootView = (LinearLayout) inflater.inflate(R.layout.fragment_tts_voice, container, false);
            initView();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);
        final boolean isNightMode = isNightMode();
        // Only night mode changes anything here; day mode keeps the layout's own colours.
        if(isNightMode){
            mToolbar.applyNightMode();
            rootView.setBackgroundColor(PluginRely.getColor(R.color.common_bg_night));
        }
    }

    /**
     * Builds a vertical item: an optional tip header, then a row holding the voice name on the
     * left and a check icon on the right. updateVoiceItem later finds the name and icon by their
     * IDs.
     */
    private View createVoiceItemView(WindowReadTTS.TTSVoice voiceInfo) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);

        int padding = PluginRely.getDimen(R.dimen.dp_16);
        if (voiceInfo.needShowTip) {
            int verticalPadding = PluginRely.getDimen(R.dimen.dp_10);
            TextView textTip = new TextView(getActivity());
            if (isNightMode()) {
                textTip.setTextColor(PluginRely.getColor(R.color.common_text_hint_night));
                textTip.setBackgroundColor(PluginRely.getColor(R.color.nightReadHighLightBg));
            } else {
                textTip.setTextColor(PluginRely.getColor(R.color.common_text_hint));
                textTip.setBackgroundColor(PluginRely.getColor(R.color.common_region_bg));
            }
            textTip.setTextSize(TypedValue.COMPLEX_UNIT_PX, PluginRely.getDimen(R.dimen.sp_12));
            textTip.setPadding(padding, verticalPadding, padding, verticalPadding);
            // mode 0: 本地语音, 1: 在线语音
            textTip.setText(voiceInfo.mode == 0 ? R.string.tts_read_voice_local_tip : R.string.tts_read_voice_online_tip);
            layout.addView(textTip, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        RelativeLayout relativeLayout = new RelativeLayout(getContext());

        TextView textView = new TextView(getActivity());
        // Fixed IDs let updateVoiceItem find this view inside the item later.
        textView.setId(R.id.id_tts_voice_name);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, PluginRely.getDimen(R.dimen.sp_14));
        textView.setTextColor(getVoiceNameColor(voiceInfo.isCurSelect));
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setIncludeFontPadding(false);
        textView.setText(voiceInfo.name);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        relativeLayout.addView(textView, layoutParams);

        ImageView imageView = new ImageView(getActivity());
        imageView.setId(R.id.id_tts_voice_select);
        // The check icon is visible only on the current voice's row.
        imageView.setVisibility(voiceInfo.isCurSelect ? View.VISIBLE : View.GONE);
        if (isNightMode()) {
            imageView.setColorFilter(PluginRely.getColor(R.color.common_accent_night));
        }
        int dimen = PluginRely.getDimen(R.dimen.dp_24);
        RelativeLayout.LayoutParams selectIconParams = new RelativeLayout.LayoutParams(dimen, dimen);
        selectIconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        selectIconParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        selectIconParams.rightMargin = padding;
        imageView.setImageResource(R.drawable.icon_selected);
        relativeLayout.addView(imageView, selectIconParams);
        layout.addView(relativeLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: while reading, a mode 0 voice is always refused, and a mode 1 voice is
                // refused when the network is invalid. When not reading, only a mode 1 voice with
                // an invalid network is refused. Any other case goes on to broadcast.
                if (mPresenter.isReading) {
                    if (voiceInfo.mode == 0) {
                        PluginRely.showToast(R.string.tts_read_voice_change_only_online_support);
                        return;
                    } else if (voiceInfo.mode == 1 && PluginRely.isNetInvalid()) {
                        PluginRely.showToast(R.string.tts_read_voice_read_net_invalid);
                        return;
                    }
                }
                if (PluginRely.isNetInvalid() && voiceInfo.mode == 1) {
                    PluginRely.showToast(R.string.tts_read_voice_change_fail_net);
                    return;
                }
                // Listeners receive the chosen voice under the "tts_voice" extra.
                Intent intent = new Intent("ACTION_TTS_CHANGE_VOICE");
                intent.putExtra("tts_voice", voiceInfo);
                ActionManager.sendBroadcast(intent);

                // The highlight moves right after the broadcast, without waiting for any reply
                // from the reader.
                setSelectedVoice(voiceInfo);
            }
        });
        return layout;
    }

    /**
     * Selected rows use the accent colour and the others use the secondary text colour, each in
     * its night or day version.
     */
    private int getVoiceNameColor(boolean selected) {
        int selectedColor;
        if (isNightMode()) {
            selectedColor = selected ? PluginRely.getColor(R.color.common_accent_night) : PluginRely.getColor(R.color.common_text_secondary_night);
        } else {
            selectedColor = selected ? PluginRely.getColor(R.color.common_accent) : PluginRely.getColor(R.color.common_text_secondary);
        }
        return selectedColor;
    }

    private void setSelectedVoice(WindowReadTTS.TTSVoice voice) {
        if (voice == null) {
            return;
        }
        // Relies on curVoice having been set, which setVoices does when a voice is flagged as
        // current. The old row is cleared before the new row is marked, so selecting the same
        // voice again leaves it marked.
        updateVoiceItem(mPresenter.curVoice.index, false);
        mPresenter.curVoice = voice;
        updateVoiceItem(mPresenter.curVoice.index, true);
    }

    private void updateVoiceItem(int index, boolean selected) {
        // An index past the last row is ignored, so the click does nothing to the display.
        if (index >= voiceContainer.getChildCount()) {
            return;
        }
        // Each child is the item LinearLayout from createVoiceItemView. findViewById searches
        // inside it for the name and check icon.
        ViewGroup child = (ViewGroup) voiceContainer.getChildAt(index);
        TextView textView = (TextView) child.findViewById(R.id.id_tts_voice_name);
        ImageView imageView = (ImageView) child.findViewById(R.id.id_tts_voice_select);

        textView.setTextColor(getVoiceNameColor(selected));
        imageView.setVisibility(selected ? View.VISIBLE : View.GONE);
    }
}
