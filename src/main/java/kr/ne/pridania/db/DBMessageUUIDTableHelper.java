/*
 * Records message IDs with their insert time in a dedicated SQLite database file, so callers can
 * ask whether an ID was seen before, and drops records older than fourteen days.
 * insertNewMessageUUID stamps each row with the current time, and existedMessageUUID counts the
 * rows that match an ID. deleteOldMessageUUID removes the rows whose stamp falls before the
 * cutoff. That pruning depends on every insert writing the time column.
 */
package kr.ne.pridania.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

import kr.ne.pridania.aar.LogHelper;

public class DBMessageUUIDTableHelper extends SQLiteOpenHelper
{
    private static final String TAG = DBMessageUUIDTableHelper.class.getSimpleName();

    private Context context = null;        // 안드로이드 응용 컴포넌트
    /**
     * Each row of this table holds an autoincrement id, the message ID as text and the insert time
     * in milliseconds.
     */
    private static final String MESSAGE_KEY_TABLE = "message_key_table";
    private static final String ID = "id";
    private static final String COL_MESSAGE_UNIQE_ID = "unique_id";
    private static final String COL_MESSAGE_TIME = "msg_time";
    public static final String DATABASE_NAME = "SKYPHONE_MESSAGE_KEY.DB";

    private static final int DATABASE_VERSION = 1;            // 데이터베이스 버전


    public DBMessageUUIDTableHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // The time column is declared LONG, which SQLite gives numeric affinity, so the stored
        // milliseconds compare as numbers in the delete below.
        db.execSQL("CREATE TABLE " + MESSAGE_KEY_TABLE + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + COL_MESSAGE_UNIQE_ID + " TEXT," + COL_MESSAGE_TIME + " LONG" + ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    public void insertNewMessageUUID(String messageId)
    {
        SQLiteDatabase db = getWritableDatabase();

        // Wall-clock milliseconds since the epoch, the same scale that deleteOldMessageUUID
        // compares against.
        long nowMillis = Calendar.getInstance().getTimeInMillis();

        ContentValues values = new ContentValues();
        values.put(COL_MESSAGE_UNIQE_ID, messageId);
        values.put(COL_MESSAGE_TIME, nowMillis);

        // There is no duplicate check, so inserting an ID twice adds a second row, and
        // existedMessageUUID still reports true for it.
        db.insert(MESSAGE_KEY_TABLE, null, values);
    }

    public void deleteOldMessageUUID()
    {
        SQLiteDatabase db = getWritableDatabase();

        Calendar today = Calendar.getInstance();
        today.add(Calendar.DATE, -14);   // 2주 전 시간 계산

        // Rows stamped before the cutoff are deleted. For example, a row inserted 15 days ago is
        // removed, while one inserted 13 days ago stays.
        db.execSQL("delete from " + MESSAGE_KEY_TABLE + " where " + COL_MESSAGE_TIME + " < " + today.getTimeInMillis());
    }

    public boolean existedMessageUUID(String messageId)
    {
        boolean existFlag = false;

        SQLiteDatabase db = getReadableDatabase();

        String myQuery = "select * from " + MESSAGE_KEY_TABLE + " where " + COL_MESSAGE_UNIQE_ID + "=?";
        // Binds the ID as a query argument. String.valueOf turns a null ID into the text "null"
        // rather than passing null.
        Cursor mCursor = db.rawQuery(myQuery, new String[]{String.valueOf(messageId)});
        try
        {
            int recCnt = 0;
            if (mCursor != null)
            {
                recCnt = mCursor.getCount();
            }

            // Any matching row counts, so duplicates still yield true. A query error is logged and
            // leaves the result false.
            if (recCnt > 0)
            {
                existFlag = true;
            }
        }
        catch (Exception e)
        {
            LogHelper.e(TAG, "error existedMessageUUID " + e.getMessage());
        }
        finally
        {
            if (mCursor != null) mCursor.close();
        }

        return existFlag;
    }

}
