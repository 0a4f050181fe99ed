/*
 * Backs the reader fragment's fee page: it builds the page HTML from cached XHTML templates,
 * chapter names and pre-read text, and it tracks whether the user owns the book. Pre-read text is
 * fetched per chapter, split into paragraphs and stored in the static readOrderCache under the
 * book id string joined to a chapter number. buildPageHtml and refreshChapterOrder look the text
 * up there. Asset status arrives from requestAssetStatus through AssetStatusCallback, which writes
 * assetStatus before the listener runs; purchaseBook, hasAssetStatus and isUserAssets read that
 * field. Smaller helpers queue chapter notes for cloud sync, load a related book id, fetch common
 * read messages and query highlights.
 */
package app.presenter;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.ui.JNIHtmlItem;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.fee.RefundManager;
import com.torbedor.iReader.core.valviVio.bean.ReadOrder;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.net.netHelper.IRequestCallback;
import com.torbedor.net.netHelper.NetException;
import com.torbedor.net.netHelper.NetHelper;

import app.reader.ReadCoverHelper;
import app.observable.TtsUtils;
import app.reader.notes.BookSession;
import app.model.IdeaNote;
import app.cloudsync.CloudManager;
import app.cloudsync.CloudUtils;
import app.dorsalor.JsonResponse;
import app.report.ReadActivityResponse;
import app.bookshelf2.ReadBookIds;
import app.download3.PluginAutoDownloader;
import app.util.StringUtil;
import app.fee.FeeData;
import app.fee.FeeResult;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReadOrderPresenter extends FragmentPresenter<BookBrowserFragment> {

    public static final int ORDER_NONE = 0;
    public static final String FEE_RELOAD_KEY = "fee_reload";
    public static final String CHAPTER_ORDER_KEY = "chapter_order";
    public static final String AD_BUTTON_HREF_KEY = "ad_button_href";
    public static final String BATCH_ORDER_KEY = "batch_order";
    public static final String PREVIEW_LOAD_ERROR = "fee_preview_load_error";
    /**
     * These are the values assetStatus holds. -1 is also the field's initial value, so an error
     * result and a status never fetched look the same.
     */
    public static final int STATUS_ERROR = -1;
    public static final int STATUS_FREE = 0;
    public static final int STATUS_BOUGHT = 1;
    public static final int STATUS_OWNED = 2;
    public static final int RESULT_FAILED = -1;
    public static final int RESULT_NOT_FOUND = -2;
    /**
     * Compared with feeType in fillTemplate. 10 shows the full-book buy button, 20 shows the
     * chapter buy button with the batch link, and any other value hides the bottom button
     * container.
     */
    public static final int BATCH_FEE_TYPE = 20;
    public static final int SINGLE_FEE_TYPE = 10;
    /**
     * Static, so every presenter shares it. Keys are plain string concatenation, so book "12" with
     * chapter number 3 gives "123".
     */
    public static HashMap<String, ReadOrder> readOrderCache = new HashMap<String, ReadOrder>();
    /**
     * Loaded from the book session the first time buildPageHtml needs a chapter name, then reused.
     */
    public ArrayList<ChapterItem> chapterList;
    /**
     * The four templates are read from the cover directory on first use and kept. An empty value
     * causes a reread.
     */
    public String horizontalTemplate;
    public String verticalTwoPageTemplate;
    public String orderTemplate;
    public String contentTemplate;
    public FeeResult feeResult;
    public FeeData feeData;
    public FeeData.Item feeDataItem;
    public ReadActivityResponse commonMessage;
    public int feeType;
    /**
     * When false, buildPageHtml ignores pre-read text and inserts only the chapter title.
     */
    public boolean useHtmlContent = true;
    /**
     * Stays -1 until a status is known. It is written by AssetStatusCallback, and directly by
     * purchaseBook and requestAssetStatus.
     */
    public int assetStatus = -1;
    /**
     * 0 means no related book. The field is set by loadRelationBookId and tested by
     * hasRelationBook.
     */
    public int relationBookId = 0;

    public ReadOrderPresenter(BookBrowserFragment view) {
        super(view);
    }

    /**
     * Books whose cloud key is empty are skipped. Otherwise the single unique value is queued
     * under type 2 for that key.
     */
    private void syncUniqueChapter(BookSession session, IdeaNote ideaNote) {
        String key = CloudUtils.getBookKey(session.getBookItem());
        if (StringUtil.isEmpty(key)) return;
        String etag = ideaNote.unique;
        ArrayList<String> items = new ArrayList<String>();
        items.add(etag);
        CloudManager.getInstance().queueItems(2, key, items);
    }

    /**
     * Gives the pre-read listener access to the private wrapParagraphs. That caller passes false,
     * so every line becomes a body paragraph.
     */
    public static String formatParagraphs(ReadOrderPresenter readOrderPresenter, String mPreReadValue, boolean isFormair) {
        return readOrderPresenter.wrapParagraphs(mPreReadValue, isFormair);
    }

    /**
     * Replaces the placeholder words in a page template with colours, image names, button texts
     * and show/hide values taken from the render config, the order and feeType. A price appears
     * only with a token and key and a price above zero, as the price times one hundred cut to int:
     * 0.5 gives "50" plus the coins word and a space.
     */
    private String fillTemplate(String template, ReadOrder order, boolean isLayoutVerticalAll) {
        String price = "";
        if (Account.getInstance().hasTokenAndKey() && order != null && order.chargingInfo != null && order.chargingInfo.price > 0) {
            price = (int) (order.chargingInfo.price * 100) + APP.getString(R.string.coins) + " ";
        }
        // The ad button needs both a URL and a description. The description goes in with replace,
        // so it is inserted literally, not as a regex replacement string.
        if (order != null && order.mAdInfo != null && !TextUtils.isEmpty(order.mAdInfo.mUrl) && !TextUtils.isEmpty(order.mAdInfo.mDesc)) {
            template = template.replaceAll("ad_button_is_show", "block")
                    .replace("ad_button_text", order.mAdInfo.mDesc);
        } else {
            template = template.replaceAll("ad_button_is_show", "none");
        }
        // The background gets its # here. textColor stays bare hex so Util.colorChangeAlpha can
        // take it with the alpha strings 4C, 7F and CC before # is added.
        String bgColor = "#" + Integer.toHexString(mView.configChanger.getRenderConfig().getBgColor());
        String textColor = Integer.toHexString(mView.configChanger.getRenderConfig().getFontColor());
        template = template.replaceAll("filepath", PATH.getCoverDir())
                .replaceAll("fee_page_hint", APP.getString(R.string.book_pre_read_to_be_continued))
                .replaceAll("text30color", "#" + Util.colorChangeAlpha(textColor, "4C"))
                .replaceAll("text50color", "#" + Util.colorChangeAlpha(textColor, "7F"))
                .replaceAll("text80color", "#" + Util.colorChangeAlpha(textColor, "CC"))
                .replaceAll("text_color", "#" + textColor)
                .replaceAll("bg_color", bgColor);
        // Vertical layout uses the _v button and discount images and a 90% bottom container. Other
        // layouts keep the plain button image and 76%.
        if (isLayoutVerticalAll) {
            template = template.replaceAll("order_btn_bg", "order_btn_bg_v.png")
                    .replaceAll("discount.png", "discount_v.png")
                    .replaceAll("bottom_bottom_container_width", "90%");
        } else {
            template = template.replaceAll("order_btn_bg", "order_btn_bg.png")
                    .replaceAll("bottom_bottom_container_width", "76%");
        }

        // For either fee type, an empty price gives the download-chapter title instead of a priced
        // buy title.
        if (feeType == SINGLE_FEE_TYPE) {
            template = template.replaceAll("bottom_button_container_is_show", "block");
            if (TextUtils.isEmpty(price)) {
                template = template.replaceAll("top_button_title", APP.getString(R.string.book_pre_read_download_chapter));
            } else {
                template = template.replaceAll("top_button_title", price + APP.getString(R.string.book_pre_read_full_buy));
            }
            template = template.replaceAll("more_chap_is_show", "none")
                    .replaceAll("left_right_margin", "28");
        } else if (feeType == BATCH_FEE_TYPE) {
            template = template.replaceAll("bottom_button_container_is_show", "block")
                    .replaceAll("fee_page_download_more", APP.getString(R.string.book_pre_read_batch_buy));
            if (TextUtils.isEmpty(price)) {

                template = template.replaceAll("top_button_title", APP.getString(R.string.book_pre_read_download_chapter));
            } else {
                template = template.replaceAll("top_button_title", price + APP.getString(R.string.book_pre_read_buy_chapter));
            }
            template = template.replaceAll("more_chap_is_show", "block")
                    .replaceAll("left_right_margin", "3");
        } else {
            template = template.replaceAll("bottom_button_container_is_show", "none")
                    .replaceAll("left_right_margin", "3");
        }
        // discountTextIsShow must be replaced before discountText, because discountText is a
        // prefix of it and would otherwise corrupt that placeholder.
        if (order != null && order.chargingInfo != null && !TextUtils.isEmpty(order.chargingInfo.discountInfo)) {
            template = template.replaceAll("discountTextIsShow", "block")
                    .replace("discountText", order.chargingInfo.discountInfo);
        } else {
            template = template.replaceAll("discountTextIsShow", "none");
        }
        return template;
    }

    /**
     * Splits on newlines and wraps each non-empty line. With isLayoutVerticalAll, the first such
     * line becomes an h1 title, and a later last line has its final character replaced by an
     * ellipsis. For example, "Title\nA.\nB." gives h1 Title, then paragraphs "A." and "B...".
     * Empty or null input returns null.
     */
    private String wrapParagraphs(String htmlString, boolean isLayoutVerticalAll) {
        if (TextUtils.isEmpty(htmlString)) return null;
        String[] paragraphs = htmlString.split("\n"); //按行分开
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < paragraphs.length; i++) {
            String pg = paragraphs[i];
            if (!TextUtils.isEmpty(pg)) {
                if (isLayoutVerticalAll && sb.length() > 0) {  // 如果有多个段落，那么显示为..
                    // split drops trailing empty strings, so the last element is the last line
                    // that has text.
                    if (i == paragraphs.length - 1) {
                        pg = pg.substring(0, pg.length() - 1) + "...";
                    }
                }
                if (isLayoutVerticalAll && (sb.length() <= 0)) {
                    sb.append("<h1 class=\"text-title-1\">");
                    sb.append(pg);
                    sb.append("</h1>");
                } else {
                    sb.append("<p class=\"bodytext\">");
                    sb.append(pg);
                    sb.append("</p>");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Requests the book related to mBookId and stores its id. Zero-type ids and a hidden TTS
     * entrance skip the request and leave relationBookId unchanged.
     */
    public void loadRelationBookId(int mBookId) {
        if (ReadCoverHelper.isZeroType(mBookId)) {
            return;
        }
        //tts 入口开关关闭时不读取
        if (!TtsUtils.isTtsEntranceShown()) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("bookId", String.valueOf(mBookId));
        params.put("usr", PluginRely.getUserName());

        NetHelper.getInstance().get(URL.URL_READ_RELATION_TING, new IRequestCallback<String>() {
            @Override
            public void onSuccess(String result, boolean isCache) {
                try {
                    JSONObject dataJson = new JSONObject(result);
                    // A missing bookId key yields 0, which hasRelationBook reads as no related
                    // book. A parse error is only logged.
                    relationBookId = dataJson.optInt("bookId", 0);
                } catch (Exception e) {
                    LOG.e(e);
                }
            }

            @Override
            public void onFailed(NetException e) {
                LOG.e(e);
            }
        }, params);
    }

    public void showFeeResult(FeeResult result) {
        // Once the view is gone, nothing happens. A null result clears the fee state with
        // setFeeState(0).
        if (getView() == null) return;
        if (result == null) {

            getView().setFeeState(0);
            return;
        }
        // A feeInfo with status 1 takes precedence over the result's own status. Both dialog calls
        // pass the second text before the first.
        if (result.feeInfo != null && result.feeInfo.status == 1) {
            getView().showFeeDialog(true, result.feeInfo.secondText, result.feeInfo.firstText);
        } else {
            if (result.status == 1) {
                getView().showFeeDialog(false, result.secondText, result.firstText);
            } else {
                getView().setFeeState(0);
            }
        }
    }

    /**
     * Fee type 20 (BATCH_FEE_TYPE) only resets the fee view. Otherwise, a locally recorded asset
     * sets STATUS_OWNED and shows the already-bought toast without a request. Only the remaining
     * case asks the server, behind a progress dialog. The listener is called only from that server
     * path.
     */
    public void purchaseBook(final int mBookId, final com.torbedor.iReader.ui.window.IRequestCallback<Integer> listener) {
        if (20 == feeType) {
            resetFeeView();
        } else {
            if (RefundManager.hasAsset(mBookId)) {
                assetStatus = STATUS_OWNED;
                APP.showToast(R.string.tips_already_buy_book);
            } else {
                PluginRely.showProgressDialog(APP.getString(R.string.common_loadind_desc));
                // This is fully qualified because the imported IRequestCallback is the NetHelper
                // type, whose methods have different signatures.
                requestAssetStatus(mBookId, new com.torbedor.iReader.ui.window.IRequestCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer result) {
                        PluginRely.hideProgressDialog();
                        // result is the assetStatus value passed on by SuccessRunnable.
                        // STATUS_ERROR resets the fee view; bought or owned, and free, each get
                        // their own toast.
                        if (result == STATUS_ERROR) {
                            resetFeeView();
                        } else if (assetStatus == STATUS_OWNED
                                || assetStatus == STATUS_BOUGHT) {
                            APP.showToast(R.string.tips_already_buy_book);
                        } else if (assetStatus == STATUS_FREE) {
                            APP.showToast(R.string.tips_buy_free);
                        }
                        if (listener != null) {
                            listener.onSuccess(result);
                        }
                    }

                    @Override
                    public void onFailed(int errorCode, String errorInfo) {
                        PluginRely.hideProgressDialog();
                        // The error text is shown only when handleLogin returns false for the code
                        // and the text is non-empty.
                        if (!NetHelper.handleLogin(errorCode)) {
                            if (!TextUtils.isEmpty(errorInfo)) {
                                APP.showToast(errorInfo);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * A preference flag makes this run once. The first call sets the flag and schedules the font
     * download with zero delay; later calls do nothing.
     */
    public void markReadPageOpened() {
        SPHelperTemp spHelper = SPHelperTemp.getInstance();
        if (!spHelper.getBoolean("KEY_OPENED_READ_PAGE", false)) {
            spHelper.setBoolean("KEY_OPENED_READ_PAGE", true);
            PluginAutoDownloader.scheduleFontDownloadDelayed(0);
        }
    }

    public void openFeelingList(BookSession bookSession) {
        // Without a session or book item, nothing opens. Book 123 uses the path "book_123".
        if (bookSession != null && bookSession.getBookItem() != null) {
            int bookId = bookSession.getBookItem().mBookID;
            String bookName = bookSession.getBookItem().mName;
            String path = "book_" + bookId;
            PluginRely.jumpFeelingLists(getView().getActivity(), path, String.valueOf(bookId), bookName);
        }
    }

    public void orderChapter(BookSession mBookSession, IdeaNote ideaNote) {
        mBookSession.updateChapterNote(ideaNote);
        syncUniqueChapter(mBookSession, ideaNote);
    }

    public void resetFeeView() {
        // Posting to the main thread lets callers on any thread reset the fee view.
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                showFeeResult(null);
            }
        });
    }

    public String getCurrentChapterKey() {
        return getView().getChapterKey();
    }

    /**
     * Returns an empty string, never null, when the session or its book item is missing.
     */
    public String getBookName() {
        BookSession bookSession = getView().bookSession;
        if (bookSession != null && bookSession.getBookItem() != null) {
            return bookSession.getBookItem().mName;
        }
        return "";
    }

    public String getCurrentPageIndex() {
        return String.valueOf(getView().getPageNumber());
    }

    /**
     * Builds the fee page for chapterIndex, a zero-based index into chapterList. The read config
     * chooses the template and a size budget; the chapter title and pre-read text are inserted,
     * and fillTemplate finishes the page. Returns null when the chapter list cannot be loaded or
     * any step throws, for example an index outside the list.
     */
    public JNIHtmlItem buildPageHtml(String chapCurId, int chapterIndex) {

        // Uses the same key rule as refreshChapterOrder: book "55" with index 2 gives "553".
        String cacheId = chapCurId + (chapterIndex + 1);
        ReadOrder order = readOrderCache.get(cacheId);

        boolean isLayoutVerticalAll = ConfigMgr.getInstance().getReadConfig().mIsVLayout;
        boolean isHorizontalScreen = ConfigMgr.getInstance().getReadConfig().mScreenDirection == 1;
        boolean isLayoutVerticalTwoPage = ConfigMgr.getInstance().getReadConfig().mEnableTwoPage;
        String readerOrderContent = "";
        float contentSize = 0;
        int msgHeightNum = 0;
        // && binds tighter than ||, so this reads: (vertical and not horizontal) or (horizontal,
        // not vertical and not two-page).
        if (isLayoutVerticalAll && !isHorizontalScreen || (!isLayoutVerticalAll && isHorizontalScreen) && !isLayoutVerticalTwoPage) {
            if (TextUtils.isEmpty(horizontalTemplate))
                horizontalTemplate = Util.readString(PATH.getCoverDir() + "order_h.xhtml");
            // contentSize is the budget later given to extractHtmlContentAbove. Here it is half
            // the display width, so 1080 gives 540.
            contentSize = DeviceInfor.DisplayWidth();
            readerOrderContent = horizontalTemplate;
            msgHeightNum = 0;
            contentSize *= 0.5f;
        } else if (isHorizontalScreen && isLayoutVerticalTwoPage) {
            if (TextUtils.isEmpty(verticalTwoPageTemplate))
                verticalTwoPageTemplate = Util.readString(PATH.getCoverDir() + "order_v_h.xhtml");
            // Horizontal two-page uses 40% of the display height when vertical, else 80% of the
            // width, and a 30% message height.
            if (isLayoutVerticalAll) {
                contentSize = DeviceInfor.DisplayHeight();
                contentSize *= 0.4f;
            } else {
                contentSize = DeviceInfor.DisplayWidth();
                contentSize *= 0.8f;
            }
            msgHeightNum = 30;
            readerOrderContent = verticalTwoPageTemplate;
        } else {
            if (TextUtils.isEmpty(orderTemplate)) orderTemplate = Util.readString(PATH.getCoverDir() + "order.xhtml");
            // Every other layout uses 45% of the display height and a 20% message height.
            contentSize = DeviceInfor.DisplayHeight();
            msgHeightNum = 20;
            readerOrderContent = orderTemplate;
            contentSize *= 0.45f;
        }
        if (TextUtils.isEmpty(contentTemplate)) {
            contentTemplate = Util.readString(PATH.getCoverDir() + "order_content.xhtml");
        }
        String readerOrderContentInfo = contentTemplate;
        JNIHtmlItem item = new JNIHtmlItem();
        item.htmlPath = "";
        String content = "";
        try {
            // A null result from loadChapters stays null, so a later call tries loading again.
            if (chapterList == null) {
                chapterList = mView.bookSession.loadChapters(false);
            }
            if (chapterList == null)
                return null;
            String curChapterName = chapterList.get(chapterIndex).mName;
            if (!TextUtils.isEmpty(curChapterName)) {
                content = curChapterName;
            }
            String html;
            if (this.useHtmlContent) {
                // A cached order with pre-read text fills the page from that text. Without it, a
                // dealing tip appears under the title until the text arrives.
                if (order != null && !TextUtils.isEmpty(order.mPreReadValue)) {
                    if (order.mPreReadValue == PREVIEW_LOAD_ERROR) {
                      // The reload link's href is FEE_RELOAD_KEY. Its text50color placeholder is
                      // resolved later by fillTemplate.
                      String contentBootStatus = "<p class=\"error_hint\" style=\"width:100%;height:" + msgHeightNum +
                                "%;text-align:center;vertical-align: middle;\"><a href=\"" + FEE_RELOAD_KEY + "\" style=\"color:text50color;font-size: 12px;\">" + APP.getString(R.string.idea_loading_fail) + "</a></p>";
                        html = readerOrderContent.replaceAll("book_content", new StringBuffer().append("<h1 class=\"text-title-1\">").append(content).append("</h1>").append(contentBootStatus).toString());
                    } else {
                        // The full pre-read text goes into the content template and is passed as
                        // UTF-8 to the layout core, which returns the part that fits contentSize.
                        // That part is wrapped with the title-first formatting. item.htmlData is
                        // overwritten with the final page below.
                        readerOrderContentInfo = readerOrderContentInfo.replace("chapatername", content);
                        item.htmlData = readerOrderContentInfo.replace("book_content", order.mPreReadValue).getBytes("utf-8");
                        String htmlContentFormat = mView.layoutCore.extractHtmlContentAbove(item, contentSize);
                        if (!TextUtils.isEmpty(htmlContentFormat)) {
                            html = readerOrderContent.replace("book_content", wrapParagraphs(htmlContentFormat, true));
                        } else {
                            // Nothing was extracted, so only the chapter title is shown.
                            html = readerOrderContent.replaceAll("book_content", "<h1 class=\"text-title-1\">" + content + "</h1>");
                        }
                    }
                } else {
                    String contentBootStatus = "<p class=\"error_hint\" style=\"width:100%;height:" + msgHeightNum +
                            "%;text-align:center;vertical-align: middle;color:text50color;font-size: 12px;\">" + APP.getString(R.string.dealing_tip) + "</p>";
                    html = readerOrderContent.replaceAll("book_content", new StringBuffer().append("<h1 class=\"text-title-1\">").append(content).append("</h1>").append(contentBootStatus).toString());
                }
                // fillTemplate runs after book_content is filled, so placeholders inside the
                // inserted status markup are replaced too.
                html = this.fillTemplate(html, order, isLayoutVerticalAll);
            } else {
                // Here the template is filled first and the title inserted afterwards, so
                // placeholder replacement never touches the title text.
                html = this.fillTemplate(readerOrderContent, order, isLayoutVerticalAll).replaceAll("book_content", new StringBuffer().append("<h1 class=\"text-title-1\">").append(content).append("</h1>").toString());
            }
            item.htmlData = html.getBytes("utf-8");
            return item;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<BookHighLight> getHighlightsByKey(String url) {
        return DBAdapter.getInstance().queryHighLightByKeyIds(url);
    }

    /**
     * positionS is the id of the note (the caller passes the strong note's id). Returns null
     * when the view is detached, has no idea manager, or no note has that id.
     */
    public List<BookHighLight> getHighlightsAt(long positionS) {

        List<BookHighLight> list = null;
        if (!isViewAttached() || getView().ideaManager == null) return list;

        IdeaNote ideaNote = getView().ideaManager.getHighLight(positionS);
        if (ideaNote != null) {
            // The note found by id supplies the book id and start and end positions for the query.
            list = DBAdapter.getInstance().queryHighLightNoteList(ideaNote.bookId, ideaNote.positionS, ideaNote.positionE);
        }
        return list;
    }

    /**
     * 购书状态
     *
     * @return true: 不需要查询购书状态了
     */
    public boolean hasAssetStatus() {
        return assetStatus != -1;
    }

    /**
     * The user owns the book, bought or among their assets.
     */
    public boolean isUserAssets() {
        return assetStatus == STATUS_OWNED || assetStatus == STATUS_BOUGHT;
    }

    /**
     * 关联书 bookid 读取状态
     */
    public boolean hasRelationBook() {
        return relationBookId != 0;
    }

    /**
     * 加载章节
     */
    public void fetchPreReadContent(final String bookId, final ReadOrder order) {
        // Only an order whose downloadInfo has a non-empty pre-read URL starts a request.
        // Otherwise nothing is sent and no message goes out.
        if (order != null && order.downloadInfo != null && !TextUtils.isEmpty(order.downloadInfo.chapterPreReadUrl)) {
            final String chapterPreReadUrl = order.downloadInfo.chapterPreReadUrl;

            HttpRequest2 request = new HttpRequest2();
            request.setEventListener(new HttpEventListener() {

                @Override
                public void onHttpEvent(HttpRequest req, int eventType, Object data) {
                    switch (eventType) {
                        case 5:
                            if (data != null && (data instanceof String) && readOrderCache != null) {
                                // The text becomes plain paragraphs on the shared order object.
                                // The order is recached under the book id plus chapterId, and the
                                // view redraws that chapter.
                                order.mPreReadValue = formatParagraphs(ReadOrderPresenter.this, (String) data, false);
                                String key = bookId + order.downloadInfo.chapterId;
                                readOrderCache.remove(key);
                                readOrderCache.put(key, order);
                                if (mView != null)
                                    mView.refreshReadView(order.downloadInfo.chapterId);
                            } else {
                                // A body that is not a String, like event type 0, sends message
                                // 90072 with the book and chapter ids. Integer.parseInt throws if
                                // bookId is not numeric.
                                APP.sendMessage(90072, Integer.parseInt(bookId), order.downloadInfo.chapterId);
                            }
                            break;
                        case 0:
                            APP.sendMessage(90072, Integer.parseInt(bookId), order.downloadInfo.chapterId);
                            break;
                    }
                }
            });
            request.getForString(chapterPreReadUrl);
        }
    }

    //刷新缓存数据
    public void refreshChapterOrder(String bookId, int index) {
        // Clears the cached pre-read text keyed by index plus one, so that page shows the dealing
        // tip again. A non-zero feeUnit then refetches the text. Otherwise, and also when nothing
        // is cached, the read progress is set to index.
        if (readOrderCache == null) return;
        String key = bookId + (index + 1);
        ReadOrder order = readOrderCache.get(key);

        if (order != null && !TextUtils.isEmpty(order.mPreReadValue)) {
            order.mPreReadValue = null;
            mView.refreshReadView(index + 1);
        }

        //下一章需要付费时，要加载试读文本
        if (order != null && order.downloadInfo != null && order.downloadInfo.feeUnit != 0) {

            fetchPreReadContent(bookId, order);
        } else {
            mView.setReadProgress(index);
        }
    }

    public void requestAssetStatus(final int mBookId, final com.torbedor.iReader.ui.window.IRequestCallback<Integer> listener) {
        // Zero-type ids get STATUS_FREE at once and return without a request or any listener call.
        if (ReadCoverHelper.isZeroType(mBookId)) {
            assetStatus = STATUS_FREE;
            return;
        }
        HttpRequest2 request = new HttpRequest2();
        request.setEventListener(new AssetStatusCallback(this, listener, mBookId));
        String url = URL.URL_GET_ASSET_STATUS + "?bookId=" + mBookId;
        // The bookId URL is passed through appendURLParamWithSign with the names bookId and usr.
        // AssetStatusCallback then stores the status before calling listener.
        url = URL.appendURLParamWithSign(url, "bookId", "usr");
        request.getForString(url);
    }


    /**
     * Stores the parsed common read message in commonMessage. A successful body without
     * commonReadInfo removes the book from ReadBookIds. Any other response leaves commonMessage as
     * it was.
     */
    public void loadCommonMessage(final int bookId) {
        HttpRequest2 request = new HttpRequest2();
        request.setEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpRequest req, int eventType, Object data) {
                switch (eventType) {
                    case 5:
                        if (data != null && (data instanceof String)) {
                            JsonResponse resp = JsonResponse.fromObjectBody(data.toString());
                            if (resp.isSuccess() && resp.objectBody != null) {

                                if (commonMessage == null)
                                    commonMessage = new ReadActivityResponse();
                                commonMessage = JSON.parseObject(resp.objectBody.toString(), ReadActivityResponse.class);
                                if (commonMessage.commonReadInfo == null) {
                                    ReadBookIds.removeReadBook(bookId);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        String url = URL.URL_LOAD_COMMON_READ_MESSAGE + "bookId=" + bookId + "&usr=" + PluginRely.getUserName();
        url = URL.appendURLParamWithSign(url, "bookId", "usr");
        request.getForString(url);
    }
}
