package app.diagnose;

import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;

import app.model2.NoteBean;
import net.jalvovia.HttpUtils;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches a url: the result holds the time to the full body and the body as its note. An error
 * status fails the step.
 */
public class UrlTask extends DiagnoseTask<NoteBean> {

    public final String url;

    private volatile Call call;

    public UrlTask(Callback<NoteBean> callback, String url) {
        super(callback);
        this.url = url;
    }

    @Override
    protected NoteBean doDiagnose() throws Exception {
        call = HttpUtils.createClient().newCall(new Request.Builder().url(url).build());
        Response response = null;
        try {
            response = call.execute();
            if (!response.isSuccessful()) {
                throw new DiagnoseException("status " + response.code(), elapsed());
            }
            ResponseBody body = response.body();
            NoteBean bean = new NoteBean();
            bean.setNote(body == null ? null : body.string());
            bean.setTime(elapsed());
            bean.setTitle(url);
            return bean;
        } catch (DiagnoseException e) {
            throw e;
        } catch (Exception e) {
            throw new DiagnoseException(e, elapsed());
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    @Override
    public void cancel() {
        super.cancel();
        Call current = call;
        if (current != null) {
            current.cancel();
        }
    }
}
