/*
 * Keeps per-call statistics in one SQLite table: JSON text for connection, video send, video
 * receive and bandwidth stats, plus caller id and start and end times. insertNewCallInfo adds one
 * row per call. getCallInfoList reads back the 20 newest rows. deleteOldCallInfo removes rows
 * whose numeric start time is more than seven days old. Rows are mapped to and from CallRTCInfo by
 * column position.
 */
package kr.ne.pridania.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import kr.ne.pridania.CallUI.CallRTCInfo;
import kr.ne.pridania.aar.LogHelper;

public class DBCallInfoTableHelper extends SQLiteOpenHelper {
    /**
     * final
     */
    private static final String
            TAG = DBCallInfoTableHelper.class.getSimpleName()
            , CALL_INFO_TABLE = "call_info_table";

    /**
     * column names
     */
    private static final String
            ID = "id"
            , JSON_CONNECTION_STAT = "json_connectionStat"
            , JSON_VIDEO_SEND_STAT = "json_videoSendStat"
            , JSON_VIDEO_RECV_STAT = "json_videoRecvStat"
            , JSON_BWE_STAT = "json_bweStat"
            , CALLER_ID = "caller_id"
            , START_TIME = "start_time"
            , END_TIME = "end_time";

    /**
     * A numeric start time in milliseconds is kept next to the text START_TIME, because only this
     * column can be compared in the age-based delete.
     */
    private static final String
            START_TIME_LONG = "start_time_long";
    /**
     * DB Option Value
     */
    public static final String DATABASE_NAME = "SKYPHONE_CALLINFO.DB";
    /**
     * Raising this version makes onUpgrade drop the table, so every stored row is lost.
     */
    private static final int DATABASE_VERSION = 1;

    private Context context;

    public DBCallInfoTableHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * 데이터베이스 최초생성
     *
     * @param database
     */
    public void onCreate(SQLiteDatabase database) {
        // Column order matters: getCallInfoList reads by index, with id at 0 and START_TIME_LONG
        // at 8.
        String query =
                "CREATE TABLE " + CALL_INFO_TABLE + "("
                + ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        JSON_CONNECTION_STAT + " TEXT," +
                        JSON_VIDEO_SEND_STAT + " TEXT," +
                        JSON_VIDEO_RECV_STAT + " TEXT," +
                        JSON_BWE_STAT + " TEXT," +
                        CALLER_ID + " TEXT," +
                        START_TIME + " TEXT," +
                        END_TIME + " TEXT," +
                        START_TIME_LONG + " LONG);";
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
        // Upgrades keep no data; the table is dropped and rebuilt with the current schema.
        String query = "DROP TABLE IF EXISTS " + CALL_INFO_TABLE;
        database.execSQL(query);
        onCreate(database);
    }

    public void insertNewCallInfo(CallRTCInfo callRTCInfo) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(JSON_CONNECTION_STAT, callRTCInfo.json_connectionStat);
        values.put(JSON_VIDEO_SEND_STAT, callRTCInfo.json_videoSendStat);
        values.put(JSON_VIDEO_RECV_STAT, callRTCInfo.json_videoRecvStat);
        values.put(JSON_BWE_STAT, callRTCInfo.json_bweStat);
        values.put(CALLER_ID, callRTCInfo.caller_id);
        values.put(START_TIME, callRTCInfo.start_time);
        values.put(END_TIME, callRTCInfo.end_time);
        values.put(START_TIME_LONG, callRTCInfo.start_time_long);
        // insert returns the new row id, or -1 on failure, and the result is only logged.
        long result = db.insert(CALL_INFO_TABLE, null, values);
        LogHelper.d(TAG, "insertNewCallInfo = " + result);
    }

    public ArrayList<CallRTCInfo> getCallInfoList() {
        ArrayList<CallRTCInfo> array = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Ordering by the autoincrement id descending returns the most recent inserts first,
        // capped at 20 rows.
        String query = "select * from " + CALL_INFO_TABLE + " order by " + ID + " desc limit 20";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    CallRTCInfo callRTCInfo = new CallRTCInfo();
                    callRTCInfo.json_connectionStat = cursor.getString(1);
                    callRTCInfo.json_videoSendStat = cursor.getString(2);
                    callRTCInfo.json_videoRecvStat = cursor.getString(3);
                    callRTCInfo.json_bweStat = cursor.getString(4);
                    callRTCInfo.caller_id = cursor.getString(5);
                    callRTCInfo.start_time = cursor.getString(6);
                    callRTCInfo.end_time = cursor.getString(7);
                    // Index 8 is START_TIME_LONG, read as a long to match how it was stored.
                    callRTCInfo.start_time_long = cursor.getLong(8);
                    array.add(callRTCInfo);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return array;
    }

    public void deleteOldCallInfo() {
        SQLiteDatabase db = this.getWritableDatabase();

        // The cutoff is the current time minus seven days in epoch milliseconds; for example, now
        // = 1,000,000,000,000 gives 1,000,000,000,000 − 604,800,000 = 999,395,200,000. Rows below
        // this value are deleted.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        cal.add(Calendar.DATE, -7);
        long weekAgo = cal.getTimeInMillis();

        //오래된 데이터 삭제
        db.execSQL("delete from " + CALL_INFO_TABLE + " where " + START_TIME_LONG + " < " + weekAgo);
    }
}
