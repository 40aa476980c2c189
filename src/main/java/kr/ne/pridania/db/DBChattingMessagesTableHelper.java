/*
 * Tracks chat video downloads in a SQLite table that links a room key, the message text and a
 * local download path. The message text serves as the lookup key. insertChatVideo calls
 * checkMsgKey first, so a message is stored at most once through that path. updateDownloadPath and
 * getDownloadFilepath find rows by that message. deleteAllChattingRoomVideo clears one room's
 * rows.
 */
package kr.ne.pridania.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kr.ne.pridania.FirebaseChat.ChatStructure.ChatDownloadInfo;
import kr.ne.pridania.aar.LogHelper;

public class DBChattingMessagesTableHelper extends SQLiteOpenHelper {


    /**
     * final
     */
    private static final String
            TAG = DBChattingMessagesTableHelper.class.getSimpleName()
            , VIDEO_TABLE_NAME = "video_table";

    /**
     * chatting list table attribute
     */
    private static final String
            CHAT_LIST_ID = "chat_list_id"
            , CHAT_ROOM_KEY = "chat_room_key"
            , CHAT_MESSAGE = "chat_message"
            , DOWNLOAD_FILEPATH = "download_filepath";


    /**
     * DB Option Value
     */
    public static final String DATABASE_NAME = "SKYPHONE_CHAT_MESSAGE_1.DB";
    /**
     * Raising this version makes onUpgrade drop and recreate the table, which loses every saved
     * path.
     */
    private static final int DATABASE_VERSION = 1;


    public DBChattingMessagesTableHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase database) {
        String query =
                "CREATE TABLE " + VIDEO_TABLE_NAME + "("
                        + CHAT_LIST_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        CHAT_ROOM_KEY + " TEXT," +
                        CHAT_MESSAGE + " TEXT," +
                        DOWNLOAD_FILEPATH + " TEXT);";
        database.execSQL(query);
    }

    /**
     * 데이터베이스 업그레이드
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        String query = "DROP TABLE IF EXISTS " + VIDEO_TABLE_NAME;
        database.execSQL(query);
        onCreate(database);
    }

    public boolean checkMsgKey(String message_key) {
        // CHAT_MESSAGE has no unique constraint, so duplicates are kept out only by
        // insertChatVideo calling this method first.
        String query = "SELECT " + CHAT_MESSAGE + " FROM " + VIDEO_TABLE_NAME + " WHERE " + CHAT_MESSAGE + "= ?";

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(message_key)});

        boolean exist_result = false;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Each matching row logs and sets the flag again, so one or more matches give
                // true.
                do {
                    LogHelper.e(TAG, " >>>>>>>>>>>>>>> checkMessageKey existed " + message_key);
                    exist_result = true;
                } while (cursor.moveToNext());
            }
        }
        cursor.close();

        return exist_result;
    }

    public boolean insertChatVideo(ChatDownloadInfo chatDownloadInfo) {

        // An existing message returns false with no write; otherwise the row is inserted and true
        // is returned without checking the insert result.
        if(checkMsgKey(chatDownloadInfo.upload_message)) {
            return false;
        } else  {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(CHAT_ROOM_KEY, chatDownloadInfo.image_room_key);
            values.put(CHAT_MESSAGE, chatDownloadInfo.upload_message);
            values.put(DOWNLOAD_FILEPATH, chatDownloadInfo.downloadFilePath);
            db.insert(VIDEO_TABLE_NAME, null, values);
            values.clear();
            return true;
        }

    }

    public void deleteAllChattingRoomVideo(String room_key) {
        LogHelper.d(TAG, "deleteAllChattingRoomVideo = " + room_key);
        SQLiteDatabase db = getWritableDatabase();
        String where = CHAT_ROOM_KEY + "=?";
        // String.valueOf turns a null key into "null", which matches no real room key.
        db.delete(VIDEO_TABLE_NAME, where, new String[]{String.valueOf(room_key)});
    }

    public void updateDownloadPath(String image_message, String download_path) {
        LogHelper.d(TAG, "updateDownloadPath = " + image_message);
        LogHelper.d(TAG, "updateDownloadPath = " + download_path);
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DOWNLOAD_FILEPATH, download_path);
        String selection = CHAT_MESSAGE + " = ?";
        String[] selectionArgs = { String.valueOf(image_message) };

        // The update returns how many rows changed; it is 0 when no row has this message, and the
        // method then does nothing more than log.
        int update_result = db.update(VIDEO_TABLE_NAME, values, selection, selectionArgs);
        values.clear();
        LogHelper.e(TAG, "updateDownloadPath result = " + update_result);
    }

    public String getDownloadFilepath(String image_message) {
        LogHelper.d(TAG, "getDownloadFilepath = " + image_message);
        String query = "SELECT " + DOWNLOAD_FILEPATH + " FROM " + VIDEO_TABLE_NAME + " WHERE " + CHAT_MESSAGE + "= ?";

        SQLiteDatabase db = getReadableDatabase();
        String filepath = null;
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(image_message)});

        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Only the first matching row's path is read; if the read throws, the method
                    // returns null.
                    filepath = cursor.getString(0);
                }
            }
        } catch (Exception e) {
            // a failed read leaves the path unknown
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return filepath;
    }
}
