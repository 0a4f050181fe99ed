package camera;

import android.net.Uri;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.torbedor.iReader.app.URL;

/**
 * Sorts what the barcode scanner read: book barcodes (ISBN as EAN-13), QR codes, and which QR
 * links are checked by the server before opening.
 */
public class ReadTheme {

    public static boolean isIsbnFormat(BarcodeFormat format) {
        return format == BarcodeFormat.EAN_13;
    }

    public static boolean isQrFormat(BarcodeFormat format) {
        return format == BarcodeFormat.QR_CODE;
    }

    public static boolean isHttpUrl(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        String lower = content.trim().toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Links to the app's own server are resolved by the server's scan check; other links are
     * opened as they are.
     */
    public static boolean isCheckUrl(String content) {
        if (!isHttpUrl(content)) {
            return false;
        }
        String host = Uri.parse(content.trim()).getHost();
        String ownHost = Uri.parse(URL.URL_BASE_PHP).getHost();
        return host != null && ownHost != null
                && (host.equalsIgnoreCase(ownHost) || host.toLowerCase().endsWith("." + ownHost.toLowerCase()));
    }
}
