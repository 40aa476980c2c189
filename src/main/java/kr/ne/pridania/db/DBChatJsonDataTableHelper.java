/*
 * Caches one JSON document per chat room key in a SQLite table. insertChatJsonData first deletes
 * that key's rows and then inserts, so a key normally holds a single row. getChatJsonData returns
 * the newest row for a key, and the delete methods clear one key or the whole table. Every method
 * catches exceptions and logs them instead of throwing.
 */
package kr.ne.pridania.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kr.ne.pridania.aar.LogHelper;

public class DBChatJsonDataTableHelper extends SQLiteOpenHelper {
    private static final String
            TAG = DBChatJsonDataTableHelper.class.getSimpleName()
            , TABLE = "chat_table"
            , ID = "chat_id"
            , COL_ROOM_KEY = "roomKey"
            , COL_JSON_DATA = "jsonData";
    /**
     * DB Option Value
     */
    public static final String DATABASE_NAME = "SKYPHONE_CHAT_JSON.DB";
    /**
     * onUpgrade is empty, so raising this version would not change the table.
     */
    private static final int DATABASE_VERSION = 1;

    private Context context;

    public DBChatJsonDataTableHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * 데이터베이스 최초생성
     *
     * @param database
     */
    public void onCreate(SQLiteDatabase database) {
        String query =
                "CREATE TABLE " + TABLE + "("
                        + ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        COL_ROOM_KEY + " TEXT," +
                        COL_JSON_DATA + " TEXT);";
        database.execSQL(query);
    }

    /**
     * 데이터베이스 업그레이드
     *
     * @param database
     * @param oldVersion
     * @param newVersion
     */
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public void insertChatJsonData(String room_key, String jsonData) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            String query = "DELETE FROM " + TABLE + " where " + COL_ROOM_KEY + "=?";
            // Removing the old rows before the insert keeps one row per room, so repeated saves
            // replace the data instead of piling up.
            db.execSQL(query, new Object[]{String.valueOf(room_key)});//기존 데이터 삭제

            ContentValues values = new ContentValues();
            values.put(COL_ROOM_KEY, room_key);
            values.put(COL_JSON_DATA, jsonData);
            db.insert(TABLE, null, values);
        } catch (Exception e) {
            LogHelper.e(TAG, "error insertChatJsonData " + e.getMessage());
        }
    }

    public String getChatJsonData(String room_key) {
        // The result is null when no row matches, but an empty string when the query throws, so
        // callers can tell the two cases apart.
        String jsonData = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            // If duplicate rows exist, ordering by id descending with limit 1 returns the most
            // recently inserted one.
            String query = "select " + COL_JSON_DATA
                    + " from " + TABLE
                    + " where " + COL_ROOM_KEY + "=?"
                    + " order by " + ID + " desc limit 1";
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(room_key)});
            if (cursor != null) {
                if (cursor.moveToFirst()) jsonData = cursor.getString(0);
            }

            if (cursor != null) cursor.close();
        } catch (Exception e) {
            LogHelper.e(TAG, "error getChatJsonData " + e.getMessage());
            jsonData = "";
        }
        return jsonData;
    }

    public void deleteChatJsonData(String room_key) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            //데이터 삭제
            String query = "DELETE FROM " + TABLE + " where " + COL_ROOM_KEY + "=?";
            db.execSQL(query, new Object[]{String.valueOf(room_key)});
        } catch (Exception e) {
            LogHelper.e(TAG, "error deleteChatJsonData " + e.getMessage());
        }
    }

    public void deleteAllChatData() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();

            //모든테이블데이터갯수추출
            cursor = db.rawQuery("select * from " + TABLE, null);
            // The SELECT loads every row only to count them, and the DELETE runs only when that
            // count is not zero.
            if (cursor != null && cursor.getCount() != 0) {
                //데이터 삭제
                db.execSQL("DELETE FROM " + TABLE);
            }
        } catch (Exception e) {
            LogHelper.e(TAG, "error deleteAllChatData " + e.getMessage());
        } finally {
            // The cursor is closed in finally, so it is released on both the normal and the
            // exception path.
            if (cursor != null) cursor.close();
        }
    }
}
