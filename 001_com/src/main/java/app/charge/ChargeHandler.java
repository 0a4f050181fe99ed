/*
 * Turns JSON commands into payments, paid audio downloads and download orders. recharge picks a
 * payment path from ChargingType: listed channels go through chargeByChannel, and UnionPay builds
 * a TclPay from ChargingChannel. handleAlbumOrder reads an album order, prepares the download,
 * then routes on the action name. The route is the batch branch, handleBuy, or handleBatchFee,
 * which asks the server for download details before starting the download. doOrder parses a
 * ReadOrder and either hands it to OnlineDownloadManager or stores payment callback data. The only
 * shared state is the payeco gate, payecoReady with its reset delay.
 */
package app.charge;

import android.accounts.NetworkErrorException;

import com.alibaba.fastjson.JSON;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.valviVio.bean.ChargingInfo;
import com.torbedor.iReader.core.valviVio.bean.ReadOrder;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.entity.ClubFeeBean;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import java.util.HashMap;

import pay.EmptyPay;
import pay.HuaFuBaoPay;
import pay.MmPay;
import pay.PayChannel;
import pay.PayManager;
import pay.PayecoPay;
import pay.PayInfoPay;
import pay.TclPay;
import pay.VacPay;
import pay.WxPay;

import app.voice3.VoicePlayer;

import app.valvivio.OnlineDownloadManager;

import app.util.JsonMapper;

import app.voice2.DownloadController;
import app.voice2.FeeUrlBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsActionHandler holds one shared instance, so the payeco gate below is shared by every caller
 * that goes through it.
 */
public class ChargeHandler {

    /**
     * An action name whose second segment equals this mark, e.g. "buy_0", makes handleBuy start
     * the download without checking the audio id list.
     */
    public static final String FREE_MARK = "0";
    /**
     * Gate for the payeco channel: chargeByChannel closes it when it creates a payeco session and
     * a delayed task reopens it. While it is closed, a payeco request gets no session and sends no
     * 602 message.
     */
    public boolean payecoReady = true;
    /**
     * Delay before the gate reopens; the default 10000 ms means ten seconds after each payeco
     * start.
     */
    public long payecoResetDelayMs = 10000L;

    /**
     * Copies reqType (stored under "type"), albumId, player, albumName and pic into the map for
     * PluginRely.add2Bookshelf. Missing keys become empty strings through optString, and the
     * callback runs after the add, if one is given.
     */
    private void addToBookshelf(JSONObject jsonObj, Runnable runnable) {
        HashMap<String, String> map = new HashMap<>();
        map.put("type", jsonObj.optString("reqType"));
        map.put("albumId", jsonObj.optString("albumId"));
        map.put("player", jsonObj.optString("player"));
        map.put("albumName", jsonObj.optString("albumName"));
        map.put("pic", jsonObj.optString("pic"));
        PluginRely.add2Bookshelf(map);
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Exact, case-sensitive match of target against each comma-separated part of source, with no
     * trimming. Source "3,12" with target "12" gives true, but "3, 12" gives false because the
     * part is " 12". A null source or target gives false.
     */
    private boolean containsItem(String source, String target) {
        String[] arr = splitComma(source);
        if (arr == null) {
            return false;
        } else if (target == null) {
            return false;
        }
        int len = arr.length;
        for (int i = 0; i < len; i++) {
            if (target.equals(arr[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits an action name such as "buy_12" into ["buy","12"]; null stays null so the caller can
     * treat it as malformed.
     */
    private String[] splitUnderscore(String action) {
        return (action != null) ? action.split("_") : null;
    }

    /**
     * paramArray[1] is the id taken from the action name and value is the comma list of audio ids.
     * With aname "buy_7", value "5,7" starts the download, while "5,8" adds the album to the
     * bookshelf and cancels any download for that action. Message 601 is sent on both paths.
     */
    private void handleBuy(String[] paramArray, String value, JSONObject jsOut,
                           Runnable action, int keyId, String aname, int highQuality) {
        if (FREE_MARK.equals(paramArray[1]) || containsItem(value, paramArray[1])) {
            DownloadController.getInstance().startDownload(aname, "", "", "", true, action, highQuality);
        } else {
            addToBookshelf(jsOut, action);
            DownloadController.getInstance().cancelDownload(aname);
        }
        APP.sendEmptyMessage(601);
    }

    /**
     * Only an id listed in value goes to the server; any other takes the same bookshelf-and-cancel
     * path as handleBuy. The download itself starts later, in the listener, once the request
     * reports back.
     */
    private void handleBatchFee(final String[] strArr, String value, JSONObject jsonRet,
                                Runnable action, int keyId, final String aname, final int reqType,
                                final String bookType) {
        if (!containsItem(value, strArr[1])) {
            addToBookshelf(jsonRet, action);
            DownloadController.getInstance().cancelDownload(aname);
            APP.sendEmptyMessage(601);
            return;
        }
        // The second segment must be numeric here, or Integer.valueOf throws NumberFormatException
        // out to handleAlbumOrder's caller.
        final int targetId = Integer.valueOf(strArr[1]);
        HttpRequest2 requester = new HttpRequest2();
        final Runnable callbackAction = action;

        requester.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest req, int type, Object result) {
                // Event type 0 is reported as a network error for this action and sends 601. Type
                // 5 treats result as response text and parses it into ClubFeeBean to get URL,
                // token, type and quality. Other types are ignored and send nothing.
                if (type != 0) {
                    if (type == 5) {
                        try {
                            ClubFeeBean feeInfo = JsonMapper.fromJson((String) result, ClubFeeBean.class);
                            DownloadController.getInstance().startDownload(aname, feeInfo.mDownloadInfo.mDownloadUrl,
                                    feeInfo.mDownloadInfo.mToken, feeInfo.mDownloadInfo.mType, true,
                                    callbackAction, feeInfo.mDownloadInfo.isHighQuality);
                        } catch (Exception ex) {
                            // A parse failure or a null mDownloadInfo ends here as a download
                            // error, and 601 is still sent below.
                            ex.printStackTrace();
                            DownloadController.getInstance().onDownloadError(aname, ex);
                        }
                        APP.sendEmptyMessage(601);
                    }
                } else {
                    DownloadController.getInstance().onDownloadError(aname,
                            new NetworkErrorException(APP.getString(R.string.online_net_error_tip)));
                    APP.sendEmptyMessage(601);
                }
            }
        });
        // With reqType 3, keyId 100 and bookType "batch", the URL ends in
        // &resType=3&bookId=100&fromType=batch&companyId=&plug=…. The companyId value is filled in
        // only when auto ordering is confirmed for that book.
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append(URL.appendURLParam(URL.URL_VOICE_BATCH_FEE));
        urlBuilder.append("&resType=").append(reqType);
        urlBuilder.append("&bookId=").append(keyId);
        urlBuilder.append("&fromType=").append(bookType);
        urlBuilder.append("&companyId=");
        if (PayManager.isAutoOrderConfirmed(keyId)) {
            urlBuilder.append(Account.getInstance().getCompanyId());
        }
        urlBuilder.append("&plug=").append(PluginManager.getBookStoreVersion());
        String postUrl = urlBuilder.toString();
        String postBody = FeeUrlBuilder.build(reqType, keyId, targetId, 0);
        requester.postBytesSync(postUrl, postBody.getBytes());
    }

    /**
     * Maps the channel string, ignoring case, to a PayChannel subclass; an unmatched string leaves
     * session null. The session must parse obj successfully before payType is set, the progress
     * text is shown and execute starts it.
     */
    private void chargeByChannel(String channel, JSONObject obj, int payType) {
        PayChannel session = null;
        if (channel.equalsIgnoreCase("sms5")) {
            session = new HuaFuBaoPay();
        } else if (channel.equalsIgnoreCase("alipay")) {
            session = new PayInfoPay();
        } else if (channel.equalsIgnoreCase("mm")) {
            session = new MmPay();
        } else if (channel.equalsIgnoreCase("unicom_wo")) {
            session = new VacPay();
        } else if (channel.equalsIgnoreCase("weixin")) {
            session = new WxPay();
        } else if (channel.equalsIgnoreCase("qqwallet")) {
            session = new EmptyPay();
        } else if (channel.equalsIgnoreCase("payeco") && payecoReady) {
            payecoReady = false;
            session = new PayecoPay();
            // Reopens the gate after payecoResetDelayMs, posted on the current handler.
            APP.getCurrHandler().postDelayed(new Runnable() {
                public void run() {
                    payecoReady = true;
                }
            }, payecoResetDelayMs);
        }
        // A failure sends 602 with payType as first argument, but only while the gate is open. A
        // payeco attempt rejected by the gate, or one whose parse fails after closing it, sends
        // nothing.
        if (session == null || !session.parse(obj)) {
            if (payecoReady) {
                APP.sendMessage(602, payType, 0);
            }
            return;
        }
        session.payType = payType;
        if (!channel.equalsIgnoreCase("sms4")) {
            session.showProgress(APP.getString(R.string.dealing_tip));
        }
        session.execute();
    }

    /**
     * Reads ChargingChannel.Channel as the channel id and ChargingChannel.ChannelData as its
     * config. Returns null when ChargingChannel is missing, because the resulting exception is
     * caught, or when parse rejects the config.
     */
    private TclPay buildUnionPayChannel(JSONObject infoObj) {
        try {
            JSONObject obj = infoObj.optJSONObject("ChargingChannel");
            String id = obj.optString("Channel", "");
            JSONObject cfg = obj.optJSONObject("ChannelData");
            TclPay target = new TclPay(id);
            if (target.parse(cfg)) {
                return target;
            }
            return null;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Null-preserving comma split used by containsItem; String.split keeps empty parts between
     * commas but drops trailing ones.
     */
    private String[] splitComma(String src) {
        return (src != null) ? src.split(",") : null;
    }

    /**
     * Parses Data into a ReadOrder and stores Action on it. Download types 2 and 5 are adjusted by
     * ChargingInfo.fixAutoBuy and handed over whole. Any other type stores the download URL with
     * app parameters as the payment callback, plus the book id and the path
     * PATH.getBookDir()+bookName. Any exception, such as a ReadOrder without downloadInfo, is only
     * logged.
     */
    public void doOrder(JSONObject inObj) {
        try {
            String actionName = inObj.optString("Action");
            ReadOrder readOrder = JSON.parseObject(inObj.optString("Data"), ReadOrder.class);
            if (readOrder == null) {
                return;
            }
            readOrder.action = actionName;
            if (2 == readOrder.downloadInfo.type || 5 == readOrder.downloadInfo.type) {
                ChargingInfo.fixAutoBuy(readOrder, inObj);
                OnlineDownloadManager.getInstance().dispatchReadOrder(readOrder);
                return;
            }
            String linkUrl = URL.appendURLParam(readOrder.downloadInfo.downloadUrl);
            String filePath = PATH.getBookDir() + readOrder.downloadInfo.bookName;
            int bookId = readOrder.downloadInfo.bookId;
            int price = readOrder.downloadInfo.feeUnit;
            PayManager.getInstance().setPaymentCallbackUrl(linkUrl);
            PayManager.getInstance().setPaymentExtras(bookId, filePath, URL.appendURLParam(linkUrl));
            int feeType = readOrder.chargingInfo.feeType;
            // Fee types -1 and 2 send 601 with first argument 1; the second is 1 only when feeUnit
            // is 10. For example, feeUnit 10 gives (1,1) and feeUnit 20 gives (1,0). Other fee
            // types are only logged.
            if (feeType == -1 || feeType == 2) {
                APP.sendMessage(601, 1, price == 10 ? 1 : 0);
            } else {
                LOG.E("json", "do_order:FeeType" + feeType);
            }
        } catch (Exception ex) {
            LOG.E("json", "do_order");
        }
    }

    /**
     * Data, albumId and action are required: getJSONObject, getInt and getString throw
     * JSONException to the caller when they are absent, before any download state is touched.
     * audioId, resType, fromType and companyId fall back to defaults.
     */
    public void handleAlbumOrder(JSONObject jsonObject) throws Exception {
        JSONObject obj = jsonObject.getJSONObject("Data");
        int albumId = obj.getInt("albumId");
        String value = obj.optString("audioId");
        int resType = obj.optInt("resType");
        String viewType = obj.optString("fromType");
        boolean isBatchType = "batch".equals(viewType);
        String aname = obj.getString("action");
        final String companyId = obj.optString("companyId");
        // This callback only updates the auto-order setting when Data carries IsWarn. It goes to
        // the download controller and the bookshelf, and is also run once on the main thread
        // below, so the setting is applied even when no download starts.
        final Runnable action = new Runnable() {
            @Override
            public void run() {
                if (obj.has("IsWarn")) {
                    boolean isWarnResp = false;
                    try {
                        isWarnResp = obj.getBoolean("IsWarn");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PayManager.updateAutoOrder(albumId, companyId, isWarnResp);
                }
            }
        };
        DownloadController.getInstance().prepareDownload(albumId, aname, "", "", "", true, action);
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (action != null) {
                    action.run();
                }
            }
        });
        // The album refresh comes before routing, so it happens on every branch below.
        VoicePlayer.getInstance().refreshAlbum(albumId);
        // fromType "batch" skips parsing the action name: the album goes to the bookshelf and a
        // download starts with quality 0.
        if (isBatchType) {
            addToBookshelf(obj, action);
            DownloadController.getInstance().startDownload(aname, "", "", "", true, action, 0);
            APP.sendEmptyMessage(601);
            return;
        }
        // The action name needs an underscore-separated second part. "buy_7" has two parts, while
        // "buy" alone has one and only sends 601.
        String[] arr = splitUnderscore(aname);
        if (arr == null || (arr != null && arr.length < 2)) {
            APP.sendEmptyMessage(601);
            return;
        } else if (aname.contains("buy")) {
            handleBuy(arr, value, obj, action, albumId, aname, 0);
            return;
        } else {
            handleBatchFee(arr, value, obj, action, albumId, aname, resType, viewType);
        }
    }

    /**
     * ChargingType is required; getString throws when it is missing and the catch only logs.
     * Listed channel types go to chargeByChannel with payType 2, UnionPay builds its own session
     * from ChargingChannel, and any other type does nothing.
     */
    public void recharge(JSONObject infoObj) {
        try {
            String channelType = infoObj.getString("ChargingType");
            if (channelType == null) {
                return;
            }
            if (channelType.equalsIgnoreCase("sms2") || channelType.equalsIgnoreCase("sms3")
                    || channelType.equalsIgnoreCase("sms4") || channelType.equalsIgnoreCase("sms5")
                    || channelType.equalsIgnoreCase("alipay") || channelType.equalsIgnoreCase("mm")
                    || channelType.equalsIgnoreCase("unicom_wo") || channelType.equalsIgnoreCase("weixin")
                    || channelType.equalsIgnoreCase("qqwallet") || channelType.equalsIgnoreCase("payeco")) {
                chargeByChannel(channelType, infoObj.getJSONObject("Charging"), 2);
            } else if (channelType.equalsIgnoreCase("UnionPay")) {
                TclPay session = buildUnionPayChannel(infoObj);
                if (session != null) {
                    session.showProgress(APP.getString(R.string.dealing_tip));
                    session.execute();
                } else {
                    // A UnionPay config that cannot be built sends 602 with payType 2, the same
                    // message chargeByChannel sends on failure.
                    APP.sendMessage(602, 2, 0);
                }
            }
        } catch (Exception ex) {
            LOG.E("json", "recharge error");
        }
    }
}
