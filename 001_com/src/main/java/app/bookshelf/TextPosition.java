/*
 * Mutable holder of text with start, end, bold, italic, color and size.
 */
package app.bookshelf;

public class TextPosition
{
	public boolean isBold = false;
	public boolean isItalic = false;
	public int color;
	public int fontSize;
	public int start;
	public int end;
	public CharSequence text;
}
