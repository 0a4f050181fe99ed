/*
 * Drives a detail screen that lists the downloaded chapters of one album and deletes them.
 * onCreate reads the album id, title and reqType from the fragment arguments, falls back to query
 * parameters of an optional url argument, and builds the model. onActivityCreated then loads the
 * chapter list, and onDestroy recycles the model. Results come back through modelListener, which
 * passes data, the empty state, failures and delete outcomes to the view, each after checking that
 * the view is still attached.
 */
package app.batch.selection;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.DownloadDetailModel;
import com.torbedor.iReader.batch.model.VoiceDetailModel;
import com.torbedor.iReader.batch.ui.DownloadDetailFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import java.util.List;

import app.page.PageRouter;
import app.util.StringUtil;

public class DownloadDetailPresenter extends FragmentPresenter<DownloadDetailFragment> {
    public static final      String       TAG = DownloadDetailPresenter.class.getSimpleName();
    public                   String title;
    public                   String albumId;
    public                   int    reqType;
    public DownloadDetailModel model;
    public boolean isChecked;
    /**
     * Callbacks from the model. Each returns early once the view is detached, so a load or delete
     * result that arrives after the fragment is gone touches nothing.
     */
    public DownloadDetailModel.IDownloadDetailListener<DownloadData> modelListener = new DownloadDetailModel.IDownloadDetailListener<DownloadData>() {

        @Override public void refreshView() {
            if (!isViewAttached()) return;
            // Posts the reload to the UI thread and checks attachment again inside the Runnable,
            // because the fragment can detach between posting and running.
            getView().getActivity().runOnUiThread(new Runnable() {
                @Override public void run() {
                    if (!isViewAttached()) return;
                    model.loadChapterListById(getAlbumId(), getReqType());
                }
            });
        }
        @Override
        public void onLoadChapterList(List<DownloadData> chapterList, int totalCount, String albumStatus) {
            if (!isViewAttached()) {
                return;
            }
            // An empty result switches the view to its empty state instead of refreshing it with
            // zero rows.
            if (!chapterList.isEmpty()) {
                getView().refreshData(chapterList, totalCount, albumStatus);
            } else {
                getView().showEmptyView();
            }
        }

        @Override
        public void onLoadChapterListFailed(Exception e) {
            if (!isViewAttached()) {
                return;
            }
            getView().onLoadFailed(e);
        }

        @Override public void deleteSuccessful() {
            if (!isViewAttached()) {
                return;
            }
            // Reloads the list so the deleted chapters drop out, then hides the progress that
            // deleteChapter or deleteChapters turned on.
            model.loadChapterListById(getAlbumId(), getReqType());
            getView().showDeleteProgress(false);
        }

        @Override public void deleteFailed() {
            if (!isViewAttached()) {
                return;
            }
            getView().showDeleteProgress(false);
        }

    };

    public DownloadDetailPresenter(DownloadDetailFragment view) {
        super(view);
    }


    @Override public boolean handleMessage(Message msg) {
        switch (msg.what) {

        }
        return super.handleMessage(msg);
    }


    public void showChapterDetail(DownloadData data) {
        if (data == null) {
            return;
        }

        // Null items are ignored; otherwise the chapter goes to the view's delete confirmation
        // instead of being deleted at once.
        getView().confirmDelete(data);
    }


    /**
     * 开始删除
     */
    public void deleteChapter(DownloadData data) {
        if (!isViewAttached()) {
            return;
        }
        if (data == null) {
            return;
        }
        // The progress shown here is hidden again by the listener's deleteSuccessful or
        // deleteFailed.
        getView().showDeleteProgress(true);
        model.deleteChapter(data);
    }


    /*批量删除*/

    public void deleteChapters(List<DownloadData> selectedDatas) {
        if (!isViewAttached()) return;
        // An empty selection returns before any progress is shown or the model is called.
        if (selectedDatas.isEmpty()) return;

        getView().showDeleteProgress(true);
        model.deleteChapterList(selectedDatas);
    }

    public String getAlbumId() {
        return albumId;
    }

    public String getTitle() {
        return title;
    }

    public int getReqType() {
        return reqType;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments win over the url, and each url query parameter is used only when its argument
        // is missing; reqType counts as missing when it is 0, which is also what getInt returns
        // for an absent key. For example, with title set, no id, reqType 0 and a url carrying
        // name, id=42 and reqType=3, the title stays as given, albumId becomes 42 and reqType
        // becomes 3.
        if (getView() != null && getView().getArguments() != null) {
            title = getView().getArguments().getString("title");
            albumId = getView().getArguments().getString("id");
            reqType = getView().getArguments().getInt("reqType");
            String url = getView().getArguments().getString("url");
            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                if (TextUtils.isEmpty(title))
                    title = uri.getQueryParameter("name");
                if (StringUtil.isBlank(albumId))
                    albumId = uri.getQueryParameter("id");
                if (reqType == 0) {
                    String reqTypeStr = uri.getQueryParameter("reqType");
                    if (!TextUtils.isEmpty(reqTypeStr))
                        reqType = Integer.parseInt(reqTypeStr);
                }
            }
        }
        // The model must exist before onActivityCreated, reloadChapters or the listener use it, so
        // it is created here even when there are no arguments.
        model = new VoiceDetailModel(modelListener);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        model.loadChapterListById(albumId, reqType);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        model.recycle();
    }

    public void openPlayer(int order, String downloadIdList) {
        // Needs a non-blank albumId that parses as a decimal int, because the player bundle takes
        // it as an int; order is passed on as audioId.
        if (StringUtil.isBlank(albumId)) return;
        Bundle bundle = new Bundle();
        bundle.putInt("reqType", reqType);
        bundle.putInt("albumId", Integer.parseInt(albumId));
        bundle.putInt("audioId", order);
        bundle.putBoolean("isPlay", true);
        bundle.putString("downloadIdList", downloadIdList);
        PageRouter.openUrl(getView().getActivity(), PageRouter.buildPluginUrl("pluginweb_pub_bookstore") + "/ClubPlayerFragment", bundle);
    }

    public void reloadChapters() {
        model.loadChapterListById(albumId, reqType);
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    /**
     * Forwards the value to the view's checked-count display.
     */
    public void updateProgress(int progress) {
        getView().updateCheckedCount(progress);
    }

    public void setLoading(boolean loading) {
        getView().setAllChecked(loading);
    }
}
