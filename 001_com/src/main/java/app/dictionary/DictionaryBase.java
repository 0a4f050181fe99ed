package app.dictionary;

/**
 * A word dictionary laid out as files in one directory: a header, a comma-separated word list
 * with an index of 4-byte entry offsets, an optional secondary word list and index, and the
 * primary and secondary lookup indexes (2-byte codes, their characters and the entry names).
 * Subclasses read the files and fill the fields; the flags tell what has been read.
 */
public abstract class DictionaryBase {

    public final String directory;

    public String header;
    public String[] words;
    public int[] indexOffsets;
    public String[] secondaryWords;
    public int[] secondaryIndexOffsets;
    public Integer[] codes;
    public char[] indexChars;
    public String[] entryNames;

    public boolean initialized;
    public boolean secondaryAvailable;
    public boolean indexLoaded;

    /**
     * @param directory the dictionary's directory, ending with a separator
     */
    public DictionaryBase(String directory) {
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }

    public String getHeaderPath() {
        return directory + "header";
    }

    public String getWordListPath() {
        return directory + "words";
    }

    public String getIndexPath() {
        return directory + "index";
    }

    public String getSecondaryWordListPath() {
        return directory + "words2";
    }

    public String getSecondaryIndexPath() {
        return directory + "index2";
    }

    public String getPrimaryCodePath() {
        return directory + "code";
    }

    public String getPrimaryCharsPath() {
        return directory + "chars";
    }

    public String getPrimaryNamesPath() {
        return directory + "names";
    }

    public String getSecondaryCodePath() {
        return directory + "code2";
    }

    public String getSecondaryCharsPath() {
        return directory + "chars2";
    }

    public String getSecondaryNamesPath() {
        return directory + "names2";
    }

    /**
     * The header text, as bytes.ByteUtil.decode gives it.
     */
    public void setHeader(String header) {
        this.header = header;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public void setSecondaryAvailable(boolean secondaryAvailable) {
        this.secondaryAvailable = secondaryAvailable;
    }

    public void setIndexLoaded(boolean indexLoaded) {
        this.indexLoaded = indexLoaded;
    }

    /**
     * Reads the primary lookup index; 0 on success, a negative code otherwise.
     */
    public abstract int loadPrimaryIndex(int param);

    /**
     * Reads the secondary lookup index; 0 on success, a negative code otherwise.
     */
    public abstract int loadSecondaryIndex(int param);
}
