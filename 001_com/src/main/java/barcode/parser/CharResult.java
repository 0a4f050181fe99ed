package barcode.parser;

/**
 * One character read from the stream and the position after it. '$' stands for FNC1, which ends
 * a variable-length field.
 */
public final class CharResult {
    public static final char FNC1 = '$';

    public final int newPosition;
    public final char value;

    public CharResult(int newPosition, char value) {
        this.newPosition = newPosition;
        this.value = value;
    }

    public int getNewPosition() {
        return newPosition;
    }

    public char getValue() {
        return value;
    }

    public boolean isEndMarker() {
        return value == FNC1;
    }
}
