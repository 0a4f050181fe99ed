package pinyin;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.util.ArrayList;

/**
 * Splits text into pinyin tokens (pinyin4j): each Chinese character becomes a PINYIN token, and
 * each run of other characters one LATIN token.
 */
public class PinyinHelper {
    public static final PinyinHelper INSTANCE = new PinyinHelper();

    public final HanyuPinyinOutputFormat format;

    public static class PinyinToken {
        public static final int LATIN = 1;
        public static final int PINYIN = 2;
        public static final int UNKNOWN = 3;

        /** LATIN, PINYIN or UNKNOWN. */
        public int type;
        /** The source text of the token. */
        public String text;
        /** The pinyin (lower case, no tone) of a PINYIN token; otherwise the text. */
        public String pinyin;

        public PinyinToken(int type, String text, String pinyin) {
            this.type = type;
            this.text = text;
            this.pinyin = pinyin;
        }
    }

    public static PinyinHelper getInstance() {
        return INSTANCE;
    }

    public PinyinHelper() {
        format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * The tokens of input in order; an empty list for null or empty input. A character pinyin4j
     * knows no reading for becomes an UNKNOWN token.
     */
    public ArrayList<PinyinToken> getPinyinTokens(String input) {
        ArrayList<PinyinToken> tokens = new ArrayList<PinyinToken>();
        if (input == null || input.length() == 0) {
            return tokens;
        }
        StringBuilder latin = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c < 0x80) {
                latin.append(c);
                continue;
            }
            if (latin.length() > 0) {
                tokens.add(new PinyinToken(PinyinToken.LATIN, latin.toString(), latin.toString()));
                latin.setLength(0);
            }
            String[] readings = null;
            try {
                readings = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String text = String.valueOf(c);
            if (readings != null && readings.length > 0) {
                tokens.add(new PinyinToken(PinyinToken.PINYIN, text, readings[0]));
            } else {
                tokens.add(new PinyinToken(PinyinToken.UNKNOWN, text, text));
            }
        }
        if (latin.length() > 0) {
            tokens.add(new PinyinToken(PinyinToken.LATIN, latin.toString(), latin.toString()));
        }
        return tokens;
    }
}
