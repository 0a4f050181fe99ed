/*
 * Runs the whole-book purchase path. downloadBook builds a fee URL from the book id, checks the
 * network, hands the URL and the target .epub path to PayManager, and shows a cancellable progress
 * dialog tied to that path. onFeeComplete runs after fee data succeeds (see
 * FeeHandler.handleMessage). It resumes any pending PayManager retry and, for a type 5 book,
 * closes the current page when the TTS player is on top.
 */
package tts.fee;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;

import pay.PayManager;
import app.reader.notes.BookSession;
import tts2.TtsManager;

public class BookFeeHandler extends FeeHandler {
    public BookFeeHandler(BookSession book) {
        super(book);
    }

    @Override
    public void downloadBook(int id, String name) {
        // A zero id is ignored before any network check or payment call.
        if (id == 0) {
            return;
        }

        try {
            String url = URL.URL_CHAP_FEE + id + "&rt=3";
            String saveName = PATH.getBookDir() + name
                    + ".epub";

            // Common parameters are appended both before and after the pk parameter, so the order
            // of these three steps shapes the final query string.
            url = URL.appendURLParam(url);
            url += "&pk=EPS";
            url = URL.appendURLParam(url);

            // When getNetType reports -1, only a network error toast is shown and no payment is
            // started.
            if (Device.getNetType() == -1) {
                APP.showToast(R.string.network_general_error);
                return;
            }

            PayManager.getInstance().startPayment(url, saveName, 4);

            // saveName is passed as the dialog's object, so onCancel receives it and closes the
            // payment started for that same file.
            APP.showProgressDialog(APP.getString(R.string.dealing_tip),
                    new APP.ProgressDialogListener() {
                        @Override
                        public void onCancel(Object object) {
                            PayManager.getInstance().closePayment((String) object);
                        }
                    }, saveName);
        } catch (Exception e) {
            // Any exception while building the URL or starting payment is only logged; no dialog
            // is shown in that case.
            LOG.e(e);
        }
    }

    @Override
    public void onFeeComplete() {
        //判断有没有失败的自动续订调用
        if (PayManager.getInstance().isRetryPending()) {
            if (PayManager.getInstance().hasPendingAutoOrder() && null != book.getBookItem()) {
                // The auto-order flag is set on the book item before retryPending runs, and only
                // when an auto order is pending and the item exists.
                book.getBookItem().mAutoOrder = 1;
            }
            PayManager.getInstance().retryPending();
        }

        //老格式书籍，退出当前阅读页
        if (book != null && book.obtainBookProperty() != null && book.obtainBookProperty().getBookType() == 5) {
            //finish当前的阅读页
            if (TtsManager.isTtsPlayerTop()) {
                // The page is finished only for a type 5 book whose TTS player is currently on
                // top.
                APP.getCurrActivity().finish();
            }
        }
    }
}
