/*
 * Holds no state; its constructor takes the reader and ignores it.
 */
package dictionary;

public final class ReaderHelper {
	public ReaderHelper(DictReader reader) {
	}
}
