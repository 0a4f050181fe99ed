/*
 * Maps each decimal digit of a string through fixed digit tables and leaves every other character
 * unchanged. encode adds the prefix "__" and replaces digit d with inverseDigit(d)*3 % 10. decode
 * strips that prefix and replaces digit e with inverseDigit(forwardDigit(e)), which undoes encode.
 * For example, 1 encodes as 9*3 % 10 = 7, and 7 decodes through forwardDigit 9 and inverseDigit 1
 * back to 1. Apart from the prefix, the output has the same length as the input.
 */
package app.reader.util;

public class ChecksumCodec {
    public static final String DIGIT_PREFIX = "__";

    public static String decode(String input) {
        if (input == null) {
            return "";
        }
        // The prefix is removed only when it starts the string. Input without it is decoded as it
        // stands.
        if (input.startsWith(DIGIT_PREFIX)) {
            input = input.substring(input.indexOf(DIGIT_PREFIX) + DIGIT_PREFIX.length());
        }
        int i = 0;
        int len = input.length();
        StringBuilder sb = new StringBuilder(len);
        while (i < len) {
            char c = input.charAt(i);
            if (c >= '0' && c <= '9') {
                int digit = c - '0';
                // This is the same mapping as checkDigit. Example: 4 goes to forwardDigit 8 and
                // then inverseDigit 2, and encode turns 2 into 8*3 % 10 = 4.
                digit = inverseDigit(forwardDigit(digit));
                c = (char) (digit + '0');
            }
            sb.append(String.valueOf(c));
            i++;
        }
        return sb.toString();
    }

    public static String encode(String input) {
        if (input == null) return "";
        int i = 0;
        int len = input.length();
        StringBuilder sb = new StringBuilder(len);
        sb.append(DIGIT_PREFIX);
        while (i < len) {
            char c = input.charAt(i);
            if (c >= '0' && c <= '9') {
                int digit = c - '0';
                // 0 stays 0 because inverseDigit returns 0 for it. 5 also stays 5, since
                // inverseDigit(5) is 5 and 5*3 % 10 = 5.
                digit = inverseDigit(digit) * 3 % 10;
                sb.append(String.valueOf(digit));
            } else {
                sb.append(String.valueOf(c));
            }
            i++;
        }
        return sb.toString();
    }

    /**
     * Pairs d with 10 - d for 1 to 9. 0 and any value outside 1 to 9 fall through to 0.
     */
    public static int inverseDigit(int digit) {
        int inverseDigit = 0;
        switch (digit) {
            case 1:
                inverseDigit = 9;
                break;
            case 2:
                inverseDigit = 8;
                break;
            case 3:
                inverseDigit = 7;
                break;
            case 4:
                inverseDigit = 6;
                break;
            case 5:
                inverseDigit = 5;
                break;
            case 6:
                inverseDigit = 4;
                break;
            case 7:
                inverseDigit = 3;
                break;
            case 8:
                inverseDigit = 2;
                break;
            case 9:
                inverseDigit = 1;
                break;
        }
        return inverseDigit;
    }

    /**
     * Gives 7d % 10 for 1 to 9 (4 gives 28 % 10 = 8) and 0 otherwise. Multiplying by 7 undoes the
     * multiply-by-3 step in encode, because 21 % 10 = 1.
     */
    public static int forwardDigit(int digit) {
        int forwardDigit = 0;
        switch (digit) {
            case 1:
                forwardDigit = 7;
                break;
            case 2:
                forwardDigit = 4;
                break;
            case 3:
                forwardDigit = 1;
                break;
            case 4:
                forwardDigit = 8;
                break;
            case 5:
                forwardDigit = 5;
                break;
            case 6:
                forwardDigit = 2;
                break;
            case 7:
                forwardDigit = 9;
                break;
            case 8:
                forwardDigit = 6;
                break;
            case 9:
                forwardDigit = 3;
                break;
        }
        return forwardDigit;
    }

    /**
     * Equal to the per-digit step of decode.
     */
    public static int checkDigit(int n) {
        return inverseDigit(forwardDigit(n));
    }
}
