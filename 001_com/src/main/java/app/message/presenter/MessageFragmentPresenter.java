package app.message.presenter;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.ui.fragment.MessageFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import org.json.JSONObject;

import app.message.model.CategoryResponse;

/**
 * Loads the message centre's home: the tab list (navList) and the first entries (data). The answer
 * is {code, msg, body}; body is bound to CategoryResponse. A failure reaches the view as
 * showLoadError with the server's code and message (-1 for a network error).
 */
public class MessageFragmentPresenter extends FragmentPresenter<MessageFragment> {

    public HttpRequest2 request;

    public MessageFragmentPresenter(MessageFragment fragment) {
        super(fragment);
    }

    public void loadMessages() {
        request = new HttpRequest2();
        request.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest httpRequest, int event, Object data) {
                if (event == 0) {
                    showError(-1, "");
                } else if (event == 5) {
                    handleResponse((String) data);
                }
            }
        });
        request.getForString(URL.appendURLParam(URL.URL_MSG_INDEX));
    }

    private void handleResponse(String data) {
        try {
            JSONObject json = new JSONObject(data);
            int code = json.optInt("code", -1);
            if (code != 0) {
                showError(code, json.optString("msg"));
                return;
            }
            JSONObject body = json.optJSONObject("body");
            final CategoryResponse response = body == null ? null
                    : JSON.parseObject(body.toString(), CategoryResponse.class);
            IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (isViewAttached()) {
                        getView().handleLoadResult(response);
                    }
                }
            });
        } catch (Exception e) {
            showError(-1, e.getMessage());
        }
    }

    private void showError(final int code, final String msg) {
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (isViewAttached()) {
                    getView().showLoadError(code, msg);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (request != null) {
            request.cancel();
        }
    }
}
