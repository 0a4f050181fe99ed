package app.barcode;

import com.google.zxing.common.BitMatrix;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Reads the 144 codewords of a MaxiCode symbol from its 30 x 33 module matrix. The map from
 * module to codeword bit is the one zxing's MaxiCode decoder holds; zxing keeps that parser
 * package-private, so it is reached through reflection.
 */
public final class BitMatrixParser {
    public static final String ZXING_PARSER = "com.google.zxing.maxicode.decoder.BitMatrixParser";

    public final BitMatrix bitMatrix;

    public BitMatrixParser(BitMatrix bitMatrix) {
        this.bitMatrix = bitMatrix;
    }

    public byte[] readCodewords() {
        try {
            Class<?> parserClass = Class.forName(ZXING_PARSER);
            Constructor<?> constructor = parserClass.getDeclaredConstructor(BitMatrix.class);
            constructor.setAccessible(true);
            Object parser = constructor.newInstance(bitMatrix);
            Method read = parserClass.getDeclaredMethod("readCodewords");
            read.setAccessible(true);
            return (byte[]) read.invoke(parser);
        } catch (Exception e) {
            throw new IllegalStateException("MaxiCode parser unavailable", e);
        }
    }
}
