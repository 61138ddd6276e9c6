/*
 * Serves four SQLite tables (records, motions, states, use_histories) through content URIs. The
 * static block registers each path in the shared sUriMatcher under an integer code.
 * initUriHandlers maps those same codes to handler objects, and getType maps them to MIME types,
 * so a new path needs an entry in all three places. The database is opened through a process-wide
 * DatabaseHelper singleton, whose onCreate builds every table.
 */
package com.velnenor.sleeprec.provider;

import android.content.Context;
import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.SparseArray;

import com.velnenor.sleeprec.provider.handler.MotionsHandler;
import com.velnenor.sleeprec.provider.handler.MotionsIdHandler;
import com.velnenor.sleeprec.provider.handler.RecordsHandler;
import com.velnenor.sleeprec.provider.handler.RecordsIdHandler;
import com.velnenor.sleeprec.provider.handler.StatesHandler;
import com.velnenor.sleeprec.provider.handler.StatesIdHandler;
import com.velnenor.sleeprec.provider.handler.UriHandler;
import com.velnenor.sleeprec.provider.handler.UseHistoriesHandler;
import com.velnenor.sleeprec.provider.handler.UseHistoriesIdHandler;

/**
 * Content provider that stores the sleep records in an SQLite database.
 */
public class SleeprecProvider extends AbstractContentProvider {

    /**
     * Handed to the base class through getDatabaseTag; it is separate from the database file name,
     * which is set in DatabaseHelper.
     */
    private static final String SLEEPREC_DATABASE_TAG = "sleeprec";

    /**
     * The hundreds digit picks the table and +1 marks the single-row "#" form. Each code must be
     * unique because it serves as a SparseArray key, a switch case and a matcher result.
     */
    private static final int RECORDS = 100;
    private static final int RECORDS_ID = 101;
    private static final int MOTIONS = 200;
    private static final int MOTIONS_ID = 201;
    private static final int STATES = 300;
    private static final int STATES_ID = 301;
    private static final int USE_HISTORIES = 400;
    private static final int USE_HISTORIES_ID = 401;

    static {
        // "#" matches only a numeric segment, so "records/12" maps to RECORDS_ID, while
        // "records/abc" matches nothing and getType throws for it.
        UriMatcher matcher = sUriMatcher;
        matcher.addURI("com.velnenor.sleeprec", "records", RECORDS);
        matcher.addURI("com.velnenor.sleeprec", "records/#", RECORDS_ID);
        matcher.addURI("com.velnenor.sleeprec", "motions", MOTIONS);
        matcher.addURI("com.velnenor.sleeprec", "motions/#", MOTIONS_ID);
        matcher.addURI("com.velnenor.sleeprec", "states", STATES);
        matcher.addURI("com.velnenor.sleeprec", "states/#", STATES_ID);
        matcher.addURI("com.velnenor.sleeprec", "use_histories", USE_HISTORIES);
        matcher.addURI("com.velnenor.sleeprec", "use_histories/#", USE_HISTORIES_ID);
    }

    @Override
    protected String getDatabaseTag() {
        return SLEEPREC_DATABASE_TAG;
    }

    @Override
    protected void initUriHandlers(SparseArray<UriHandler> handlers) {
        handlers.put(RECORDS, new RecordsHandler());
        handlers.put(RECORDS_ID, new RecordsIdHandler());
        handlers.put(MOTIONS, new MotionsHandler());
        handlers.put(MOTIONS_ID, new MotionsIdHandler());
        handlers.put(STATES, new StatesHandler());
        handlers.put(STATES_ID, new StatesIdHandler());
        handlers.put(USE_HISTORIES, new UseHistoriesHandler());
        handlers.put(USE_HISTORIES_ID, new UseHistoriesIdHandler());
    }

    @Override
    public String getType(Uri uri) {
        int match = sUriMatcher.match(uri);
        String type;
        switch (match) {
            case RECORDS:
                type = "vnd.android.cursor.dir/vnd.sonymobile.sleeprec.record";
                break;

            case RECORDS_ID:
                type = "vnd.android.cursor.item/vnd.sonymobile.sleeprec.record";
                break;

            case MOTIONS:
                type = "vnd.android.cursor.dir/vnd.sonymobile.sleeprec.motion";
                break;

            case MOTIONS_ID:
                type = "vnd.android.cursor.item/vnd.sonymobile.sleeprec.motion";
                break;

            case STATES:
                type = "vnd.android.cursor.dir/vnd.sonymobile.sleeprec.state";
                break;

            case STATES_ID:
                type = "vnd.android.cursor.item/vnd.sonymobile.sleeprec.state";
                break;

            case USE_HISTORIES:
                type = "vnd.android.cursor.dir/vnd.sonymobile.sleeprec.use_histories";
                break;

            case USE_HISTORIES_ID:
                type = "vnd.android.cursor.item/vnd.sonymobile.sleeprec.use_histories";
                break;

            // Any URI the matcher does not recognise, including a wrong authority, ends here
            // rather than returning null.
            default:
                throw new IllegalArgumentException("Unknown URI : " + uri);

        }
        return type;
    }

    @Override
    protected SQLiteOpenHelper createDatabaseHelper(Context context) {
        // Every provider instance in the process shares one helper, and therefore one database
        // connection pool.
        return DatabaseHelper.getInstance(context);
    }

    /**
     * Table names shared by the CREATE statements below and by the handlers, so a rename here
     * reaches both.
     */
    public interface Tables {

        public static final String RECORDS = "records";

        public static final String MOTIONS = "motions";

        public static final String STATES = "states";

        public static final String USE_HISTORIES = "use_histories";
    }

    /**
     * Creates the schema on first open and reacts to version changes.
     */
    static final class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "sleeprec.db";

        /**
         * Raising this makes the framework call onUpgrade, which leaves the schema untouched;
         * lowering it triggers onDowngrade.
         */
        static final int DATABASE_VERSION = 1;

        private static DatabaseHelper sInstance = null;

        /**
         * Synchronized so that two threads opening the provider at once cannot build two helpers.
         * The context passed by the first caller is the one that is kept.
         */
        public static synchronized DatabaseHelper getInstance(Context context) {
            if (sInstance == null) {
                sInstance = new DatabaseHelper(context, DATABASE_NAME);
            }
            return sInstance;
        }

        protected DatabaseHelper(Context context, String databaseName) {
            super(context, databaseName, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createRecordsTable(db);
            createMotionsTable(db);
            createStatesTable(db);
            createUseHistoriesTable(db);
        }

        private void createRecordsTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.RECORDS);
            // Times are stored as TEXT. Only start_time is required, so a record can exist before
            // end_time is known.
            db.execSQL("CREATE TABLE " + Tables.RECORDS + " (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "start_time TEXT NOT NULL," +
                    "end_time TEXT," +
                    "alarm_time TEXT," +
                    "snooze_count INTEGER," +
                    "target_bed_in_time TEXT," +
                    "target_wake_up_time TEXT);");
        }

        private void createMotionsTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.MOTIONS);
            // record_id links a motion to a records row by value only; no foreign key is declared,
            // so deleting a record leaves its motions in place.
            db.execSQL("CREATE TABLE " + Tables.MOTIONS + " (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "record_id INTEGER NOT NULL," +
                    "start_time TEXT NOT NULL," +
                    "end_time TEXT NOT NULL," +
                    "value REAL NOT NULL," +
                    "average REAL NOT NULL," +
                    "variance REAL NOT NULL" +
                    ");");
        }

        private void createStatesTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.STATES);
            // Same shape as motions, but with a single INTEGER value and no statistics columns.
            db.execSQL("CREATE TABLE " + Tables.STATES + " (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "record_id INTEGER NOT NULL," +
                    "start_time TEXT NOT NULL," +
                    "end_time TEXT NOT NULL," +
                    "value INTEGER NOT NULL" +
                    ");");
        }

        private void createUseHistoriesTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.USE_HISTORIES);
            // record_id is nullable here, unlike motions and states, so history rows can exist
            // without a record.
            db.execSQL("CREATE TABLE " + Tables.USE_HISTORIES + " (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "record_id INTEGER," +
                    "time_stamp TEXT NOT NULL," +
                    "type INTEGER NOT NULL," +
                    "value INTEGER" +
                    ");");
        }

        /**
         * With version 1 and an empty body, an existing database keeps whatever schema it already
         * has.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // do nothing
        }

        /**
         * onCreate drops and recreates every table, so a downgrade discards all stored rows.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }
    }
}
