package barcode.parser;

import com.google.zxing.NotFoundException;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the digits and characters of a GS1 data stream into readable element strings: each
 * application identifier (AI) is put in brackets before its data, e.g. "0112345678901231" gives
 * "(01)12345678901231". Lengths follow the GS1 General Specifications: a positive length is fixed,
 * a negative one is the maximum of a variable-length field (which ends where the chunk ends).
 */
public final class TextConverter {

    /** AIs of two digits. */
    public static final Map<String, Integer> TWO_DIGIT = new HashMap<>();
    /** AIs of three digits. */
    public static final Map<String, Integer> THREE_DIGIT = new HashMap<>();
    /** AIs of four digits whose last digit is a decimal-point position, keyed by the first three. */
    public static final Map<String, Integer> THREE_DIGIT_PLUS_DIGIT = new HashMap<>();
    /** AIs of four digits. */
    public static final Map<String, Integer> FOUR_DIGIT = new HashMap<>();

    static {
        put(TWO_DIGIT, 18, "00");
        put(TWO_DIGIT, 14, "01", "02");
        put(TWO_DIGIT, -20, "10", "21");
        put(TWO_DIGIT, 6, "11", "12", "13", "15", "16", "17");
        put(TWO_DIGIT, 2, "20");
        put(TWO_DIGIT, -29, "22");
        put(TWO_DIGIT, -8, "30", "37");
        put(TWO_DIGIT, -30, "90", "91", "92", "93", "94", "95", "96", "97", "98", "99");

        put(THREE_DIGIT, -30, "240", "241", "250", "251", "400", "401", "403");
        put(THREE_DIGIT, -6, "242");
        put(THREE_DIGIT, -17, "253");
        put(THREE_DIGIT, -20, "254", "420");
        put(THREE_DIGIT, 17, "402");
        put(THREE_DIGIT, 13, "410", "411", "412", "413", "414", "415");
        put(THREE_DIGIT, -15, "421");
        put(THREE_DIGIT, 3, "422", "424", "425", "426");
        put(THREE_DIGIT, -15, "423");

        put(THREE_DIGIT_PLUS_DIGIT, 6, "310", "311", "312", "313", "314", "315", "316",
                "320", "321", "322", "323", "324", "325", "326", "327", "328", "329",
                "330", "331", "332", "333", "334", "335", "336", "337",
                "340", "341", "342", "343", "344", "345", "346", "347", "348", "349",
                "350", "351", "352", "353", "354", "355", "356", "357",
                "360", "361", "362", "363", "364", "365", "366", "367", "368", "369");
        put(THREE_DIGIT_PLUS_DIGIT, -15, "390", "392");
        put(THREE_DIGIT_PLUS_DIGIT, -18, "391", "393");
        put(THREE_DIGIT_PLUS_DIGIT, -30, "703");

        put(FOUR_DIGIT, 13, "7001");
        put(FOUR_DIGIT, -30, "7002", "8003", "8004", "8007");
        put(FOUR_DIGIT, 10, "7003", "8101");
        put(FOUR_DIGIT, 14, "8001");
        put(FOUR_DIGIT, -20, "8002");
        put(FOUR_DIGIT, 6, "8005", "8100");
        put(FOUR_DIGIT, 18, "8006", "8018");
        put(FOUR_DIGIT, -12, "8008");
        put(FOUR_DIGIT, -25, "8020");
        put(FOUR_DIGIT, 2, "8102");
        put(FOUR_DIGIT, -70, "8110", "8200");
    }

    private static void put(Map<String, Integer> table, int length, String... ais) {
        for (String ai : ais) {
            table.put(ai, length);
        }
    }

    /**
     * Null for empty input. Throws NotFoundException when the data does not start with a known
     * AI or is too short for one.
     */
    public static String parseFields(String raw) throws NotFoundException {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        if (raw.length() < 2) {
            throw NotFoundException.getNotFoundInstance();
        }
        Integer length = TWO_DIGIT.get(raw.substring(0, 2));
        if (length != null) {
            return element(raw, 2, length);
        }
        if (raw.length() < 3) {
            throw NotFoundException.getNotFoundInstance();
        }
        length = THREE_DIGIT.get(raw.substring(0, 3));
        if (length != null) {
            return element(raw, 3, length);
        }
        if (raw.length() < 4) {
            throw NotFoundException.getNotFoundInstance();
        }
        length = THREE_DIGIT_PLUS_DIGIT.get(raw.substring(0, 3));
        if (length == null) {
            length = FOUR_DIGIT.get(raw.substring(0, 4));
        }
        if (length != null) {
            return element(raw, 4, length);
        }
        throw NotFoundException.getNotFoundInstance();
    }

    /**
     * "(AI)data" for the AI of aiLength digits, followed by the fields of whatever remains.
     */
    private static String element(String raw, int aiLength, int length) throws NotFoundException {
        if (raw.length() < aiLength) {
            throw NotFoundException.getNotFoundInstance();
        }
        int end;
        if (length > 0) {
            if (raw.length() < aiLength + length) {
                throw NotFoundException.getNotFoundInstance();
            }
            end = aiLength + length;
        } else {
            end = Math.min(raw.length(), aiLength - length);
        }
        String ai = raw.substring(0, aiLength);
        String field = "(" + ai + ")" + raw.substring(aiLength, end);
        String rest = parseFields(raw.substring(end));
        return rest == null ? field : field + rest;
    }
}
