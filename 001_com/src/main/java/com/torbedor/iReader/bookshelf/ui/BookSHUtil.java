/*
 * Shared helpers for the bookshelf UI: SQL strings that read shelf items joined with book and
 * extra data, progress text for reading and listening items, and small touch and view utilities.
 * The touch slop and the update key are computed once, when the class loads, from the application
 * context.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;

import app.bookshelf.BookShelfItem;

import java.text.DecimalFormat;

public class BookSHUtil {
    public static final int sortModeOne = 1;
    public static final int sortModeSixteen = 16;
    public static final int sortModeSeventeen = 17;
    public static final String currentSortKey = "currentSort";
    public static final String extraAuthorKey = "extra_author";
    /**
     * The key differs for each app update version and package name.
     */
    public static final String updateResultKey = "update_result"+ Device.APP_UPDATE_VERSION+ APP.getAppContext().getPackageName();
    /**
     * Read once at class load from the app context's view configuration.
     */
    public static final int touchSlop = ViewConfiguration.get(APP.getAppContext()).getScaledTouchSlop();
    public static DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");

    /**
     * Straight-line distance between two points; (0,0) to (3,4) gives 5.
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        x1 -= x2;
        y1 -= y2;
        return ((float)Math.sqrt(((double)(x1 * x1 + y1 * y1))));
    }

    public static String getAllShelfItemsSql() {
        // Left joins attach each shelf item to its book row and that book's extra row, so items
        // with no book still appear, with null book columns. The extra author is aliased to
        // extra_author.
        String sql = "select x.*,y.*,z.author as " + "extra_author" + ", z.translatorJson, z.player from " + DBAdapter.tableNameShelfItem() + " x " + " left join " + DBAdapter.tableNameBookList() + " y " + " on x.shelfItemId=y.id left join " + DBAdapter.tableNameExtra() + " z " + " on y.bookid= z.bookid";
        // Types 3 and 4 and the order value 100000000 are left out; rows sort by shelf order, then
        // by order inside a folder.
        String filteredSql = sql + " where shelfItemType <> 3 and shelfItemType <> 4 and shelfItemOrder <> 100000000";
        filteredSql = filteredSql + " order by shelfItemOrder, shelfItemOrderInFolder";

        return filteredSql;
    }

    /**
     * Returns "" when there is no current activity, when the item is null, or when any parsing
     * fails, including a progressRatio or mediaUrl that is not a number.
     */
    public static String getProgressText(BookShelfItem shelfItem) {
        float progress;
        String text = "";
        try {
            if(PluginRely.getCurrActivity() == null || shelfItem == null) {
                return text;
            }

            if(shelfItem.bookType == CONSTANT.BOOKTYPE_SERIALIZED_EPUB || shelfItem.isReadType()) {
                if(!shelfItem.isUnread()) {
                    progress = Float.parseFloat(shelfItem.progressRatio);
                    // values above 1 hold a chapter index offset by 10, otherwise a fraction read
                    if(progress > 1f) {
                        // The chapter shown is progress minus 10 plus 1, clamped to 0 below 10, so
                        // 12.0 shows chapter 3 and 5.0 shows 0. The total is updatedChapterCount
                        // when positive, else chapterCount.
                        return PluginRely.getCurrActivity().getString(R.string.shelf_chapter_unit, new Object[]{Integer.valueOf(((int)(progress - 10f >= 0f ? progress - 10f + 1f : 0f)))}) + "/" + PluginRely.getCurrActivity().getResources().getString(R.string.shelf_chapter_unit, new Object[]{Integer.valueOf(shelfItem.updatedChapterCount > 0 ? shelfItem.updatedChapterCount : shelfItem.chapterCount)});
                    }

                    // A fraction of 0.256 shows "25.6%"; anything at or below 0.1 percent, such as
                    // 0.0005, shows "0.1%".
                    double percent = ((double)(100f * progress));
                    String unitStr = (percent > 0.1) ? oneDecimalFormat.format(percent) : "0.1";
                    return unitStr + "%";
                }
                else {
                    return APP.getString(R.string.shelf_no_read);
                }
            }
            else if(!TextUtils.isEmpty(shelfItem.mediaUrl) && shelfItem.chapterCount != 0) {
                // For audio items mediaUrl holds the listened position as a number. An empty
                // mediaUrl or a chapterCount of 0 leads to the not-listened text instead.
                int position = Integer.parseInt(shelfItem.mediaUrl);
                String listened = PluginRely.getCurrActivity().getResources().getString(R.string.shelf_listen_unit, position);

                String total;
                if(shelfItem.updatedChapterCount > 0) {
                    total = PluginRely.getCurrActivity().getResources().getString(R.string.shelf_listen_unit, new Object[] {shelfItem.updatedChapterCount});
                }
                else {
                    total = PluginRely.getCurrActivity().getResources().getString(R.string.shelf_listen_unit, new Object[] {shelfItem.chapterCount});
                }

                return listened + "/" + total;
            }
            else {
                text = APP.getString(R.string.shelf_no_listen);
                return text;
            }
        }
        catch(Exception e) {
        }
        return text;
    }

    /**
     * Type 1 rows only, in shelf order.
     */
    public static String getType1ShelfSql() {
        String sql = "select ";
        sql += "*";
        sql += "" + " from " + DBAdapter.tableNameShelfItem() + " where shelfItemType == 1 order by shelfItemOrder";
        return sql;
    }

    /**
     * Type 2 rows only, with no ordering.
     */
    public static String getType2ShelfSql() {
        String sql = "select  ";
        sql += "*";
        sql += "" + " from " + DBAdapter.tableNameShelfItem() + " where shelfItemType == 2";
        return sql;
    }

    public static String getType3ShelfSql() {
        // Type 3 rows with the same joins as the full query, ordered by their place inside the
        // folder.
        return "select x.*,y.*,z.author as " + "extra_author" + ", z.translatorJson, z.player from " + DBAdapter.tableNameShelfItem() + " x " + " left join " + DBAdapter.tableNameBookList() + " y " + " on x.shelfItemId=y.id left join " + DBAdapter.tableNameExtra() + " z " + " on y.bookid= z.bookid where shelfItemType = 3" + " order by shelfItemOrderInFolder";
    }

    public static boolean isTimeSort() {
        // Sort mode 3 of the reading config counts as time sort.
        return ConfigMgr.getInstance().getReadConfig().mBookShelfSortMode == 3;
    }

    /**
     * True only when start differs from startX, and end from endX, by at most touchSlop each. With
     * a slop of 8, gaps of 5 and 8 pass and a gap of 9 fails.
     */
    public static boolean isWithinTouchSlop(float start, float end, float startX, float endX) {
        boolean within = false;
        if(((double)Math.abs(start - startX)) > ((double)BookSHUtil.touchSlop)) {
        }
        else if(((double)Math.abs(end - endX)) > ((double)BookSHUtil.touchSlop)) {
        }
        else {
            within = true;
        }

        return within;
    }

    /**
     * Detaches a view from its parent, which is cast to ViewGroup; null views and views without a
     * parent are left alone.
     */
    public static void removeFromParent(View view) {
        if(view == null) {
            return;
        }

        ViewParent parent = view.getParent();
        if(parent != null) {
            ((ViewGroup)parent).removeView(view);
        }
    }
}
