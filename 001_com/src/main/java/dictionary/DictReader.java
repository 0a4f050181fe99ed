/*
 * Looks up a word in a binary dictionary file. query reads the top table's length at byte 4, and
 * searchIndex walks a fixed number of index tables, one per character of the word, down to a
 * sorted run of word entries. searchWord then scans that run, and the matched entry's content is
 * copied into the caller's buffer. SearchState objects carry each search's second result back to
 * query, and integers in the file are 32-bit little-endian.
 */
package dictionary;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class DictReader {
	public static int maxPath = 260;

	public static int resultNone = -1;

	public static int errorInput = -3;

	public static int resultNotFound = -2;

	public static int errorCode = -1;

	public ReaderHelper helper = new ReaderHelper(this);

	/** Reads a little-endian 32-bit integer. */
	public static int readInt(RandomAccessFile rand) {
		try {
			byte[] b = new byte[4];
			rand.read(b);
			int num = 0;
			for (int i = 0; i < 4; i++) {
				// Byte i is shifted left by 8*i bits, so the bytes 0x10 0x01 0 0 give 272; bytes
				// that a short read leaves unfilled stay 0.
				num += ((b[i] & 0xFF) << (i << 3));
			}

			return num;
		} catch (IOException el) {
			el.printStackTrace();
		}

		return -1;
	}

	/**
	 * Entries are sorted, so the scan stops at the first word greater than the key. On a match,
	 * the first integer, which query uses as the content length, goes to ss, and the second, the
	 * content position, is returned.
	 */
	private int searchWord(RandomAccessFile rand, String key, int len,
			SearchState ss) {
		for (int i = 0; i < len; i++) {
			try {
				char ch1 = 'a';
				StringBuffer buffer = new StringBuffer();
				// each character takes two bytes; only the first one is kept
				while (ch1 != 0) {
					ch1 = (char) rand.readByte();
					rand.readByte();
					if (ch1 != 0) {
						buffer.append(ch1);
					}
				}
				String word = buffer.toString();
				int wordOffset = readInt(rand);
				int resultOffset = readInt(rand);

				if (key.equals(word)) {
					ss.foundOffset = wordOffset;
					return resultOffset;
				}
				if (word.compareTo(key) <= 0) {
					continue;
				}
				return resultNotFound;
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}

		return resultNotFound;
	}

	public static int readBytes(RandomAccessFile rand, byte[] buffer,
			int buffLen) {
		try {
			int len = rand.read(buffer, 0, buffLen);
			return len;
		} catch (IOException el) {
			el.printStackTrace();
		}
		return -1;
	}

	/**
	 * Takes the first of len three-integer nodes whose key is at least the current character, or 0
	 * once past the end of the word. At depth 1 it returns that node's offset and stores its child
	 * value, the entry count. Otherwise it seeks to the offset and recurses with child as the next
	 * table's length; -1 means every key was smaller.
	 */
	private int searchIndex(RandomAccessFile rand, char[] key, int len,
			int depth, int level, SearchState ss) {
		if (len <= 0) {
			return errorInput;
		}

		IndexNode[] indices = new IndexNode[len];
		int ret;
		char ch;
		if (key.length > level)
			ch = key[level];
		else {
			ch = '\000';
		}
		for (int i = 0; i < len; i++) {
			indices[i] = new IndexNode(this);
			indices[i].key = readInt(rand);
			indices[i].child = readInt(rand);
			indices[i].offset = readInt(rand);

			if (ch > indices[i].key)
				continue;
			if (depth == 1) {
				ret = indices[i].offset;
				ss.foundOffset = indices[i].child;
			} else {
				seek(rand, indices[i].offset);
				ret = searchIndex(rand, key, indices[i].child, depth - 1,
						level + 1, ss);
			}

			return ret;
		}

		return -1;
	}

	public static long seek(RandomAccessFile rand, int pos) {
		try {
			rand.seek(pos);
			return 1L;
		} catch (IOException el) {
			el.printStackTrace();
		}
		return 0L;
	}

	public final int query(String fileName, String word, byte[] buffer,
			int buffLen, int level) {
		try {
			SearchState ss = new SearchState(this, 0);
			if (word == null) {
				return 0;
			}
			if (!new File(fileName).exists()) {
				return 0;
			}
			RandomAccessFile rand = new RandomAccessFile(fileName, "r");
			seek(rand, 4);
			int len = readInt(rand);
			char[] key = word.toCharArray();
			int pos = searchIndex(rand, key, len, level, 0, ss);
			String deBug = "wordOffset:" + pos;
			if (pos < 0) {
				rand.close();
				return 0;
			}

			seek(rand, pos);
			SearchState dss = new SearchState(this, 0);
			// A miss leaves dss at zero, so the size check below returns 0 for it.
			pos = searchWord(rand, word, ss.foundOffset, dss);
			int contentSize = dss.foundOffset;
			if (contentSize <= 0) {
				rand.close();
				return 0;
			}

			// Content over 20000 bytes, or a null buffer, gives errorCode instead of data.
			if (contentSize <= 20000 && buffer != null) {
				seek(rand, pos);
				readBytes(rand, buffer, contentSize);
				rand.close();
				return contentSize;
			}

			rand.close();
			return errorCode;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}
}
