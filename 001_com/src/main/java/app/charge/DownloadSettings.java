/*
 * Holds one mutable static flag that starts false and is shared process-wide.
 */
package app.charge;

public class DownloadSettings {
	public static boolean enabled = false;
}
