package params;

import android.net.Uri;

import com.torbedor.iReader.app.Device;

import java.util.Map;

/**
 * Adds the parameters every request carries to a form.
 */
public class ParamsHelper {

    /**
     * Adds the device parameters (the query Device.getUrl() gives urls) that params does not have
     * yet, decoded, since the form encodes them again.
     */
    public static void appendCommonParams(Map<String, String> params) {
        if (params == null) {
            return;
        }
        String query = Device.getUrl();
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = Uri.decode(pair.substring(0, eq));
            if (!params.containsKey(key)) {
                params.put(key, Uri.decode(pair.substring(eq + 1)));
            }
        }
    }
}
