/*
 * Stores an unsent draft message per chat room in a SQLite table keyed by room id. updateTempMsg
 * works as an upsert: it counts rows for the room, then inserts or updates. getTempMessage returns
 * the draft, or null when there is none. deleteChatTempMessage removes it. Null or empty room ids
 * are ignored by the write and delete methods.
 */
package kr.ne.pridania.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kr.ne.pridania.aar.LogHelper;

public class DBChatMsgHelper extends SQLiteOpenHelper {
    private static final int
            DATABASE_VERSION = 1;
    private static final String
            TAG = DBChatMsgHelper.class.getSimpleName()
            , TABLE_TEMP_MESSAGE = "tb_temp_message"
            , ROOM_ID = "ROOM_ID"
            , TEMP_MSG = "TEMP_MSG";
    public static final String
            DATABASE_NAME = "chat_msg.db";

    /**
     * SQLite accepts VCHAR as a type name and gives it text affinity because the name contains
     * CHAR; the 128 and 512 lengths are not enforced.
     */
    private String CREATE_TEMP_MSG_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_TEMP_MESSAGE + "("
            + ROOM_ID + " VCHAR(128) PRIMARY KEY NOT NULL,"
            + TEMP_MSG + " VCHAR(512) DEFAULT NULL);";

    /**
     * IF NOT EXISTS lets both create statements run again without failing.
     */
    private String CREATE_INDEX_TEMP_MSG = "CREATE INDEX IF NOT EXISTS [index_roomid] ON [tb_temp_message]( [ROOM_ID] ASC);";

    public DBChatMsgHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // This logs at error level even on a normal first creation.
        LogHelper.e(TAG, "onCreate");
        try {
            database.execSQL(CREATE_TEMP_MSG_TABLE);
            database.execSQL(CREATE_INDEX_TEMP_MSG);
        } catch (Exception e) {
            LogHelper.e(TAG, "error onCreate " + e.getMessage());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
    }

    public void updateTempMsg(String room_uuid, String temp_msg) {
        if (room_uuid == null || room_uuid.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();

        int count = 0;
        // ROOM_ID is the primary key, so this count is either 0 or 1.
        Cursor cursor = db.rawQuery("select count(*) as count from " + TABLE_TEMP_MESSAGE + " where " + ROOM_ID + " = ?", new String[]{room_uuid});
        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        if (cursor != null) cursor.close();

        ContentValues values = new ContentValues();
        values.put(ROOM_ID, room_uuid);
        values.put(TEMP_MSG, temp_msg);
        // A count of 0 means a new room and takes the insert; 1 means a draft already exists, so
        // it is updated in place.
        if (count == 0)
            db.insert(TABLE_TEMP_MESSAGE, null, values);
        else
            db.update(TABLE_TEMP_MESSAGE, values, "ROOM_ID=?", new String[]{room_uuid});
    }

    public String getTempMessage(String room_uuid) {
        String temp_msg = null;
        String query = "select " + TEMP_MSG + " from " + TABLE_TEMP_MESSAGE + " where " + ROOM_ID + " = ?";
        SQLiteDatabase db = getReadableDatabase();
        // A null room id becomes the string "null" here and simply matches no stored row.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(room_uuid)});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                temp_msg = cursor.getString(0);
            }
        }

        if (cursor != null) cursor.close();
        return temp_msg;
    }

    public void deleteChatTempMessage(String room_uuid) {
        if (room_uuid == null || room_uuid.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_TEMP_MESSAGE, ROOM_ID + "=?", new String[]{room_uuid});
        // Closing the helper's connection is followed by a reopen on the next getWritableDatabase
        // or getReadableDatabase call.
        db.close();
    }
}
