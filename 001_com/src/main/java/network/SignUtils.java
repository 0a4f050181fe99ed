package network;

import android.content.Context;

import com.torbedor.iReader.app.DeviceInfor;

import java.util.Map;
import java.util.TreeMap;

import okio.ByteString;

/**
 * Signs the log uploads.
 */
public class SignUtils {

    public static String getDeviceId(Context context) {
        return DeviceInfor.getDeviceId();
    }

    /**
     * The MD5 (lower-case hex) of "k1=v1&k2=v2..." over the params sorted by key, leaving out the
     * keys given in excludedKeys and entries with a null value.
     */
    public static String sign(Map<String, String> params, String... excludedKeys) {
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    sorted.put(entry.getKey(), entry.getValue());
                }
            }
        }
        if (excludedKeys != null) {
            for (String key : excludedKeys) {
                sorted.remove(key);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return ByteString.encodeUtf8(sb.toString()).md5().hex();
    }
}
