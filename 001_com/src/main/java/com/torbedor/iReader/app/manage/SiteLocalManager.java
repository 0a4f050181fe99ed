/*
 * Joins the user to a site based on location. joinSite records the request, asks for location
 * permission if needed, reads a location fix, converts it and asks the server for matching sites.
 * With one site it submits directly; with several it opens a list page, and a later submitData
 * call finishes the join from there. Coordinates, site count, source type and listener live in
 * fields of a shared singleton. mIsRequesting guards against overlapping flows and is cleared by
 * restData on failure and completion. Results reach callers through ISiteLocalListener weak
 * references or as toasts.
 */
package com.torbedor.iReader.app.manage;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.ZYToast;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.netHelper.IRequestCallback;
import com.torbedor.net.netHelper.NetException;
import com.torbedor.net.netHelper.NetHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.permission.PermissionUtils;

import app.util.ResourceHelper;
import util.PlatformInfo;

import app.page.PageRouter;

public class SiteLocalManager {
    /**
     * Double-checked locking; the field is volatile so other threads see the fully built instance.
     */
    public static SiteLocalManager getInstance() {
        if (sInstance == null) {
            synchronized (SiteLocalManager.class) {
                if (sInstance == null) {
                    sInstance = new SiteLocalManager();
                }
            }
        }
        return sInstance;
    }

    public static volatile SiteLocalManager sInstance;
    public double mLongitude;
    public double mLatitude;
    public PlatformInfo.LatLng mLatLng;
    public String mCompanyId;
    public int mSiteCount;
    public LocationManager mLocationManager;
    public Timer mStopTimer;
    public int mGetLonLatCount;
    public PluginRely.HttpChannelContainer mContainer;
    public String mSubmitValue;
    /**
     * Compared only with FROM_CAPTURE_CODE: that value selects the scan URL and the page-replacing
     * navigation, and any other value takes the exchange path.
     */
    public int mFromType;
    public static final int FROM_EXCHANGE_CODE = 11;
    public static final int FROM_CAPTURE_CODE = 12;

    public String[] mPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Busy flag. Together with mTime, it turns away a new join that starts within 3000 ms of a
     * flow still in progress.
     */
    public boolean mIsRequesting = false;
    public long mTime;
    /**
     * Listener from the current joinSite call. It is held weakly, so callbacks are skipped once
     * the page has been collected.
     */
    public WeakReference<ISiteLocalListener> mSiteLocalListener;

    public interface ISiteLocalListener {
        /**
         * closePage tells the page whether to finish. url is the jump target from a capture
         * response and is null in the exchange flow.
         */
        void siteLocalSuccess(String msg, boolean closePage, String url);

        void siteLocalFailed(String msg, boolean closePage);
    }

    public boolean joinSite(Context context, final int from_exchange_code, final String submitValue, String companyId, WeakReference<ISiteLocalListener> weakReference) {
        // These fields are overwritten before the busy check, so even a call that is turned away
        // replaces the source, value, company and listener of the flow in progress.
        mFromType = from_exchange_code;
        mSubmitValue = submitValue;
        mSiteLocalListener = weakReference;
        mCompanyId = companyId;
        long elapsed = System.currentTimeMillis() - mTime;
        // Example: a second call 1500 ms after the first, while still busy, returns at once. After
        // 3001 ms the busy flag is treated as stale and a new flow starts.
        boolean waitedLongEnough = elapsed > 3000;
        if (mIsRequesting && !waitedLongEnough) {
            return false;
        }
        mIsRequesting = true;
        mTime = System.currentTimeMillis();
        // 每次先去获取一次经纬度
        mGetLonLatCount = 1;
        //开始获取经纬度
        String[] needRequestPermission = PermissionUtils.getUngrantedPermissions(mPermissions);
        // If no location permission is missing, the lookup starts directly; otherwise an
        // explanation dialog comes first.
        if (needRequestPermission == null || needRequestPermission.length == 0) {
            getLocation();
        } else {
            showDialog(context, needRequestPermission);
        }
        // Returns false on both paths; the outcome arrives later through the listener or a toast.
        return false;
    }

    private void showDialog(Context context, final String[] needRequestPermission) {
        AlertDialogController dialogControl = new AlertDialogController();
        dialogControl.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int eventId, Object bundle) {
                // Event 11 moves on to the system permission request unless the network is down.
                // Event 12 cancels. Both clear the busy flag when they stop the flow.
                if (eventId == 11) {
                    if (PluginRely.isNetInvalid()) {
                        mIsRequesting = false;
                        APP.showToast(R.string.network_general_error);
                    } else {
                        checkPermission(needRequestPermission);
                    }
                } else if (eventId == 12) {
                    APP.showToast(R.string.site_dialog_cancel);
                    dialogControl.dismiss();
                    mIsRequesting = false;
                }
            }
        });
        dialogControl.showDialog(context,
                "加入机构权益需要确定您所在的站点位置，以匹配相应的资源服务",
                "需要获取你的位置信息权限",
                "拒绝",
                "允许",
                true, false);
    }

    private void checkPermission(String[] needRequestPermission) {
        PermissionUtils.requestRuntimePermissions(needRequestPermission, 0, new PermissionUtils.PermissionCallback() {
            @Override
            public void onRequested(boolean granted) {
                // Denial ends the flow with a toast and clears the busy flag.
                if (granted) {
                    getLocation();
                } else {
                    ZYToast.Toast(R.string.site_dialog_cancel);
                    mIsRequesting = false;
                }
            }
        });
    }

    private void getLocation() {
        try {
            // Coordinates are zeroed so that a failed lookup shows up in requestSiteListUrl's zero
            // check instead of reusing the previous join's values.
            mLatitude = 0;
            mLongitude = 0;
            // Cancelling the progress dialog aborts the site-list request, if one has been
            // started.
            APP.showProgressDialog("加入中···", 10, new APP.ProgressDialogListener() {
                @Override
                public void onCancel(Object obj) {
                    if (mContainer != null) {
                        mContainer.cancel();
                    }
                }
            });
            mLocationManager = (LocationManager) APP.getAppContext().getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setSpeedRequired(false);
            criteria.setCostAllowed(false);
            criteria.setBearingRequired(false);
            criteria.setAltitudeRequired(false);
            criteria.setPowerRequirement(Criteria.POWER_LOW);

            // enabledOnly=true limits the choice to enabled providers that match the criteria.
            mBestProvider = mLocationManager.getBestProvider(criteria, true);
            // Cached fixes are tried in order: best provider, then network, then GPS. The first
            // non-null fix goes to getAddress, and a fresh network fix is requested only when all
            // three are null.
            Location location = mLocationManager.getLastKnownLocation(mBestProvider);
            if (location != null) {
                LOG.E("城市站点位置", " mLatitude = " + location.getLatitude());
                LOG.E("城市站点位置", " mLongitude = " + location.getLongitude());
                LOG.E("城市站点位置", "getProvider   = " + location.getProvider());

                getAddress(location);
                return;
            }
            // 最佳定位方式没有位置信息时，依次尝试网络和GPS定位，都没有时再请求定位
            // 定位1：网络定位
            location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                LOG.E("城市站点位置", " mLatitude = " + location.getLatitude());
                LOG.E("城市站点位置", " mLongitude = " + location.getLongitude());
                LOG.E("城市站点位置", "getProvider   = " + location.getProvider());

                getAddress(location);
                return;
            }
            //定位2：GPS定位
            location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                LOG.E("城市站点位置", " mLatitude = " + location.getLatitude());
                LOG.E("城市站点位置", " mLongitude = " + location.getLongitude());
                LOG.E("城市站点位置", "getProvider   = " + location.getProvider());

                getAddress(location);
            } else {
                //方法3：请求一次网络定位
                requestLocation();
            }
        } catch (Throwable e) {
            // Any exception in the lookup, including a missing permission, is passed to
            // CrashHandler, and the flow ends as a lookup without location.
            CrashHandler.throwCustomCrash(e);
            // The coordinates are still 0 here, so requestSiteListUrl ends the flow with its
            // failure toast.
            requestSiteListUrl();
        }
    }

    private void requestLocation() {
        // Offline, no network fix can arrive, so the dialog is hidden and the busy flag cleared.
        if (PluginRely.isNetInvalid()) {
            APP.hideProgressDialog();
            restData();
            APP.showToast("网络异常，请连接网络后重试");
            return;
        }
        try {
            // Asks for one update from the network provider. With a null looper, callbacks run on
            // the calling thread's looper.
            mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // 程序执行到这里，则当前设备已开启了定位服务且获取到了位置信息
                    // 在此方法中即可获得纬度和经度
                    mLocationManager.removeUpdates(this);// 获得位置信息后停止定位服务
                    // A fresh fix is geocoded and converted the same way as a cached one.
                    getAddress(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle bundle) {
                    // 返回当前的定位状态信息
                    LOG.E("城市站点位置 ", " onStatusChanged " + provider);
                }

                @Override
                public void onProviderEnabled(String provider) {
                    // provider 可用时调用此函数
                    LOG.E("城市站点位置 ", " onProviderEnabled " + provider);
                }

                @Override
                public void onProviderDisabled(String provider) {
                    // provider 不可用时调用此函数
                    LOG.E("城市站点位置 ", " onProviderDisabled " + provider);
                }
            }, null);
        } catch (Throwable e) {
            CrashHandler.throwCustomCrash(e);
        }
    }


    private void getAddress(Location location) {
        try {
            Geocoder geocoder;
            List<Address> result = null;
            if (location != null) {
                geocoder = new Geocoder(APP.getAppContext(), Locale.getDefault());
                try {
                    // Asks for at most one address; if one comes back, its coordinates replace the
                    // raw fix.
                    result = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException e) {
                    // The service is unavailable: the raw fix is used below.
                }
            }
            LOG.E("城市站点位置 ", " result " + result);
            PlatformInfo.LatLng latLng;
            if ((result == null || result.isEmpty()) && location != null) {
                // The raw coordinates of the fix are used when geocoding returns no address.
                latLng = new PlatformInfo.LatLng(location.getLatitude(), location.getLongitude());
            } else {
                latLng = new PlatformInfo.LatLng(result.get(0).getLatitude(), result.get(0).getLongitude());
            }
            // If PlatformInfo.convertLatLng returns null, the fields stay 0 and the site request
            // reports failure.
            latLng = PlatformInfo.convertLatLng(latLng);

            //保存经纬度
            if (latLng != null) {
                mLongitude = latLng.longitude;
                mLatitude = latLng.latitude;
            }
            // Runs after every geocoding attempt; the zero check there decides whether the flow
            // goes on.
            requestSiteListUrl();
        } catch (Throwable e) {
            CrashHandler.throwCustomCrash(e);
        }
    }

    private void requestSiteListUrl() {
        LOG.E("城市站点位置 = ", "请求城市列表");
        // A coordinate of exactly 0 on either axis counts as "no location". The dialog is hidden,
        // the busy flag cleared and the flow stops here.
        if (mLongitude == 0 || mLatitude == 0) {//需重新定位
            APP.hideProgressDialog();
            restData();
            APP.showToast("获取地理位置失败,请稍后重试");
            return;
        }
        // The same usr, lng and lat go both into the query string and into the parameter map,
        // which also carries companyId.
        String strUrl = URL.URL_CITY_STUDY + "usr=" + PluginRely.getUserName() +
                "&lng=" + mLongitude +
                "&lat=" + mLatitude
        ;
        Map<String, String> map = new HashMap<>();
        map.put("usr", PluginRely.getUserName());
        map.put("lng", mLongitude + "");
        map.put("lat", mLatitude + "");
        map.put("companyId", mCompanyId);

        // mContainer is kept so the progress dialog's cancel can abort this request. NET_ONLY
        // skips the cache.
        mContainer = NetHelper.getInstance().get(strUrl, new IRequestCallback<Object>() {
            @Override
            public void onSuccess(Object response, boolean fromCache) {
                String jsonStr = response.toString();
                if (TextUtils.isEmpty(jsonStr)) {
                    return;
                }
                try {

                    JSONObject dataJson = new JSONObject(jsonStr);
                    int code = dataJson.optInt("code");
                    dataJson.optString("msg");
                    JSONObject bodySJon = dataJson.optJSONObject("body");
                    final JSONArray result_list = bodySJon == null ? null : bodySJon.optJSONArray("lists");
                    // A non-zero code, a missing body or a missing or empty "lists" array is shown as
                    // "no matching site", and the busy flag is cleared.
                    if (result_list == null || result_list.length() == 0 || code != 0) {//错误信息
                        APP.hideProgressDialog();
                        mSiteCount = 0;
                        restData();
                        AlertDialogController dialogControl = new AlertDialogController();
                        dialogControl.setListenerResult(new IDefaultFooterListener() {
                            @Override
                            public void onEvent(int eventId, Object bundle) {
                                if (eventId == 11) {
                                    // The only button, event 11, dismisses the dialog.
                                    dialogControl.dismiss();
                                }
                            }
                        });
                        dialogControl.showDialog(APP.getCurrActivity(),
                                "无法匹配你的位置信息，请在机构指定位置加入机构权益。",
                                null,
                                null,
                                "确定",
                                true, false);
                    } else {
                        // With exactly one site it joins directly, keeping the progress dialog for
                        // submitData. With more than one it opens the list page.
                        if (result_list.length() == 1) {
                            //执行站点加入
                            mSiteCount = 1;
                            // The id of the single site is passed to submitData as the studyId.
                            JSONObject jsonObject = result_list.getJSONObject(0);
                            if (jsonObject != null) {
                                String siteId = jsonObject.optString("id");
                                submitData(siteId);
                            }
                        } else if (result_list.length() > 1) {
                            //跳转列表页
                            LOG.E("城市站点位置", "跳转选择列表页");
                            // A count above 1 makes submitData show its own progress dialog,
                            // because this one is hidden before the list page opens.
                            mSiteCount = result_list.length();
                            APP.hideProgressDialog();
                            Bundle bundle = new Bundle();
                            // The raw lists array is handed to the page as a JSON string under
                            // "data".
                            bundle.putString("data", result_list.toString());
                            // The capture flow replaces the current page with the list; the
                            // exchange flow opens the list on top of the current activity.
                            if (mFromType == FROM_CAPTURE_CODE) {

                                PluginRely.startActivityAndDestoryCurrent(PluginUtil.makePluginUrl("pluginweb_pub_bookstore3", "SiteListFragment"), bundle);
                            } else {
                                PageRouter.openUrlFromPage(APP.getCurrActivity(), PluginUtil.makePluginUrl("pluginweb_pub_bookstore3", "SiteListFragment"), bundle, -1, true);

                            }
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON hides the dialog and clears the busy flag without telling the
                    // listener.
                    e.printStackTrace();
                    APP.hideProgressDialog();
                    restData();
                }
            }

            @Override
            public void onFailed(NetException e) {
                // A network failure ends the flow silently: no toast and no listener call.
                restData();
                APP.hideProgressDialog();
            }

        }, map, NetProxy.CacheMode.NET_ONLY);

    }


    /**
     * Only the busy flag is reset; coordinates, source type and listener stay until the next
     * joinSite call.
     */
    private void restData() {
        mIsRequesting = false;
    }

    /**
     * 直接提交
     */
    public void submitData(String siteValue) {
        // Without its own listener, results go only to the joinSite listener, and in the exchange
        // flow the closePage flags derived from weakReference != null are false.
        submitData(siteValue, null);
    }

    /**
     * 带有回调的
     */
    public void submitData(String siteValue, final WeakReference<ISiteLocalListener> weakReference) {
        // Example: from a list of three sites, mSiteCount is 3 and a dialog is shown here. With a
        // single site, the dialog from getLocation is still showing.
        if (mSiteCount > 1) {//站点大于1时从列表页提交，显示加载框
            APP.showProgressDialog("加入中···");
        }
        final Map<String, String> map = new HashMap<>();
        map.put("usr", PluginRely.getUserName());
        // Uses the coordinates from the last lookup, the same ones the site-list request sent.
        String submitUrl = "lat=" + mLatitude + "&lng=" + mLongitude + "&studyId=" + siteValue + "&usr=" + PluginRely.getUserName();
        String strUrl;
        if (mFromType == FROM_CAPTURE_CODE) {
            // mSubmitValue is URL-encoded and sent as url in the capture flow and as code in the
            // exchange flow.
            strUrl = URL.URL_CITY_STUDY_SCAN + submitUrl + "&url=" + Uri.encode(mSubmitValue);

        } else {
            strUrl = URL.URL_CITY_STUDY_EXCHANGE + submitUrl + "&code=" + Uri.encode(mSubmitValue);
        }
        NetHelper.getInstance().get(strUrl, new IRequestCallback<Object>() {
            @Override
            public void onSuccess(Object response, boolean fromCache) {
                // The dialog is hidden and the busy flag cleared before parsing, so any non-failed
                // response ends the flow.
                APP.hideProgressDialog();
                restData();
                if (response != null && !TextUtils.isEmpty(response.toString())) {
                    try {
                        JSONObject dataJson = new JSONObject(response.toString());
                        if (mFromType == FROM_CAPTURE_CODE) {
                            // getJSONObject throws when body is missing, so that case falls to the
                            // catch below as a failure.
                            JSONObject body = dataJson.getJSONObject("body");
                            int joinStatus = body.optInt("joinStatus");//joinStatus不为0且有toast时提示失败
                            int status = body.optInt("status"); //status=1代表 可以跳转
                            String toast = body.optString("toast");
                            String urlJump = body.optString("url");
                            // Example: status 1, joinStatus 2 and a non-empty toast fail with that
                            // toast. Status 1, joinStatus 2 and an empty toast count as success.
                            // Any status other than 1 fails.
                            if (status != 1 || (joinStatus != 0 && !TextUtils.isEmpty(toast))) {
                                mIsRequesting = false;
                                // null makes loadFailed give the joinSite listener the generic
                                // failure text, while the caller's listener gets the server toast.
                                loadFailed(null, weakReference != null);
                                if (weakReference != null && weakReference.get() != null) {
                                    weakReference.get().siteLocalFailed(TextUtils.isEmpty(toast) ? ResourceHelper.getString(R.string.site_add_failed) : toast, false);
                                }
                                return;
                            }
                            //可以跳转，执行跳转
                            if (mSiteLocalListener != null && mSiteLocalListener.get() != null) {
                                // In the capture flow closePage is always true for the joinSite
                                // listener and for the caller's listener, and urlJump is passed to
                                // both.
                                mSiteLocalListener.get().siteLocalSuccess(ResourceHelper.getString(R.string.site_add_success), weakReference != null || mFromType == FROM_CAPTURE_CODE, urlJump);
                            }
                            if (weakReference != null && weakReference.get() != null) {
                                weakReference.get().siteLocalSuccess(ResourceHelper.getString(R.string.site_add_success), true, urlJump);
                            }
                        } else {
                            if (mSiteLocalListener != null && mSiteLocalListener.get() != null) {
                                // Exchange success: the joinSite listener closes its page only
                                // when this submit came with a listener of its own.
                                mSiteLocalListener.get().siteLocalSuccess(ResourceHelper.getString(R.string.site_add_success), weakReference != null, null);
                            }
                            if (weakReference != null && weakReference.get() != null) {
                                weakReference.get().siteLocalSuccess(ResourceHelper.getString(R.string.site_add_success), true, null);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse failure while offline only shows a toast; listeners are not
                        // called.
                        if (PluginRely.isNetInvalid()) {
                            APP.showToast(R.string.network_general_error);
                        } else {
                            loadFailed(null, mFromType == FROM_CAPTURE_CODE);
                            if (weakReference != null && weakReference.get() != null) {
                                weakReference.get().siteLocalFailed(ResourceHelper.getString(R.string.site_add_failed), false);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailed(NetException e) {
                APP.hideProgressDialog();
                // Offline, only a toast is shown and listeners are not called.
                if (PluginRely.isNetInvalid()) {
                    APP.showToast(R.string.network_general_error);
                } else {
                    restData();
                    if (weakReference != null && weakReference.get() != null) {
                        // The caller's listener gets an empty message with closePage true, and
                        // loadFailed then reports e.msg to the joinSite listener or as a toast.
                        weakReference.get().siteLocalFailed("", true);
                    }
                    // closePage is true when no listener was passed or when the flow is capture.
                    loadFailed(e.msg, weakReference == null || mFromType == FROM_CAPTURE_CODE);
                }
            }
        }, map, NetProxy.CacheMode.NET_ONLY);
    }

    /**
     * Sends the failure to the joinSite listener if it is still alive, otherwise shows a toast. An
     * empty msg is replaced by the generic failure text.
     */
    private void loadFailed(String msg, boolean closePage) {
        if (mSiteLocalListener != null && mSiteLocalListener.get() != null) {
            if (TextUtils.isEmpty(msg)) {
                mSiteLocalListener.get().siteLocalFailed(ResourceHelper.getString(R.string.site_add_failed), closePage);
            } else {
                mSiteLocalListener.get().siteLocalFailed(msg, closePage);
            }
        } else {
            if (TextUtils.isEmpty(msg)) {
                APP.showToast(ResourceHelper.getString(R.string.site_add_failed));
            } else {
                APP.showToast(msg);
            }
        }
    }

    public String locationProvider = null;
    /**
     * Provider chosen by the most recent getLocation call; it is read there for the first cached
     * fix.
     */
    public String mBestProvider;
}
