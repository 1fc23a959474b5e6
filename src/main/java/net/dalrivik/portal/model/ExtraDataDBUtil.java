/*
 * Keeps one table of per-app extra data in a SQLite file and builds its SELECT statements as plain
 * strings. The COLUMNS enum is the schema: onCreate walks it in declaration order to create the
 * table, and each constant's ordinal is its column position, so rows read with SELECT * can be
 * indexed by index(). getInstance keeps one helper for the current application context. A version
 * change drops the table and creates it again empty.
 */
package net.dalrivik.portal.model;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The ExtraData table: one row per app, columns in COLUMNS order. The select builders return SQL
 * for rawQuery(sql, null), so values are inlined as escaped SQL literals.
 */
public class ExtraDataDBUtil extends SQLiteOpenHelper {
    /**
     * Replaced whenever getInstance is given a different application context.
     */
    private static ExtraDataDBUtil instance;
    private final Context context;

    /** Columns of ExtraData; index() is the position in SELECT * order. */
    public enum COLUMNS {
        APP_ID("appid", "TEXT"),
        PACKAGE_NAME("package_name", "TEXT"),
        VERSION("version", "INTEGER"),
        GPU("gpu", "TEXT"),
        BASE_URL("base_url", "TEXT"),
        TITLE("title", "TEXT"),
        TITLE_KANA("title_kana", "TEXT"),
        SIZE("size", "INTEGER"),
        COMPLETED("completed", "INTEGER"),
        IS_SMALL("is_small", "INTEGER"),
        IS_SAVED_EXTERNAL("is_saved_external", "INTEGER"),
        /**
         * Adding or reordering constants changes both index() and the created table; existing
         * databases only get the new layout when the version passed to super is raised.
         */
        EXTERNAL_URI("external_uri", "TEXT");

        public final String columnName;
        final String type;

        COLUMNS(String columnName, String type) {
            this.columnName = columnName;
            this.type = type;
        }

        public int index() {
            // Matches cursor positions only for SELECT *; with an explicit column list, positions
            // follow that list.
            return ordinal();
        }
    }

    private ExtraDataDBUtil(Context context) {
        super(context, "extradata.db", null, 1);
        this.context = context;
    }

    public static synchronized ExtraDataDBUtil getInstance(Context context) {
        // Normalised so the static field holds the application context, not an Activity passed in.
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new ExtraDataDBUtil(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ExtraData (");
        for (COLUMNS c : COLUMNS.values()) {
            // The first column gets no comma, giving "CREATE TABLE ExtraData (appid
            // TEXT,package_name TEXT,...)".
            sql.append(c.index() == 0 ? "" : ",").append(c.columnName).append(' ').append(c.type);
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Stored rows are discarded, not migrated.
        db.execSQL("DROP TABLE IF EXISTS ExtraData");
        onCreate(db);
    }

    public static String selectColumnByAppId(String appId, COLUMNS column) {
        // For appId "7" and VERSION this builds "SELECT version FROM ExtraData WHERE appid = '7'".
        return selectWhere(new COLUMNS[]{column}, new COLUMNS[]{COLUMNS.APP_ID}, new String[]{appId}, null);
    }

    public static String selectByAppId(String appId) {
        return selectWhere(null, new COLUMNS[]{COLUMNS.APP_ID}, new String[]{appId}, null);
    }

    /** Rows matching where (a condition such as "completed = 1"; all rows when null), ordered by orderBy. */
    public static String selectAllOrderBy(COLUMNS orderBy, String where) {
        // For TITLE and "completed = 1" this gives "SELECT * FROM ExtraData WHERE completed = 1
        // ORDER BY title".
        return "SELECT * FROM ExtraData" + (where != null ? " WHERE " + where : "") + " ORDER BY " + orderBy.columnName;
    }

    /** The select columns (all when null) of rows whose whereColumns equal whereValues. */
    public static String selectWhere(COLUMNS[] select, COLUMNS[] whereColumns, String[] whereValues, COLUMNS orderBy) {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (select == null) {
            sql.append('*');
        } else {
            for (int i = 0; i < select.length; i++) {
                sql.append(i == 0 ? "" : ",").append(select[i].columnName);
            }
        }
        sql.append(" FROM ExtraData");
        // whereValues needs at least as many entries as whereColumns; extra ones are ignored. A
        // null value becomes the text 'null', not SQL NULL.
        for (int i = 0; i < whereColumns.length; i++) {
            sql.append(i == 0 ? " WHERE " : " AND ").append(whereColumns[i].columnName)
                    .append(" = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(whereValues[i])));
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy.columnName);
        }
        return sql.toString();
    }
}
