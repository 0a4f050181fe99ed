package util;

import android.app.Application;
import android.os.Build;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Information about the current process.
 */
public class ProcessUtil {
    public static String sProcessName;

    /**
     * The current process's name, e.g. "com.example:push"; null when it cannot be read.
     */
    public static String getProcessName() {
        if (sProcessName != null) {
            return sProcessName;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            sProcessName = Application.getProcessName();
            return sProcessName;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream("/proc/self/cmdline");
            byte[] buffer = new byte[256];
            int length = in.read(buffer);
            int end = 0;
            while (end < length && buffer[end] != 0) {
                end++;
            }
            if (end > 0) {
                sProcessName = new String(buffer, 0, end, "UTF-8").trim();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sProcessName;
    }
}
