package net.jalvovia;

import java.util.Map;

import okhttp3.HttpUrl;

/**
 * A form request whose events go to an HttpEventListener2. An error status from the server is
 * told first as event 11 with an ErrStatusData (status and error body), then as the usual event 0.
 */
public class HttpRequest3 extends ChannelHttpRequest {

    public HttpRequest3(HttpEventListener2 channel) {
        super(channel);
    }

    @Override
    public void initChannel(final HttpEventListener2 channel) {
        super.initChannel(channel == null ? null : new HttpEventListener2() {
            @Override
            public void onHttpEvent(int event, Object data) {
                if (event == 0 && statusCode >= 400 && String.valueOf(data).startsWith("status error:")) {
                    ErrStatusData status = new ErrStatusData();
                    status.code = statusCode;
                    status.msg = info.errorBody != null ? info.errorBody : String.valueOf(data);
                    channel.onHttpEvent(11, status);
                }
                channel.onHttpEvent(event, data);
            }
        });
    }

    public void post(String url, Map<String, String> params) {
        postForm(url, params);
    }

    public void post(String url, Map<String, String> headers, Map<String, String> params) {
        addHeaders(headers);
        postForm(url, params);
    }

    public void postParams(String url, Map<String, String> params) {
        postForm(url, params);
    }

    public void sendRequest(String url, Map<String, String> params) {
        postForm(url, params);
    }

    /**
     * GET with params added to the query, URL-encoded.
     */
    public void get(String url, Map<String, String> params) {
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl != null && params != null) {
            HttpUrl.Builder builder = httpUrl.newBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    builder.addQueryParameter(entry.getKey(), entry.getValue());
                }
            }
            url = builder.build().toString();
        }
        getForString(url);
    }
}
