/*
 * Single callback that reports a new width and height as ints.
 */
package reader.listener;

public interface SizeChangeListener {
    public void onSizeChanged(int w, int h);
}
