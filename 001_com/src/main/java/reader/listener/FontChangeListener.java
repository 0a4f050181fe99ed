/*
 * Callback pair reporting either a new font file path or a new integer font size.
 */
package reader.listener;

public interface FontChangeListener {

    public void onChangeFont(String path);

    public void onChangeFontSize(int fontSize);
}
