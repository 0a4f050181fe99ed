/*
 * Callback reporting a changed position, with constants FIRST and SECOND.
 */
package reader.popup;

public interface IndexListener {
    public static final int FIRST = 1;
    public static final int SECOND = 2;

    void onIndexChanged(int position);
}
