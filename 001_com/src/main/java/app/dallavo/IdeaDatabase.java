/*
 * Process-wide holder of the idea database connection. getInstance lazily creates the single
 * instance with double-checked locking on a volatile field. init and open build the DallaVoHelper
 * through resetDatabase on first use. close clears the singleton, so the next getInstance creates
 * a fresh one.
 */
package app.dallavo;

import app.db.BaseDbAdapter;
import app.util.StorageUtils;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;

import java.io.File;

public class IdeaDatabase extends BaseDbAdapter {

    public static volatile IdeaDatabase instance;
    public DallaVoHelper dbHelper;

    public static IdeaDatabase getInstance() {
        if (instance == null) {
            synchronized (IdeaDatabase.class) {
                if (instance == null) {
                    instance = new IdeaDatabase();
                }
            }
        }
        return instance;
    }

    public void resetDatabase(boolean migration) {
        File smallFile = null;
        File bigFile = null;
        String sdDbPath = "";
        // With storage mounted, the file in the idea directory is the one in use and the copy in
        // the app database path is the other; without storage the roles swap.
        if (StorageUtils.checkSdMounted(false)) {
            sdDbPath = PATH.getIdeaDir();
            smallFile = new File(sdDbPath + "idea.db");
            try {
                bigFile = IreaderApplication.getInstance().getDatabasePath("idea.db");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            smallFile = IreaderApplication.getInstance().getDatabasePath("idea.db");
            bigFile = new File(PATH.getIdeaDir() + "idea.db");
        }

        // Remove the database file at the location not in use
        if (bigFile != null && bigFile.exists()) {
            bigFile.delete();
        }

        synchronized (this) {
            // A helper is created only when the in-use file is absent or migration is requested;
            // init always passes true.
            if (!smallFile.exists() || migration) {
                try {
                    dbHelper = new DallaVoHelper(sdDbPath);
                    this.mDB = this.dbHelper.getDatabase();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void close() {
        if (mDB != null) {
            mDB.close();
            IdeaDatabase.instance = null;
        }
    }

    @Override
    public void init() {
        if (dbHelper == null) {
            resetDatabase(true);
        }
    }

    @Override
    public void open() {
        if (!isOpen()) {
            init();
            this.mDB = dbHelper.getDatabase();
        }
    }
}
