/*
 * Drives the detail screen for one shared note. onCreate reads the fragment arguments into public
 * fields. For a private, id-less or teenager-mode note it builds a local-only detail; otherwise
 * the detail is left to loadDetail, whose DetailCallback stores the bean, seeds the comment cursor
 * and like page, builds the two tabs and calls bindNoteDetail. loadMore then pages comments by
 * cursor and likes by page number, and flags keep it from sending a second request of a kind
 * before the first returns. updateNote and sendDeleteRequest write the highlight to the local
 * database and to the network.
 */
package app.presenter;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import app.model.IdeaNote;
import app.model.NoteIdea;
import app.linkage.NoteDetailData;
import app.cloudsync.CloudManager;
import app.aldarel.BookProgress;
import app.reader.ReadCoverHelper;
import app.reader.util.ApiUrlBuilder;
import app.launch.BookBrowserLauncher;
import app.util.CodecUtil;
import app.util.StringUtil;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.manage.TeenagerModeManager;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.NoteDetailFragment;
import com.torbedor.iReader.ui.model.NoteDetailBean;
import com.torbedor.iReader.ui.model.NoteDetailCommentBean;
import com.torbedor.iReader.ui.model.NoteDetailCommentInfo;
import com.torbedor.iReader.ui.model.NoteDetailHeaderBean;
import com.torbedor.iReader.ui.model.NoteDetailLikeBean;
import com.torbedor.iReader.ui.model.NoteDetailLikeInfo;
import com.torbedor.iReader.ui.model.NoteShareInfo;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.net.netHelper.IRequestCallback;
import com.torbedor.net.netHelper.NetException;
import com.torbedor.net.netHelper.NetHelper;

import net.jalvovia.HttpEventListener;
import net.jalvovia.HttpRequest;
import net.jalvovia.HttpRequest2;

import app.dallavo.ParagraphIdeaDao;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoteDetailPresenter extends FragmentPresenter<NoteDetailFragment> {
    /**
     * Created once in the constructor and reused for every request of its kind, so each callback
     * serves the detail load or all later pages.
     */
    public DetailCallback detailCallback;
    public CommentCallback commentCallback;
    public LikeCallback likeCallback;

    /**
     * Next like page to request. It starts at 1 and is replaced by the server's reported page plus
     * one after the detail and after each like page, e.g. a reported page 2 makes the next request
     * ask for page 3.
     */
    public int likePage = 1;
    /**
     * Cached totals: buildTabs only fills them from the server while they are zero, so a nonzero
     * value already held survives a tab rebuild.
     */
    public int likeTotal;
    /**
     * Cursor sent as "cur" for the next comment page, copied from nextCur in the detail and in
     * each comment page; loadMore stops asking for comments once it is -1.
     */
    public int commentCur = 1;
    public int commentTotal;
    /**
     * The note being shown: taken from the "detailData" argument or chosen or built by
     * bindNoteDetail, and still null for a new note.
     */
    public IdeaNote highLight;
    public NoteShareInfo shareInfo;
    /**
     * Server id of the note; an empty value or "0" counts as missing through isNoteIdMissing,
     * which turns off editing.
     */
    public String openNoteId;
    public NoteDetailBean detailBean;
    /**
     * 是否是发布状态的想法(true:发布,false:隐藏)
     */
    public boolean isOpen;
    /**
     * Set by loadMore before a request and cleared by the matching callback, so a second scroll
     * cannot send an overlapping page request.
     */
    public boolean commentLoading;
    public boolean likeLoading;
    /**
     * Read from the "isBookListID" argument with -1 as default and passed to the database on each
     * note update.
     */
    public long bookListId;
    public List<NoteDetailData> tabs;
    /**
     * Holds the editor's submit results; buildCommentBean reads the topic id, content and optional
     * quoted reply from it.
     */
    public Bundle replyArgs;
    public int bookId;
    /**
     * Set from ReadCoverHelper.isZeroType(bookId); when true, loadDetail and loadMore send nothing
     * and buildTabs returns no tabs.
     */
    public boolean isSpecialBook;

    public boolean enterToComment;
    /**
     * Read from "originPosition" with -1 as default when no position is passed.
     */
    public int originPosition;
    public boolean fromReadingPage = false;
    public boolean isNewNote = false;
    //是否夜间模式
    public boolean isNightMode = false;
    public boolean tryDeleteWithResult = false;
    public int pendingRequests;

    /**
     * Each callback holds this presenter through a WeakReference, so a request still in flight
     * does not keep the presenter alive.
     */
    public NoteDetailPresenter(NoteDetailFragment view) {
        super(view);
        detailCallback = new DetailCallback(this);
        commentCallback = new CommentCallback(this);
        likeCallback = new LikeCallback(this);
    }

    /**
     * Puts the highlight id and the icon flag into HighLighter's static fields before either path
     * opens the book. Inside the reader the fragment jumps directly; elsewhere the book is opened
     * through BookBrowserLauncher.
     */
    public void openInReader(int bookId, String nid) {
        if (highLight != null) {
            HighLighter.sNoteIdForStrong = highLight.id;
            HighLighter.sIsShowNoteNaviIcon = true;
        }
        if (fromReadingPage) {
            getView().jumpToBook(nid);
        } else {
            BookItem bItem = DBAdapter.getInstance().queryBookID(bookId);
            // With no local book record an empty path is passed, and the fragment arguments travel
            // along as extras.
            String filePath = bItem != null ? bItem.mFile : "";
            BookBrowserLauncher.openTxtBookWithExtras(bookId, nid, filePath, getView().getArguments());
        }
    }

    /**
     * Only runs the editor setup after the login check lets the runnable through.
     */
    public void showReplyWindow() {
        PluginRely.doWithCheckLogin(getView().getActivity(), new Runnable() {
            @Override
            public void run() {
                Bundle args = new Bundle();
                args.putInt("commentType", 1);
                args.putString("circleId", openNoteId);
                // An empty reply topic id marks a top-level comment; buildCommentBean only
                // attaches a quoted reply when this key is non-empty.
                args.putString("submitReplyTopicId", "");
                args.putString("textHint", getView().getString(R.string.note_detail_post_comment));
                ZyEditorHelper.showReply(args, null, null);
            }
        });
    }

    public void loadDetail() {
        // Teenager mode and special books never reach the network, so detailBean stays whatever
        // onCreate left.
        if (TeenagerModeManager.getInstance().isTeenagerMode() || isSpecialBook) {
            return;
        }
        // The note id is appended to the URL, only the network is used, and the result arrives in
        // detailCallback.
        NetHelper.getInstance().get(URL.URL_PUBLIC_NOTE_DETAIL + openNoteId,
                detailCallback, NetProxy.CacheMode.NET_ONLY, "usr", "id");
    }

    public void setTabSelected(int index) {
        getView().switchTab(false, index);
    }

    public void showMenuAt(View anchor, int x, int y) {
        getView().showPopMenu(anchor, x, y);
    }

    public boolean isPrivate() {
        return !isOpen;
    }

    /**
     * Builds {"usr":name, "books":[{"bookbase":{"bookid":bookId}, "delList":[unique]}]} for the
     * current highlight. highLight must be set, because only JSONException is caught around the
     * build.
     */
    public void sendDeleteRequest() {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("usr", Account.getInstance().getUserName());
            JSONArray array = new JSONArray();
            JSONObject obj = new JSONObject();
            JSONObject json = new JSONObject();
            json.put("bookid", bookId);
            obj.put("bookbase", json);
            JSONArray array2 = new JSONArray();
            array2.put(highLight.getUnique());
            obj.put("delList", array2);
            array.put(obj);
            jsonObject.put("books", array);
        } catch (JSONException exception) {
            LOG.e(exception);
            return;
        }
        try {
            // The body is the UTF-8 JSON passed through CodecUtil.encode and posted to the backup
            // URL; any failure while encoding or posting is printed and swallowed.
            byte[] data = CodecUtil.encode(jsonObject.toString().getBytes("UTF-8"));
            HttpRequest2 request = new HttpRequest2();
            request.setEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpRequest httpRequest, int type, Object obj) {
                }
            });
            request.postBytesIdentity(ApiUrlBuilder.buildBackupUrl(), data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null idea returns before isOpen changes. Otherwise the idea must be a BookHighLight and
     * shareInfo must be set, since both are used without checks.
     */
    public void updateNote(IdeaNote idea, boolean openState) {
        if(idea == null){
            return;
        }
        isOpen = openState;
        // One timestamp is written as the note's style and passed to the database, so the stored
        // record and the update time agree.
        long updateTime = System.currentTimeMillis();
        BookHighLight bookHighLight = (BookHighLight) idea;
        bookHighLight.style = updateTime;
        String noteContent = bookHighLight.remark;
        // An empty remark stores an empty simple format; otherwise the remark goes through
        // ZyEditorHelper.fromHtmlOnlyHandleEmot first.
        noteContent = StringUtil.isEmpty(noteContent) ? "" : ZyEditorHelper.fromHtmlOnlyHandleEmot(noteContent);
        bookHighLight.remarkSimpleFormat = noteContent;
        DBAdapter.getInstance().updateHighLight(bookHighLight, updateTime, bookListId);
        BookProgress book = new BookProgress();
        book.name = shareInfo.bookName;
        book.type = shareInfo.bookType;
        book.bookId = shareInfo.bookId;
        // The upload takes a BookProgress built from the share info plus a device label of brand
        // followed by model number.
        CloudManager.getInstance().uploadNotes(book, idea, DeviceInfor.mBrand + DeviceInfor.mModelNumber);
    }

    public boolean isClosed() {
        return !isOpen;
    }

    public static class DetailCallback implements IRequestCallback<NoteDetailBean> {
        public WeakReference<NoteDetailPresenter> presenterRef;

        public DetailCallback(NoteDetailPresenter presenter) {
            presenterRef = new WeakReference<NoteDetailPresenter>(presenter);
        }

        /**
         * True only while the presenter still exists and its view is attached; each callback
         * method checks this first.
         */
        private boolean isLegal() {
            return presenterRef != null
                    && presenterRef.get() != null
                    && presenterRef.get().isViewAttached();
        }

        /**
         * data.comments and its page must be present, since nextCur is read without a check.
         * detailBean is stored before buildTabs runs, because buildTabs reads it, and
         * bindNoteDetail runs last with the tabs ready.
         */
        @Override
        public void onSuccess(NoteDetailBean data, boolean isCache) {
            if (isLegal()) {
                if (data != null) {
                    presenterRef.get().detailBean = data;
                    presenterRef.get().commentCur = data.comments.page.nextCur;
                    // The detail already holds the first page of likes, so loadMore asks for the next.
                    if (data.likeInfo != null && data.likeInfo.page != null) {
                        presenterRef.get().likePage = data.likeInfo.page.currentPage + 1;
                    }
                    presenterRef.get().tabs = presenterRef.get().buildTabs();
                    presenterRef.get().bindNoteDetail();
                } else {
                    // A response with no body shows the same error state as a failed request.
                    presenterRef.get().getView().showErrorState(false);
                }
            }
        }

        @Override
        public void onFailed(NetException e) {
            if (isLegal()) {
                presenterRef.get().getView().showErrorState(false);
            }
        }
    }

    public static class CommentCallback implements IRequestCallback<NoteDetailCommentInfo> {
        public WeakReference<NoteDetailPresenter> presenterRef;

        public CommentCallback(NoteDetailPresenter presenter) {
            presenterRef = new WeakReference<NoteDetailPresenter>(presenter);
        }

        private boolean isLegal() {
            return presenterRef != null
                    && presenterRef.get() != null
                    && presenterRef.get().isViewAttached();
        }

        /**
         * A page replaces the cursor with its nextCur and appends its items along with whether
         * more pages exist; a response with no body ends the list instead.
         */
        @Override
        public void onSuccess(NoteDetailCommentInfo data, boolean isCache) {
            if (!isLegal()) return;
            if (data != null) {
                presenterRef.get().commentCur = data.page.nextCur;
                presenterRef.get().getView().appendComments(data.items, data.page.hasNextPage());
            } else {
                presenterRef.get().getView().onCommentsEnd();
            }
            presenterRef.get().commentLoading = false;
        }

        @Override
        public void onFailed(NetException e) {
            if (!isLegal()) return;
            presenterRef.get().getView().onCommentsEnd();
            presenterRef.get().commentLoading = false;
        }
    }

    public static class LikeCallback implements IRequestCallback<NoteDetailLikeInfo> {
        public WeakReference<NoteDetailPresenter> presenterRef;

        public LikeCallback(NoteDetailPresenter presenter) {
            presenterRef = new WeakReference<NoteDetailPresenter>(presenter);
        }

        private boolean isLegal() {
            return presenterRef != null
                    && presenterRef.get() != null
                    && presenterRef.get().isViewAttached();
        }

        /**
         * A page appends its items and the has-next flag; a response with no body ends the like
         * list.
         */
        @Override
        public void onSuccess(NoteDetailLikeInfo data, boolean isCache) {
            if (!isLegal()) return;
            if (data != null) {
                // This stores the page after the one the server reports for this response. loadMore
                // sends that value as "page" on the next like request.
                presenterRef.get().likePage = data.page.currentPage + 1;
                presenterRef.get().getView().appendLikes(data.items, data.page.hasNextPage());
            } else {
                presenterRef.get().getView().onLikesEnd();
            }
            presenterRef.get().likeLoading = false;
        }

        @Override
        public void onFailed(NetException e) {
            if (!isLegal()) return;
            presenterRef.get().getView().onLikesEnd();
            presenterRef.get().likeLoading = false;
        }
    }

    public void showMoreMenu(View anchor) {
        getView().showMoreWindow(anchor);
    }

    public int getBookId() {
        return bookId;
    }

    /**
     * True only when the loaded detail names an author and that name equals the signed-in user
     * name; false before the detail arrives.
     */
    public boolean isMyNote() {
        if (detailBean != null && detailBean.noteInfo != null
                && !TextUtils.isEmpty(detailBean.noteInfo.name)
                && detailBean.noteInfo.name.equals(PluginRely.getUserName())) {
            return true;
        }
        return false;
    }

    /**
     * Editing needs a published note with a real id, outside teenager mode.
     */
    public boolean canEdit() {
        return isOpen && !isNoteIdMissing() && !TeenagerModeManager.getInstance().isTeenagerMode();
    }

    /**
     * 切换点赞状态
     */
    public void toggleLike() {
        // Sends type 2 when the note is already liked and 1 otherwise; detailBean and its noteInfo
        // must already be loaded.
        int clickType = detailBean.noteInfo.liked ? 2 : 1;
        String url = URL.URL_PUBLIC_NOTE_LIKE + openNoteId + "&type=" + clickType;
        NetHelper.getInstance().get(url, new IRequestCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data, boolean bool) {

            }

            @Override
            public void onFailed(NetException e) {

            }
        }, NetProxy.CacheMode.NET_ONLY, "usr", "id", "type");
    }

    /**
     * 加载点赞列表或评论列表
     */
    public void loadMore(int tabPosition) {
        // Tab 0 is comments and any other index is likes, matching the order buildTabs adds them
        // in. E.g. with commentCur 20 the comment URL ends in "&cur=20".
        if (TeenagerModeManager.getInstance().isTeenagerMode() || isSpecialBook) {
            return;
        }
        if (tabPosition == 0) {
            // Requests nothing while a comment request is pending or after the cursor reached -1.
            if (!commentLoading && commentCur != -1) {
                commentLoading = true;
                String url = URL.URL_PUBLIC_NOTE_COMMENT_LIST + openNoteId + "&cur=" + commentCur;
                NetHelper.getInstance().get(url, commentCallback, NetProxy.CacheMode.NET_ONLY, "usr", "id", "cur");
            }
        } else {
            if (!likeLoading) {
                likeLoading = true;
                String url = URL.URL_PUBLIC_NOTE_LIKE_LIST + openNoteId + "&page=" + likePage;
                NetHelper.getInstance().get(url, likeCallback, NetProxy.CacheMode.NET_ONLY, "usr", "id", "page");
            }
        }
    }

    /**
     * 构建评论与点赞标签页数据
     */
    private List<NoteDetailData> buildTabs() {
        // Returns an empty list rather than null when there is no detail, in teenager mode, or for
        // a special book.
        if (detailBean == null || TeenagerModeManager.getInstance().isTeenagerMode() || isSpecialBook) {
            return new ArrayList<>();
        }
        List<NoteDetailData> list = new ArrayList<>();

        NoteDetailData commentData = new NoteDetailData();
        // The tab entry reuses NoteDetailData fields: bookName holds the tab title, noteContent
        // the count label and author the empty-list text.
        commentData.commentInfo = detailBean.comments;
        commentData.bookName = APP.getString(R.string.note_detail_tab_comment);
        // A missing comments object, a missing page or a zero totalRecord all leave the total at
        // 0.
        if (commentTotal == 0) {
            commentTotal = detailBean.comments != null
                    && detailBean.comments.page != null
                    && detailBean.comments.page.totalRecord != 0 ? detailBean.comments.page.totalRecord : 0;
        }
        // A zero total shows no count; otherwise Util.getFormatNum formats it.
        commentData.noteContent = commentTotal == 0 ? "" : Util.getFormatNum(commentTotal);
        commentData.author = APP.getString(R.string.note_detail_empty_comment);

        NoteDetailData likeData = new NoteDetailData();
        likeData.likeInfo = detailBean.likeInfo;
        likeData.bookName = APP.getString(R.string.note_detail_tab_like);
        if (likeTotal == 0) {
            likeTotal = (detailBean.likeInfo != null && detailBean.likeInfo.page != null
                    && detailBean.likeInfo.page.totalRecord != 0)
                    ? detailBean.likeInfo.page.totalRecord : 0;
        }
        likeData.noteContent = likeTotal == 0 ? "" : Util.getFormatNum(likeTotal);
        likeData.author = APP.getString(R.string.note_detail_empty_like);

        // Comments go first and likes second, so list index 0 matches tab position 0 in loadMore.
        list.add(commentData);
        list.add(likeData);
        return list;
    }

    /**
     * Describes the signed-in user as a liker, with the same nick choice as getDisplayNick and the
     * user name as id.
     */
    public NoteDetailLikeBean buildLikeBean() {
        NoteDetailLikeBean bean = new NoteDetailLikeBean();
        bean.nick = getDisplayNick();
        bean.avatar = MineRely.getUserAvatar();
        bean.id = PluginRely.getUserName();
        return bean;
    }

    /**
     * Builds an entry for a comment the user just posted: fixed time label, no likes, status 0,
     * and the id and content from replyArgs when present.
     */
    public NoteDetailCommentBean buildCommentBean() {
        NoteDetailCommentBean bean = new NoteDetailCommentBean();
        bean.avatar = MineRely.getUserAvatar();
        bean.nick = getDisplayNick();
        bean.name = PluginRely.getUserName();
        bean.time = "刚刚";
        bean.liked = false;
        bean.likeNum = 0;
        if (replyArgs != null) {
            bean.id = replyArgs.getString("submitCurTopicId");
            bean.content = replyArgs.getString("submitContent");
            String replyId = replyArgs.getString("submitReplyTopicId");
            // A quoted reply is attached only for a non-empty reply topic id; its content and nick
            // fall back to empty strings.
            if (!TextUtils.isEmpty(replyId)) {
                NoteDetailCommentBean reply = new NoteDetailCommentBean();
                reply.id = replyId;
                reply.content = replyArgs.getString("commentQuoteContent", "");
                reply.nick = replyArgs.getString("commentQuoteNike", "");
                bean.reply = reply;
            }
        }
        bean.status = 0;
        return bean;
    }

    public void bindNoteDetail() {
        // Book info from the server overrides bookId and fills shareInfo, creating it if onCreate
        // received none, and copies the book id into noteInfo.
        if (detailBean != null && detailBean.bookInfo != null) {
            bookId = detailBean.bookInfo.bookId;
            if (shareInfo == null) {
                shareInfo = new NoteShareInfo();
            }
            if (detailBean.noteInfo != null) {
                detailBean.noteInfo.bookId = detailBean.bookInfo.bookId;
            }
            shareInfo.bookId = String.valueOf(detailBean.bookInfo.bookId);
            shareInfo.bookName = detailBean.bookInfo.bookName;
            shareInfo.author = detailBean.bookInfo.author;
        }
        // A note without noteInfo or without an author name is shown as removed: error state plus
        // a toast.
        if (detailBean != null && detailBean.noteInfo != null && !TextUtils.isEmpty(detailBean.noteInfo.name)) {
            String name = PluginRely.getUserName();
            if (!TextUtils.isEmpty(name) && name.equals(detailBean.noteInfo.name)) {
                // For the current user's own note, the local highlight record replaces the held
                // one. Its idea comes from ParagraphIdeaDao when a row exists. Otherwise the idea
                // already attached to the held highlight, if one is held, is carried over.
                IdeaNote idea = DBAdapter.getInstance().queryHighLight(detailBean.noteInfo.uuid);
                if (idea != null) {
                    NoteIdea ni = ParagraphIdeaDao.getInstance().getByNoteId(idea.id);
                    if (ni != null) {
                        highLight = idea;
                        ((BookHighLight) highLight).mIdea = ni;
                    } else {
                        if (highLight != null) {
                            ((BookHighLight) idea).mIdea = ((BookHighLight) highLight).mIdea;
                        }
                        highLight = idea;
                    }
                }
            }
            // With no local record and nothing passed in, a published highlight is built from the
            // server note; createTime is in seconds, so 5 becomes a style of 5000 milliseconds.
            if (highLight == null) {
                highLight = new BookHighLight();
                highLight.chapterName = "";
                highLight.isOpen = true;
                highLight.notesType = 2;
                highLight.summary = detailBean.noteInfo.content;
                highLight.remark = detailBean.noteInfo.note;
                highLight.unique = detailBean.noteInfo.uuid;
                highLight.style = detailBean.noteInfo.createTime * 1000L;
            }
            // Both values are set on every path, so a local or passed highlight always ends up
            // with the server id and the detail's book id.
            highLight.openNoteId = String.valueOf(detailBean.noteInfo.id);
            highLight.bookId = bookId;
            getView().bindNoteDetail(detailBean);
        } else {
            getView().showErrorState(true);
            PluginRely.showToast(R.string.note_detail_delete);
        }
    }

    /**
     * Returns the company user name when the user is a company user with a non-empty one,
     * otherwise the nick name.
     */
    public String getDisplayNick() {
        if (PluginRely.isCompanyUser() && !TextUtils.isEmpty(PluginRely.getCompanyUserName())) {
            return PluginRely.getCompanyUserName();
        } else {
            return PluginRely.getNickName();
        }
    }

    public List<NoteDetailData> getTabs() {
        return tabs;
    }

    /**
     * Treats both an empty id and "0" as no server id.
     */
    public boolean isNoteIdMissing() {
        return TextUtils.isEmpty(openNoteId) || "0".equals(openNoteId);
    }

    /**
     * Returns early, leaving every field at its default, when there is no view or no arguments.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if(getView() == null){
            return;
        }
        Bundle args = getView().getArguments();
        if(args == null){
            return;
        }
        this.enterToComment = args.getBoolean("enterToComment",false);
        this.originPosition = args.getInt("originPosition",-1);
        this.isNightMode = args.getBoolean("isNightMode", false);
        this.tryDeleteWithResult = args.getBoolean("tryDeleteWithResult", false);

        // The id argument defaults to empty, so a missing key counts as a missing id below.
        this.openNoteId = args.getString("openNoteId","");
        this.bookListId = args.getLong("isBookListID", -1L);
        // With no note id and no note passed this is treated as a new, published note. The detail,
        // share and reading-page arguments are not read, so highLight stays null here. A passed
        // note (the reader and the cloud notes page pass one, never an id) brings its own id.
        if(isNoteIdMissing() && args.getSerializable("detailData") == null){
            isOpen = true;
            isNewNote = true;
            return;
        }
        this.fromReadingPage = args.getBoolean("noteFromReadingPage",false);
        this.highLight = (IdeaNote)args.getSerializable("detailData");
        this.shareInfo = (NoteShareInfo) args.getParcelable("shareData");

        // With an id but no passed note, highLight stays null and the detail comes later from
        // loadDetail and bindNoteDetail.
        if (highLight != null) {
            bookId = (int) highLight.bookId;
            isOpen = highLight.isOpen();
            isSpecialBook = ReadCoverHelper.isZeroType(bookId);
            // The passed note's own server id replaces the one read from the arguments.
            openNoteId = highLight.openNoteId;
            // A hidden note, one without a server id, or teenager mode gets a detail built from
            // local data, with empty comment and like info.
            if(!isOpen || isNoteIdMissing() || TeenagerModeManager.getInstance().isTeenagerMode()){
                detailBean = new NoteDetailBean();
                detailBean.noteInfo = new NoteDetailHeaderBean();
                detailBean.comments = new NoteDetailCommentInfo();
                detailBean.likeInfo = new NoteDetailLikeInfo();
                detailBean.noteInfo.avatar = MineRely.getUserAvatar();
                String name = getDisplayNick();
                if (TextUtils.isEmpty(name)) {
                    name = Account.getInstance().getUserName();
                    // A fallback account name longer than three characters is masked to its first
                    // three and last three around "***", e.g. "abcdefgh" becomes "abc***fgh".
                    if (!TextUtils.isEmpty(name) && name.length() > 3) {
                        name = name.substring(0, 3) + "***" + name.substring(name.length() - 3, name.length());
                    }
                }
                // If both the display nick and the account name are empty, the theme's default
                // nick is used.
                if (TextUtils.isEmpty(name)) {
                    name = ThemeManager.getInstance().getString(R.string.default_nick);
                }
                detailBean.noteInfo.bookId = bookId;
                detailBean.noteInfo.nick = name;
                detailBean.noteInfo.name = PluginRely.getUserName();
                detailBean.noteInfo.uuid = highLight.unique;
                // The highlight's style value serves as the note time and is formatted by
                // Util.getFormatTimeForUgc.
                detailBean.noteInfo.time = Util.getFormatTimeForUgc(highLight.style);
                detailBean.noteInfo.content = highLight.summary;
                detailBean.noteInfo.note = highLight.remark;
                detailBean.noteInfo.start= highLight.positionS;
                // Tabs come from this local bean; in teenager mode or for a special book buildTabs
                // returns an empty list.
                tabs = buildTabs();
            }
        }

    }
}
