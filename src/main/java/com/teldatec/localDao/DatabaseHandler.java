/*
 * Stores credentials and log entries in a local SQLite database named AuthPush, reached through
 * one lazily created helper instance. The credentials table holds connection settings, a key, a
 * secure flag, a seed and a counter. The logDetails table holds one row per log entry with a
 * result and an insert time in milliseconds. insertRecord, getRecord, insertLogs and getLogsList
 * open the database and close it again in finally, so none of them keeps a connection between
 * calls. Errors are absorbed rather than thrown: callers see false, null, an empty or partial
 * list, or only a printed trace.
 */
package com.teldatec.localDao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.teldatec.model.Credentials;
import com.teldatec.model.Logs;
import com.teldatec.util.ErrorLogger;

import java.util.ArrayList;

public class DatabaseHandler extends SQLiteOpenHelper {

    /**
     * Tag passed to ErrorLogger and Log for every message from this class.
     */
    String TAG = DatabaseHandler.class.getSimpleName();

    /**
     * Built on the first getInstance call and handed back on every later call.
     */
    private static DatabaseHandler mInstance = null;

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database, which
     * rebuilds both tables from copies.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "AuthPush";

    private static final String TABLE_CREDS = "credentials";

    protected static final String TABLE_LOGS = "logDetails";

    //Table logDetails
    private static final String KEY_ID = "id";
    /**
     * The CREATE and INSERT statements for logDetails are built from these names, but onUpgrade
     * spells the same names literally, so renaming a column here needs the matching change there.
     */
    private static final String UNAME = "user_name";
    private static final String APP = "application_name";
    private static final String ORG = "organization";
    private static final String ORGNL_TIME = "datetime";
    private static final String IP = "ipaddress";
    private static final String RAN_KEY = "ran_key";
    private static final String APP_ID = "app_id";
    private static final String LOC = "location";
    private static final String RESULT = "result";
    private static final String FORMATEDATE = "format_date";
    private static final String PUSH_QUERY = "push_query";
    private static final String TIME_STAMP = "time_stamp";

    //credentials table
    private static final String USRNAME = "uname";
    /**
     * The CREATE statements list these columns as uname, pass, key, push_ip, push_port, app_ip,
     * app_port, secure_flag, seed, counter, not in declaration order; onUpgrade copies rows by
     * position, so both CREATE strings must keep one order.
     */
    private static final String PASSWD = "pass";
    private static final String KEY = "key";
    private static final String APP_IP = "app_ip";
    private static final String APP_PORT = "app_port";
    private static final String PUSH_IP = "push_ip";
    private static final String PUSH_PORT = "push_port";
    private static final String SECURE_FLAG = "secure_flag";
    private static final String SEED = "seed";
    private static final String COUNTER = "counter";


    /**
     * Later calls return the existing helper and ignore the context they pass in.
     */
    public static DatabaseHandler getInstance(Context cntx) {
        if (mInstance == null) {
            mInstance = new DatabaseHandler(cntx);
        }
        return mInstance;
    }

    Context context;

    /**
     * Private, so the only way to get an instance is getInstance; no cursor factory is supplied.
     */
    private DatabaseHandler(Context c) {
        super(c, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs when the database has just been created. credentials has no key or unique constraint,
     * so every insertRecord call adds another row. The datetime default in logDetails only applies
     * when an insert leaves that column out, and insertLogs always supplies it.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String CREDS_TABLE = "CREATE TABLE " + TABLE_CREDS + "(" + USRNAME + " TEXT," + PASSWD + " TEXT," + KEY + " TEXT," + PUSH_IP + " TEXT," + PUSH_PORT + " TEXT," + APP_IP + " TEXT," + APP_PORT + " TEXT"
                + " ," + SECURE_FLAG + " INTEGER," + SEED + " TEXT," + COUNTER + " INTEGER" + ");";

        String LOGS_TABLE = "CREATE TABLE "+ TABLE_LOGS + "("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + UNAME + " TEXT,"
                + APP + " TEXT,"
                + ORG + " TEXT,"
                + ORGNL_TIME + " DATETIME DEFAULT CURRENT_TIMESTAMP,"
                + IP + " TEXT,"
                + RAN_KEY + " TEXT,"
                + APP_ID + " TEXT,"
                + LOC + " TEXT,"
                + RESULT + " INTEGER,"
                + FORMATEDATE + " TEXT,"
                + PUSH_QUERY + " TEXT,"
                + TIME_STAMP + " INTEGER" + ");";

        sqLiteDatabase.execSQL(CREDS_TABLE);
        sqLiteDatabase.execSQL(LOGS_TABLE);
    }

    /**
     * Rebuilds each table by renaming it, creating the new definition under the original name,
     * copying with select * and dropping the copy. select * matches columns by position, so the
     * old and new tables need the same count and order. In credentials the only change is the
     * default of 0 on counter. logDetails is recreated with the same definition as in onCreate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        String CREDS_TABLE = "CREATE TABLE " + TABLE_CREDS + "(" + USRNAME + " TEXT," + PASSWD + " TEXT," + KEY + " TEXT," + PUSH_IP + " TEXT," + PUSH_PORT + " TEXT,"  + APP_IP + " TEXT," + APP_PORT + " TEXT"
                + "," + SECURE_FLAG + " INTEGER," + SEED + " TEXT," + COUNTER + " INTEGER DEFAULT 0" + ");";

        // The rename keeps the existing rows while the new definition takes over the name
        // credentials.
        sqLiteDatabase.execSQL("alter table credentials RENAME TO temp;");
        sqLiteDatabase.execSQL(CREDS_TABLE);
        // The old table was made by onCreate with the same ten columns, seed and counter included.
        sqLiteDatabase.execSQL("insert into credentials select * from temp;");
        sqLiteDatabase.execSQL("DROP TABLE temp;");

        // A separate name, temp1, is used for the logs copy, so this step does not depend on the
        // earlier drop of temp.
        sqLiteDatabase.execSQL("alter table logDetails RENAME TO temp1;");
        sqLiteDatabase.execSQL("CREATE TABLE logDetails(id INTEGER PRIMARY KEY AUTOINCREMENT,user_name TEXT,application_name TEXT,organization TEXT,datetime DATETIME DEFAULT CURRENT_TIMESTAMP," +
                "ipaddress TEXT,ran_key TEXT,app_id TEXT,location TEXT,result INTEGER,format_date TEXT,push_query TEXT,time_stamp INTEGER );");
        sqLiteDatabase.execSQL("insert into logDetails select * from temp1;");
        sqLiteDatabase.execSQL("DROP TABLE temp1;");
    }

    /**
     * Returns true whenever no exception is thrown up to and including the insert call; the row id
     * returned by insert is not examined.
     */
    public boolean insertRecord(Context activity, Credentials credList) {
        boolean val;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            // Falls back to opening a file with the same name directly through the given context;
            // that path bypasses SQLiteOpenHelper, so onCreate and onUpgrade do not run for it.
            if (!db.isOpen())
                db = activity.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

            ContentValues cv = new ContentValues();
            cv.put(USRNAME, credList.getUsrName());
            cv.put(PASSWD, credList.getPassWd());
            cv.put(KEY, credList.getPublicKey());
            cv.put(APP_IP, credList.getAppIp());
            cv.put(APP_PORT, credList.getAppPort());
            cv.put(PUSH_IP, credList.getPushIp());
            cv.put(PUSH_PORT, credList.getPushPort());
            cv.put(SECURE_FLAG,credList.getSecureFlag());
            cv.put(SEED,credList.getSeed());
            cv.put(COUNTER,credList.getCounter());

            // Appends a new row on every call, since nothing in the table marks a row as unique.
            db.insert(TABLE_CREDS, null, cv);
            val = true;
        } catch (Exception e) {
            val = false;
        } finally {
            if (db != null)
                db.close();
        }
        return val;
    }

    /**
     * Method to get data from Credentials
     */
    public Credentials getRecord() {
        // Walks every row but replaces creden on each pass, so with three stored rows the third
        // one in cursor order is returned. An empty table or any exception gives null.
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            cursor = db.rawQuery("Select * from " + TABLE_CREDS, null);
            Credentials creden = null;

            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    creden = new Credentials();
                    creden.setUsrName(cursor.getString(cursor.getColumnIndex(USRNAME)));
                    creden.setPassWd(cursor.getString(cursor.getColumnIndex(PASSWD)));
                    creden.setPublicKey(cursor.getString(cursor.getColumnIndex(KEY)));
                    creden.setAppIp(cursor.getString(cursor.getColumnIndex(APP_IP)));
                    creden.setAppPort(cursor.getString(cursor.getColumnIndex(APP_PORT)));
                    creden.setPushIp(cursor.getString(cursor.getColumnIndex(PUSH_IP)));
                    creden.setPushPort(cursor.getString(cursor.getColumnIndex(PUSH_PORT)));
                    creden.setSecureFlag(cursor.getInt(cursor.getColumnIndex(SECURE_FLAG)));
                    creden.setSeed(cursor.getString(cursor.getColumnIndex(SEED)));
                    creden.setCounter(cursor.getInt(cursor.getColumnIndex(COUNTER)));
                    cursor.moveToNext();
                }
            } else {
                creden = null;
            }
            // Returning inside try still runs finally, so the cursor and database are closed
            // before the caller gets the object.
            return creden;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
    }

    // Inserting a log entry in database
    public boolean insertLogs(Logs logs) {
        // Gives true only when execSQL finishes; on an exception the message goes to ErrorLogger
        // and the result stays false.
        SQLiteDatabase db = null;
        boolean val = false;
        try {
            db = this.getWritableDatabase();
            // Twelve columns and twelve placeholders in matching order; id is left out so
            // AUTOINCREMENT assigns it.
            String sqlQuery = "INSERT INTO "
                    + TABLE_LOGS + " ("
                    + UNAME + ", "
                    + APP + ", "
                    + ORG + ", "
                    + ORGNL_TIME + ", "
                    + IP + ", "
                    + RAN_KEY + ", "
                    + APP_ID + ", "
                    + LOC + ", "
                    + RESULT + ","
                    + FORMATEDATE + ","
                    + PUSH_QUERY + ","
                    + TIME_STAMP + ") Values (?,?,?,?,?,?,?,?,?,?,?,?)";
            // values are bound as text, as the column affinities convert them
            Object[] bindArgs = {
                    String.valueOf(logs.getUsrName()),
                    String.valueOf(logs.getAppName()),
                    String.valueOf(logs.getOrgName()),
                    String.valueOf(logs.getOrgnlTime()),
                    String.valueOf(logs.getIpAdd()),
                    String.valueOf(logs.getRankey()),
                    String.valueOf(logs.getAppId()),
                    String.valueOf(logs.getUsrLoc()),
                    String.valueOf(logs.getUsrResult()),
                    String.valueOf(logs.getFormatedDT()),
                    String.valueOf(logs.getUsrQuery()),
                    String.valueOf(System.currentTimeMillis())};
            // String.valueOf turns a null reference into the text null, so a missing field is
            // stored as those four letters rather than SQL NULL. time_stamp is filled with the
            // moment of insertion in epoch milliseconds, not with a value from logs.
            db.execSQL(sqlQuery, bindArgs);
            val = true;
        } catch (Exception e) {
            ErrorLogger.logInfo(TAG, "insertLogs", e.getMessage());
        } finally {
            if (db != null)
                db.close();
        }
        return val;
    }

    /**
     * Any casing of "all" returns every row with the newest time_stamp first. Any other type keeps
     * rows whose format_date lies between the two bounds, inclusive, newest datetime first.
     * BETWEEN compares text, so the result is in date order only if format_date and both bounds
     * share one fixed-width layout with the largest unit first. A null type throws after the list
     * is created, so the catch returns an empty list. A failure in getReadableDatabase returns
     * null.
     */
    public ArrayList<Logs> getLogsList(String startDate,String currentDate,String type) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        ArrayList<Logs> logsList = null;
        try {
            db = this.getReadableDatabase();
            logsList = new ArrayList<Logs>();
            if(type.equalsIgnoreCase("all"))
                cursor = db.rawQuery("Select * from " + TABLE_LOGS+" ORDER BY "+ TIME_STAMP+ " DESC ", null);
            else
                cursor = db.rawQuery("Select * from " + TABLE_LOGS +" where "+ FORMATEDATE + " between ? AND ? ORDER BY " +
                        ORGNL_TIME+" DESC ", new String[]{String.valueOf(startDate), String.valueOf(currentDate)});

            if (cursor != null && cursor.getCount() != 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Logs logs = new Logs();
                    logs.setUsrName(cursor.getString(cursor.getColumnIndex(UNAME)));
                    logs.setAppName(cursor.getString(cursor.getColumnIndex(APP)));
                    logs.setOrgName(cursor.getString(cursor.getColumnIndex(ORG)));
                    logs.setOrgnlTime(cursor.getString(cursor.getColumnIndex(ORGNL_TIME)));
                    logs.setIpAdd(cursor.getString(cursor.getColumnIndex(IP)));
                    logs.setUsrLoc(cursor.getString(cursor.getColumnIndex(LOC)));
                    logs.setFormatedDT(cursor.getString(cursor.getColumnIndex(FORMATEDATE)));
                    logs.setUsrResult(cursor.getInt(cursor.getColumnIndex(RESULT)));
                    logs.setUsrQuery(cursor.getString(cursor.getColumnIndex(PUSH_QUERY)));
                    // time_stamp is read as a long and handed on as its decimal string, e.g. 1234
                    // becomes "1234".
                    logs.setTimeStamp(String.valueOf(cursor.getLong(cursor.getColumnIndex(TIME_STAMP))));
                    // The generated row id is copied across so callers can tell rows apart.
                    logs.setId(cursor.getInt(cursor.getColumnIndex(KEY_ID)));
                    logs.setRankey(cursor.getString(cursor.getColumnIndex(RAN_KEY)));
                    logs.setAppId(cursor.getString(cursor.getColumnIndex(APP_ID)));
                    logsList.add(logs);
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            ErrorLogger.logInfo(TAG, "getLogsList", e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return logsList;
    }

    /**
     * Acts as update-or-insert keyed on ran_key. Every logDetails row whose ran_key equals rankey
     * gets the new result. If no row matches, result is copied into logs and the entry is inserted
     * as a new row. Exceptions are printed and not passed on.
     */
    public void update(Logs logs, String rankey, int result) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(RESULT, result);
            // == is SQLite's equality operator, the same as =.
            String where = RAN_KEY + " == ?";
            String[] whereArgs = {rankey};
            int updatedRows = db.update(TABLE_LOGS, cv, where, whereArgs);
            Log.e(TAG, "updatedRows " + updatedRows);
            // Zero updated rows means no entry has this ran_key yet, so the entry is inserted
            // instead of being dropped.
            if (updatedRows == 0) {
                logs.setUsrResult(result);
                insertLogs(logs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
