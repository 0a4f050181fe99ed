/*
 * Loads a university list for the login screen, orders it with sortByPinyin and builds a
 * first-letter index, then lets the user filter it by name. The request starts once the view
 * exists and uses cache then network, so onSuccess may run twice. Each run rebuilds letters and
 * replaces universities. letterIndex maps each first letter to the position of its first item in
 * the sorted list. A mode flag records whether the search panel is shown and gates hiding the
 * keyboard.
 */
package account.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.account.ui.fragment.LoginCarsiFragment;
import com.torbedor.iReader.account.ui.model.UniversityBean;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.net.netHelper.IRequestCallback;
import com.torbedor.net.netHelper.NetException;
import com.torbedor.net.netHelper.NetHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoginCarsiPresenter extends FragmentPresenter<LoginCarsiFragment> {

    /**
     * Created in onCreate, before onViewCreated starts the first request.
     */
    public UniversityCallback listCallback;
    public List<UniversityBean.UniversityItemBean> universities;
    /**
     * Maps a first letter to the index of the first sorted item that has it; for example, sorted
     * letters A, A, B give A to 0 and B to 2.
     */
    public Map<String, Integer> letterIndex = new HashMap<>();
    public List<String> letters = new ArrayList<>();
    /**
     * Reused across searches and cleared at the start of each filter.
     */
    public List<UniversityBean.UniversityItemBean> filteredList = new ArrayList<>();
    public static final int MODE_LIST = 0;
    public static final int MODE_SEARCH = 1;
    public int mode = MODE_LIST;

    public LoginCarsiPresenter(LoginCarsiFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listCallback = new UniversityCallback(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requestUniversities();
    }

    private void requestUniversities() {
        // The user name is sent both in the query string and in params.
        String url = URL.URL_SARSI_MESSAGE + "usr=" + PluginRely.getUserName();
        Map<String, String> params = new HashMap<>();
        params.put("usr", PluginRely.getUserName());
        // CACHE_THEN_NET can deliver a cached result and then a network result to the same
        // callback.
        NetHelper.getInstance().get(url, listCallback, params, NetProxy.CacheMode.CACHE_THEN_NET);
    }

    public void clearSearch() {
        if (!isViewAttached()) {
            return;
        }
        getView().getSearchEdit().setText("");
    }

    public void showSearchMode() {
        if (!isViewAttached()) {
            return;
        }
        setMode(MODE_SEARCH);
        getView().showSearch();
    }

    public void showListMode() {
        if (!isViewAttached()) {
            return;
        }
        setMode(MODE_LIST);
        getView().hideSearch();
    }

    public void hideKeyboard() {
        // Acts only in search mode, where the search field is in use.
        if (!isViewAttached() || !isSearchMode()) {
            return;
        }
        Util.hideSoftKeyboard(getView().getSearchEdit());
        getView().getSearchEdit().clearFocus();
    }


    public void reloadUniversities() {
        requestUniversities();
    }

    public boolean isSearchMode() {
        return mode == MODE_SEARCH;
    }

    public void filterUniversities(String keyword) {
        // Does nothing until a non-empty list has loaded, so typing before the data arrives
        // changes nothing.
        if (universities == null || universities.isEmpty()) {
            return;
        }
        filteredList.clear();
        // An empty keyword leaves filteredList empty instead of listing everything. Matching is a
        // case-sensitive substring test on companyName that skips null items and blank names.
        if (!TextUtils.isEmpty(keyword)) {
            for (UniversityBean.UniversityItemBean item : universities) {
                if (item == null || TextUtils.isEmpty(item.companyName)) {
                    continue;
                }
                if (item.companyName.contains(keyword)) {
                    filteredList.add(item);
                }
            }
        }
        getView().showSearchResult(filteredList, keyword);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public static class UniversityCallback implements IRequestCallback<UniversityBean> {

        public WeakReference<LoginCarsiPresenter> ownerRef;


        public UniversityCallback(LoginCarsiPresenter ownerRef) {
            this.ownerRef = new WeakReference<>(ownerRef);
        }

        /**
         * True only while the reference is set, the presenter still exists and its view is
         * attached.
         */
        private boolean isOwnerAttached() {
            return ownerRef != null && ownerRef.get() != null && ownerRef.get().isViewAttached();

        }

        @Override
        public void onSuccess(UniversityBean result, boolean fromCache) {
            if (!isOwnerAttached()) {
                return;
            }
            LOG.E("当前数据", "" + result.lists);
            String lastLetter = "";
            // A null sorted list ends handling early. Only a network result tells the view that
            // loading finished, and any list already loaded is kept.
            List<UniversityBean.UniversityItemBean> sortedList = result.sortByPinyin();
            if (sortedList == null) {
                if (!fromCache) {
                    ownerRef.get().getView().showLoadSuccess();
                }
                return;
            }
            ownerRef.get().letters.clear();
            for (int i = 0; i < sortedList.size(); i++) {
                UniversityBean.UniversityItemBean bean = sortedList.get(i);
                // Items without a first letter are skipped and get no title.
                if (TextUtils.isEmpty(bean.firstLetter)) {
                    continue;
                }
                // Cuts the letter to one character in place, so a value such as "Bj" becomes "B"
                // on the item itself.
                bean.firstLetter = bean.firstLetter.substring(0, 1);
                // Flags a title on the first item of each run of the same letter; for letters B,
                // B, C, items 0 and 2 get titles.
                if (!TextUtils.equals(bean.firstLetter, lastLetter)) {
                    bean.isShowTitle = true;
                    lastLetter = bean.firstLetter;
                    // The contains check keeps the first index when a letter appears again in a
                    // later, separate run.
                    if (!ownerRef.get().letters.contains(lastLetter)) {
                        ownerRef.get().letters.add(lastLetter);
                        ownerRef.get().letterIndex.put(lastLetter, i);
                    }
                }
            }
            ownerRef.get().universities = sortedList;
            ownerRef.get().getView().showUniversityList(sortedList);
        }

        @Override
        public void onFailed(NetException error) {
            if (!isOwnerAttached()) {
                return;
            }
            // Shows the server message if there is one, then lets the view show its load status.
            if (!TextUtils.isEmpty(error.msg)) {
                APP.showToast(error.msg);
            }
            ownerRef.get().getView().showLoadStatus();

        }
    }
}
