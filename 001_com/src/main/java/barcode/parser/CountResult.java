package barcode.parser;

/**
 * A numeric block: two digits and the position after them. The value 10 stands for FNC1 in place
 * of a digit.
 */
public final class CountResult {
    public static final int FNC1 = 10;

    public final int newPosition;
    public final int firstDigit;
    public final int secondDigit;

    public CountResult(int newPosition, int firstDigit, int secondDigit) {
        this.newPosition = newPosition;
        this.firstDigit = firstDigit;
        this.secondDigit = secondDigit;
    }

    public int getNewPosition() {
        return newPosition;
    }

    public int getFirstDigit() {
        return firstDigit;
    }

    public int getSecondDigit() {
        return secondDigit;
    }

    public boolean isFirstDigitEnd() {
        return firstDigit == FNC1;
    }

    public boolean isSecondDigitEnd() {
        return secondDigit == FNC1;
    }
}
