/*
 * Hides the slider's second bookmark icon and both slogan views. BookMarkToggleTask posts it 100
 * ms after redrawing the page and reaches the slider through the task's listener.
 */
package reader.overlay;

import android.view.View;

//隐藏视图
public class HideViewsTask implements Runnable {
    public final BookMarkToggleTask task;

    public HideViewsTask(BookMarkToggleTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        BookMarkSlider slider = task.listener.slider;
        BookMarkSlider.getMarkIcon2(slider).setVisibility(View.INVISIBLE);
        BookMarkSlider.getSloganText(slider).setVisibility(View.INVISIBLE);
        BookMarkSlider.getSloganLayout(slider).setVisibility(View.INVISIBLE);
    }
}
