package app.logger;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.threadpool.ThreadPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;

import analysis.LogRequest;
import network.HttpResponse;
import network.SignUtils;
import privacy.PrivacyDialogHelper;

/**
 * Looks after the log files of a LogConfig: on creation (from a pool thread) it drops the files
 * older than keepDays or beyond maxFileCount, then sends the rest to the configured address and
 * deletes what was sent.
 */
public class LogAgent {

    public static LogAgent instance;

    public final LogConfig config;

    public LogAgent(LogConfig config) {
        this.config = config;
        instance = this;
        ThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                cleanAndUpload();
            }
        });
    }

    private void cleanAndUpload() {
        File[] files = new File(config.logDir).listFiles();
        if (files == null) {
            return;
        }
        // Newest first, so the files beyond maxFileCount are the oldest.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        long oldest = System.currentTimeMillis() - config.keepDays * 24L * 3600 * 1000;
        int kept = 0;
        for (File file : files) {
            if (!file.isFile()) {
                continue;
            }
            if (file.lastModified() < oldest || kept >= config.maxFileCount) {
                file.delete();
                continue;
            }
            kept++;
            if (file.length() > 0 && file.length() <= config.maxFileSize && upload(file)) {
                file.delete();
            }
        }
    }

    private boolean upload(File file) {
        if (!PrivacyDialogHelper.isAgreed()) {
            return false;
        }
        try {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("data", read(file));
            params.put("public_params", config.getPublicParams());
            params.put("topic", config.name);
            params.put("sign_type", "MD5");
            params.put("sign", SignUtils.sign(params, "topic"));
            LogRequest request = new LogRequest(2);
            request.setParams(params);
            HttpResponse response = request.post(config.url);
            return response != null && response.statusCode == 200;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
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
