package httpcallback;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Told about each attempt of a call: the request before it is sent and the response once its
 * headers have arrived.
 */
public interface ResponseCallback {

    void onRequest(Request request);

    void onResponse(Response response);
}
