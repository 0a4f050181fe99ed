/*
 * Callback reporting a new width and height as two ints.
 */
package app.callback;

public interface SizeListener {

    void onSizeChanged(int w,int h);

}
