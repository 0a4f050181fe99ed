package scroll;

import android.widget.AbsListView;

import imageloader.NoteUtils;

/**
 * Pauses the image loader while the list scrolls (pauseOnScroll) or flings (pauseOnFling), and
 * resumes it when the list comes to rest. Scroll events are passed on to customListener.
 */
public class PauseOnScrollListener implements AbsListView.OnScrollListener {

    private final NoteUtils imageLoader;
    private final boolean pauseOnScroll;
    private final boolean pauseOnFling;
    private final AbsListView.OnScrollListener customListener;

    public PauseOnScrollListener(NoteUtils imageLoader, boolean pauseOnScroll, boolean pauseOnFling,
                                 AbsListView.OnScrollListener customListener) {
        this.imageLoader = imageLoader;
        this.pauseOnScroll = pauseOnScroll;
        this.pauseOnFling = pauseOnFling;
        this.customListener = customListener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case SCROLL_STATE_IDLE:
                imageLoader.resume();
                break;
            case SCROLL_STATE_TOUCH_SCROLL:
                if (pauseOnScroll) {
                    imageLoader.pause();
                }
                break;
            case SCROLL_STATE_FLING:
                if (pauseOnFling) {
                    imageLoader.pause();
                }
                break;
        }
        if (customListener != null) {
            customListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (customListener != null) {
            customListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
