/*
 * Opens the SQLite database that holds the feature task table, taking its file name and version
 * from TaskManager and its table SQL from TaskManager.createTableSql. getInstance lazily builds
 * one shared helper for the default file name, using double-checked locking.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;

import app.util.StringUtil;

 public class TaskDbHelper extends SQLiteOpenHelper {
   /**
    * Volatile so that the double-checked lock in getInstance never hands out a partly built
    * helper.
    */
   public static volatile TaskDbHelper instance;
   public boolean upgraded = false;

   public TaskDbHelper() {
     super(IreaderApplication.getInstance(), TaskManager.DB_NAME, null, TaskManager.DB_VERSION);
   }

   /**
    * An empty userName keeps the default file name; otherwise the user name is put in front of it,
    * so user u1 gets u1task.db.
    */
   public TaskDbHelper(String userName) {
     super(IreaderApplication.getInstance(),
         (StringUtil.isEmpty(userName)) ? TaskManager.DB_NAME : userName + TaskManager.DB_NAME, null,
         TaskManager.DB_VERSION);
   }

   public static TaskDbHelper getInstance() {
     if (instance == null) {
       synchronized (TaskDbHelper.class) {
         if (instance == null) instance = new TaskDbHelper();
       }
     }
     return instance;
   }

   @Override public void onCreate(SQLiteDatabase db) {
     createTables(db);
   }

   @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
     LOG.E(TaskManager.TAG, "onUpgrade \noldVersion = " + oldVersion + ", newVersion =" + newVersion);
     createTables(db);
     // Records that an upgrade ran on this helper.
     upgraded = true;
   }

   @Override public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
     LOG.E(TaskManager.TAG, "onDowngrade \noldVersion = " + oldVersion + ", newVersion =" + newVersion);
     dropTables(db);
     createTables(db);
   }

   private void createTables(SQLiteDatabase db) {
     db.execSQL(TaskManager.getInstance().createTableSql());
   }

   private void dropTables(SQLiteDatabase db) {

   }
 }
