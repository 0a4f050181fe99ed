package hg;

/**
 * A view that draws the night-mode mask and is told while the day/night switch animates, so it can
 * hold back child redraws and catch up when the animation ends.
 */
public interface NoteUtils {

    void onAnimating(boolean animating);
}
