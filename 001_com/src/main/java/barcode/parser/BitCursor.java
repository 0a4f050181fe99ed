package barcode.parser;

/**
 * Where BitStreamDecoder stands in the bit stream and which encodation it is reading: numeric
 * (the start mode), alphanumeric or ISO/IEC 646.
 */
public final class BitCursor {
    public static final int MODE_NUMERIC = 0;
    public static final int MODE_ALPHA = 1;
    public static final int MODE_ISO = 2;

    public int position;
    public int mode = MODE_NUMERIC;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void advance(int bits) {
        position += bits;
    }

    public boolean isAlphaMode() {
        return mode == MODE_ALPHA;
    }

    public boolean isIsoMode() {
        return mode == MODE_ISO;
    }

    public void setNumericMode() {
        mode = MODE_NUMERIC;
    }

    public void setAlphaMode() {
        mode = MODE_ALPHA;
    }

    public void setIsoMode() {
        mode = MODE_ISO;
    }
}
