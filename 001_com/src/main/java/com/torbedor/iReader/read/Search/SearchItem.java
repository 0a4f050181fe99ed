/*
 * One search hit: a summary, start and end positions kept as strings, and the index and name of
 * its chapter.
 */
package com.torbedor.iReader.read.Search;

import java.io.Serializable;

public class SearchItem implements Serializable
{
    public static final long serialVersionUID = -637504826341472455L;
    /** 摘要 */
    public String  mSearchSummary;
    /** 开始与结束位置 */
    public String  mSearchPositionS, mSearchPositionE;
    /** 所在的章索引 */
    public int     mChapterIndex;
    /** 所在的章的名字 */
    public String  mChapterName;
}
