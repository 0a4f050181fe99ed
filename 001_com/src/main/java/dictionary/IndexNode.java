/*
 * One index table entry of three integers, read by DictReader.searchIndex.
 */
package dictionary;

public final class IndexNode {
	public int key;
	public int child;
	public int offset;

	public IndexNode(DictReader reader) {
	}
}
