package barcode.parser;

/**
 * Text decoded up to newPosition. A remainder is a digit read past the end of the text that
 * belongs to the next chunk.
 */
public final class DecodeResult {
    public static final int NO_REMAINDER = -1;

    public final int newPosition;
    public final String text;
    public final int remainder;

    public DecodeResult(int newPosition, String text) {
        this(newPosition, text, NO_REMAINDER);
    }

    public DecodeResult(int newPosition, String text, int remainder) {
        this.newPosition = newPosition;
        this.text = text;
        this.remainder = remainder;
    }

    public int getNewPosition() {
        return newPosition;
    }

    public String getText() {
        return text;
    }

    public int getRemainder() {
        return remainder;
    }

    public boolean hasRemainder() {
        return remainder != NO_REMAINDER;
    }
}
