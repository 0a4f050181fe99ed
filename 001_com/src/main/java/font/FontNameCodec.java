package font;

import com.torbedor.iReader.read.Font.FontException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads the name of a TrueType or OpenType font file (.ttf, .otf, or the first font of a .ttc)
 * from its 'name' table. A Chinese (zh-CN) name is preferred over an English one, and the full
 * name over the family name. After each read, isValid and getVersion describe the file read last.
 */
public class FontNameCodec {

    private static final int TAG_TTCF = 0x74746366; // "ttcf"
    private static final int TAG_NAME = 0x6E616D65; // "name"
    private static final int TAG_MAXP = 0x6D617870; // "maxp"

    private static final int NAME_ID_FAMILY = 1;
    private static final int NAME_ID_FULL = 4;
    private static final int LANGUAGE_ZH_CN = 0x0804;
    private static final int LANGUAGE_EN_US = 0x0409;

    private boolean valid;
    private long version;

    /**
     * The font's name, or null when the file is a font without a usable name.
     *
     * @throws FontException when the file cannot be read or is not a TrueType/OpenType font
     */
    public String readFontName(String path) throws FontException {
        valid = false;
        version = 0;
        if (path == null || !new File(path).isFile()) {
            throw new FontException("no font file: " + path);
        }
        RandomAccessFile file = null;
        try {
            file = new RandomAccessFile(path, "r");
            long offset = 0;
            if (file.readInt() == TAG_TTCF) {
                // A collection: skip version, read the count, then take the first font.
                file.readInt();
                if (file.readInt() <= 0) {
                    throw new FontException("empty font collection: " + path);
                }
                offset = file.readInt() & 0xFFFFFFFFL;
            }
            file.seek(offset + 4);
            int numTables = file.readUnsignedShort();
            long nameOffset = -1;
            long maxpOffset = -1;
            for (int i = 0; i < numTables; i++) {
                file.seek(offset + 12 + i * 16L);
                int tag = file.readInt();
                file.readInt(); // checksum
                long tableOffset = file.readInt() & 0xFFFFFFFFL;
                if (tag == TAG_NAME) {
                    nameOffset = tableOffset;
                } else if (tag == TAG_MAXP) {
                    maxpOffset = tableOffset;
                }
            }
            if (nameOffset < 0) {
                throw new FontException("no name table: " + path);
            }
            if (maxpOffset >= 0) {
                file.seek(maxpOffset + 4);
                version = file.readUnsignedShort();
            }
            String name = readName(file, nameOffset);
            valid = name != null;
            return name;
        } catch (IOException e) {
            throw new FontException("cannot read font: " + path, e);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Picks the best record of the name table: the lowest score wins.
     */
    private static String readName(RandomAccessFile file, long tableOffset) throws IOException {
        file.seek(tableOffset + 2);
        int count = file.readUnsignedShort();
        long stringsOffset = tableOffset + file.readUnsignedShort();
        String best = null;
        int bestScore = Integer.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            file.seek(tableOffset + 6 + i * 12L);
            int platformId = file.readUnsignedShort();
            int encodingId = file.readUnsignedShort();
            int languageId = file.readUnsignedShort();
            int nameId = file.readUnsignedShort();
            int length = file.readUnsignedShort();
            int offset = file.readUnsignedShort();
            if (nameId != NAME_ID_FULL && nameId != NAME_ID_FAMILY) {
                continue;
            }
            int score;
            if (platformId == 3 && languageId == LANGUAGE_ZH_CN) {
                score = 0;
            } else if (platformId == 3 && languageId == LANGUAGE_EN_US) {
                score = 2;
            } else if (platformId == 3 || platformId == 0) {
                score = 4;
            } else if (platformId == 1 && encodingId == 0) {
                score = 6;
            } else {
                continue;
            }
            if (nameId == NAME_ID_FAMILY) {
                score++;
            }
            if (score >= bestScore || length == 0) {
                continue;
            }
            byte[] data = new byte[length];
            file.seek(stringsOffset + offset);
            file.readFully(data);
            // Windows and Unicode names are UTF-16BE; Macintosh Roman names are single bytes.
            String name = platformId == 1 ? new String(data, "ISO-8859-1") : new String(data, "UTF-16BE");
            name = name.trim();
            if (name.length() > 0) {
                best = name;
                bestScore = score;
            }
        }
        return best;
    }

    /** Same as readFontName. */
    public String decodeFontName(String path) throws FontException {
        return readFontName(path);
    }

    /** Same as readFontName. */
    public String decodeName(String path) throws FontException {
        return readFontName(path);
    }

    /** Same as readFontName. */
    public String getFontName(String path) throws FontException {
        return readFontName(path);
    }

    /** Same as readFontName. */
    public String parseFontName(String path) throws FontException {
        return readFontName(path);
    }

    /** True when the file read last was a font with a name. */
    public boolean isValid() {
        return valid;
    }

    /**
     * How many glyphs the font read last holds (its 'maxp' count), 0 when unknown. A font that
     * covers only part of the Chinese characters has a lower count than a full one.
     */
    public long getVersion() {
        return version;
    }
}
