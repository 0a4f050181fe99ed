/*
 * Adapts TTS voices to a list widget, either from a plain list or, when a VoiceDiffGender is set
 * and available, from that object with two items per line. Callers supply data through setVoices
 * and mark the current voice with setSelectedVoice; the widget then calls getCount, getItem and
 * getView. getView draws the selected voice with its own background and theme font color. It makes
 * empty placeholder items transparent and marks each shown voice as pointed.
 */
package app.voice;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Tts.bean.TTSVoice;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.window.WindowTTSVoice;

import app.observable.TtsUtils;

import tts2.TtsPlayerPresenter;

import java.util.List;

/**
 * tts 音色列表Adapter
 */
public class TtsVoiceAdapter extends BaseAdapter {

    public TtsPlayerPresenter listener;
    public List<TTSVoice> voices;

    public String voiceType;

    public WindowTTSVoice.VoiceDiffGender diffGender;

    public TtsVoiceAdapter(TtsPlayerPresenter listener, String type) {
        this.listener = listener;
        this.voiceType = type;
    }

    public void setVoices(List<TTSVoice> voices, WindowTTSVoice.VoiceDiffGender diffGender) {
        this.voices = voices;
        this.diffGender = diffGender;
    }

    public void setSelectedVoice(String voiceId) {
        // When the gender grouping is available it tracks the selection itself. Otherwise each
        // listed voice is flagged selected only if its id equals voiceId. A null voiceId changes
        // nothing.
        if (diffGender != null && diffGender.isAvailable() && voiceId != null) {
            diffGender.updateSelected(voiceId);
        } else if (voices != null && voiceId != null) {
            for (int i = 0; i < voices.size(); i++) {
                TTSVoice voice = voices.get(i);
                if (voice != null) {
                    voice.setSelected(voiceId.equals(voice.getVoiceId()));
                }
            }
        }
    }

    @Override
    public int getCount() {
        if (diffGender != null && diffGender.isAvailable()) {
            // Two positions per line: 3 lines give 6 positions.
            return diffGender.getLines() * 2;
        }
        return voices != null ? voices.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        if (diffGender != null && diffGender.isAvailable()) {
            return diffGender.getItem(position);
        }
        // Needs setVoices to have supplied a list before the widget asks for items.
        return voices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View mView = convertView;
        if (mView == null) {
            mView = LayoutInflater.from(APP.getAppContext()).inflate(
                    R.layout.tts_voice_item, parent, false);
        }
        TTSVoice voice = (TTSVoice) getItem(position);
        // Empty voices keep their slot but are fully transparent and skip the binding below. Alpha
        // goes back to 1 for the others because rows are recycled.
        if (voice.isEmpty()) {
            mView.setAlpha(0f);
            return mView;
        } else {
            mView.setAlpha(1f);
        }
        TextView tvVoice = mView.findViewById(R.id.tv_voice);
        ImageView ivVoice = mView.findViewById(R.id.iv_voice);
        ImageView ivVoiceOnline = mView.findViewById(R.id.iv_voice_online);
        tvVoice.setText(voice.getVoiceName());
        // The online marker shows only for voices that are not local.
        if (!voice.isLocal()) {
            ivVoiceOnline.setVisibility(View.VISIBLE);
        } else {
            ivVoiceOnline.setVisibility(View.GONE);
        }

        // Both branches set the check icon, the background and the text color, so a recycled row
        // is restyled in full. Only the first two background arguments and the text color differ
        // between the branches.
        if (voice.isSelected()) {
            ivVoice.setVisibility(View.VISIBLE);
            Drawable bg = Util.getShapeRoundBg(Util.dipToPixel2(1),
                    mView.getResources().getColor(R.color.theme_color_font),
                    Util.dipToPixel2(4),
                    mView.getResources().getColor(R.color.color_fff5f5f5));
            mView.setBackground(bg);
            tvVoice.setTextColor(PluginRely.getAppContext().getResources()
                    .getColor(R.color.theme_color_font));
        } else {
            ivVoice.setVisibility(View.GONE);
            Drawable bg = Util.getShapeRoundBg(0, 0,
                    Util.dipToPixel2(4),
                    mView.getResources().getColor(R.color.color_fff5f5f5));
            mView.setBackground(bg);
            tvVoice.setTextColor(mView.getResources().getColor(R.color.color_222222));
        }

        // A voice is marked pointed once, only with a listener and for the online or offline voice
        // type. Under the online type, the first showing of the list's last voice also raises the
        // new-voice show count.
        if (listener != null && !voice.isPointed()) {
            if (voiceType.equals("在线语音") || voiceType.equals("离线语音")) {
                voice.setPointed(true);
                if (position == voices.size() - 1 && voiceType.equals("在线语音")) {
                    TtsUtils.increaseNewVoiceShowCount();
                }
            }
        }
        return mView;
    }
}
