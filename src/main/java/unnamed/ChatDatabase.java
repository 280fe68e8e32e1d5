/*
 * Keeps the SQLite file of chat messages. It opens the file through DatabaseHelper and falls back
 * to opening the file directly when the helper throws. It upgrades the tables one version step at
 * a time, and it can clear or prune records. migrate wraps migrateSchema and deletes the file when
 * a step throws. clearMessages and deleteOldRecords both get the database from
 * getWritableDatabase, run their SQL through execStatements, and return false when no database
 * could be opened.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Файл БД сообщений
 */

public class ChatDatabase extends DatabaseHelper {

    /**
     * The helper, deletePritelinDatabase and openDatabaseFile all use this name, so all three act
     * on the same file.
     */
    static final String DATABASE_NAME = "pritelin.dat";
    /**
     * A file under this earlier name is removed only by the version-2 step in migrateSchema.
     */
    static final String DATABASE_NAME_old1 = "pritelin.dt768";
    /**
     * Passed to DatabaseHelper as the target version; migrateSchema has a case for each value from
     * 1 through 11.
     */
    static final int    DATABASE_VERSION = 11; //версия базы
    public final Context context;

    ////////////////////////////////////////////////////////////////////////////////////////////////
    public ChatDatabase(Context context) {
        super(context, DATABASE_NAME, DATABASE_VERSION);
        // The context is kept because migrate, migrateSchema and openDatabaseFile need it after
        // construction.
        this.context = context;
    }

    /**
     * удалять файл БД
     * @param context контекст приложения
     * @return удачно ли
     */
    public static boolean deletePritelinDatabase(Context context) {
        return deleteDatabase(context, DATABASE_NAME);
    }
    /**
     *  удалить файл БД
     * @param context контекст приложения
     * @param dbName имя файла для удаления
     * @return удачно ли
     */
    public static boolean deleteDatabase(Context context, String dbName){
            try{
            // Context.deleteDatabase returns false when nothing was removed, and any exception
            // also ends as false, so callers cannot tell the two apart.
            return context.deleteDatabase(dbName);
            }catch(Throwable t){}
            return false;
    }
    /**
     * завершить транзакцию
     * @param db БД
     */
     public static void endTransactionQuietly(SQLiteDatabase db){
            try{
                // Any exception from endTransaction is swallowed, so a caller can use this in a
                // finally block without its own error being replaced.
                db.endTransaction();
            }catch(Throwable t){}
    }
    /**
     * обновить БД; при ошибке файл БД удаляется
     * @param db БД в которой это делается
     * @param oldVersion текущая версия файла (откуда обновление)
     */
     @Override
     public void migrate (SQLiteDatabase db, int oldVersion){
            try{
                // If a step throws, the handle is closed and the file is deleted; a failure to
                // close is ignored so the deletion still runs.
                migrateSchema(db, oldVersion);
            }catch(Throwable ex) {
                try {
                    db.close();
                } catch (Throwable t) {
                }

                // The exception is not rethrown, so migrate returns normally even after the file
                // has been deleted.
                deletePritelinDatabase(context);
            }
     }

    /**
     * производит открытие базы ДЧ для ЧТЕНИЯ
     *
     * @return экземпляр БД
     */
	 @Override
     public synchronized SQLiteDatabase getReadableDatabase() {
        SQLiteDatabase db = null;
        try {
            // If the helper throws, the file is opened directly instead; that can still give null,
            // which is why callers check for null.
            db = super.getReadableDatabase();
        } catch (Throwable ex) {
            db = openDatabaseFile(true);
        }
        return db;
    }
     /**
     * производит открытие базы ДЧ для ЗАПИСИ
     *
     * @return экземпляр БД
     */
     @Override
     public synchronized SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase db = null;
        try {
            // Same fallback as getReadableDatabase, so the handle returned here may also be null.
            db = super.getWritableDatabase();
        } catch (Throwable ex) {
            db = openDatabaseFile(true);
        }
        return db;
    }
    /**
     * удалить все записи из таблиц
     * @return результат
     */
     public boolean clearMessages(){
		SQLiteDatabase db = getWritableDatabase();
        // Null arrives here when both open attempts in openDatabaseFile failed.
        if( db == null ) return false;
            // All rows of the four tables are removed, while the tables and their indexes remain.
            final String[] statements = new String[]{
                "DELETE FROM MESSAGES",
                "DELETE FROM CHATS",
                "DELETE FROM CHATS_NEED_SET_VIEWED",
                "DELETE FROM MESSAGE_REFS"
            };
        try {
            // Any exception from execStatements becomes a false result.
            execStatements( db, statements );
        } catch(Throwable t){ return false; }
        return true;
     }
     /**
     * создание БД
     *
     * @param db базу, назначение
     */
     @Override
     public void onCreate(SQLiteDatabase db)
     {
        // Table creation is left entirely to DatabaseHelper.
        super.onCreate(db);
    }
     /**
     * обновлять структуру БД
     *
     * @param db базу. обновление
     * @param oldVersion версия, с которой начинать
     */
     public final void migrateSchema(SQLiteDatabase db, int oldVersion)  {

         // Every case ends in break, so each call runs only the step for oldVersion; for example,
         // oldVersion 4 only adds FILE_NAME to MESSAGES. Cases 10 and 11 share one step.
         switch (oldVersion) {
             case 1:
                 {
                     final String tableName = "MESSAGES";
                    // Dropping first keeps a leftover MESSAGES table from making CREATE TABLE
                    // throw.
                    dropTable(db, tableName);
                    String sql =
                        "CREATE TABLE " + tableName + "(" +
                          "_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                          "ID INTEGER, " +
                          "CORR_ID INTEGER NOT NULL, " +
                          "MESSAGE TEXT NOT NULL, " +
                          "DATE_WRITE INTEGER NOT NULL, " +
                          "CORR_TYPE TEXT, " +
                          "IS_AUTHOR INTEGER, " +
                          "IS_VIEWED INTEGER, " +
                          "STATE INTEGER NOT NULL, " +
                          "VIEWED_DATE INTEGER" +
                        ")";
                     db.execSQL(sql);
                     // No two rows may share a CORR_TYPE and ID pair, so an insert repeating a
                     // pair fails unless it sets a conflict strategy.
                     db.execSQL("CREATE UNIQUE INDEX "+tableName+"_INDEX1 ON "+tableName+" (CORR_TYPE, ID)");
                     db.execSQL("CREATE INDEX        "+tableName+"_INDEX2 ON "+tableName+"(CORR_ID, CORR_TYPE, DATE_WRITE)");
                 }
                 break;
             case 2:
                 {
                    // The file under the earlier name is removed here, and whether the deletion
                    // worked is ignored.
                    deleteDatabase(context, DATABASE_NAME_old1);
                    final String tableName = "MESSAGE_REFS";
                    dropTable(db, tableName);
                    final String sql =
                        "CREATE TABLE " + tableName + "(" +
                          "_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                          "CORR_ID INTEGER NOT NULL, " +
                          "CORR_TYPE TEXT, " +
                          "MESSAGE_ID INTEGER NOT NULL, " +
                          "ITEM_NAME TEXT, " +
                          "ITEM_URL TEXT, " +
                          "ITEM_ID INTEGER NOT NULL" +
                        ")";
                    db.execSQL(sql);
                    // An item id may appear only once per message, correspondent id and
                    // correspondent type.
                    db.execSQL("CREATE UNIQUE INDEX "+tableName+"_INDEX ON "+tableName+" (CORR_TYPE, CORR_ID, MESSAGE_ID, ITEM_ID)");
                 }
                 break;
             case 3:
                    //удаляем все сообщения анонимов и посетителей
                    db.execSQL("delete from MESSAGES WHERE CORR_TYPE IN ('anonym', 'visitor')");
                    // All rows of MESSAGE_REFS are removed, not just those tied to the deleted
                    // messages.
                    db.execSQL("delete from "+"MESSAGE_REFS");
                  break;
                case 4: //добавление в MESSAGES поля FILE_NAME
                    db.execSQL("ALTER TABLE MESSAGES ADD COLUMN FILE_NAME TEXT");
                  break;
                case 5: //таблица CHATS
                    // Cases 1, 2 and 6 drop their table first, but this step does not. If CHATS
                    // already exists, CREATE TABLE throws and migrate then deletes the file.
                    final String tabCHATS = "CHATS";
                    final String sqlCHATS =
                        "CREATE TABLE " + tabCHATS + "     ("+
                          "_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                          "ID INTEGER, " +
                          "CORR_ID INTEGER NOT NULL, "+
                          "NAME TEXT, " +
                          "CORR_TYPE TEXT NOT NULL, " +
                          "LAST_MESSAGE TEXT, " +
                          "DATE_WRITE INTEGER NOT NULL, " +
                          "IS_AUTHOR INTEGER, " +
                          "IS_VIEWED INTEGER, " +
                          "PAGE_INDEX INTEGER NOT NULL, " +
                          "INSERTED INTEGER NOT NULL" +
                         ")";
                    db.execSQL(sqlCHATS);
                    db.execSQL("CREATE UNIQUE INDEX "+tabCHATS+"_INDEX1 ON "+tabCHATS+" (CORR_TYPE, CORR_ID)");
                    db.execSQL("CREATE INDEX        "+tabCHATS+"_INDEX2 ON "+tabCHATS+" (PAGE_INDEX, DATE_WRITE)");
                 break;
                case 6: //таблица CHATS_NEED_SET_VIEWED
                    final String tabCHATS_NEED_SET_VIEWED = "CHATS_NEED_SET_VIEWED";
                    dropTable(db, tabCHATS_NEED_SET_VIEWED);
                    
                    final String sql =
                        "CREATE TABLE " + tabCHATS_NEED_SET_VIEWED +"("+
                          "_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
                          "CORR_ID INTEGER NOT NULL, " +
                          "CORR_TYPE TEXT"+
                        ")";
                    db.execSQL(sql);
                    break;
                case 7:
                    db.execSQL("DELETE from CHATS");
                    db.execSQL("ALTER TABLE CHATS ADD COLUMN IP TEXT");
                    break;
                case 8: //добавить новое поле в MESSAGES - признак того, что сообщение видимо
                 // SQLite gives the type name NUMBER numeric affinity, because it contains none of
                 // the text, integer, real or blob keywords.
                 db.execSQL("ALTER TABLE MESSAGES ADD COLUMN IS_VISIBLE NUMBER");
                    break;
                case 9:
                    db.execSQL("DELETE from CHATS");
                    db.execSQL("ALTER TABLE CHATS ADD COLUMN DATE_WRITE_SOURCE TEXT");
                    break;
                case 10:
                case 11:
                    // Versions 10 and 11 only empty CHATS and MESSAGES and change no table.
                    db.execSQL("DELETE from CHATS");
                    db.execSQL("delete from MESSAGES");
                    break;
            }
     }
       /**
     * удалить из базы старые и потерянные записи
     * @return false, если БД не открылась
     */
     public boolean deleteOldRecords(){
		SQLiteDatabase db = getWritableDatabase();
        if( db == null ) return false;
            // The cutoff is the current time in milliseconds minus 90 days. strftime('%s','now')
            // gives seconds, which are multiplied by 1000, and 90 × 86,400,000 = 7,776,000,000 is
            // subtracted. A chat whose INSERTED is below the cutoff is deleted.
            try{
                // The order matters. Chats are pruned first, then messages whose CORR_ID no longer
                // matches a chat, then refs whose MESSAGE_ID no longer matches a message. So a
                // chat that ages out loses its messages and refs in the same call.
                execStatements(db,
                    new String[]{

                        "delete from CHATS WHERE INSERTED < (strftime('%s','now')*1000-7776000000)", //7776000000 - милисекунды в 3 месяцах

                        //удаление потерянных ссылок
                        "delete from "+
                            "MESSAGES WHERE CORR_ID NOT IN (SELECT CHATS.CORR_ID FROM CHATS)",

                        "delete from "+
                            "MESSAGE_REFS WHERE MESSAGE_ID NOT IN (SELECT ID FROM MESSAGES)"
                    }
                );
            }catch(Throwable th){
            }
        // True comes back even when a statement threw, because that exception is swallowed; false
        // means only that no database was opened.
        return true;
     }
     /**
     * открываю файл БД в любом случае, в отличие от SQLiteOpenHelper
      * @param create - не используется
     * @return экземпляр БД или null
     */
    public final SQLiteDatabase openDatabaseFile(boolean create){
        // Resolves DATABASE_NAME inside the app's database directory through the stored context.
        final File fileDB = context.getDatabasePath(DATABASE_NAME);

        SQLiteDatabase db = null;
        try {
            //битые файлы бросают исключения
            //отсутсвующие - просто возвращают пустую БД!!!
            db = SQLiteDatabase.openOrCreateDatabase(
                                           fileDB.getAbsolutePath(),
                                           null
                                           );
        } catch (Throwable s) {
            try {
                    // The second attempt opens the file without creating it and without localized
                    // collators; if it also throws, db stays null.
                    db = SQLiteDatabase.openDatabase(
                                           fileDB.getAbsolutePath(),
                                           null,
                                           SQLiteDatabase.NO_LOCALIZED_COLLATORS
                                           );

            }catch(Throwable s2){}
        }
        // The result is null only when both open attempts threw.
        return db;
    }
}//class
