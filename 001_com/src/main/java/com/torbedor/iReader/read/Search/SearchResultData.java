/*
 * Shared store of keyword search results for one book. It holds the hit list shown through a list
 * adapter and the state for paging network results by chapter. Many accessors synchronize on lock,
 * so search threads and the UI can read and update items and flags together. Each insertion widens
 * the netMinChapId to netMaxChapId range of chapters covered and, when an adapter is set,
 * refreshes it. While network search is disabled, the head and end checks all report true, so
 * callers treat those directions as finished.
 */
package com.torbedor.iReader.read.Search;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchResultData {
	
	/**
	 * Sentinel meaning no chapter has been recorded yet. The minimum updaters test for it
	 * explicitly, because Math.min against -1 would keep the sentinel. For the maximum, Math.max
	 * with -1 already yields any chapter id of 0 or more.
	 */
	public static final int CHAP_ID_INVALID = -1; 
	public static final int MIN_CHAP_ID = 1;
	
	/** 同步锁*/
	public Object lock = new Object();
	
	 /** 搜索结果列表*/
	public List<SearchItem> items = new ArrayList<SearchItem>();
	
	/** listview的位置*/
	public int position;
	
	/** 当前书查询结束标识*/
	public boolean searchEnd;
	
	/** 当前书的初次搜索标识,用于判断是否要查询下集内容*/
	public boolean searchFirst;
	
	/** 当书中遍查完后,标识是否需要再次查询下集内容*/
	public boolean needSetSearchEnd = false;
	
	/** 当前网络版查询的headChapId*/
	public int netMinChapId = CHAP_ID_INVALID;
	
	/** 当前网络版查询的maxChapId*/
	public int netMaxChapId = CHAP_ID_INVALID;
	
	/** 当前网络版的头部分页*/
	public int netHeadCurPage = 0;
	
	/** 当前网络版的尾部分页*/
	public int netEndCurPage = 0;
	
	/** 查询列表的适配器*/
	public BaseAdapter adapter;
	
	/** 查询结果的map*/
	public Map<Integer, SearchNetData> netResultMap = new HashMap<Integer, SearchNetData>();
	
	/** 查询更多时遍历的keyWords*/
	public String keywords = "";
	
	/** 通知网络版数据不足请求下一个接口的分页标识*/
	public int netSearchForwardChapId = CHAP_ID_INVALID;
	
	/** 通知网络版数据不足请求上一个接口的分页标识*/
	public int netSearchBackwardChapId = CHAP_ID_INVALID;
	
	/** 网络版查询到开头标记*/
	public boolean netSearchHead;
	
	/** 网络版查询到结尾标记*/
	public boolean netSearchEnd;
	
	/**
	 * isLocalSearchReachHead returns this flag only while network search is enabled; otherwise
	 * that method reports true.
	 */
	public boolean localSearchReachHead;
	
	public boolean localSearchReachEnd;
	
	/**
	 * When set, the force flags override the stored values, so isNetSearchEnd or isNetSearchHead
	 * reports true whatever netSearchEnd or netSearchHead holds.
	 */
	public boolean netSearchForceEnd;
	
	public boolean netSearchForceHead;
	
	/** 开启网络版查询标记*/
	public boolean netSearchEnabled;
	
	/******************************lock******************************/
	
	public void reset(){
		// Clears everything under the lock, so no reader sees old and new state mixed; the adapter
		// is notified last so the list redraws empty. netSearchEnabled and the adapter reference
		// are kept.
		synchronized (lock) {
			netHeadCurPage = 0;
			netEndCurPage = 0;
			netMinChapId = CHAP_ID_INVALID;
			netMaxChapId = CHAP_ID_INVALID;
			netSearchForwardChapId = CHAP_ID_INVALID;
			netSearchBackwardChapId = CHAP_ID_INVALID;
			netSearchHead = false;
			netSearchEnd = false;
			localSearchReachHead = false;
			localSearchReachEnd = false;
			netSearchForceEnd = false;
			netSearchForceHead = false;
			netResultMap.clear();
			items.clear();
			keywords = "";
			position = 0;
			searchEnd = false;
			searchFirst = false;
			needSetSearchEnd = false;
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	public SearchResultData() {
		super();
	}

	public SearchResultData(BaseAdapter adapter) {
		super();
		this.adapter = adapter;
	}
	
	/**
	 * With network search off, this always returns true; only with it on does the stored flag
	 * decide.
	 */
	public boolean isLocalSearchReachEnd() {
		synchronized (lock) {
			if(!isEnableNetSearch()){
				return true;
			}else{
				return localSearchReachEnd;
			}
		}
	}

	public boolean isEnableNetSearch() {
		synchronized (lock) {
			return netSearchEnabled;
		}
	}

	public void enableNetSearch(boolean enabled) {
		netSearchEnabled = enabled;
	}

	public void setLocalSearchReachEnd(boolean localSearchReachEnd) {
		synchronized (lock) {
			this.localSearchReachEnd = localSearchReachEnd;
		}
	}

	public boolean isLocalSearchReachHead() {
		synchronized (lock) {
			if(!isEnableNetSearch()){
				return true;
			}else{
				return localSearchReachHead;
			}
		}
	}

	public void setLocalSearchReachHead(boolean localSearchReachHead) {
		synchronized (lock) {
			this.localSearchReachHead = localSearchReachHead;
		}
	}

	/**
	 * Records only the first chapter id offered; later calls change nothing until reset restores
	 * CHAP_ID_INVALID. For example, calls with 7 then 5 keep 7.
	 */
	public void updateNetSearchBackwardChapIdIfNeeded(int queryChapId) {
		synchronized (lock) {
			if(netSearchBackwardChapId == CHAP_ID_INVALID){
				netSearchBackwardChapId = queryChapId;
			}	
		}
		
	}

	public void updateNetSearchForwardChapIdIfNeeded(int queryChapId) {
		synchronized (lock) {
			if(netSearchForwardChapId == CHAP_ID_INVALID){
				netSearchForwardChapId = queryChapId;
			}	
		}
	}
	
	public void setNetSearchForceHead(boolean value) {
		synchronized (lock) {
			this.netSearchForceHead = value;
		}		
	}
	
	public void setNetSearchForceEnd(boolean value) {
		synchronized (lock) {
			this.netSearchForceEnd = value;
		}
	}
	
	/**
	 * True if forced, if network search is off, or if the stored flag is set. For example, enabled
	 * with force off and netSearchEnd false gives false.
	 */
	public boolean isNetSearchEnd() {
		synchronized (lock) {
			if(netSearchForceEnd || !isEnableNetSearch()){
				return true;
			}else{
				return netSearchEnd;
			}
		}
	}
	
	public void setNetSearchEnd(boolean netSearchEnd) {
		synchronized (lock) {
			this.netSearchEnd = netSearchEnd;
		}
		
	}
	
	public boolean isNetSearchHead() {
		synchronized (lock) {
			if(netSearchForceHead || !isEnableNetSearch()){
				return true;
			}else{
				return netSearchHead;
			}
		}
	}

	public void setNetSearchHead(boolean netSearchHead) {
		synchronized (lock) {
			this.netSearchHead = netSearchHead;
		}
	}

	public boolean isSearchFirst() {
		synchronized (lock) {
			return searchFirst;
		}	
	}

	public void setSearchFirst(boolean searchFirst) {
		synchronized (lock) {
			this.searchFirst = searchFirst;
		}
	}
	
	public int getNetSearchForwardChapId() {
		synchronized (lock) {
			return netSearchForwardChapId;
		}	
	}
	
	public int getNetSearchBackwardChapId() {
		synchronized (lock) {
			return netSearchBackwardChapId;
		}	
	}

	public boolean isNeedSetSearchEnd() {
		synchronized (lock) {
			return needSetSearchEnd;
		}
	}

	public void setNeedSetSearchEnd(boolean needSetSearchEnd) {
		synchronized (lock) {
			this.needSetSearchEnd = needSetSearchEnd;
		}
	}
	
	public void setKeyWords(String keyWords){
		synchronized (lock) {
			this.keywords = keyWords;
		}
	}
	
	public String getKeywords(){
		synchronized (lock) {
			return keywords;
		}
	}
	
	public int getNetEndCurPage() {
		synchronized (lock) {
			return netEndCurPage;
		}
	}

	public void setNetEndCurPage(int netEndCurPage) {
		synchronized (lock) {
			this.netEndCurPage = netEndCurPage;
		}	
	}

	public int getNetHeadCurPage() {
		synchronized (lock) {
			return netHeadCurPage;
		}
	}

	public void setNetHeadCurPage(int netHeadCurPage) {
		synchronized (lock) {
			this.netHeadCurPage = netHeadCurPage;
		}
	}
	
	public int getSize(){
		synchronized (lock) {
			return items.size();
		}	
	}
	
	public SearchItem getItem(int pos){
		synchronized (lock) {
			return items.get(pos);
		}
	}

	public int getPositionByItem(Object item) {
		synchronized (lock) {
			return items.indexOf(item);
		}
	}
	
	/**
	 * Appends one hit, widens the chapter range to include its chapter, and refreshes the adapter,
	 * all under the lock.
	 */
	public  void addItem(SearchItem mSearchInfo){
		synchronized (lock) {
			items.add(mSearchInfo);
			// Starting from an empty range, chapter 4 gives min 4 and max 4; a later chapter 2
			// gives min 2 and max 4.
			netMinChapId = netMinChapId==CHAP_ID_INVALID ? mSearchInfo.mChapterIndex:Math.min(netMinChapId, mSearchInfo.mChapterIndex);
			netMaxChapId = Math.max(netMaxChapId, mSearchInfo.mChapterIndex);	
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	public void addAll(List<SearchItem> arrayList) {
		synchronized (lock) {
			if(arrayList == null || arrayList.size()==0){
				return;
			}
			items.addAll(arrayList);
			// Only the first and last elements shape the range, so the list is expected in
			// ascending chapter order. For example, chapters 3, 5, 9 widen the range to include 3
			// and 9.
			netMinChapId = netMinChapId==CHAP_ID_INVALID ? arrayList.get(0).mChapterIndex:Math.min(netMinChapId, arrayList.get(0).mChapterIndex);
			netMaxChapId = Math.max(netMaxChapId, arrayList.get(arrayList.size()-1).mChapterIndex);	
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Inserting at or before the remembered list position shifts it by one so it still marks the
	 * same hit. For example, position 5 with an insert at 2 or at 5 becomes 6.
	 */
	public void addItem(int position,SearchItem search){
		synchronized (lock) {
			items.add(position,search);
			if(this.position >= position){
				this.position++;
			}
			netMinChapId = netMinChapId==CHAP_ID_INVALID ? search.mChapterIndex:Math.min(netMinChapId, search.mChapterIndex);
			netMaxChapId = Math.max(netMaxChapId, search.mChapterIndex);	
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	public void addAll(int position, List<SearchItem> arrayList) {
		synchronized (lock) {
			if(arrayList == null || arrayList.size() == 0){
				return;
			}
			items.addAll(position,arrayList);
			// Same shift as the single insert, but by the batch size: position 4 with three items
			// inserted at 0 becomes 7.
			if(this.position >= position){
				this.position +=  arrayList.size();
			}
			netMinChapId = netMinChapId==CHAP_ID_INVALID ? arrayList.get(0).mChapterIndex:Math.min(netMinChapId, arrayList.get(0).mChapterIndex);
			netMaxChapId = Math.max(netMaxChapId, arrayList.get(arrayList.size()-1).mChapterIndex);	
			if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Removes by equality only; the chapter range and the remembered position stay as they were,
	 * and the adapter is not notified.
	 */
	public void removeItem(SearchItem item) {
		synchronized (lock) {
			items.remove(item);
		}
	}
	
	/******************************lock******************************/

	/******************************netResultMap******************************/
	/**
	 * 以章节id为键保存网络版搜索结果.
	 */
	public  void putNetResult(SearchNetData netResult){
		// Results are keyed by chapterId, so a second result for the same chapter replaces the
		// first; a null argument is ignored, and the chapter range widens as in addItem.
		if(netResult == null){
			return;
		}
		netResultMap.put(netResult.chapterId, netResult);
		netMinChapId = netMinChapId==CHAP_ID_INVALID ? netResult.chapterId:Math.min(netMinChapId, netResult.chapterId);
		netMaxChapId = Math.max(netMaxChapId, netResult.chapterId);		
	}
	
	/**
	 * Returns null when no result is stored for that chapter id.
	 */
	public SearchNetData getSearchNetData(Integer key){
		return netResultMap.get(key);
	}
	
	/******************************netResultMap******************************/

	public Object getLock() {
		return lock;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
	
	public boolean isSearchEnd() {
		synchronized (lock) {
			return searchEnd;
		}
	}

	public void setSearchEnd(boolean searchEnd) {
		synchronized (lock) {
			this.searchEnd = searchEnd;
		}
	}
	
	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
	}
	
	public int getNetMinChapId() {
		return netMinChapId;
	}

	public int getNetMaxChapId() {
		return netMaxChapId;
	}

	/**
	 * Widens the chapter range without adding an item. For example, range 3..8 with chapId 10
	 * becomes 3..10, and with chapId 2 becomes 2..8.
	 */
	public void updateChapIdRange(int chapId) {
		netMinChapId = netMinChapId==CHAP_ID_INVALID ? chapId:Math.min(netMinChapId, chapId);
		netMaxChapId = Math.max(netMaxChapId, chapId);
	}

}
