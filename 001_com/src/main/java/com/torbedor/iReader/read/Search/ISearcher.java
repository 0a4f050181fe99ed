/*
 * Contract for a keyword searcher over a book. Searches run from the current position, continue
 * locally or for one network chapter, and take the direction from toNext. Results collect in a
 * SearchResultData, and progress goes to a Searcher.OnSearchListener.
 */
package com.torbedor.iReader.read.Search;

public interface ISearcher
{
    /** 搜索 */
    public void searchFromCurrentPosition(String keyword, boolean toNext);

    /** 搜索更多 */
    public void searchMore(String keyword, boolean toNext);

    /** 搜索更多--网络版搜索结果 */
    public void searchMoreNet(String keyword, int chapID, boolean toNext);

    /** 退出 */
    public void exit();

    /** 获得正在搜索标记 */
    public boolean isSearching();

    /** 设置回调 */
    public void setListener(Searcher.OnSearchListener listener);

    /** 重新设置状态 */
    public void reset();
    
    /** 设置选择位置 */
    public void setSelectPosition(int position);

    /** 切换至上一页 */
    public boolean gotoPrevPage();

    /** 切换至下一页 */
    public boolean gotoNextPage();

    public int getSearchFlag();
    
    /** 获取搜索结果集合 */
    public SearchResultData getSearchResultData();
}
