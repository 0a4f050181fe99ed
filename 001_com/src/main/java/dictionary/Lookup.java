/*
 * Maps numeric ids to dictionary files and looks words up in them through one DictReader, reusing
 * a single 20000-byte buffer and result object.
 */
package dictionary;

import java.util.Hashtable;
import java.util.Map;

public final class Lookup {
	public int maxDepth = 3;

	public byte[] buffer = new byte[20000];

	public Map words = new Hashtable();

	public LookupResult result = new LookupResult();

	public DictReader reader = new DictReader();

	public Lookup() {
		this.result.data = this.buffer;
	}

	public final int addWord(int id, String fileName) {
		this.words.put(Integer.valueOf(id), fileName);
		return 1;
	}

	/**
	 * Each call overwrites the previous result, and an unknown id gives length 0.
	 */
	public final LookupResult lookup(int id, String word) {
		String dictFile = (String) this.words.get(Integer.valueOf(id));
		this.result.length = this.reader.query(dictFile, word, this.buffer,
				20000, this.maxDepth);
		return this.result;
	}
}
