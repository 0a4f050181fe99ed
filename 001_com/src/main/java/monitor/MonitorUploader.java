package monitor;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.app.URL;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import analysis.LogRequest;
import app.logger.BEventConstants;
import network.HttpResponse;
import network.SignUtils;

/**
 * Sends the monitor log files (MonitorConfig.getLogDir) to the log service with the given user
 * information; a sent file is deleted. Blocks, so it runs off the main thread.
 */
public class MonitorUploader {

    /**
     * Files larger than this are not sent.
     */
    public static final long MAX_FILE_SIZE = 1024 * 1024;

    public final String userInfo;

    private MonitorUploader(String userInfo) {
        this.userInfo = userInfo;
    }

    public static MonitorUploader create(String userInfo) {
        return new MonitorUploader(userInfo);
    }

    public void upload() {
        if (!MonitorConfig.enabled) {
            return;
        }
        File[] files = new File(MonitorConfig.getLogDir()).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.isFile() || file.length() == 0 || file.length() > MAX_FILE_SIZE) {
                continue;
            }
            try {
                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("data", read(file));
                params.put("file_name", file.getName());
                params.put("public_params", userInfo);
                params.put("topic", BEventConstants.TOPIC_LOG_HISTORY);
                params.put("sign_type", "MD5");
                params.put("sign", SignUtils.sign(params, "topic"));
                LogRequest request = new LogRequest(2);
                request.setParams(params);
                HttpResponse response = request.post(URL.URL_LOG_AGENT);
                if (response != null && response.statusCode == 200) {
                    file.delete();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static String read(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            int count;
            while (offset < data.length && (count = in.read(data, offset, data.length - offset)) > 0) {
                offset += count;
            }
            return new String(data, 0, offset, "UTF-8");
        } finally {
            in.close();
        }
    }
}
