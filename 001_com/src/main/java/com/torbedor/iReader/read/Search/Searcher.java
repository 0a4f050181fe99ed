/*
 * Drives full-text search in an open book and merges hits from the native core engine and from a
 * remote search service into one SearchResultData. Progress is reported to an OnSearchListener.
 * Searches start through search, searchMore, searchFromCurrentPosition or searchMoreNet. Hits come
 * back through the inner SearchCallback, which posts messages 501 to 505 to a Handler; the Handler
 * updates resultData for the current direction and then notifies the listener. gotoNextPage and
 * gotoPrevPage walk the stored hits, and when none is left off the current page they start another
 * batch and set pendingSearch, so the batch's end message repeats the walk. A matching mode reuses
 * the engine to find the local position of one network hit.
 */
package com.torbedor.iReader.read.Search;

import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.ui.JNISearchCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.module.proxy.NetProxy;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.net.netHelper.IRequestCallback;
import com.torbedor.net.netHelper.NetException;
import com.torbedor.net.netHelper.NetHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Searcher implements ISearcher {

    public static final int SEARCH_STATE_IDLE = 0;
    public static final int SEARCH_STATE_NEXT = 1;
    public static final int SEARCH_STATE_PREV = 2;
    public static final int SEARCH_STATE_MATCHING = 3;

    /**
     * Values stored in searchDirection; the Handler reads them to decide whether incoming hits are
     * appended (SEARCH_FORWARD) or inserted at the front (SEARCH_BACK).
     */
    public static final int SEARCH_BACK = 2;
    public static final int SEARCH_FORWARD = 1;

    /**
     * Put in arg1 of end messages when at least one hit was pushed since the last call to search;
     * the Handler turns it into the second argument of onSearchComplete.
     */
    public static final int SEARCH_END_FLAG = 1111111;
    public core core;
    public SearchResultData resultData = new SearchResultData();
    public SearchCallback searchCallback = new SearchCallback();
    public OnSearchListener listener;
    /**
     * Set by gotoNextPage/gotoPrevPage after they start a new batch; the next 502 or 504 message
     * then calls searchRealMore, which clears it and walks the fresh hits. Every search entry
     * point resets it to false.
     */
    public boolean pendingSearch;// 是否需要重新搜索(取next search, 需要重新搜索.)
    /**
     * 搜索为正搜 与 反搜 SEARCH_FORWARD SEARCH_BACK
     */
    public int searchDirection = SEARCH_FORWARD;
    /**
     * 搜索关键字
     **/
    public String keywords;

    // 匹配模式
    /**
     * 是否是匹配模式
     **/
    public boolean matchingMode = false;
    /**
     * 匹配项
     **/
    public SearchItem matchingItem = null;

    /**
     * Registers the inner callback with the core, so hits found by this core reach this instance's
     * handler.
     */
    public Searcher(core c) {
        core = c;
        core.setSearchCallback(searchCallback);
    }

    /**
     * Created in a field initializer, so it binds to the Looper of the thread that constructs the
     * Searcher; all resultData changes driven by search messages run there, in posting order.
     */
    public Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
                case 501: // 搜索开始
                    if (listener != null) {
                        listener.onSearchStart();
                    }
                    break;
                case 502: // 搜索结束
                    // A final end marks the edge reached in the current direction: the tail for
                    // forward searches, the head for backward ones.
                    switch (getSearchFlag()) {
                        case SEARCH_FORWARD:
                            getSearchResultData().setSearchEnd(true);
                            break;
                        case SEARCH_BACK:
                            getSearchResultData().setSearchFirst(true);
                            break;
                    }

                    // Runs before the listener is told, so a page jump that was waiting for this
                    // batch is retried over the hits that just arrived.
                    if (pendingSearch) {
                        searchRealMore(true);
                    }

                    // msg.arg2，如果是本地需要将其转为1开始
                    // msg.arg1 搜索的结束标志
                    if (msg.arg2 > 0) {
                        // arg2 is a 1-based chapter id, or 0 when none was given; it widens the
                        // covered chapter range and may close network search at the first or last
                        // chapter.
                        getSearchResultData().updateChapIdRange(msg.arg2);
                        checkUpdateSearchNetState();
                    }
                    if (listener != null) {
                        listener.onSearchComplete(true,
                                (msg.arg1 == SEARCH_END_FLAG ? true : false));
                    }
                    break;
                case 503: // 添加搜索结果
                    // Backward hits go to index 0 so the list stays in book order: a batch found
                    // before the earliest stored hit lands ahead of it.
                    switch (getSearchFlag()) {
                        case SEARCH_FORWARD:
                            if (msg.obj instanceof SearchItem) {
                                getSearchResultData().addItem((SearchItem) msg.obj);
                            } else {
                                getSearchResultData().addAll((List<SearchItem>) msg.obj);
                            }
                            break;
                        case SEARCH_BACK:
                            if (msg.obj instanceof SearchItem) {
                                getSearchResultData().addItem(0, (SearchItem) msg.obj);
                            } else {
                                getSearchResultData().addAll(0, (List<SearchItem>) msg.obj);
                            }
                            break;
                    }
                    if (listener != null) {
                        listener.onSearchChange();
                    }
                    break;
                case 504: // 搜索可继续
                    // Same handling as 502 except that no edge is marked and the listener gets
                    // cancel false.
                    if (pendingSearch) {
                        searchRealMore(false);
                    }
                    // msg.arg2，如果是本地需要将其转为1开始
                    if (msg.arg2 > 0) {
                        getSearchResultData().updateChapIdRange(msg.arg2);
                        checkUpdateSearchNetState();
                    }
                    if (listener != null) {
                        listener.onSearchComplete(false,
                                (msg.arg1 == SEARCH_END_FLAG ? true : false));
                    }
                    break;
                case 505: // 匹配完成
                    if (listener != null) {
                        // obj is the matching item, with start and end positions set only if the
                        // engine located it.
                        listener.onMatchingComplete((SearchItem) msg.obj);
                    }
                    break;
            }
            return true;
        }
    });

    @Override
    public void reset() {
        // 重置搜索
        searchCallback.cancelSearch();
        // cancelSearch runs first so the callback is inactive and queued 502–504 messages are
        // dropped; late results of the old search then cannot land in the emptied resultData.
        resultData.reset();
        keywords = "";
    }

    @Override
    public void exit() {
        // Posted to the main thread; clears matching mode before the core stops, so any later
        // callback is handled as a normal search.
        IreaderApplication.getInstance().runOnMainThread(new Runnable() {

            @Override
            public void run() {
                setMatchingMode(false, null);
                core.exitSearch();
            }
        });
    }

    /**
     * Scans stored hits from the selected index upward and jumps to the first one whose start lies
     * off the current page, recording it as the new selection. Items whose start is on the current
     * page are skipped; their end position is kept as the restart point for the next batch.
     * Returns true only when a jump happened.
     */
    @Override
    public boolean gotoNextPage() {
        String sLastEndPosition = "";
        // Holds the result lock so the Handler cannot add or remove items while indexes are
        // walked.
        synchronized (resultData.getLock()) {
            int start = resultData.getPosition();
            for (int i = start; i < resultData.getSize(); i++) {
                SearchItem item = resultData.getItem(i);
                if (item != null
                        && !TextUtils.isEmpty(item.mSearchPositionS)
                        && !core.isPositionInCurPage(item.mSearchPositionS)) {
                    resultData.setPosition(i);
                    core.onGotoPosition(item.mSearchPositionS);
                    return true;
                }
                if (item != null) {
                    sLastEndPosition = item.mSearchPositionE;
                }
            }
        }
        // Reached only when no stored hit from the selected index on lies off the page.
        // pendingSearch is set after search because search resets it to false.
        if (!resultData.isSearchEnd()) {
            search(getSearchKeywords(), sLastEndPosition, true);
            pendingSearch = true;
        } else {
            //已经最后一项了
            APP.showToast(R.string.search_already_last);
        }
        return false;
    }

    /**
     * Mirror of gotoNextPage, scanning downward to index 0. The restart point is the start
     * position of the last non-null item visited, the lowest index reached, so the backward batch
     * begins before the earliest stored hit.
     */
    @Override
    public boolean gotoPrevPage() {

        String sLastEndPosition = "";
        synchronized (resultData.getLock()) {
            int start = resultData.getPosition();
            for (int i = start; i >= 0; i--) {
                SearchItem item = resultData.getItem(i);
                if (item != null
                        && !TextUtils.isEmpty(item.mSearchPositionS)
                        && !core.isPositionInCurPage(item.mSearchPositionS)) {
                    resultData.setPosition(i);
                    core.onGotoPosition(item.mSearchPositionS);
                    return true;
                }
                if (item != null) {
                    sLastEndPosition = item.mSearchPositionS;
                }
            }
        }
        if (!resultData.isSearchFirst()) {

            search(getSearchKeywords(), sLastEndPosition, false);
            pendingSearch = true;
        } else {
            //已经第一项了
            APP.showToast(R.string.search_already_first);
        }
        return false;
    }

    @Override
    public void setSelectPosition(int positon) {
        resultData.setPosition(positon);
    }

    @Override
    public SearchResultData getSearchResultData() {
        return resultData;
    }

    @Override
    public int getSearchFlag() {
        return searchDirection;
    }

    /**
     * Resets per-search state and then asks the core to search; setExpectingEnd(false) clears
     * reachedEnd so SEARCH_END_FLAG only reflects hits of this search. The core gets mode 2 for
     * forward and 1 for backward.
     */
    public void search(final String keywords, final String pos, boolean forward) {
        setMatchingMode(false, null);
        pendingSearch = false;
        searchDirection = forward ? SEARCH_FORWARD : SEARCH_BACK;
        this.keywords = keywords;
        resultData.setKeyWords(keywords);
        searchCallback.setExpectingEnd(false);
        core.searchText(keywords, pos, forward ? 2 : 1, isEnableNetSearch());
    }

    /**
     * 从当前位置开始搜索
     *
     * @param forward true:向后 false:向前
     */
    @Override
    public void searchFromCurrentPosition(String pattern, boolean forward) {
        setMatchingMode(false, null);
        // Starts from the core's current reading position.
        search(pattern, core.getPosition(), forward);
    }

    private void searchRealMore(final boolean continueSearch) {

        // Cleared before walking, so a walk that again finds nothing off the page can set it anew.
        pendingSearch = false;
        // 这里要先更新记录状态，然后再发起搜索
        switch (searchDirection) {
            case SEARCH_FORWARD:
                gotoNextPage();
                break;
            case SEARCH_BACK:
                gotoPrevPage();
                break;
        }

    }

    @Override
    public void searchMore(final String position, final boolean forward) {
        setMatchingMode(false, null);
        pendingSearch = false;
        searchDirection = forward ? SEARCH_FORWARD : SEARCH_BACK;

        core.searchText(keywords, position, forward ? 0 : 1, isEnableNetSearch());
    }

    @Override
    public void setListener(OnSearchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isSearching() {
        return searchCallback.isSearching();
    }

    /**
     * Posts one hit only while a search is active; otherwise it drops any queued 503 messages so
     * stale hits never reach resultData.
     */
    private void pushSearchItem(SearchItem item) {
        if (searchCallback.active) {
            Message message = new Message();
            message.what = 503;
            message.obj = item;
            // Any pushed hit makes the next end message carry SEARCH_END_FLAG.
            searchCallback.reachedEnd = true;
            handler.sendMessage(message);
        } else {
            handler.removeMessages(503);
        }
    }

    private void pushSearchItem(List<SearchItem> items) {
        if (searchCallback.active) {
            Message message = new Message();
            message.what = 503;
            message.obj = items;
            searchCallback.reachedEnd = true;
            handler.sendMessage(message);
        } else {
            handler.removeMessages(503);
        }
    }

    /**
     * 发送搜索结束事件
     *
     * @param cancel    false 发送搜索结束, true 发送可继续搜索
     * @param chapIndex 章节索引
     * @param fromNet   是否为网络搜索的结果（网络结果的章节id已从1开始）
     */
    private void pushSearchEndEvent(boolean cancel, int chapIndex, boolean fromNet) {
        // Marks the search inactive before posting, so hits arriving after the end are discarded
        // by pushSearchItem.
        searchCallback.active = false;
        Message message = handler.obtainMessage();
        message.arg1 = searchCallback.reachedEnd ? SEARCH_END_FLAG : 0;
        if (fromNet) {
            message.arg2 = chapIndex;
        } else if (chapIndex >= 0) {
            // Local chapter indexes are mapped to catalog indexes and made 1-based, with a floor
            // of 1; a negative chapIndex leaves arg2 at 0 and the Handler skips the range update.
            message.arg2 = Math.max(1, core.getChapterCatalogIndex(chapIndex) + 1);// 本地章节索引转为从1开始
        }
        // cancel false posts a final end (502); cancel true posts a continuable end (504).
        if (!cancel) {
            message.what = 502;
        } else {
            message.what = 504;
        }
        handler.sendMessage(message);
    }

    // 通知匹配完成
    private void pushMatchingCompleteEvent() {
        // Drops an earlier queued matching notice, so the UI sees only the latest state of
        // matchingItem.
        handler.removeMessages(505);
        Message message = handler.obtainMessage();
        message.what = 505;
        message.obj = matchingItem;
        handler.sendMessage(message);
    }

    /**
     * Receives engine callbacks. Its methods synchronize on this callback instance, so counters
     * and flags change under one lock.
     */
    public class SearchCallback implements JNISearchCallback {
        /**
         * Batch limit picked in onSearchStart; onFind stops the engine once foundCount reaches it.
         */
        public int targetCount = 0;
        public int pendingCount = 0;
        public int foundCount = 0;
        public boolean active;
        public boolean reachedEnd;
        public Random randomCount;

        /**
         * Clears the active flag and removes queued item and end messages, but not 501 or 505.
         */
        public synchronized void cancelSearch() {
            active = false;
            handler.removeMessages(503);
            handler.removeMessages(502);
            handler.removeMessages(504);
        }

        /**
         * 是否搜索中
         */
        public synchronized boolean isSearching() {
            return active;
        }

        public synchronized void setExpectingEnd(boolean expectingEnd) {
            reachedEnd = expectingEnd;
        }

        @Override
        public synchronized void onFind(String startPos, String endPos, String summary) {

            // In matching mode, whatever the engine finds first decides the match.
            foundCount++;
            int cid = core.getPositionChapIndex(startPos);
            if (matchingMode) {
                // With no item, or a hit in another chapter, the listener gets the item unchanged
                // (no positions filled) and the search stops.
                if (matchingItem == null) {
                    // 匹配未找到
                    pushMatchingCompleteEvent();
                    exit();
                    return;
                }
                if (matchingItem.mChapterIndex != cid) {
                    // 章节不一致，相当于没找到
                    pushMatchingCompleteEvent();
                    exit();
                    return;
                }
                SearchNetData data = resultData.getSearchNetData(cid);
                if (data == null || data.list == null || data.list.size() == 0) {
                    // 该章节没有网络搜索结果，相当于没找到
                    pushMatchingCompleteEvent();
                    exit();
                }
                // Fills the local positions of the network hit, so the UI can jump to it.
                matchingItem.mSearchPositionS = startPos;
                matchingItem.mSearchPositionE = endPos;
                // 匹配完成通知UI
                pushMatchingCompleteEvent();
                exit();
            } else {
                // 普通
                SearchItem item = new SearchItem();
                item.mChapterIndex = cid;
                item.mChapterName = core.getChapterNameByPosition(startPos);
                item.mSearchPositionS = startPos;
                item.mSearchPositionE = endPos;
                item.mSearchSummary = summary;
                pushSearchItem(item);

                // 找到的数量达到本次目标数量时结束搜索
                if (foundCount >= targetCount) {
                    exit();
                }
            }
        }

        @Override
        public synchronized void onSearchEnd(boolean eof, int chapIndexForResult) {

            if (matchingMode) {
                if (matchingItem != null
                        && !TextUtils.isEmpty(matchingItem.mSearchPositionS)) {
                    // 匹配成功退出
                    pushMatchingCompleteEvent();
                    exit();
                }
            } else {
                pushSearchEndEvent(eof, chapIndexForResult, false);
            }

        }

        @Override
        public synchronized void onSearchStart() {
            // In matching mode, active stays as it was, so pushSearchItem does not post hits.
            foundCount = 0;
            if (matchingMode) {
                return;
            }
            active = true;
            if (randomCount == null) {
                randomCount = new Random();
            }
            // nextInt(49) gives 0 to 48, so every batch targets between 50 and 98 hits.
            targetCount = pendingCount = Math.abs(randomCount.nextInt(49) + 50);
            handler.sendEmptyMessage(501);
        }
    }

    /**
     * Callbacks arrive on the Handler's thread.
     */
    public interface OnSearchListener {

        public void onSearchChange();

        public void onSearchStart();

        /**
         * cancel is true for a final end; isNeedSearchMore is true when the batch pushed any hit.
         */
        public void onSearchComplete(boolean cancel, boolean isNeedSearchMore);

        /**
         * 从书的当前位置匹配搜索到的上一项的片段A->B
         */
        public void onMatchingComplete(SearchItem item);

    }

    //*************************************匹配相关*************************************************
    public void setMatchingMode(boolean mode, SearchItem item) {
        this.matchingMode = mode;
        this.matchingItem = item;
    }

    /**
     * 匹配模式下，在本地定位网络搜索得到的结果
     */
    public void searchForMatchingModeIfNeeded() {
        // Runs only when matching mode is on and the item is among the stored network hits of its
        // chapter.
        if (!matchingMode || matchingItem == null) {

            return;
        }
        SearchNetData data = resultData.getSearchNetData(matchingItem.mChapterIndex);
        if (data == null || data.list == null ||
                data.list.size() == 0) {

            return;
        }
        if (!data.list.contains(matchingItem)) {

            return;
        }
        pendingSearch = false;
        searchDirection = SEARCH_FORWARD;
        // Sets pendingCount to the number of network hits in that chapter.
        searchCallback.pendingCount = data.list.size();
        String summary = matchingItem.mSearchSummary;
        // Network summaries may carry three-dot ellipses at either end; they are stripped and the
        // HTML markup is removed, so the core searches the plain text. Example: "...<b>sea</b>
        // wind..." becomes "sea wind".
        if (summary.startsWith("...")) {
            summary = summary.substring(3);
        }
        if (summary.endsWith("...")) {
            summary = summary.substring(0, summary.length() - 3);
        }
        // Searches forward from the start of the current page.
        core.searchText(Html.fromHtml(summary).toString(), core.getPageMinPosition(),
                2, isEnableNetSearch());
    }
    // ********************************************网络搜索******************************************

    // 网络搜索用的重复章节信息缓存
    public String repeatChapJson = "";
    /**
     * Parsed form of repeatChapJson; once set, getRepeatChap returns the cached string without
     * asking the core again.
     */
    public JSONObject repeatChapObj = null;

    private boolean isEnableNetSearch() {
        return resultData.isEnableNetSearch();
    }

    // 跳过重复章节区间内的章节id
    private String getTempChapterId(int chapterId, boolean forward) {
        // If chapterId lies strictly inside a repeated range, moves it past the range in the
        // search direction. Example: entry "5":3 gives range 5 to 8; chapter 6 or 7 becomes 9
        // going forward and 4 going back, while 5 and 8 are kept.
        if (repeatChapObj != null) {
            if (repeatChapObj.length() > 0) {
                JSONArray name = repeatChapObj.names();
                if (name != null && name.length() > 0) {
                    for (int i = 0; i < name.length(); i++) {
                        String key = name.optString(i);
                        int chStart = Integer.parseInt(key);
                        int chEnd = chStart + repeatChapObj.optInt(key);
                        if (chStart < chapterId && chEnd > chapterId) {
                            if (forward) {
                                chapterId = chEnd + 1;
                            } else {
                                chapterId = chStart - 1;
                            }
                            break;
                        }
                    }
                }
            }
        }
        return "" + chapterId;
    }

    @Override
    public void searchMoreNet(String bookId, int chapterId, final boolean forward) {
        setMatchingMode(false, null);
        // Does nothing when network search is off, or when the requested direction is already at
        // its end or head.
        if (!resultData.isEnableNetSearch()) {
            return;
        }
        if (forward) {
            if (resultData.isNetSearchEnd()) {
                return;
            }
            resultData.updateNetSearchForwardChapIdIfNeeded(chapterId);
        } else {
            if (resultData.isNetSearchHead()) {
                return;
            }
            resultData.updateNetSearchBackwardChapIdIfNeeded(chapterId);
        }
        // The id actually sent comes back from resultData after the update, not from the argument.
        chapterId = forward ? resultData.getNetSearchForwardChapId() : resultData.getNetSearchBackwardChapId();

        pendingSearch = false;
        searchDirection = forward ? SEARCH_FORWARD : SEARCH_BACK;
        String repeatChaps = getRepeatChap();
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("bookId", (bookId));
        paramMap.put("chapterId", getTempChapterId(chapterId, forward));
        paramMap.put("keyword", keywords);
        paramMap.put("usr", PluginRely.getUserName());
        // Called directly so the batch becomes active, gets a target count and the UI receives a
        // start message.
        searchCallback.onSearchStart();
        // The direction code is 1 forward and 2 backward, results are fetched 100 per page, and
        // the page number is the direction's last fetched page plus one.
        String url = URL.URL_SEARCH_BOOK + (forward ? 1 : 2)
                + "&size=100" + "&repeatChapsJson=" + repeatChaps + "&pageNo=" + ((forward ? resultData.getNetEndCurPage() : resultData.getNetHeadCurPage()) + 1);
        NetHelper.getInstance().get(url, new IRequestCallback<JSONArray>() {

            @Override
            public void onSuccess(JSONArray result, boolean noNetwork) {
                // Each array element is one chapter, with "chap" as its 1-based id and "list" as
                // its summary strings; the catalog lookup subtracts 1.
                boolean eof = false;
                if (result != null && result.length() > 0) {
                    int chapCount = result.length();
                    for (int i = 0; i < chapCount; i++) {
                        JSONObject chap = result.optJSONObject(i);
                        SearchNetData data = new SearchNetData();
                        data.chapterId = chap.optInt("chap");
                        data.list = new ArrayList<SearchItem>();

                        JSONArray chapResultArray = chap.optJSONArray("list");
                        if (chapResultArray != null && chapResultArray.length() > 0) {
                            int len = chapResultArray.length();
                            for (int j = 0; j < len; j++) {
                                SearchItem item = new SearchItem();
                                item.mChapterIndex = data.chapterId;
                                ChapterItem chapterItem = (ChapterItem) core.getCatalogItemByPositon(data.chapterId - 1);
                                item.mChapterName = chapterItem == null ? "" : chapterItem.mName;
                                item.mSearchSummary = chapResultArray.optString(j);
                                data.list.add(item);
                            }
                            if (data.list.size() > 0) {
                                // 相同章节的结果合并在一起
                                SearchNetData had = resultData.getSearchNetData(data.chapterId);
                                if (had != null && had.list != null && had.list.size() > 0) {
                                    for (int z = 0; z < had.list.size(); z++) {
                                        resultData.removeItem(had.list.get(z));
                                    }
                                    had.list.addAll(data.list);
                                    pushSearchItem(had.list);
                                } else {
                                    pushSearchItem(data.list);
                                }
                            }
                        }
                        // Stored even when the chapter's list is empty.
                        resultData.putNetResult(data);
                    }
                    if (forward) {
                        resultData.setNetEndCurPage(resultData.getNetEndCurPage() + 1);
                    } else {
                        resultData.setNetHeadCurPage(resultData.getNetHeadCurPage() + 1);
                    }
                    // True when chapters remain past the covered range: forward, below the catalog
                    // count; backward, above chapter 1. It is passed as cancel, so true posts the
                    // continuable 504.
                    eof = forward ? (resultData.getNetMaxChapId() < core.getCatalogCount()) : (resultData.getNetMinChapId() > 1);
                    pushSearchEndEvent(eof, forward ? resultData.getNetMaxChapId()
                            : resultData.getNetMinChapId(), true);
                } else {
                    // An empty page forces the edge for this direction and ends the batch as
                    // final.
                    if (forward) {
                        resultData.setNetEndCurPage(resultData.getNetEndCurPage() + 1);
                        resultData.setNetSearchForceEnd(true);
                    } else {
                        resultData.setNetHeadCurPage(resultData.getNetHeadCurPage() + 1);
                        resultData.setNetSearchForceHead(true);
                    }
                    pushSearchEndEvent(false, forward ? resultData.getNetMaxChapId() : resultData.getNetMinChapId(), true);
                }
            }

            @Override
            public void onFailed(NetException e) {
                // Error code 1 closes network search in both directions; any other error only
                // closes the current one. Both post a final end.
                if (e.code == 1) {
                    resultData.setNetSearchForceEnd(true);
                    resultData.setNetSearchForceHead(true);
                    pushSearchEndEvent(false, forward ? resultData.getNetMaxChapId() : resultData.getNetMinChapId(), true);
                } else {
                    if (forward) {
                        resultData.setNetSearchForceEnd(true);
                    } else {
                        resultData.setNetSearchForceHead(true);
                    }
                    pushSearchEndEvent(false, forward ? resultData.getNetMaxChapId() : resultData.getNetMinChapId(), true);
                }
            }
        }, paramMap, NetProxy.CacheMode.NET_ONLY);
    }

    /**
     * At chapter 1 or the last catalog chapter, marks the network head or end when that chapter
     * has no stored data or its offset is 0.
     */
    private void checkUpdateSearchNetState() {
        if (resultData.getNetMinChapId() <= 1) {
            // 已到第一章时，判断网络搜索是否已到开头
            SearchNetData from = resultData.getSearchNetData(resultData.getNetMinChapId());
            boolean head = from == null || from.offset == 0;
            resultData.setNetSearchHead(head);
        }
        if (resultData.getNetMaxChapId() >= core.getCatalogCount()) {
            // 已到最后一章时，判断网络搜索是否已到结尾
            SearchNetData from = resultData.getSearchNetData(resultData.getNetMaxChapId());
            boolean end = from == null || from.offset == 0;
            resultData.setNetSearchEnd(end);
        }
    }

    // 向网页查询时,统计重复的章节
    public String getRepeatChap() {
        // Computed once and then served from the cache; with no repeated chapters the result is
        // "{}".
        if (!TextUtils.isEmpty(repeatChapJson) || repeatChapObj != null) {
            return repeatChapJson;
        }
        int[] repeatChap = core.getCatalogsWithSameChapter();
        if (repeatChap != null && repeatChap.length > 0) {
            // 键: 开始章节id + 1, 值: 相同章节的数量 - 1
            // repeatChap的数据 : (0base)从0开始的章节id, 相同的章节数量
            JSONObject obj = new JSONObject();
            try {
                for (int i = 0; i < repeatChap.length; i += 2) {
                    // The core returns pairs of 0-based start and count. Example: pair (4, 4)
                    // becomes key "5" with value 3, covering chapters 5 to 8 in getTempChapterId.
                    obj.put("" + (repeatChap[i] + 1), (repeatChap[i + 1] - 1));
                }
                repeatChapObj = obj;
                if (repeatChapObj.length() > 0) {
                    repeatChapJson = obj.toString();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (TextUtils.isEmpty(repeatChapJson)) {
            repeatChapJson = "{}";
        }
        return repeatChapJson;
    }

    public String getSearchKeywords() {
        return keywords;
    }

}
