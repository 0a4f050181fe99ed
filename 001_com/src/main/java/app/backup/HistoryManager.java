/*
 * Keeps a history table of info strings through DBAdapter. addHistory moves an entry to the newest
 * position and records the cap that trimHistory later enforces. getHistoryPage returns one page as
 * id,info pairs joined by |.
 */
package app.backup;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;

public class HistoryManager {

    public static final HistoryManager INSTANCE = new HistoryManager();
    public               int            maxCount = 100;

    public static HistoryManager getInstance() {
        return INSTANCE;
    }

    /**
     * Deleting any row with the same info before inserting keeps each info only once, as the
     * newest row. No trimming happens here.
     */
    public void addHistory(String info, int max) {
        maxCount = max;
        HistoryRecord record = new HistoryRecord();
        record.info = info;
        DBAdapter.getInstance().deleteHistory(info);
        DBAdapter.getInstance().insertHistory(record);
    }

    public void clearHistory() {
        DBAdapter.getInstance().execSQL("delete from history");
    }

    public void deleteHistory(int recordId) {
        DBAdapter.getInstance().deleteHistory(recordId);
    }

    public String getHistoryPage(int itemNumPerPage, int npage) {// 按每页条数分页
        StringBuilder builder = new StringBuilder("");
        Cursor c = DBAdapter.getInstance().queryHistory(null, null);
        int cnt = c.getCount();
        if (cnt <= 0) {
            c.close();
            return "";
        }
        // Pages start at 1. Example: 10 per page and page 2 give from 10 and to 20, returning rows
        // 10 to 19. Page 0 or less clamps from to 0.
        int from = (npage - 1) * itemNumPerPage;// 第1页从0开始
        if (from < 0) {
            from = 0;
        }
        int to = from + itemNumPerPage;
        int index = 0;
        while (c.moveToNext() && index < to) {
            if (index < from) {
                index++;
                continue;
            }
            int recordId = c.getInt(c.getColumnIndex("_id"));
            String info = c.getString(c.getColumnIndex("info"));
            // A | goes before every entry output except the first.
            if (index > from) {
                builder.append("|");
            }
            builder.append(recordId + "," + info);
            index++;
        }
        c.close();
        return builder.toString();

    }

    /**trim到指定的个数*/
    public void trimHistory() {
        int maxRecordId = 0;
        try {
            // Offset maxCount in descending id order picks the newest row beyond the cap. Example:
            // maxCount 100 with ids 1 to 150 picks id 50, so ids up to 50 are deleted and 100
            // remain. With 100 or fewer rows nothing is picked.
            String sql = "select * from history order by _id desc limit " + maxCount + ",1";
            Cursor cursor = DBAdapter.getInstance().execRawQuery(sql);
            if (cursor == null) {
                return;
            }

            int cnt = cursor.getCount();
            if (cnt <= 0) {
                if (cursor != null)
                    cursor.close();
                return;
            }

            while (cursor.moveToNext()) {
                maxRecordId = cursor.getInt(cursor.getColumnIndex("_id"));
            }

            cursor.close();

            if (maxRecordId > 0) {
                String sql2 = "delete from history where _id<=" + maxRecordId;
                DBAdapter.getInstance().execSQL(sql2);
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
