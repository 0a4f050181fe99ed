package net.jalvovia;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Passes a response body through unchanged and reports each chunk read from it: event 4 with a
 * RecvStatusData to the listener, and onDownloadProgress on the request.
 */
public class ProgressResponseBody extends ResponseBody {

    private final ResponseBody body;

    private final HttpEventListener listener;

    private final HttpRequest request;

    private BufferedSource source;

    private int bytesReceived;

    public ProgressResponseBody(ResponseBody body, HttpEventListener listener, HttpRequest request) {
        this.body = body;
        this.listener = listener;
        this.request = request;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (source == null) {
            source = Okio.buffer(new ForwardingSource(body.source()) {
                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long n = super.read(sink, byteCount);
                    if (n > 0) {
                        bytesReceived += n;
                        notifyReceived();
                    }
                    return n;
                }
            });
        }
        return source;
    }

    private void notifyReceived() {
        long total = body.contentLength();
        request.onDownloadProgress(bytesReceived, total);
        if (listener != null) {
            RecvStatusData status = new RecvStatusData();
            status.statusCode = request.statusCode;
            status.totalLength = (int) total;
            status.bytesReceived = bytesReceived;
            listener.onHttpEvent(request, 4, status);
        }
    }

    @Override
    public void close() {
        body.close();
    }
}
