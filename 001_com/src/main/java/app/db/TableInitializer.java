/*
 * Creates optional tables in the shared database the first time each is needed, recording
 * completion as boolean flags in SPHelperTemp. Every create method follows one pattern: if its
 * flag is false, it checks whether the table exists; if so it sets the flag, otherwise it asks the
 * table's DAO to create it. The flag is not set on the call that creates the table, so a second
 * call, which finds the table, marks it done. resetFlags clears most flags so the next calls check
 * the database again.
 */
package app.db;

import app.readstat.ReadChapterTimeDao;
import app.readstat.ReadCountDao;
import app.readstat.ReadTimeDao;

import album.download.BatchDownloadTable;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.ui.view.widget.editor.db.ZyEditorEmotDAO;
import com.torbedor.iReader.ui.view.widget.editor.db.ZyEditorPackDAO;

import app.dallavo.ChapterStore;
import app.dallavo.ParagraphIdeaDao;

public class TableInitializer {
    /**
     * Each key holds true once its table has been seen in the database; false or absent means the
     * next call checks again.
     */
    public static final String signFlag = "is_create_sign";
    public static final String ideaFlag = "is_create_idea";
    public static final String serverIdeaFlag = "is_create_serverIdea";
    public static final String serverIdeaNumFlag = "is_create_serverIdeaNum";
    public static final String percentIdeaFlag = "is_create_percentIdea";
    public static final String ideaSwitchFlag = "is_create_IdeaSwitch";
    public static final String relationFlag = "is_create_relation";
    public static final String channelFlag = "is_create_channel";
    public static final String batchDownloadFlag = "is_create_batch_download";
    public static final String editorPackFlag = "is_create_editor_pack";
    public static final String editorEmotFlag = "is_create_editor_emot";
    public static final String readTimeFlag = "is_create_read_time";
	public static final String readCountFlag = "is_create_read_count";
	public static final String readChapterTimeFlag = "is_create_read_chapter_time";
    
    public static void doNothing(){

    }

    /**
     * Checks the literal name "paragrahIdea"; the flag is set only when a table of exactly that
     * name exists.
     */
    public static void createIdeaTable() {
        if (!SPHelperTemp.getInstance().getBoolean(ideaFlag, false)) {
            if (DBAdapter.getInstance().isTBExist("paragrahIdea")) {
                SPHelperTemp.getInstance().setBoolean(ideaFlag, true);
            } else {
                // The flag stays false here; the next call reaches the existence check and records
                // it.
                ParagraphIdeaDao.getInstance().createTable();
            }
        }

    }
    public static void createPercentIdeaTable() {
        if (!SPHelperTemp.getInstance().getBoolean(percentIdeaFlag, false)) {
            if (DBAdapter.getInstance().isTBExist(ChapterStore.getInstance().getTableName())) {
            	SPHelperTemp.getInstance().setBoolean(percentIdeaFlag, true);
            } else {
            	ChapterStore.getInstance().createTable();
            }
        }

    }

    /**
     * Same steps for the batch download table; resetFlags leaves this flag alone, so once true
     * this table is not checked again.
     */
    public static void createBatchDownloadTable(){
        if (!SPHelperTemp.getInstance().getBoolean(batchDownloadFlag, false)) {
            if (DBAdapter.getInstance().isTBExist(BatchDownloadTable.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(batchDownloadFlag, true);
            } else {
                BatchDownloadTable.getInstance().createTable();
            }
        }
    }

    public static void createEditorPackTable(){
        if (!SPHelperTemp.getInstance().getBoolean(editorPackFlag, false)) {
            if (DBAdapter.getInstance().isTBExist(ZyEditorPackDAO.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(editorPackFlag, true);
            } else {
                ZyEditorPackDAO.getInstance().createTable();
            }
        }
    }

    public static void createEditorEmotTable(){
        if (!SPHelperTemp.getInstance().getBoolean(editorEmotFlag, false)) {
            if (DBAdapter.getInstance().isTBExist(ZyEditorEmotDAO.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(editorEmotFlag, true);
            } else {
                ZyEditorEmotDAO.getInstance().createTable();
            }
        }
    }

    /**
     * The read statistics tables (time, count, chapter time) follow the same steps, and each of
     * their flags is cleared by resetFlags.
     */
    public static void createReadTimeTable(){
        if (!SPHelperTemp.getInstance().getBoolean(readTimeFlag, false)) {
            if (DBAdapter.getInstance().isTBExist(ReadTimeDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(readTimeFlag, true);
            } else {
                ReadTimeDao.getInstance().createTable();
            }
        }
    }
    
    public static void createReadCountTable(){
        if (!SPHelperTemp.getInstance().getBoolean(readCountFlag, false)) {
            if (DBAdapter.getInstance().isTBExist(ReadCountDao.getInstance().getTableName())) {
                SPHelperTemp.getInstance().setBoolean(readCountFlag, true);
            } else {
            	ReadCountDao.getInstance().createTable();
            }
        }
    }   
    
	public static void createReadChapterTimeTable() {
		if (!SPHelperTemp.getInstance().getBoolean(readChapterTimeFlag, false)) {
			if (DBAdapter.getInstance().isTBExist(ReadChapterTimeDao.getInstance().getTableName())) {
				SPHelperTemp.getInstance().setBoolean(readChapterTimeFlag, true);
			} else {
				ReadChapterTimeDao.getInstance().createTable();
			}
		}
	}

    /**
     * Clears eight of the flag keys; batchDownloadFlag is not among them. After a reset each
     * create method checks the database again, and a table that still exists only gets its flag
     * set again.
     */
    public static void resetFlags(){
        SPHelperTemp.getInstance().setBoolean(signFlag, false);
        SPHelperTemp.getInstance().setBoolean(percentIdeaFlag, false);
        SPHelperTemp.getInstance().setBoolean(ideaFlag, false);
        SPHelperTemp.getInstance().setBoolean(editorPackFlag,false);
        SPHelperTemp.getInstance().setBoolean(editorEmotFlag,false);
        SPHelperTemp.getInstance().setBoolean(readTimeFlag,false);
        SPHelperTemp.getInstance().setBoolean(readCountFlag,false);
		SPHelperTemp.getInstance().setBoolean(readChapterTimeFlag, false);
    }
}
