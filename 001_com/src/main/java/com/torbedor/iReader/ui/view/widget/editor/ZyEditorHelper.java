/*
 * Opens the built-in comment editor and manages its emoticon packs. showEditorAsync, showEditor
 * and showReply all end in showEditorNow. That method attaches or reuses a ZyEditorView on the top
 * cover fragment of the current ActivityBase. If the caller gives no listener, it supplies a
 * default submit that posts to a URL chosen by comment type and broadcasts the result. The pack
 * helpers decide whether a pack must be bought, by comparing the user name stored at the last
 * asset update with the current account, and they open the fee page and apply purchase results
 * through ZyeditorFetcher. Other helpers convert the underscore-separated emoticon save format to
 * display text, build icon cache paths under a lazily read directory, and store the keyboard
 * height per orientation in SPHelperTemp.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;

import account.AccountTaskBase;
import account.LoginHelper;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.online.ui.ActivityReFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.ZyEmotImgSpan;
import com.torbedor.iReader.ui.view.widget.editor.parser.ZyEditorParser;
import com.torbedor.net.netHelper.NetHelper;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.NavigationBarUtil;
import app.util.StringUtil;

/**
 *  阅读自带输入框 入口
 */
public class ZyEditorHelper {

    /**
     * Callbacks the editor view fires when its input area appears, with the entrance and the
     * keyboard height in pixels, and when it disappears. showEditorNow may replace the caller's
     * listener with one that forwards both events to page JavaScript.
     */
    public interface IUIListener {
        void show(int entrance, int keyboardHeight);

        void hide();
    }

    /**
     * Actions the editor view raises: submit with the entered content, and requests to insert an
     * image or a book. showEditorNow builds a default when the caller passes null.
     */
    public interface IInteractListener {
        void submit(ZyEditorView zyEditorView, String content);

        void insertImg(ZyEditorView zyEditorView);

        void insertBook(ZyEditorView zyEditorView, String content);
    }

    /**
     * The value stored under this key is one of the COMMENT_TYPE_ constants. It picks both the
     * submit URL and the parameter set, and it defaults to COMMENT_TYPE_FEELING when absent.
     */
    @VersionCode(11100)
    public static final String BUNDLE_COMMENT_TYPE = "commentType";
    /**
     * Keys of the extras Bundle that showEditorNow reads for the default submit. CIRCLEID,
     * CONTENT, CUR_TOPICID, REPLY_TOPICID and the two quote keys are also written into the Bundle
     * broadcast after a successful submit.
     */
    public static final String BUNDLE_SUBMIT_CIRCLEID = "circleId";
    public static final String BUNDLE_SUBMIT_TOPIC_TYPE = "topicType";
    public static final String BUNDLE_SUBMIT_GROUP_TYPE = "groupType";
    public static final String BUNDLE_SUBMIT_GROUP_ID = "groupId";
    public static final String BUNDLE_SUBMIT_CONTENT = "submitContent";
    public static final String BUNDLE_SUBMIT_CUR_TOPICID = "submitCurTopicId";
    public static final String BUNDLE_SUBMIT_SOURCE = "source";
    public static final String BUNDLE_SUBMIT_RESLIST = "resList";
    public static final String BUNDLE_SUBMIT_EXT = "ext";
    public static final String BUNDLE_SUBMIT_REPLY_TOPICID = "submitReplyTopicId";
    public static final String BUNDLE_COMMENT_QUOTE = "commentQuoteContent";
    public static final String BUNDLE_COMMENT_QUOTE_NIKE = "commentQuoteNike";
    /**
     * Passed to updateEditTextHint as its key; when the extras omit it, the literal "cacheKey" is
     * used.
     */
    public static final String BUNDLE_CACHE_KEY = "cacheKey";
    public static final String BUNDLE_TEXT_HINT = "textHint";
    public static final String BUNDLE_MAX_COUNT = "maxCount";
    public static final String BUNDLE_SUBMIT_TEXT = "submitText";
    public static final String BUNDLE_EDITTEXT_CONTENT = "editTextContent";
    /**
     * Prefix text and its color are handed to setFixPre on every show. showReply fills them from
     * the quoted comment, formatted with editor_hint_reply_pre, in tertiary text color.
     */
    public static final String BUNDLE_EDITTEXT_FIXPRE_STR = "edittextFixPreStr";
    public static final String BUNDLE_EDITTEXT_FIXPRE_COLOR = "edittextFixPreColor";
    /**
     * Names of page JavaScript functions. The keyboard events reach the page only when a WebView
     * is given and both names are non-empty.
     */
    public static final String BUNDLE_JS_KEYBOARD_OPEN = "jsKeyboardOpen";
    public static final String BUNDLE_JS_KEYBOARD_CLOSE = "jsKeyboardClose";

    /**
     * Any type other than 1, 2 or 3 takes the same URL and parameter branch as
     * COMMENT_TYPE_FEELING.
     */
    @VersionCode(11100)
    public static final int COMMENT_TYPE_FEELING = 0;
    @VersionCode(11200)
    public static final int COMMENT_ACTIVITY_TYPE_POST = 3; // 活动帖子
    @VersionCode(11100)
    public static final int COMMENT_TYPE_PUBLIC_NOTE = 1;
    @VersionCode(11200)
    public static final int COMMENT_TYPE_POST = 2; // 普通帖子

    /**
     * Entrance ids are compared as strings against a pack's comma-separated support_entrace list
     * in isEntranceSupported. ENTRANCE_ALL in that list matches every entrance.
     */
    public static final int ENTRANCE_ALL = 0;
    public static final int ENTRANCE_TOPIC = 1;
    public static final int ENTRANCE_REPLY = 2;
    public static final int ENTRANCE_DANMU = 3;
    public static final int ENTRANCE_IDEA = 4;
    public static final int ENTRANCE_VOICE_COMMENT = 5;
    public static final int ENTRANCE_VOICE_REPLY = 6;
    public static final int ENTRANCE_BANLI_COMMENT = 7;
    public static final int ENTRANCE_BOOK_COMMENT = 8;
    @VersionCode(760)
    public static final int ENTRANCE_FULLSCREEN_TALK = 98;
    /**
     * showEditorNow always initialises a new editor view with this entrance.
     */
    @VersionCode(750)
    public static final int ENTRANCE_NOT_FULLSCREEN = 99;

    /**
     * Compared with EmotPackInfo.is_free; PACK_FREE_NO marks a paid pack, which checkItemClick and
     * isNeedBuy gate.
     */
    public static final int PACK_FREE_YES = 1;    // 0:否，1：是
    public static final int PACK_FREE_NO = 0;

    /**
     * Compared with EmotPackInfo.own. isNeedBuy only trusts it once assets were recorded for the
     * current user.
     */
    public static final int PACK_OWN_YES = 1;    // 用户是否拥有该资产,0:否，1：是
    public static final int PACK_OWN_NO = 0;
    public static final int PACK_TYPE_CHAR = 0;
    public static final int PACK_TYPE_IMG = 1;

    /**
     * Parse modes passed to ZyEditorParser.fromHtml. The fromHtml overloads here default to
     * MODE_FULL, and fromHtmlOnlyHandleEmot uses MODE_ONLY_EMOT_CHAR.
     */
    public static final int MODE_FULL = 1;    // 全部显示
    public static final int MODE_EMOT_CHAR = 2;    // 隐藏表情 ,
    public static final int MODE_ONLY_EMOT_CHAR = 3;

    public static final int STYLE_CHAR_SMALL = 0; // 表情文字字号
    public static final int STYLE_CHAR_MIDDLE = 1; // 表情文字字号
    public static final int STYLE_CHAR_LARGE = 2; // 表情文字字号

    /**
     * getKeyboardHeight returns this when no height has been stored yet for the current
     * orientation.
     */
    public static final int SP_DEFVALUE_KEYBOARD_HEIGHT = -1;
    /**
     * Portrait and landscape heights are kept under separate keys, and isLandscape picks the key
     * on both read and write.
     */
    public static final String keyboardHeightPortraitKey = "SP_KEY_KEYBOARD_HEIGHT_PORTRAIT";
    public static final String keyboardHeightLandscapeKey = "SP_KEY_KEYBOARD_HEIGHT_LANDSCAPE";
    /**
     * Single shared drawable created lazily by getEmotColorDrawable. Every caller gets the same
     * instance, so state set on it by one caller is seen by all.
     */
    public static ColorDrawable mDefaultColorDrawable;

    /**
     * Splits the list on commas and trims each item. For example, entrance 3 matches " 1, 3", and
     * "0" matches any entrance. A null or empty list gives false.
     */
    public static boolean isEntranceSupported(int entrance, String entrances) {
        boolean result = false;
        if (!StringUtil.isEmpty(entrances)) {
            String[] items = entrances.split(",");
            String entrAll = String.valueOf(ENTRANCE_ALL);
            String entrThis = String.valueOf(entrance);
            for (String item : items) {
                if (item.trim().equals(entrAll) || item.trim().equals(entrThis)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public static boolean checkNet() {
        // A net type of -1 counts as offline: the user gets a toast and callers skip their network
        // step.
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.online_net_error_tip);
            return false;
        } else {
            return true;
        }
    }

    /**
     * 条目点击
     */
    public static boolean checkItemClick(EmotPackInfo emotPack, EmotInfo emot, String bookId, String bookName, int bookType) {
        // Returns true only when the emoticon may be used at once. A false result may have started
        // a side step: login for a paid pack while logged out, an asset refresh, or the purchase
        // page. Util.inQuickClick suppresses each step on rapid repeated taps. Free packs skip the
        // first block, and isNeedBuy is false for them, so they always return true.
        boolean needBuy = ZyEditorHelper.isNeedBuy(emotPack);
        if (emotPack.is_free == ZyEditorHelper.PACK_FREE_NO) {   // 不免费
            if (!PluginRely.isLoginSuccess()) { // 未登录
                if (Util.inQuickClick()) {
                    return false;
                }
                LoginHelper.startLogin(APP.getCurrActivity());
                return false;
            }
            // Ownership flags only mean something after ZyeditorFetcher has refreshed the assets,
            // so a paid pack stays blocked until sIsAssetUpdated is set. The tap starts that
            // refresh only when the network is up.
            if (!ZyeditorFetcher.sIsAssetUpdated) {   // 资产还未更新
                if (Util.inQuickClick()) {
                    return false;
                }
                if (checkNet()) {
                    ZyEditorHelper.updateCurUsrAsset();
                }
                return false;
            }
        }

        // A paid pack the user does not own opens the fee page, or does nothing when offline; the
        // click is never passed through.
        if (needBuy) {
            if (checkNet()) {
                if (Util.inQuickClick()) {
                    return false;
                }
                ZyEditorHelper.startActivityFee(emotPack.id, bookId, bookName, bookType);
            }
            return false;
        }
        return true;
    }

    /**
     * Opens ActivityFee on the pack's order page. The URL is the pack id appended straight to
     * URL_EDITOR_EMOT_ORDER, followed by book id, name and type as query parameters, all joined by
     * plain string concatenation. Nothing happens when there is no current activity.
     */
    public static void startActivityFee(final int packageId, final String bookId, final String bookName, final int bookType) { // 点击需要购买的表情包
        final Activity currActivity = APP.getCurrActivity();
        if (currActivity != null) {
            String feeUrl = URL.URL_EDITOR_EMOT_ORDER;
            Intent intent = new Intent(currActivity, ActivityFee.class);
            Bundle bundle = new Bundle();
            bundle.putString("feeUrl", feeUrl + packageId + "&bid=" + bookId + "&bname=" + bookName + "&type=" + bookType);
            intent.putExtras(bundle);
            // The fee page is started for a result on the current activity; handleEmotOrderFinish
            // later finishes it with RESULT_OK and the asset id.
            currActivity.startActivityForResult(intent, 8454);
            Util.overridePendingTransition(currActivity, R.anim.slide_in_bottom_500, 0);
        }
    }

    /**
     * Stores the height under the key for the current orientation. With no current activity,
     * isLandscape is false, so the portrait key is used.
     */
    public static void setKeyboardHeight(int keyboardHeight) {
        if (isLandscape()) {
            SPHelperTemp.getInstance().setInt(keyboardHeightLandscapeKey, keyboardHeight);
        } else {
            SPHelperTemp.getInstance().setInt(keyboardHeightPortraitKey, keyboardHeight);
        }
    }

    /**
     * Returns -1 until setKeyboardHeight has stored a value for this orientation.
     */
    public static int getKeyboardHeight() {
        if (isLandscape()) {
            return SPHelperTemp.getInstance().getInt(keyboardHeightLandscapeKey, SP_DEFVALUE_KEYBOARD_HEIGHT);
        } else {
            return SPHelperTemp.getInstance().getInt(keyboardHeightPortraitKey, SP_DEFVALUE_KEYBOARD_HEIGHT);
        }
    }

    /**
     * Full mode with emotStyle -1; the overloads below let callers narrow the mode or choose the
     * emoticon text style.
     */
    public static Spanned fromHtml(String html) {
        return ZyEditorParser.fromHtml(html, MODE_FULL, -1);
    }

    public static Spanned fromHtml(ParserResultInfo html) {
        return ZyEditorParser.fromHtml(html, MODE_FULL, -1);
    }

    public static Spanned fromHtml(String html, int mode) {
        return ZyEditorParser.fromHtml(html, mode, -1);
    }

    public static Spanned fromHtml(String html, int mode, int emotStyle) {
        return ZyEditorParser.fromHtml(html, mode, emotStyle);
    }

    /**
     * 只处理表情的替换
     */
    public static String fromHtmlOnlyHandleEmot(String content) {
        // The parse runs in MODE_ONLY_EMOT_CHAR, and toString then drops every span, leaving plain
        // text.
        Spanned spanned = ZyEditorParser.fromHtml(content, ZyEditorHelper.MODE_ONLY_EMOT_CHAR, -1);
        return spanned.toString();
    }

    /**
     * 复制需要从富文本中提取出指定的内容
     */
    public static String getClipTextFromSpanned(CharSequence charSequence) {
        // Null gives an empty string, and plain text without spans is returned as is.
        if (charSequence == null) {
            return "";
        }
        if (!(charSequence instanceof Spanned)) {
            return charSequence.toString();
        }

        // Edits a copy, so the caller's text and its spans are left unchanged.
        SpannableStringBuilder ssb = new SpannableStringBuilder(charSequence);
        ReplacementSpan[] replacementSpans = ssb.getSpans(0, ssb.length(), ReplacementSpan.class);

        if (replacementSpans != null && replacementSpans.length > 0) {
            // Each span's bounds are re-read from the builder after the earlier edits. The simple
            // form of the covered text is inserted after the span, then the covered text is
            // deleted. For example, a span over "smile_3_12_40_40" becomes "[smile]", while
            // covered text with no underscore past its first character is removed with nothing in
            // its place.
            for (int i = replacementSpans.length - 1; i >= 0; i--) {
                int start = ssb.getSpanStart(replacementSpans[i]);
                int end = ssb.getSpanEnd(replacementSpans[i]);
                ssb.insert(end, ZyEditorHelper.getEmotSimpleFormat(ssb.toString().substring(start, end)));
                ssb.delete(start, end);
            }
        }

        return ssb.toString();
    }

    /**
     * True when the user name stored by updateAssetFinish differs from the current account's, for
     * example after switching accounts, so ownership data from the last refresh is not trusted.
     */
    public static boolean getNeedUpdateAsset() {
        return !SPHelperTemp.getInstance().getString(assetUserKey, "").equals(Account.getInstance().getUserName());
    }

    /**
     * A pack needs buying only if it is paid and ownership is not confirmed. Ownership counts only
     * when getNeedUpdateAsset is false and own is PACK_OWN_YES, so after an account switch every
     * paid pack reads as needing purchase until assets are refreshed.
     */
    public static boolean isNeedBuy(EmotPackInfo emotPackInfo) {
        boolean isUserHasAsset = false;   //用户是否拥有该资产表情
        isUserHasAsset = !getNeedUpdateAsset() && PACK_OWN_YES == emotPackInfo.own;    //用户已拥有资产

        // Despite its name, free is true here for a paid pack (is_free == PACK_FREE_NO).
        boolean free = emotPackInfo.is_free == PACK_FREE_NO;     //是否付费表情
        return (free && (isUserHasAsset == false));
    }

    /**
     * SPHelperTemp key holding the user name whose assets were last recorded; getNeedUpdateAsset
     * compares against it.
     */
    public static final String assetUserKey = "SP_KEY_ZYEDITOR_ASSET_USR";

    /**
     * 付费资产 购买完成后更新用户
     */
    public static void updateAssetFinish() {
        // Records the current user as up to date, so getNeedUpdateAsset stays false until the
        // account name changes.
        SPHelperTemp.getInstance().setString(assetUserKey, Account.getInstance().getUserName());
    }

    /**
     * Hands the show to LoginHelper.runWhenLoggedIn as a Runnable; showEditor, and from there
     * showEditorNow, runs whenever that helper runs it.
     */
    public static void showEditorAsync(final Bundle extras, final IInteractListener interactListener, final IUIListener uiListener, final WebView webView) {
        LoginHelper.runWhenLoggedIn(new Runnable() {
            public void run() {
                showEditor(extras, interactListener, uiListener, webView);
            }
        });
    }

    /**
     * Builds extras for a reply to a given topic. A non-empty quote becomes a colored fixed prefix
     * rather than a hint. No comment type is set, so the default submit takes the
     * COMMENT_TYPE_FEELING branch with topicId sent.
     */
    public static void showReply(final String cardId, final String source, String replyTopicId, final String commentQuote, IUIListener uiListener) {
        Bundle bundle = new Bundle();
        bundle.putString(ZyEditorHelper.BUNDLE_SUBMIT_CIRCLEID, cardId);
        bundle.putString(ZyEditorHelper.BUNDLE_SUBMIT_SOURCE, source);
        bundle.putString(ZyEditorHelper.BUNDLE_SUBMIT_REPLY_TOPICID, replyTopicId);
        if (!StringUtil.isEmpty(commentQuote)) {
            String commentQuoteStr = String.format(APP.getString(R.string.editor_hint_reply_pre), commentQuote);
            bundle.putString(ZyEditorHelper.BUNDLE_EDITTEXT_FIXPRE_STR, commentQuoteStr);
            bundle.putInt(ZyEditorHelper.BUNDLE_EDITTEXT_FIXPRE_COLOR, APP.getResources().getColor(R.color.common_text_tertiary));
        }
        showEditorAsync(bundle, null, uiListener, null);
    }

    public static void showReplyJs(JSONObject obj, final WebView webView) {
    }

    public static void handleEditTopicJs(JSONObject object) {
    }

    /**
     * @param cardId       评论的id
     * @param commentQuote 输入框提示文字
     */
    public static void showReply(final String cardId, final String source, final String commentQuote, IUIListener uiListener) {
        // In this variant the quote text becomes the input hint, and no reply topic id is set.
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_SUBMIT_CIRCLEID, cardId);
        bundle.putString(BUNDLE_SUBMIT_SOURCE, source);
        bundle.putString(BUNDLE_TEXT_HINT, commentQuote);
        showEditorAsync(bundle, null, uiListener, null);
    }

    /**
     * A null interactListener here also gets the default submit logic, provided extras is not
     * null.
     */
    public static void showReply(Bundle extras, IInteractListener interactListener, IUIListener uiListener) {
        showEditorAsync(extras, interactListener, uiListener, null);
    }

    /**
     * Unlike showEditorAsync, this shows the editor immediately with no login wrapper.
     */
    public static void showEditor(final Bundle extras, final IInteractListener interactListener, final IUIListener uiListener, final WebView webView) {
        showEditorNow(extras, interactListener, uiListener, webView);
    }

    /**
     * First settles the two listeners, then on the main thread attaches or reuses the editor view
     * of the current ActivityBase's top cover fragment. If both the listener and extras are null
     * there is nothing to submit to, so the method returns without showing anything.
     */
    public static void showEditorNow(final Bundle extras, IInteractListener interactListener, final IUIListener uiListener, final WebView webView) {
        ZyEditorHelper.IInteractListener iInteractListener = interactListener;
        // 未传入监听时使用默认的提交逻辑
        if (interactListener == null && extras != null) {
            // Extras are read once here and captured by the listener, so changing the Bundle later
            // does not affect a submit.
            final int commentType = extras.getInt(BUNDLE_COMMENT_TYPE, ZyEditorHelper.COMMENT_TYPE_FEELING);
            final String cardId = extras.getString(BUNDLE_SUBMIT_CIRCLEID);
            final String topicId = extras.getString(BUNDLE_SUBMIT_REPLY_TOPICID);
            final String commentQuote = extras.getString(BUNDLE_COMMENT_QUOTE);
            final String commentQuoteNike = extras.getString(BUNDLE_COMMENT_QUOTE_NIKE);
            final String source = extras.getString(BUNDLE_SUBMIT_SOURCE);
            final String groupId = extras.getString(BUNDLE_SUBMIT_GROUP_ID);
            final String groupType = extras.getString(BUNDLE_SUBMIT_GROUP_TYPE);
            final String topicType = extras.getString(BUNDLE_SUBMIT_TOPIC_TYPE);
            final String resList = extras.getString(BUNDLE_SUBMIT_RESLIST);
            final String ext = extras.getString(BUNDLE_SUBMIT_EXT);
            iInteractListener = new ZyEditorHelper.IInteractListener() {
                public void submit(final ZyEditorView editorView, String content) { // 留言，提交
                    final int type = commentType;
                    // A net type of -1 at submit time shows a toast and sends nothing, and the
                    // editor stays open.
                    if (PluginRely.getNetTypeImmediately() == -1) {
                        APP.showToast(R.string.network_general_error);
                    } else {
                        String url = ZyEditorHelper.getCommentUrl(type);
                        final ArrayMap<String, String> params = new ArrayMap<>();
                        // For public notes and posts, parentId carries topicId whenever cardId is
                        // non-empty.
                        if (type == COMMENT_TYPE_PUBLIC_NOTE) { // 公开笔记
                            params.put("usr", PluginRely.getUserName());
                            params.put("id", cardId);
                            if (!TextUtils.isEmpty(cardId)) {
                                params.put("parentId", topicId);
                            }
                            params.put("content", content);
                            // The point where putSignature runs relative to the other puts differs
                            // between branches. The signature step works on the map as it stands
                            // at that call, so keep each branch's order when adding fields.
                            AccountTaskBase.putSignature(params);
                        } else if (type == COMMENT_TYPE_POST) { // 帖子
                            params.put("usr", PluginRely.getUserName());
                            params.put("topicId", cardId);
                            AccountTaskBase.putSignature(params);
                            if (!TextUtils.isEmpty(cardId)) {
                                params.put("parentId", topicId);
                            }
                            params.put("content", content);
                        } else if (type == COMMENT_ACTIVITY_TYPE_POST) {  // 活动类型帖子
                            params.put("groupType", groupType);
                            params.put("groupId", groupId);
                            params.put("topicType", topicType);
                            params.put("usr", PluginRely.getUserName());
                            AccountTaskBase.putSignature(params);
                            if (!TextUtils.isEmpty(content)) {
                                params.put("content", content);
                            }
                            if (!TextUtils.isEmpty(resList)) {
                                params.put("resList", resList);
                            }
                            if (!TextUtils.isEmpty(ext)) {
                                params.put("ext", ext);
                            }
                        } else { // 感悟
                            // The feeling branch also covers any unknown type; topicId is sent
                            // only when non-empty, and source is always sent.
                            params.put("usr", PluginRely.getUserName());
                            AccountTaskBase.putSignature(params);
                            params.put("circleId", cardId);
                            params.put("content", content);
                            if (!StringUtil.isEmpty(topicId)) {
                                params.put("topicId", topicId);
                            }
                            params.put("source", source);
                        }

                        final HttpRequest2 httpRequest2 = new HttpRequest2();
                        httpRequest2.setEventListener(new HttpEventListener() {
                            public void onHttpEvent(HttpRequest httpRequest, int action, Object response) {
                                // Action 0 is treated as failure and action 5 as a response to
                                // parse. Both hide the progress dialog first, so it never stays up
                                // after either one.
                                if (action == 0) {
                                    APP.hideProgressDialog();
                                    APP.showToast(R.string.network_general_error);
                                } else if (action == 5) {
                                    try {
                                        APP.hideProgressDialog();
                                        JSONObject object = new JSONObject(response.toString());
                                        int errCode = object.optInt("code");
                                        // Code 0 is success. For note, post and activity types the
                                        // new id is read from body.id; for the feeling type, body
                                        // itself is the id string.
                                        if (errCode == 0) {
                                            String curTopicId = "";
                                            if (type == COMMENT_TYPE_PUBLIC_NOTE || type == COMMENT_TYPE_POST || type == COMMENT_ACTIVITY_TYPE_POST) {
                                                JSONObject data = object.optJSONObject("body");
                                                if (data != null) {
                                                    curTopicId = data.optString("id");
                                                }
                                            } else {
                                                curTopicId = object.optString("body");
                                            }
                                            APP.showToast(R.string.editor_submit_success);
                                            // Listeners of message 920030 receive the circle id
                                            // and content. They also get the reply topic with its
                                            // quote fields when topicId was set, and the new id
                                            // when one came back.
                                            Bundle bundle = new Bundle();
                                            bundle.putString(BUNDLE_SUBMIT_CIRCLEID, cardId);
                                            bundle.putString(BUNDLE_SUBMIT_CONTENT, content);
                                            if (!StringUtil.isEmpty(topicId)) {
                                                bundle.putString(ZyEditorHelper.BUNDLE_SUBMIT_REPLY_TOPICID, topicId);
                                                bundle.putString(ZyEditorHelper.BUNDLE_COMMENT_QUOTE, commentQuote);
                                                bundle.putString(ZyEditorHelper.BUNDLE_COMMENT_QUOTE_NIKE, commentQuoteNike);
                                            }
                                            if (!StringUtil.isEmpty(curTopicId)) {
                                                bundle.putString(BUNDLE_SUBMIT_CUR_TOPICID, curTopicId);
                                            }
                                            APP.sendMessage(920030, null, bundle);
                                            // View work is posted to the main thread. It closes
                                            // the editor and reloads the page without its
                                            // showBox=1 parameter. For example, "p?showBox=1&a=2"
                                            // becomes "p?a=2", "p?a=2&showBox=1" becomes "p?a=2",
                                            // and "p?showBox=1" becomes "p".
                                            IreaderApplication.getInstance().runOnMainThread(new Runnable() {
                                                public void run() {
                                                    if (editorView != null) {
                                                        editorView.disapear();
                                                    }
                                                    if (webView != null) {
                                                        webView.scrollTo(0, 0);
                                                        webView.loadUrl(webView.getOriginalUrl().replace("?showBox=1&", "?").replace("&showBox=1", "").replace("?showBox=1", ""));
                                                    }
                                                }
                                            });
                                        } else if (!NetHelper.handleLogin(errCode)) {
                                            // Non-zero codes not taken over by
                                            // NetHelper.handleLogin show the server's msg, or
                                            // editor_submit_fail when msg is empty.
                                            String msg = object.optString("msg");
                                            if (StringUtil.isEmpty(msg)) {
                                                msg = APP.getResources().getString(R.string.editor_submit_fail);
                                            }
                                            APP.showToast(msg);
                                        }
                                    } catch (JSONException e) {
                                        // An unparsable body shows the generic failure toast; the
                                        // dialog was already hidden above.
                                        APP.showToast(R.string.editor_submit_fail);
                                    }
                                }
                            }
                        });

                        try {
                            // Cancelling the progress dialog cancels the pending request, so no
                            // success handling runs after the user backs out.
                            APP.showProgressDialog(APP.getCurrActivity(), APP.getResources().getString(R.string.editor_submit_loading), new APP.ProgressDialogListener() {
                                public void onCancel(Object obj) {
                                    httpRequest2.cancel();
                                }
                            });
                            // Params are joined into a URL-encoded form string by
                            // Util.getUrledParamStr and posted as UTF-8 bytes.
                            httpRequest2.postBytesForString(url, Util.getUrledParamStr(params).getBytes("UTF-8"));
                        } catch (UnsupportedEncodingException e) {

                        }
                    }
                }

                public void insertImg(ZyEditorView zyEditorView) {

                }

                public void insertBook(ZyEditorView zyEditorView, String bookName) {

                }
            };
        }

        if (iInteractListener == null) {
            return;
        }

        // The caller's UI listener is kept unless a WebView, extras and both JavaScript function
        // names are present. In that case it is replaced, not wrapped, by one that calls the page.
        ZyEditorHelper.IUIListener iuiListener = uiListener;
        if (webView != null && extras != null) {
            final String keyboardOpenStr = extras.getString(ZyEditorHelper.BUNDLE_JS_KEYBOARD_OPEN);
            final String keyboardCloseStr = extras.getString(ZyEditorHelper.BUNDLE_JS_KEYBOARD_CLOSE);
            if (!StringUtil.isEmpty(keyboardOpenStr) && !StringUtil.isEmpty(keyboardCloseStr)) {
                iuiListener = new ZyEditorHelper.IUIListener() {
                    public void show(int entranceHeight, final int keyboardHeight) {
                        // Both callbacks run 100 ms later on the main handler and check the
                        // WebView and function name again before calling the page.
                        IreaderApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
                            public void run() {
                                if (webView != null && !StringUtil.isEmpty(keyboardOpenStr)) {
                                    // 键盘高度加上控制栏高度，换算为dp后通知页面
                                    final float density = APP.getResources().getDisplayMetrics().density;
                                    ZyEditorView editorView;
                                    int controlBarHeight = 0;
                                    Activity currActivity = APP.getCurrActivity();
                                    // The control bar height comes from the editor view on the top
                                    // fragment, and is 0 when there is no such view.
                                    BaseFragment touppEditorFragment = currActivity instanceof ActivityBase ? ((ActivityBase) currActivity).getCoverFragmentManager().getTopFragment() : null;
                                    if (touppEditorFragment != null && touppEditorFragment.mEditorView != null) {
                                        editorView = touppEditorFragment.mEditorView;
                                        controlBarHeight = editorView.getControlBarHeight();
                                    }
                                    // The sum is converted to dp and truncated. For example, a
                                    // keyboard of 800 px plus a 100 px bar at density 2.0 gives
                                    // 450, so the page function is called with (450).
                                    int jsHeightInt = (int) ((keyboardHeight + controlBarHeight) / density);
                                    webView.loadUrl("javascript:" + keyboardOpenStr + "(" + jsHeightInt + ")");
                                }
                            }
                        }, 100);
                    }

                    public void hide() {
                        IreaderApplication.getInstance().getMainHandler().postDelayed(new Runnable() {
                            public void run() {
                                if (webView != null && !StringUtil.isEmpty(keyboardCloseStr)) {
                                    // The close function is called with no arguments.
                                    webView.loadUrl("javascript:" + keyboardCloseStr + "()");
                                }
                            }
                        }, 100);
                    }
                };

            }
        }
        // Final copies let the main-thread Runnable capture whichever listeners were chosen above.
        final ZyEditorHelper.IInteractListener tempIInteractListener = iInteractListener;
        final ZyEditorHelper.IUIListener tempIUIListener = iuiListener;
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            public void run() {
                try {
                    // Only ActivityBase hosts the editor; under any other activity, or with no top
                    // fragment, nothing is shown. Exceptions inside the block are swallowed.
                    if (APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
                        BaseFragment touppEditorFragment = ((ActivityBase) APP.getCurrActivity()).getCoverFragmentManager().getTopFragment();
                        if (touppEditorFragment != null) {
                            // The view is created once per fragment and then reused. The max count
                            // (default 140) and the submit label are applied only at creation, so
                            // a later call with a different BUNDLE_MAX_COUNT or BUNDLE_SUBMIT_TEXT
                            // does not change an existing view.
                            if (touppEditorFragment.mEditorView == null) {
                                touppEditorFragment.mEditorView = new ZyEditorView(APP.getCurrActivity());
                                String strSubmit = APP.getString(R.string.editor_submit);
                                int mMaxCount = 140;
                                if (extras != null) {
                                    mMaxCount = extras.getInt(ZyEditorHelper.BUNDLE_MAX_COUNT, mMaxCount);
                                    strSubmit = extras.getString(ZyEditorHelper.BUNDLE_SUBMIT_TEXT, strSubmit);
                                }
                                touppEditorFragment.mEditorView.initControlBarNotFullScreen(ENTRANCE_NOT_FULLSCREEN, mMaxCount, false, strSubmit, "", tempIInteractListener);
                                // The view is added hidden and made visible only after its
                                // listeners and text are set below.
                                touppEditorFragment.mEditorView.setVisibility(View.INVISIBLE);
                                ((ViewGroup) touppEditorFragment.getView()).addView(touppEditorFragment.mEditorView);
                                // The window's soft input mode is switched to adjust-pan only when
                                // the view is first created.
                                APP.getCurrActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                            }
                            // Defaults used when extras is null: the "cacheKey" key, no hint, no
                            // content and an empty prefix with color 0.
                            String encodeKey = "cacheKey";
                            String editTextText = "";  // 则是编辑
                            String editTextHint = "";  // 对别人回复
                            String fixPreStr = "";
                            int fixPreColor = 0;
                            if (extras != null) {
                                encodeKey = extras.getString(ZyEditorHelper.BUNDLE_CACHE_KEY, "cacheKey");
                                editTextHint = extras.getString(ZyEditorHelper.BUNDLE_TEXT_HINT, "");
                                editTextText = extras.getString(ZyEditorHelper.BUNDLE_EDITTEXT_CONTENT, "");
                                fixPreStr = extras.getString(ZyEditorHelper.BUNDLE_EDITTEXT_FIXPRE_STR, "");
                                fixPreColor = extras.getInt(ZyEditorHelper.BUNDLE_EDITTEXT_FIXPRE_COLOR, 0);
                            }
                            touppEditorFragment.mEditorView.updateEditTextHint(encodeKey, editTextHint);
                            // Listeners are replaced on every show, so a reused view submits
                            // through the latest call's listener and extras.
                            touppEditorFragment.mEditorView.setUIListener(tempIUIListener);
                            touppEditorFragment.mEditorView.setInteractListener(tempIInteractListener);
                            touppEditorFragment.mEditorView.setVisibility(View.VISIBLE);

                            // An empty hint leaves the EditText's hint as updateEditTextHint set
                            // it.
                            if (!StringUtil.isEmpty(editTextHint)) {
                                touppEditorFragment.mEditorView.getViewEditText().setHint(editTextHint);
                            }
                            // The prefix is always set, even to an empty string, so an earlier
                            // call's prefix does not carry over.
                            touppEditorFragment.mEditorView.getViewEditText().setFixPre(fixPreStr, fixPreColor);
                            // Preset content, used when editing existing text, is applied only
                            // when non-empty.
                            if (!StringUtil.isEmpty(editTextText)) {
                                touppEditorFragment.mEditorView.getViewEditText().setTextFormated(editTextText);
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        });

    }

    public static String getCommentUrl(int type) {
        // Delegates to buildCommentUrl.
        return buildCommentUrl(type);

    }

    public static String buildCommentUrl(int type) {
        // URL_EDITOR_REPLY serves COMMENT_TYPE_FEELING and any unknown type. Every result goes
        // through URL.appendURLParam.
        String commentUrl = URL.URL_EDITOR_REPLY;
        if (type == COMMENT_TYPE_PUBLIC_NOTE) { // 公开笔记
            commentUrl = URL.URL_PUBLIC_NOTE_COMMENT;
        } else if (type == COMMENT_TYPE_POST) {
            commentUrl = URL.URL_REPLY_POST;
        } else if (type == COMMENT_ACTIVITY_TYPE_POST) {
            commentUrl = URL.URL_COMMENT_ACTIVITY_POST;
        }
        return URL.appendURLParam(commentUrl);
    }

    /**
     * Filled from PATH.getEmotDir on the first path request and read again whenever it is empty.
     * All three path helpers share it.
     */
    public static String emotDir;

    /**
     * Emoticon 12 maps to emotDir followed by "12"; pack 12 maps to "pack_12" and its zip to
     * "packzip_12" in the same directory.
     */
    public static String getEmotIconPath(int emotId) {
        if (StringUtil.isEmpty(emotDir)) {
            emotDir = PATH.getEmotDir();
        }
        return emotDir + emotId;
    }

    public static String getPackIconPath(int packId) {
        if (StringUtil.isEmpty(emotDir)) {
            emotDir = PATH.getEmotDir();
        }
        return emotDir + "pack_" + packId;
    }

    public static String getPackIconZipPath(int packId) {
        if (StringUtil.isEmpty(emotDir)) {
            emotDir = PATH.getEmotDir();
        }
        return emotDir + "packzip_" + packId;
    }

    public static boolean navigationBarExist(Context context) {
        return NavigationBarUtil.hasNavigationBar(context);
    }

    public static int getNavigationHeight(Context context) {
        // An Activity uses the activity-based measurement; any other context falls back to the
        // context-based one.
        if (context instanceof Activity) {
            return NavigationBarUtil.getNavigationBarHeight((Activity) context);
        }
        return NavigationBarUtil.getNavigationBarHeightFromContext(context);
    }

    /**
     * 先取缓存，没有则从网络下载
     */
    public static void setBitmap(final ImageView imageView, boolean isEmot, int id, String url) {
        // The id is looked up under the emoticon path or the pack path depending on isEmot, and a
        // cached, non-recycled bitmap is shown at once.
        String saveFilePath;
        if (isEmot) {
            saveFilePath = getEmotIconPath(id);
        } else {
            saveFilePath = getPackIconPath(id);
        }
        Bitmap bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), saveFilePath);
        if (bitmap == null || bitmap.isRecycled()) {
            // The view is cleared first, so a reused view never keeps an old image while the
            // download runs. With an empty URL it simply stays empty.
            imageView.setImageBitmap(null);
            if (!StringUtil.isEmpty(url)) {
                // The tag records which path the view currently wants. If the view is rebound to
                // another id before the download ends, the tag no longer matches the response's
                // cache key and the late bitmap is dropped.
                imageView.setTag(saveFilePath);
                VolleyLoader.getInstance().get(url, saveFilePath, new ImageListener() {
                    // Download errors leave the view cleared.
                    public void onErrorResponse(ErrorVolley error) {

                    }

                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        Bitmap bitmap = response.mBitmap;
                        if (bitmap != null && !bitmap.isRecycled()) {
                            if (imageView.getTag() != null && response.mCacheKey.equals(imageView.getTag())) {
                                imageView.setImageBitmap(response.mBitmap);
                            }
                        }
                    }
                });
            }
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Parses "name_packId_emotId_width_height". For example, "smile_3_12_40_40" gives name smile,
     * pack 3, emoticon 12, 40 by 40. Fewer than five parts, or a non-integer field, gives null,
     * and parts beyond the fifth are ignored. The name therefore cannot contain an underscore.
     */
    public static EmotSaveFormat getEmotSaveFormat(String inputStr) {
        if (StringUtil.isEmpty(inputStr)) {
            return null;
        }
        String[] parts = inputStr.split("_");
        if (parts.length > 4) {
            try {
                EmotSaveFormat emotSaveFormat = new EmotSaveFormat();
                emotSaveFormat.name = parts[0];
                emotSaveFormat.packId = Integer.parseInt(parts[1]);
                emotSaveFormat.emotId = Integer.parseInt(parts[2]);
                emotSaveFormat.width = Integer.parseInt(parts[3]);
                emotSaveFormat.height = Integer.parseInt(parts[4]);
                return emotSaveFormat;
            } catch (Exception e) {

            }
        }
        return null;
    }

    /**
     * Writes the same five-part form that getEmotSaveFormat reads, and an empty string for null.
     * With isScale, width and height are multiplied by 1.25 and truncated, for example 40 to 50
     * and 33 to 41.
     */
    public static String getStrSaveFormat(EmotSaveFormat emotSaveFormat, boolean isScale) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (emotSaveFormat != null) {
            stringBuilder.append(emotSaveFormat.name).append("_").append(emotSaveFormat.packId).append("_").append(emotSaveFormat.emotId)
                    .append("_").append(isScale ? (int) (emotSaveFormat.width * 1.25) : emotSaveFormat.width)
                    .append("_").append(isScale ? (int) (emotSaveFormat.height * 1.25) : emotSaveFormat.height);
        }
        return stringBuilder.toString();
    }

    /**
     * Keeps the text before the first underscore in brackets, so "smile_3_12_40_40" gives
     * "[smile]". An empty input, no underscore, or an underscore at index 0 gives "".
     */
    public static String getEmotSimpleFormat(String name) {
        if (!TextUtils.isEmpty(name)) {
            int index = name.indexOf("_");
            if (index > 0) {
                return "[" + name.substring(0, index) + "]";
            }
        }
        return "";
    }

    public static String getStrSaveFormat(EmotSaveFormat emotSaveFormat) {
        // Unscaled save string.
        return getStrSaveFormat(emotSaveFormat, false);
    }

    /**
     * 表情字符存储格式 name : 名称 packid ：所属表情包id emotId : 表情id width ： 图标宽度（在缩放比例时使用） height ： 图标高度（在缩放比例时使用）
     */
    public static class EmotSaveFormat {
        public String name;
        public int packId;
        public int emotId;
        public int width;
        public int height;
        /**
         * type and strChar are not read or written by the string conversions in this class.
         */
        public int type;
        public String strChar;
    }

    public static ColorDrawable getEmotColorDrawable() {
        // Created lazily and then shared by every caller.
        if (ZyEditorHelper.mDefaultColorDrawable == null) {
            ZyEditorHelper.mDefaultColorDrawable = new ColorDrawable();
        }
        return ZyEditorHelper.mDefaultColorDrawable;
    }

    public static boolean isLandscape() {
        // False when there is no current activity, so the portrait settings apply.
        return APP.getCurrActivity() != null && APP.getCurrActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void initEmotDrawableCallback(CharSequence charSequence, final View view) {
        // Only Spanned text holding ZyEmotImgSpan objects is wired up; anything else is left as
        // is.
        if (charSequence != null && view != null && charSequence instanceof Spanned) {
            // 表情图片刷新时重绘所在的view
            final Spanned spanned = (Spanned) charSequence;
            final int treeLen = charSequence.length();
            ZyEmotImgSpan[] emotImgSpans = spanned.getSpans(0, treeLen, ZyEmotImgSpan.class);
            if (emotImgSpans != null && emotImgSpans.length > 0) {
                // One callback is shared by all spans. Any span whose image changes invalidates
                // the whole view, which redraws the text with the updated image.
                ZyEmotImgSpan.Callback imgCallback = new ZyEmotImgSpan.Callback() {
                    public void invalidateDrawable(@NonNull Drawable who) {
                        view.invalidate();
                    }
                };
                for (ZyEmotImgSpan imgSpan : emotImgSpans) {
                    imgSpan.setEmotImgSpanCallback(imgCallback);
                }
            }
        }
    }

    /**
     * Runs on the main thread. A Data.Code of 0 passes the asset id in Body to ZyeditorFetcher. A
     * fee page on top is closed with RESULT_OK whatever the code, carrying -1 as
     * INTENT_KEY_EMOT_FEE_ID unless the code was 0. A non-empty Msg is shown. Any exception, such
     * as one from a missing Data object, ends the run at that point without a message.
     */
    public static void handleEmotOrderFinish(final JSONObject object) { // 表情包购买完成,主线程
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            public void run() {
                try {
                    JSONObject dataObj = object.optJSONObject("Data");
                    int result = dataObj.optInt("Code", -1);
                    int assetId = -1;
                    if (result == 0) {   // 更新资产成功
                        assetId = dataObj.optInt("Body");  //资产id
                        ZyeditorFetcher.handleEmotOrderFinish(assetId);
                    }
                    if (APP.getCurrActivity() != null && (APP.getCurrActivity() instanceof ActivityFee || APP.getCurrActivity() instanceof ActivityReFee)) {
                        Intent intent = new Intent();
                        intent.putExtra(ZyEditorHelper.INTENT_KEY_EMOT_FEE_ID, assetId);
                        APP.getCurrActivity().setResult(Activity.RESULT_OK, intent);
                        APP.getCurrActivity().finish();
                    }
                    String resultMsg = dataObj.optString("Msg", "");
                    if (!StringUtil.isEmpty(resultMsg)) {
                        APP.showToast(resultMsg);
                    }
                } catch (Exception e) {

                }
            }
        });
    }

    /**
     * Result extra carrying the purchased asset id back from the fee page.
     */
    public static final String INTENT_KEY_EMOT_FEE_ID = "INTENT_KEY_EMOT_FEE_ID";

    /**
     * 全部表情包
     */
    public static List<EmotPackInfo> getLstEmot(int entrance) {
        // Returns a new list of ZyeditorFetcher's packs whose support list accepts the entrance,
        // in the fetcher's order; it is empty when the fetcher has none.
        List<EmotPackInfo> lst = new ArrayList<>();

        if (ZyeditorFetcher.sEmotPackLst != null && ZyeditorFetcher.sEmotPackLst.size() > 0) {
            for (EmotPackInfo emotPackInfo : ZyeditorFetcher.sEmotPackLst) {
                if (isEntranceSupported(entrance, emotPackInfo.support_entrace)) { // 该入口支持
                    lst.add(emotPackInfo);
                }
            }
        }

        return lst;
    }

    /**
     * 更新用户资产表情包
     */
    public static void updateCurUsrAsset() {
        // Delegates to ZyeditorFetcher; checkItemClick and handleEmotVipOrderFinish call it.
        ZyeditorFetcher.updateCurUsrAsset();
    }

    /**
     * Works like handleEmotOrderFinish, but on success it refreshes all assets instead of applying
     * one asset id, and the fee page is closed with no id extra.
     */
    @VersionCode(760)
    public static void handleEmotVipOrderFinish(final JSONObject object) { // 开通会员情况
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            public void run() {
                try {
                    JSONObject dataObj = object.optJSONObject("Data");
                    int result = dataObj.optInt("Code", -1);
                    if (result == 0) {   // 更新资产成功
                        ZyEditorHelper.updateCurUsrAsset();
                    }
                    if (APP.getCurrActivity() != null && (APP.getCurrActivity() instanceof ActivityFee || APP.getCurrActivity() instanceof ActivityReFee)) {
                        Intent intent = new Intent();
                        APP.getCurrActivity().setResult(Activity.RESULT_OK, intent);
                        APP.getCurrActivity().finish();
                    }
                    String resultMsg = dataObj.optString("Msg", "");
                    if (!StringUtil.isEmpty(resultMsg)) {
                        APP.showToast(resultMsg);
                    }
                } catch (Exception e) {

                }
            }
        });
    }

}
