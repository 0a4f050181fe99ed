/*
 * A two-option picker inflated from a layout, with a TTS entry and a person entry. A click marks
 * that entry selected, shows its background and plays a short scale pop on it. When the pop ends,
 * the listener gets TYPE_TTS or TYPE_PERSON 200 ms later on the app's current handler. The
 * animating flag blocks further clicks from the start of the pop until it ends.
 */
package reader.overlay;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;

public class TtsSelectView extends LinearLayout implements View.OnClickListener
{

    public View ttsLayout;
    public View personLayout;
    /**
     * Callback for the chosen option; type is TYPE_TTS (1) or TYPE_PERSON (2).
     */
    public interface TtsSelectListener
    {
        int TYPE_TTS = 1;
        int TYPE_PERSON = 2;
        void onSelected(int type);
    }

    /**
     * True from the start of a pop until its end callback; onClick ignores clicks while it is set.
     */
    public boolean animating = false;
    public TtsSelectListener listener;
    public ImageView ttsBg;

    public ImageView ttsIcon;
    public TextView ttsText;

    public ImageView personBg;
    public ImageView personIcon;
    public TextView personText;

    /**
     * listener may be null; then clicks only update the views.
     */
    public TtsSelectView(Context context, TtsSelectListener listener)
    {
        super(context);
        initView(context);
        this.listener = listener;
    }

    private void initView(Context context)
    {
        inflate(context, R.layout.dialog_read_tts_select, this);

        ttsLayout = findViewById(R.id.read_by_tts_layout);
        personLayout = findViewById(R.id.read_by_person_layout);
        ttsIcon = (ImageView) findViewById(R.id.read_by_tts_image);
        ttsText = (TextView) findViewById(R.id.read_by_tts_text);
        personIcon = (ImageView) findViewById(R.id.read_by_person_image);
        personText = (TextView) findViewById(R.id.read_by_person_text);
        ttsBg = (ImageView) findViewById(R.id.read_by_tts_bg);
        personBg = (ImageView) findViewById(R.id.read_by_person_bg);

        // Both backgrounds start hidden and appear only for the entry clicked.
        ttsBg.setVisibility(INVISIBLE);
        personBg.setVisibility(INVISIBLE);

        ttsLayout.setOnClickListener(this);
        personLayout.setOnClickListener(this);
    }

    private void selectTts()
    {
        ttsIcon.setSelected(true);
        ttsText.setSelected(true);

        personIcon.setSelected(false);
        personText.setSelected(false);
    }

    private void selectPerson()
    {
        ttsIcon.setSelected(false);
        ttsText.setSelected(false);

        personIcon.setSelected(true);
        personText.setSelected(true);
    }

    private void playSwitchAnim(final int type)
    {
        AnimationSet set = new AnimationSet(true);

        // fillAfter keeps the background at its final scale after the pop.
        set.setFillAfter(true);
        set.setDuration(150);

        // Grows from 0.7 to 1.1 about the view's center over the first 100 ms.
        ScaleAnimation scaleUp = new ScaleAnimation(0.7f, 1.1f, 0.7f, 1.1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleUp.setDuration(100);

        scaleUp.setInterpolator(new OvershootInterpolator());
        set.addAnimation(scaleUp);

        // Settles from 1.1 to 1.0, starting after the grow step through its 100 ms offset.
        ScaleAnimation scaleDown = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleDown.setDuration(50);
        scaleDown.setStartOffset(100);
        scaleDown.setInterpolator(new AccelerateInterpolator());

        scaleDown.setFillAfter(true);
        set.addAnimation(scaleDown);

        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Cleared before the 200 ms delay, so a click within that delay can start a second
                // pop and a second callback.
                animating = false;
                if (listener != null) {
                    APP.getCurrHandler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onSelected(type);
                        }
                    }, 200);

                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        (type == TtsSelectListener.TYPE_TTS ? ttsBg : personBg).startAnimation(set);

        // Set once startAnimation has returned; the set's end callback clears it.
        animating = true;
    }

    /**
     * Clears only the selected states; background visibility and the animating flag stay as they
     * are.
     */
    public void resetSelection()
    {
        ttsIcon.setSelected(false);
        ttsText.setSelected(false);
        personIcon.setSelected(false);
        personText.setSelected(false);
    }

    @Override
    public void onClick(View v)
    {
        if (animating)
        {
            return;
        }
        // The pop starts before the selection and background visibility change, all within the
        // same click.
        if (v == ttsLayout)
        {
            playSwitchAnim(TtsSelectListener.TYPE_TTS);

            selectTts();
            personBg.setVisibility(INVISIBLE);
            ttsBg.setVisibility(VISIBLE);
        }
        else if (v == personLayout)
        {
            playSwitchAnim(TtsSelectListener.TYPE_PERSON);

            selectPerson();
            personBg.setVisibility(VISIBLE);
            ttsBg.setVisibility(INVISIBLE);
        }
    }
}
