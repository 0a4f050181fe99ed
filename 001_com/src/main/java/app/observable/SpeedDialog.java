/*
 * Builds a speed picker whose seek bar snaps to evenly spaced stops, one for each entry of a
 * TTSSpeed list, and reports the chosen entry through OnSpeedSelectedListener when the user lets
 * go. createView must run first, because it stores the list and the step size that setSpeed and
 * notifySpeedSelected use.
 */
package app.observable;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.View.box.IreaderSeekBar;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Tts.bean.TTSSpeed;
import com.torbedor.iReader.read.Tts.ui.view.ScaleTextView;
import com.torbedor.iReader.ui.view.widget.ZySeekBar;

import java.util.List;

public class SpeedDialog {

    public interface OnSpeedSelectedListener {
        public void onSpeedSelected(TTSSpeed newSpeed);
    }

    public int mStep;
    public IreaderSeekBar mSeekBar;
    public List<TTSSpeed> mSpeeds;

    /**
     * Turns progress into an index by dividing by the step and rounding, clamped to the last
     * entry; for example, progress 50 with step 25 selects index 2.
     */
    private void notifySpeedSelected(List<TTSSpeed> speeds, int progress, OnSpeedSelectedListener listener) {
        if (listener != null && speeds != null) {
            float stepMax = progress * 1.0f / mStep;
            listener.onSpeedSelected(speeds.get(Math.min(speeds.size() - 1, Math.round(stepMax))));
        }
    }

    /**
     * Returns null for a null list and needs at least two speeds, since the step divides by size
     * minus one. Layer 2 of the progress drawable is tinted with a fixed grey.
     */
    public View createView(Context mContext, final List<TTSSpeed> speeds, final OnSpeedSelectedListener listener) {
        if (speeds == null) {
            return null;
        }
        mSpeeds = speeds;
        ViewGroup view = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.dialog_voice_speed, null);
        mSeekBar = (IreaderSeekBar) view.findViewById(R.id.seek_bar);
        mSeekBar.setThumb(mContext.getResources().getDrawable(R.drawable.icon_seek_bar_progress));
        mSeekBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.voice_play_control_seek_style));

        LayerDrawable laterDrawable = (LayerDrawable) mSeekBar.getProgressDrawable();
        Drawable secondDrawable = laterDrawable.getDrawable(2);
        PorterDuff.Mode mode = PorterDuff.Mode.SRC_ATOP;
        ColorFilter filterOut = new PorterDuffColorFilter(PluginRely.getColor(R.color.color_FFE0E0E0), mode);
        secondDrawable.setColorFilter(filterOut);
        mSeekBar.setScaleNum(speeds.size() - 1);
        // Integer division drops any remainder: a max of 100 with 5 speeds gives 25, while 4
        // speeds gives 33, so the last stop sits at 99.
        mStep = mSeekBar.getMax() / (speeds.size() - 1);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Snaps to the nearest stop: with step 25, progress 60 gives 2.4, which rounds to
                // 2, so the listener gets index 2 and the thumb moves to 50.
                notifySpeedSelected(speeds, mStep * Math.round((seekBar.getProgress() * 1.0f / mStep)), listener);
                seekBar.setProgress(mStep * Math.round((seekBar.getProgress() * 1.0f / mStep)));

            }
        });
        ((ScaleTextView) view.findViewById(R.id.view_scale)).setSpeeds(speeds);
        return view;
    }

    /**
     * Does nothing before createView. The position is index times step, and the index comes from
     * indexOf, so the equals method of TTSSpeed decides the match.
     */
    public void setSpeed(TTSSpeed speed) {
        ZySeekBar seekBar = mSeekBar;
        if (seekBar != null && mSpeeds != null) {
            seekBar.setProgress(mSpeeds.indexOf(speed) * mStep);
        }
    }
}
