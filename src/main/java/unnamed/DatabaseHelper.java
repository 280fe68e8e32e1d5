package unnamed;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Помощник БД: схема строится пошагово, по одному вызову migrate на версию
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private final int version;

    public DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
        this.version = version;
    }

    /**
     * создание БД: все шаги с первого
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh database runs steps 1 to version - 1: version 4 runs migrate 1, 2 and 3.
        runSteps(db, 1, version);
    }

    /**
     * обновление БД: шаги от старой версии до новой
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Step v moves the schema from v to v + 1; upgrading 2 to 4 runs migrate 2 and 3.
        runSteps(db, oldVersion, newVersion);
    }

    private void runSteps(SQLiteDatabase db, int from, int to) {
        // Stops early if a step closed the database.
        for (int v = from; v < to && db.isOpen(); v++) {
            migrate(db, v);
        }
    }

    /**
     * один шаг обновления схемы с версии oldVersion
     */
    public void migrate(SQLiteDatabase db, int oldVersion) {
    }

    public static void dropTable(SQLiteDatabase db, String tableName) {
        // tableName goes into the SQL text as is.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
    }

    public static void execStatements(SQLiteDatabase db, String[] statements) {
        for (String sql : statements) {
            db.execSQL(sql);
        }
    }

    public static long queryLong(SQLiteDatabase db, String sql, long defaultValue) {
        try {
            // Any failure, including a query with no rows, returns defaultValue.
            return DatabaseUtils.longForQuery(db, sql, null);
        } catch (Throwable t) {
            return defaultValue;
        }
    }
}
