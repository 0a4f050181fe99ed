/*
 * Builds and shows a bottom-sheet dialog for sharing a book, with its cover, name and author, two
 * share icons and an optional present or receive button. Callers first call bindBook or
 * bindBookSimple (and optionally updateBookInfo) to fill the views and the share state, then call
 * openShare. openShare either shows the dialog at once or first posts a share-info request whose
 * response decides the extra button. The fields hold state that the click listeners read at click
 * time, so later binds change what a share sends. The request field is shared by the info and
 * receive calls, and the progress-dialog cancel listener cancels whichever request it holds at
 * that moment.
 */
package app.config3;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.Platform.Share.IShareListener;
import com.torbedor.iReader.Platform.Share.ShareHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.widget.BookShelfCoverView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import app.util.StringUtil;
import params.ParamsHelper;
import event.EventTracker;

/**
 * Bookshelf share helper (book cover + share entries).
 */
public class BookShareHelper {
    public Context context;
    public View contentView;
    public BookShelfCoverView coverView;
    public TextView bookNameView;
    public TextView authorView;
    public ImageView wxIcon;
    public ImageView wxFriendIcon;
    public TextView presentView;
    public TextView titleView;
    public ZYDialog dialog;
    /**
     * Height in pixels given to each dialog this helper creates; it is set from 210.67 dp in the
     * constructor.
     */
    public int contentHeight;
    /**
     * Always null when the constructor checks it, so the constructor sets it to the default slogan
     * string; the share listeners use their own captured default instead.
     */
    public String slogan;

    public int bookType;
    public int bookId;
    public String bookName;
    public String shareUrl;
    public String shareDesc;
    /**
     * True when openShare must fetch share info from the server before showing the dialog;
     * bindBook sets it and showShareInfo clears it.
     */
    public boolean needsInfoFetch;

    public boolean isPresent;
    /**
     * When true, the extra button shares with the receive text and link and then claims the book;
     * it takes precedence over isPresent.
     */
    public boolean receiveShow;
    public String receiveDesc;
    public String receiveUrl;
    public boolean isChapter;
    /**
     * -1 means no chapter, and the chapterId parameter is then left out of the info request.
     */
    public int chapterId;

    /**
     * Holds the latest info or receive request, so the progress-dialog cancel listener can cancel
     * it.
     */
    public HttpRequest2 request;

    public static final String KEY_IS_CHAPTER = "isChap";
    public static final String KEY_SHARE_CHAPTER_ID = "shareChapId";
    public static final String KEY_IS_PRESENT = "isPresent";
    public static final String KEY_SHARE_RECEIVE_SHOW = "shareReceiveShow";
    public static final String KEY_SHARE_RECEIVE_DESC = "shareReceiveDesc";
    public static final String KEY_SHARE_RECEIVE_URL = "shareReceiveUrl";

    /**
     * Inflates the share layout once and wires its listeners; the same content view is reused by
     * every dialog that showDialog creates.
     */
    public BookShareHelper(Context context) {
        this.context = context;
        contentHeight = Util.dipToPixel(210.67f);
        // A null context falls back to the application context, so inflation always has a context.
        if (this.context == null) {
            this.context = APP.getAppContext();
        }
        contentView = LayoutInflater.from(this.context).inflate(R.layout.share_book, null);
        coverView = (BookShelfCoverView) contentView.findViewById(R.id.bookshelf_share_cover);
        bookNameView = (TextView) contentView.findViewById(R.id.bookshelf_share_bookname);
        authorView = (TextView) contentView.findViewById(R.id.bookshelf_share_author);
        wxIcon = (ImageView) contentView.findViewById(R.id.bookshelf_share_mode_wx);
        wxFriendIcon = (ImageView) contentView.findViewById(R.id.bookshelf_share_mode_wxf);
        presentView = (TextView) contentView.findViewById(R.id.bookshelf_share_mode_present);
        titleView = (TextView) contentView.findViewById(R.id.book_share_mode_title);
        TextView cancelView = (TextView) contentView.findViewById(R.id.bookshelf_share_cancel);

        // The two share listeners differ only in the first argument to ShareHelper.share (1 or 2).
        // They read bookName, shareDesc, shareUrl and bookId at click time, use the default slogan
        // when shareDesc is empty, and build a link from bookId and bookType when shareUrl is
        // empty.
        coverView.setStyle(16);
        wxIcon.setImageDrawable(Util.getSelectorDrawable(R.drawable.share_wx));
        wxFriendIcon.setImageDrawable(Util.getSelectorDrawable(R.drawable.share_wxf));
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        final String defaultSlogan = APP.getString(R.string.slogon);
        if (TextUtils.isEmpty(slogan)) {
            slogan = defaultSlogan;
        }

        wxIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                ShareHelper.share(
                        1,
                        bookName,
                        TextUtils.isEmpty(shareDesc) ? defaultSlogan : shareDesc,
                        StringUtil.isEmpty(shareUrl) ? buildShareUrl(bookId, bookType) : shareUrl,
                        coverView.getCoverPath());
            }
        });

        wxFriendIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                ShareHelper.share(
                        2,
                        bookName,
                        TextUtils.isEmpty(shareDesc) ? defaultSlogan : shareDesc,
                        StringUtil.isEmpty(shareUrl) ? buildShareUrl(bookId, bookType) : shareUrl,
                        coverView.getCoverPath());
            }
        });

        // Only night mode is applied here; day colours come from the layout itself.
        applyNightMode();
    }

    private void showDialog() {
        // Any open dialog is closed first, so at most one dialog from this helper is showing at a
        // time.
        dismissDialog();
        // A view can have only one parent, so the reused content view is detached from the
        // previous dialog before it is added to the new one.
        if (contentView.getParent() != null) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        dialog = ZYDialog.newDialog(context)
                .setGravity(Gravity.BOTTOM)
                .setContentHeight(contentHeight)
                .setContent(contentView)
                .create();
        dialog.show();
    }

    public void openShare() {
        // Once showShareInfo has run, needsInfoFetch is false, so later calls show the dialog
        // straight away until bindBook sets the flag again.
        if (needsInfoFetch) {
            requestShareInfo();
        } else {
            showShareInfo(null);
        }
    }

    public void bindBookSimple(int bookType, int bookId, String cover, String name, String author) {
        bindBook(bookType, bookId, cover, name, author, null);
    }

    @VersionCode(10200)
    public void bindBook(int bookType, int bookId, String cover, String name, String author, Bundle bundle) {
        // A non-positive bookId returns before any field or view changes, so the previous book's
        // state stays in place.
        if (bookId <= 0) {
            return;
        }
        this.bookType = bookType;
        this.bookId = bookId;
        this.bookName = name;
        // A non-empty cover path is used directly; otherwise the cover view is given the book id.
        if (!TextUtils.isEmpty(cover)) {
            coverView.setCover(bookType, cover);
        } else {
            coverView.setCover(bookType, bookId);
        }
        // Only null hides the author; an empty string keeps the view visible with empty text.
        if (author == null) {
            authorView.setVisibility(View.GONE);
        } else {
            authorView.setVisibility(View.VISIBLE);
            authorView.setText(author);
        }

        if (bundle != null) {
            // A fetch is needed only when the bundle has neither key. For example, a bundle
            // holding only isPresent=true skips the request and shows the present button at once.
            needsInfoFetch = !bundle.containsKey(KEY_IS_PRESENT) && !bundle.containsKey(KEY_SHARE_RECEIVE_SHOW);
            isPresent = bundle.getBoolean(KEY_IS_PRESENT, false);
            receiveShow = bundle.getBoolean(KEY_SHARE_RECEIVE_SHOW, false);
            receiveDesc = bundle.getString(KEY_SHARE_RECEIVE_DESC, "");
            receiveUrl = bundle.getString(KEY_SHARE_RECEIVE_URL, "");
            isChapter = bundle.getBoolean(KEY_IS_CHAPTER, false);
            chapterId = bundle.getInt(KEY_SHARE_CHAPTER_ID, -1);
        } else {
            // Without a bundle, every share-state field is reset, so values from an earlier book
            // do not carry over.
            needsInfoFetch = true;
            isPresent = false;
            receiveShow = false;
            receiveDesc = "";
            receiveUrl = "";
            isChapter = false;
            chapterId = -1;
        }

        // Chapter mode lets the name wrap to three lines in smaller text. These settings are never
        // undone, so they stay on the reused view for later non-chapter binds.
        if (isChapter) {
            bookNameView.setSingleLine(false);
            bookNameView.setMaxLines(3);
            bookNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, PluginRely.getDimen(R.dimen.sp_14));
            bookNameView.setEllipsize(TextUtils.TruncateAt.END);
        }
        bookNameView.setText(name);
    }

    @VersionCode(11000)
    public void updateBookInfo(int bookType, String bookName, String bookAuthor, String shareUrl,
                                String bookImg, Bundle bundle) {
        // Unlike bindBook, this method does not check bookId, does not touch needsInfoFetch and
        // hides the author for an empty string as well as for null. Its shareUrl replaces the link
        // that the share icons would otherwise build.
        this.bookType = bookType;
        this.bookName = bookName;
        this.shareUrl = shareUrl;
        coverView.setCover(bookType, bookImg);
        bookNameView.setText(bookName);
        if (TextUtils.isEmpty(bookAuthor)) {
            authorView.setVisibility(View.GONE);
        } else {
            authorView.setVisibility(View.VISIBLE);
            authorView.setText(bookAuthor);
        }
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * On failure, a non-zero code or an unparsable body, the dialog still opens through the
     * fallback with a null body, so only the bundle-derived state is used.
     */
    @VersionCode(10200)
    private void requestShareInfo() {
        request = new HttpRequest2();
        request.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest request, int event, Object data) {
                // 0: request failed, 5: response received
                if (event == 0) {
                    APP.hideProgressDialog();
                    showShareInfoFallback();
                } else if (event == 5) {
                    APP.hideProgressDialog();
                    try {
                        // The response text is parsed as JSON; only code 0 passes its body on, and
                        // that path returns early so the fallback below does not also open the
                        // dialog.
                        JSONObject json = new JSONObject(String.valueOf(data));
                        int code = json.optInt("code");
                        if (code == 0) {
                            final JSONObject body = json.optJSONObject("body");
                            // The showShareInfo call is posted to the UI thread because it updates
                            // views and creates the dialog.
                            PluginRely.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showShareInfo(body);
                                }
                            });
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                    showShareInfoFallback();
                }
            }
        });

        String url = URL.appendURLDeviceParam(URL.URL_BOOK_SHARE_INFO);
        Map<String, String> map = new HashMap<String, String>();
        map.put("bookId", String.valueOf(bookId));
        map.put("usr", PluginRely.getUserName());
        ParamsHelper.appendCommonParams(map);
        if (chapterId != -1) {
            map.put("chapterId", chapterId + "");
        }

        // The progress dialog is shown before the post; cancelling it cancels the request, and
        // both response branches hide it.
        APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object obj) {
                if (request != null) {
                    request.cancel();
                }
            }
        });
        request.post(url, map);
    }

    /**
     * Same outcome as a successful response with no body, posted to the UI thread so view work
     * runs there.
     */
    private void showShareInfoFallback() {
        PluginRely.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showShareInfo(null);
            }
        });
    }

    @VersionCode(10300)
    private void showShareInfo(JSONObject body) {
        // Cleared before parsing, so even a failed or empty response stops later openShare calls
        // from fetching again.
        needsInfoFetch = false;
        parseShareInfo(body);
        Activity activity = APP.getCurrActivity();
        // Inside the TXT reader activity the dialog is created through that activity's handler,
        // which defers it until after the current message; elsewhere it is shown immediately.
        if (activity != null && activity instanceof Activity_BookBrowser_TXT) {
            ((Activity_BookBrowser_TXT) activity).getHandler().post(new Runnable() {
                @Override
                public void run() {
                    showDialog();
                }
            });
        } else {
            showDialog();
        }
    }

    @VersionCode(10300)
    private void parseShareInfo(JSONObject body) {
        // Any exception, such as a body without a book object, is swallowed and skips the rest of
        // the button and icon setup, so the dialog opens with only the two share icons.
        try {
            // A null body keeps the values that bindBook took from the bundle.
            if (body != null) {
                JSONObject book = body.optJSONObject("book");
                JSONObject receive = book.optJSONObject("shareReceive");
                if (receive != null) {
                    receiveShow = receive.optBoolean("active", false);
                    if (receiveShow) {
                        receiveDesc = receive.optString("shareDesc", "");
                        receiveUrl = receive.optString("shareUrl", "");
                    }
                }
                // isPresent is read only when receive is inactive. For example, with
                // shareReceive.active=true the server's isPresent is ignored and the bundle value
                // remains.
                if (!receiveShow) {
                    isPresent = book.optBoolean("isPresent");
                }
                // Chapter shares take their link and description from the response's share object,
                // and these then override the defaults used by the share icons.
                if (isChapter) {
                    JSONObject share = body.optJSONObject("share");
                    if (share != null) {
                        shareUrl = share.optString("url");
                        shareDesc = share.optString("desc");
                    }
                }
            }

            if (receiveShow || isPresent) {
                presentView.setVisibility(View.VISIBLE);
                presentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The receive path requires login. If the user is not logged in, login is
                        // started and the dialog stays open; otherwise the share uses the receive
                        // text (or the book name) as title, an empty description and the receive
                        // link or a built one.
                        if (receiveShow) {
                            if (!PluginRely.isLoginSuccess()) {
                                PluginRely.login(APP.getCurrActivity());
                            } else {
                                ShareHelper.share(
                                        2,
                                        StringUtil.isEmpty(receiveDesc) ? bookName : receiveDesc,
                                        "",
                                        StringUtil.isEmpty(receiveUrl) ? buildShareUrl(bookId, bookType) : receiveUrl,
                                        coverView.getCoverPath());
                                // The listener is registered after the share call, and only a
                                // reported success claims the book; a failure does nothing.
                                ShareHelper.setShareListener(new IShareListener() {
                                    @Override
                                    public void onSuccess() {
                                        requestReceive();
                                    }

                                    @Override
                                    public void onFail(String reason) {
                                    }
                                });
                                dismissDialog();
                            }
                        } else {
                            // For the present path, the dialog closes only when the jump to the
                            // present detail page reports success.
                            EventTracker.trackEvent(
                                    "",
                                    String.valueOf(bookId),
                                    "a_tanchuang_zengyideyi",
                                    "弹窗赠一得一");
                            boolean jumped = PluginRely.jumpBookPresentDetail(bookId, null);
                            if (jumped) {
                                dismissDialog();
                            }
                        }
                    }
                });

                if (receiveShow) {
                    presentView.setText(APP.getString(R.string.bookshelf_share_mode_receive));
                }

                // With the extra button showing, the title is hidden and both icons shrink to 30
                // dp with a 24 dp gap. These layout changes are never reverted on the reused view.
                titleView.setVisibility(View.GONE);
                int wxIconSize = Util.dipToPixel(30);
                ViewGroup.MarginLayoutParams wxParams =
                        (ViewGroup.MarginLayoutParams) wxIcon.getLayoutParams();
                wxParams.rightMargin = Util.dipToPixel2(24);
                wxParams.width = wxIconSize;
                wxParams.height = wxIconSize;
                ViewGroup.MarginLayoutParams wxfParams =
                        (ViewGroup.MarginLayoutParams) wxFriendIcon.getLayoutParams();
                wxfParams.width = wxIconSize;
                wxfParams.height = wxIconSize;

                // The small icon drawables replace the large ones set in the constructor and in
                // applyNightMode, with night variants and night button styling when read night
                // mode is on.
                if (ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
                    presentView.setTextColor(APP.getResources().getColor(R.color.common_accent_night));
                    presentView.setBackgroundDrawable(
                            APP.getResources().getDrawable(R.drawable.shape_share_mode_present_night));
                    wxIcon.setImageDrawable(Util.getSelectorDrawable(R.drawable.share_wx_small, true, false));
                    wxFriendIcon.setImageDrawable(Util.getSelectorDrawable(R.drawable.share_wxf_small, true, false));
                } else {
                    wxIcon.setImageDrawable(Util.getSelectorDrawable(R.drawable.share_wx_small));
                    wxFriendIcon.setImageDrawable(Util.getSelectorDrawable(R.drawable.share_wxf_small));
                }
            }
        } catch (Exception ignored) {
        }
    }

    @VersionCode(10300)
    private void requestReceive() {
        request = new HttpRequest2();
        request.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequest request, int event, Object data) {
                // msg stays empty unless the response parses far enough to read it, so parse
                // failures fall back to the default failure text.
                String msg = "";
                // 0: request failed, 5: response received
                if (event == 0) {
                    APP.hideProgressDialog();
                    APP.showToast(R.string.bookshelf_share_receive_fail);
                } else if (event == 5) {
                    APP.hideProgressDialog();
                    try {
                        JSONObject json = new JSONObject(String.valueOf(data));
                        int code = json.optInt("code");
                        // broadcast the receive result code
                        APP.sendMessage(920037, code, -1);
                        msg = json.optString("msg", "");
                        // On success the server message (or the default success text) is shown and
                        // the book is added to the bookshelf; the early return skips the failure
                        // toast below.
                        if (code == 0) {
                            if (!StringUtil.isEmpty(msg)) {
                                APP.showToast(msg);
                            } else {
                                APP.showToast(APP.getString(R.string.bookshelf_share_receive_ok));
                            }
                            PluginRely.addBookToBookShelf(false, bookId, bookName);
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                    // Reached for a non-zero code or a parse error, and shows the server message
                    // when present.
                    APP.showToast(StringUtil.isEmpty(msg) ? APP.getString(R.string.bookshelf_share_receive_fail) : msg);
                }
            }
        });

        String url = URL.appendURLDeviceParam(URL.URL_BOOK_SHARE_RECEIVE);
        Map<String, String> map = new HashMap<String, String>();
        map.put("bookId", String.valueOf(bookId));
        map.put("usr", PluginRely.getUserName());
        ParamsHelper.appendCommonParams(map);

        APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object obj) {
                if (request != null) {
                    request.cancel();
                }
            }
        });
        request.post(url, map);
    }

    private void applyNightMode() {
        // Applied once, at construction; a later change of night mode does not restyle views that
        // already exist.
        if (!ConfigMgr.getInstance().getGeneralConfig().isReadNightMode()) {
            return;
        }
        int nightColor = APP.getResources().getColor(R.color.common_bg_night);
        contentView.setBackgroundColor(nightColor);
        bookNameView.setTextColor(APP.getResources().getColor(R.color.common_text_primary_night));
        authorView.setTextColor(APP.getResources().getColor(R.color.common_text_tertiary_night));
        titleView.setTextColor(APP.getResources().getColor(R.color.common_text_tertiary_night));
        wxIcon.setImageDrawable(Util.getSelectorDrawable(R.drawable.share_wx, true, false));
        wxFriendIcon.setImageDrawable(Util.getSelectorDrawable(R.drawable.share_wxf, true, false));
        contentView.findViewById(R.id.book_share_divider)
                .setBackgroundColor(APP.getResources().getColor(R.color.common_divider_night));
        // The cancel button gets the night background colour as well as the night text colour, so
        // it matches the sheet.
        TextView cancelView = (TextView) contentView.findViewById(R.id.bookshelf_share_cancel);
        cancelView.setTextColor(APP.getResources().getColor(R.color.common_text_secondary_night));
        cancelView.setBackgroundColor(nightColor);
    }

    /**
     * Example: bookId 123 gives URL_TARGET_BOOKSHARE followed by "?bookId=123&p2=" and the device
     * channel.
     */
    public static String buildBookShareUrl(int bookId) {
        return URL.URL_TARGET_BOOKSHARE + "?bookId=" + bookId + "&p2=" + Device.channel;
    }

    public static String buildShareUrl(int bookId, int bookType) {
        // Voice and album books append the id directly to their base URL with no separator,
        // followed by "&resType=" and the type; every other type uses the book share link.
        if (bookType == CONSTANT.BOOKTYPE_VOICE || bookType == CONSTANT.BOOKTYPE_ALBUM) {
            return URL.URL_TARGET_VOICE_SHARE + bookId + "&resType=" + bookType;
        }
        return buildBookShareUrl(bookId);
    }
}
