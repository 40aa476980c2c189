/*
 * Stores call-busy message texts in a single SQLite table of auto-numbered rows and turns them
 * back into CallBusyMessageInfo objects. Callers can insert one text, read every row in id order,
 * delete one row by id, or delete all rows. Each method opens the database through
 * SQLiteOpenHelper, and it logs and swallows any exception instead of throwing it.
 */
package kr.ne.pridania.db.bean;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.CallBusyMessageInfo;
import kr.ne.pridania.aar.LogHelper;

public class DBCallBusyMessageTableHelper extends SQLiteOpenHelper {

    private static final String TAG = DBCallBusyMessageTableHelper.class.getSimpleName();

    // DB
    public static final String DATABASE_NAME = "SKYPHONE_CALL_BUSY.DB";
    /**
     * Passed to SQLiteOpenHelper, which calls onUpgrade when this value is higher than the version
     * stored in the database file.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "busy_message";

    private static final String ID = "busy_id";
    private static final String COL_MESSAGE = "message";

    private Context context;

    public DBCallBusyMessageTableHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising and does not hand out a deleted id again, so ordering by
        // id gives insertion order.
        String CREATE_TABLE =
                "CREATE TABLE "+ TABLE + "("
                        + ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + COL_MESSAGE + " TEXT);";

        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 when the insert fails. An
     * exception also ends in -1 after logging, so -1 covers both kinds of failure.
     */
    public long insertCallBusyMessage(String message) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COL_MESSAGE, message);

            long ret = db.insert(TABLE, null, values);

            return ret;
        } catch(Exception e) {
            LogHelper.e(TAG, "error insertCallBusyMessage " + e.getMessage());
        }
        return -1;
    }

    /**
     * Builds a fresh list on every call. An empty table gives an empty list, and an error gives
     * whatever rows were read before it, never null.
     */
    public ArrayList<CallBusyMessageInfo> getAllCallBusyMessageList() {
        ArrayList<CallBusyMessageInfo> callBusyMessageList = new ArrayList<CallBusyMessageInfo>();
        String selectQuery;
        selectQuery = "select " + ID + ", " + COL_MESSAGE
                + " from " + TABLE + " order by " + ID + " ASC";

        Cursor cursor = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();

            cursor = db.rawQuery(selectQuery, null);

            if(cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // Columns are read by position, 0 for busy_id and 1 for message, matching
                        // the order in the select text; changing that order would swap the values.
                        int busy_id = cursor.getInt(0);
                        String busy_message = cursor.getString(1);

                        CallBusyMessageInfo callBusyMessageInfo = new CallBusyMessageInfo();
                        callBusyMessageInfo.idx = busy_id;
                        callBusyMessageInfo.message = busy_message;
                        // Every row loaded from this table is marked as deletable.
                        callBusyMessageInfo.canDelete = true;
                        callBusyMessageList.add(callBusyMessageInfo);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error getAllCallBusyMessageList "+ e.getMessage());
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            if( cursor != null )
                cursor.close();
        }

        return callBusyMessageList;
    }

    /**
     * An id that matches no row deletes nothing and raises no error.
     */
    public void deleteCallBusyMessage(int busy_id) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            String deleteQuery = "DELETE FROM " + TABLE
                    + " where " + ID + "=" + "\'" + busy_id + "\'";
            db.execSQL(deleteQuery);
        } catch (Exception e) {
            LogHelper.e(TAG, "error deleteCallBusyMessage " + e.getMessage());
        }
    }

    public void deleteAllCallBusyMessageData() {
        Cursor cursor = null;

        try {
            SQLiteDatabase db = this.getWritableDatabase();

            String selectQuery = "select * from " + TABLE;
            cursor = db.rawQuery(selectQuery, null);

            // The DELETE runs only when the select found at least one row, so an empty table is
            // left untouched; either way the cursor is closed in finally.
            if( cursor != null && cursor.getCount() != 0 ) {
                db.execSQL("DELETE FROM " + TABLE);
            }
        } catch( Exception e ) {
            LogHelper.e(TAG, "error deleteAllCallBusyMessageData "+ e.getMessage());
        } finally {
            if(cursor != null)
                cursor.close();
        }
    }
}
