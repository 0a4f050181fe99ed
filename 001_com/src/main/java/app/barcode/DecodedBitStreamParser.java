package app.barcode;

import com.google.zxing.FormatException;
import com.google.zxing.common.DecoderResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Turns corrected MaxiCode data bytes of a mode (2 to 5) into text, including the postal
 * fields of the structured carrier modes 2 and 3. The code set tables are zxing's; its parser is
 * package-private, so it is reached through reflection.
 */
public final class DecodedBitStreamParser {
    public static final String ZXING_PARSER = "com.google.zxing.maxicode.decoder.DecodedBitStreamParser";

    public static DecoderResult decode(byte[] bytes, int mode) throws FormatException {
        try {
            Method decode = Class.forName(ZXING_PARSER).getDeclaredMethod("decode", byte[].class, int.class);
            decode.setAccessible(true);
            return (DecoderResult) decode.invoke(null, bytes, mode);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof FormatException) {
                throw (FormatException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException("MaxiCode parser unavailable", e);
        }
    }
}
