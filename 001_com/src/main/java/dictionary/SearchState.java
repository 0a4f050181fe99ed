/*
 * Carries one integer found during a search back to the caller.
 */
package dictionary;

public final class SearchState {
	public int foundOffset = 0;

	public SearchState(DictReader reader, int value) {
		foundOffset = 0;
	}
}
