/*
 * Runs a five-step network diagnosis and feeds each result to the diagnose fragment. startDiagnose
 * builds new ping, host-lookup and page-fetch tasks and queues them on a DiagnoseChain in this
 * order: ping, api host, book host, api page, book file. Task callbacks post their view updates to
 * the app's current handler and skip them once the view is detached. Any failing step clears
 * isRunning, which DoneCallback passes to showFinalResult when the chain finishes. The presenter
 * can also save a capture of the result view and open the system settings.
 */
package app.presenter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ScrollView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.networkDiagnose.item.DiagnoseException;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.fragment.NetworkDiagnoseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import app.diagnose.DiagnoseChain;
import app.diagnose.DiagnoseTask;
import app.diagnose.HostTask;
import app.diagnose.PingTask;
import app.diagnose.SimpleTask;
import app.diagnose.UrlTask;
import app.model2.LabelBean;
import app.model2.NoteBean;
import app.model2.TextItemBean;
import app.util.ImageUtil;

public class NetworkDiagnosePresenter extends FragmentPresenter<NetworkDiagnoseFragment> {

    public UrlTask apiPageTask;
    public DiagnoseChain diagnoseChain;
    public UrlTask bookFileTask;
    public HostTask apiHostTask;
    public HostTask bookHostTask;
    /**
     * DoneCallback sets this true when the chain finishes, whatever the individual results were;
     * nothing in this class sets it back to false.
     */
    public boolean connectivityOk;

    /**
     * Overall pass flag: startDiagnose sets it true, any failing host or page step clears it, and
     * the final result shows its value.
     */
    public boolean isRunning = true;

    /**
     * Ping outcome read by the api host callbacks, which report DNS status only when the ping
     * failed.
     */
    public boolean pingSucceeded = true;
    public long pingTimeMs = 0L;
    public PingTask pingTask;

    public NetworkDiagnosePresenter(NetworkDiagnoseFragment view) {
        super(view);
    }

    public static final int DIAGNOSE_TIMEOUT_MS = 1000;


    public long getPingTime() {
        return pingTimeMs;
    }

    public boolean isConnectivityOk() {
        return connectivityOk;
    }

    /**
     * The activity finishes even when the settings screen cannot be opened; that failure is only
     * logged.
     */
    public void jumpToNetworkSettings() {
        try {
            Intent intent = new Intent("android.settings.SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getView().startActivity(intent);
        } catch (Exception e) {
            LOG.e("jumpToNetSetting fail::", e);
        }
        getView().getActivity().finish();
    }

    /**
     * The view is captured in onPrepare and the bitmap saved in onBackground; a null or false
     * result shows the failure toast.
     */
    public void saveDiagnoseImage(final ScrollView scrollView) {
        new SimpleTask<Boolean>() {
            public Bitmap bitmap;

            @Override
            public void onPrepare() throws Exception {
                bitmap = ImageUtil.captureView(scrollView);
            }

            @Override
            public Boolean onBackground() throws Exception {
                return ImageUtil.saveBitmap(APP.getAppContext(), bitmap);
            }

            @Override
            public void onPostExecute(Boolean aBoolean, Exception e) throws Exception {
                APP.showToast(APP.getString(aBoolean != null && aBoolean ? R.string.diagnose_save_success : R.string.diagnose_save_fail));
            }
        }.execute();
    }

    /**
     * Fetches the book file. It passes only when the note reads "ok" after trimming. A null result
     * is shown as a failure with time 0. Any failure clears isRunning.
     */
    private void createBookFileTask() {
        bookFileTask = new UrlTask(new DiagnoseTask.Callback<NoteBean>() {
            @Override
            public void onError(final DiagnoseException e) {
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            isRunning = false;
                            getView().showCdnDetail(e.getTime(), bookHostTask.isSuccess(), false);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(final NoteBean noteBean) {
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            if (noteBean != null) {
                                String note = noteBean.getNote();
                                if (!TextUtils.isEmpty(note) && TextUtils.equals(note.trim(), "ok")) {
                                    getView().showCdnDetail(noteBean.getTime(), bookHostTask.isSuccess(), true);
                                } else {
                                    isRunning = false;
                                    getView().showCdnDetail(noteBean.getTime(), bookHostTask.isSuccess(), false);
                                }
                            } else {
                                isRunning = false;
                                getView().showCdnDetail(0, bookHostTask.isSuccess(), false);
                            }
                        }
                    }
                });
            }
        }, "http://book.d.bookcdn.example/group1/M00/77/AD/wKgHPVVa2CWEV2TCAAAAAHkj3Uc317259337.txt");
    }

    /**
     * Fetches the api page. Like the book file task it passes only when the trimmed note equals
     * "ok" exactly, so ' ok ' passes but 'OK' fails. Its onError clears isRunning before the
     * attachment check, so the final result counts the failure even with no view.
     */
    private void createApiPageTask() {
        apiPageTask = new UrlTask(new DiagnoseTask.Callback<NoteBean>() {
            @Override
            public void onError(final DiagnoseException e) {
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        isRunning = false;
                        if (isViewAttached())
                            getView().showLinkDetail(e.getTime(), apiHostTask.isSuccess(), false);
                    }
                });
            }

            @Override
            public void onSuccess(final NoteBean noteBean) {
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            if (noteBean != null) {
                                String note = noteBean.getNote();
                                if (!TextUtils.isEmpty(note) && TextUtils.equals(note.trim(), "ok")) {
                                    getView().showLinkDetail(noteBean.getTime(), apiHostTask.isSuccess(), true);
                                } else {
                                    isRunning = false;
                                    getView().showLinkDetail(noteBean.getTime(), apiHostTask.isSuccess(), false);
                                }
                            } else {
                                isRunning = false;
                                getView().showLinkDetail(0L, apiHostTask.isSuccess(), false);
                            }
                        }
                    }
                });
            }
        }, "http://ah2.readerapp.example/book/network.html");
    }

    private void createApiHostTask() {
        apiHostTask = new HostTask(new DiagnoseTask.Callback<TextItemBean>() {
            @Override
            public void onError(final DiagnoseException e) {
                // A failed api host lookup cancels the api page fetch and reports that task to the
                // chain as finished. The link check then shows failure, and DNS abnormal is added
                // only when the ping also failed.
                isRunning = false;
                apiPageTask.cancel();
                diagnoseChain.onTaskFinished(apiPageTask);
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            if (!pingSucceeded)
                                getView().showDnsAbnormal(e.getTime());
                            getView().showLinkCheck(e.getTime(), null, false);
                        }
                    }
                });
            }

            @Override
            public void onSuccess(final TextItemBean textItemBean) {
                // A null bean shows nothing and leaves isRunning as it is. Otherwise the lookup's
                // time and content fill the link check, and DNS is shown as normal with the stored
                // ping time only when the ping had failed.
                if (textItemBean != null) {
                    APP.getCurrHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (isViewAttached()) {
                                if (!pingSucceeded)
                                    getView().showDnsNormal(pingTimeMs, textItemBean.getContent());
                                getView().showLinkCheck(textItemBean.getTime(), textItemBean.getContent(), true);
                            }
                        }
                    });
                }
            }
        }, "ah2.readerapp.example");
    }

    private void createBookHostTask() {
        bookHostTask = new HostTask(new DiagnoseTask.Callback<TextItemBean>() {
            @Override
            public void onError(final DiagnoseException e) {
                // This is handled like the api host: the book file fetch is cancelled and reported
                // finished, and the CDN check shows failure with no content.
                isRunning = false;
                bookFileTask.cancel();
                diagnoseChain.onTaskFinished(bookFileTask);
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached())
                            getView().showCdnCheck(e.getTime(), null, false);
                    }
                });
            }

            @Override
            public void onSuccess(final TextItemBean textItemBean) {
                // As with the api host, a null bean leaves the CDN check unshown and isRunning
                // unchanged.
                if (textItemBean != null) {
                    APP.getCurrHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (isViewAttached())
                                getView().showCdnCheck(textItemBean.getTime(), textItemBean.getContent(), true);
                        }
                    });
                }
            }
        }, "book.d.bookcdn.example");
    }

    /**
     * Ping failures never clear isRunning; they only set pingSucceeded and pingTimeMs, which the
     * api host callbacks use later.
     */
    private void createPingTask() {
        pingTask = new PingTask(new DiagnoseTask.Callback<LabelBean>() {
            @Override
            public void onError(final DiagnoseException e) {
                // Unlike in onSuccess, these fields are written directly on the callback's thread
                // rather than through the handler.
                pingSucceeded = false;
                pingTimeMs = e.getTime();
            }

            @Override
            public void onSuccess(final LabelBean labelBean) {
                if (labelBean != null) {
                    pingSucceeded = true;
                    APP.getCurrHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The time is stored inside the posted task, so it changes only once
                            // this runs on the handler.
                            pingTimeMs = labelBean.getTime();
                            if (isViewAttached())
                                getView().showDnsNormal(pingTimeMs, labelBean.getLabel());
                        }
                    });
                } else {
                    pingSucceeded = false;
                }
            }
        });
    }

    /**
     * The flags are reset and all five tasks are rebuilt on every call; the chain object is
     * created once and reused.
     */
    public void startDiagnose() {
        isRunning = true;
        pingSucceeded = true;
        createPingTask();
        createApiHostTask();
        createBookHostTask();
        createApiPageTask();
        createBookFileTask();

        // The host callbacks cancel apiPageTask and bookFileTask, so all five tasks are built
        // before the chain is configured and started.
        if (diagnoseChain == null)
            diagnoseChain = new DiagnoseChain();
        diagnoseChain.setCallback(new DoneCallback())
                .addTask(pingTask)
                .addTask(apiHostTask)
                .addTask(bookHostTask)
                .addTask(apiPageTask)
                .addTask(bookFileTask)
                .start();
    }

    public class DoneCallback implements DiagnoseChain.Callback {

        public DoneCallback() {
        }

        @Override
        public void onDone() {
            // connectivityOk is set before posting, so isConnectivityOk reports true as soon as
            // the chain is done, while the final view update waits on the handler.
            connectivityOk = true;
            APP.getCurrHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (isViewAttached()) {
                        getView().showFinalResult(isRunning);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null checks cover a view destroyed before startDiagnose ever ran.
        if (apiHostTask != null)
            apiHostTask.cancel();
        if (bookHostTask != null)
            bookHostTask.cancel();
        if (apiPageTask != null)
            apiPageTask.cancel();
        if (bookFileTask != null)
            bookFileTask.cancel();
    }
}
