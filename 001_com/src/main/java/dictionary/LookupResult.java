/*
 * Lookup output: the shared content buffer and the length that query returned.
 */
package dictionary;

public final class LookupResult {
	public int length;

	public byte[] data;
}
