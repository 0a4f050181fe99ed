package idea;

import net.jalvovia.HttpRequest;

/**
 * Callback of a BaseJsonLoader. onHttpEvent hears every raw event; process runs on the network
 * thread with the parsed answer (for work such as storing it) and returns what onSuccess gets on
 * the main thread; onFailure (main thread) gets the server's code, or -1 for a network or parse
 * error.
 */
public interface LoadCallback<T> {

    Response2<T> process(Response2<T> rsp);

    void onSuccess(Response2<T> rsp);

    void onHttpEvent(HttpRequest request, int event, Object obj);

    void onFailure(int errCode, String errMsg);
}
