package idea;

import java.math.BigDecimal;

public class FloatFormatter {
	/**
	 * new BigDecimal(float) takes the exact binary value, which is then rounded to 7 decimals. For
	 * example, 0.1f is 0.100000001490116…, which becomes 0.1000000 and prints as "0.1".
	 */
	public static String format(float value) {
		BigDecimal bigDecimal = new BigDecimal(value);
		bigDecimal = bigDecimal.setScale(7, BigDecimal.ROUND_HALF_UP);
		return String.valueOf(bigDecimal.floatValue());
	}
}
