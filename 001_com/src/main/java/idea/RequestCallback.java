package idea;

import net.jalvovia.HttpRequest;

/**
 * LoadCallback with every step optional. onResponse is the worker-thread step (passes the answer
 * on unchanged unless overridden); a success reaches onSuccess(Response2), by default handed on to
 * onSuccess with the data alone and then onFinish; a failure reaches onFail and, by default, onError.
 */
public abstract class RequestCallback<T> implements LoadCallback<T> {

    @Override
    public Response2<T> process(Response2<T> rsp) {
        return onResponse(rsp);
    }

    public Response2<T> onResponse(Response2<T> response) {
        return response;
    }

    @Override
    public void onSuccess(Response2<T> rsp) {
        onSuccess(rsp.data);
        onFinish(rsp);
    }

    public void onSuccess(T data) {
    }

    public void onFinish(Response2<T> response) {
    }

    @Override
    public void onHttpEvent(HttpRequest request, int event, Object obj) {
    }

    @Override
    public void onFailure(int errCode, String errMsg) {
        onFail(errCode, errMsg);
    }

    public void onFail(int errCode, String message) {
        onError(errCode, message);
    }

    public void onError(int errorCode, String errorMsg) {
    }
}
