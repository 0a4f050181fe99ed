package presenter;

import android.os.Bundle;
import android.view.View;

import com.torbedor.iReader.read.Tts.TTSVoiceSelectFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.window.WindowReadTTS;

import java.util.ArrayList;

/**
 * Feeds the voice page the voices the reading window passed in ("tts_voices") and whether
 * listening runs, when only online voices may be chosen ("isOnlySupportOnline"). curVoice is the
 * voice marked as selected.
 */
public class TTSVoiceSelectPresenter extends FragmentPresenter<TTSVoiceSelectFragment> {

    public WindowReadTTS.TTSVoice curVoice;
    public boolean isReading;

    public TTSVoiceSelectPresenter(TTSVoiceSelectFragment fragment) {
        super(fragment);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle arguments = getView().getArguments();
        if (arguments == null) {
            return;
        }
        isReading = arguments.getBoolean("isOnlySupportOnline", false);
        ArrayList<WindowReadTTS.TTSVoice> voices = arguments.getParcelableArrayList("tts_voices");
        getView().setVoices(voices);
    }
}
