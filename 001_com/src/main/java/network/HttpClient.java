package network;

import java.io.IOException;
import java.util.Map;

import net.jalvovia.HttpUtils;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Posts a form and waits for the answer on the calling thread, so it must not run on the main
 * thread.
 */
public class HttpClient {

    public final int maxRetry;

    public Map<String, String> params;

    /**
     * @param maxRetry attempts made before an I/O failure is thrown, at least 1
     */
    public HttpClient(int maxRetry) {
        this.maxRetry = Math.max(maxRetry, 1);
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public HttpResponse execute(String url) throws IOException {
        return post(url);
    }

    /**
     * POSTs params (entries with a null key or value are left out) form-urlencoded to url.
     */
    public HttpResponse post(String url) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    form.add(entry.getKey(), entry.getValue());
                }
            }
        }
        Request request = new Request.Builder().url(url).post(form.build()).build();
        OkHttpClient client = HttpUtils.createClient();
        IOException lastError = null;
        for (int i = 0; i < maxRetry; i++) {
            Response response = null;
            try {
                response = client.newCall(request).execute();
                ResponseBody body = response.body();
                return new HttpResponse(response.code(), body == null ? null : body.string());
            } catch (IOException e) {
                lastError = e;
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        }
        throw lastError;
    }
}
