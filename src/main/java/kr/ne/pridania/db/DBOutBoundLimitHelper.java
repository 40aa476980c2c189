/*
 * Stores one outbound-call limit setting in its own SQLite database: a time-limit flag, a holiday
 * list, Saturday and Sunday off flags, and work start and end times, all as text.
 * updateOutBoundLimitInfo inserts when the table is empty and otherwise updates every row.
 * getOutBoundLimitInfo reads the first row back by column position.
 */
package kr.ne.pridania.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.bean.OutBoundLimitInfo;

public class DBOutBoundLimitHelper extends SQLiteOpenHelper {
	private static final String TAG = DBOutBoundLimitHelper.class
			.getSimpleName();

	public static final String DATABASE_NAME = "SKYPHONE_OUTBOUND.DB";
	private static final int DATABASE_VERSION = 1;
	public static final String WORK_START_TIME = "WORK_START_TIME";
	public static final String WORK_END_TIME = "WORK_END_TIME";
	private static final String OUTBOUND_LIMIT_TABLE = "tb_outbound_limit";
	public static final String OUTBOUND_LIMIT_WITH_TIME = "OUTBOUND_LIMIT_WITH_TIME";
	public static final String HOLYDAYS = "HOLYDAYS";
	public static final String NOT_WORKING_SATURDAY = "NOT_WORKING_SATURDAY";
	public static final String NOT_WORKING_SUNDAY = "NOT_WORKING_SUNDAY";
	
	/**
	 * SQLite does not enforce declared lengths such as VCHAR(500), so longer strings are stored
	 * whole. The column order here fixes the indexes 0 to 5 used by getOutBoundLimitInfo.
	 */
	private final String CREATE_OUTBOUND_LIMIT_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ OUTBOUND_LIMIT_TABLE + "(" + OUTBOUND_LIMIT_WITH_TIME + " VCHAR(2),"
			+ HOLYDAYS + " VCHAR(500)," 
			+ NOT_WORKING_SATURDAY + " VCHAR(2),"
			+ NOT_WORKING_SUNDAY + " VCHAR(2),"
			+ WORK_START_TIME + " VCHAR(10),"
			+ WORK_END_TIME + " VCHAR(10)" + ");";

	public DBOutBoundLimitHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		LogHelper.e(TAG, "onCreate");
		try {
			db.execSQL(CREATE_OUTBOUND_LIMIT_TABLE);
		} catch (Exception e) {
			LogHelper.e(TAG, "error onCreate " + e.getMessage());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only reruns the IF NOT EXISTS create, so it adds missing tables but never changes the
		// columns of an existing one.
		onCreate(db);
	}

	public void updateOutBoundLimitInfo(OutBoundLimitInfo limitInfo) {

		// A null argument leaves the stored row untouched.
		if(limitInfo==null){
			return;
		}

		SQLiteDatabase db = this.getWritableDatabase();
		String countQuery = "select count(*) as count from " + OUTBOUND_LIMIT_TABLE;
		Cursor cursor = db.rawQuery(countQuery, null);
		int rowCnt = 0;
		// Counting first turns the write into an insert-or-update that keeps the table at one row.
		if (cursor != null && cursor.moveToFirst()) {
			rowCnt = cursor.getInt(0);
		}

		if (cursor != null) {
			cursor.close();
		}

		// Getter values that are null are stored as NULL in their columns.
		ContentValues outBoundLimitInfo = new ContentValues();
		outBoundLimitInfo.put(OUTBOUND_LIMIT_WITH_TIME, limitInfo.getLimit());
		outBoundLimitInfo.put(HOLYDAYS, limitInfo.getHolidays());
		outBoundLimitInfo.put(NOT_WORKING_SATURDAY, limitInfo.getNo_work_saturday());
		outBoundLimitInfo.put(NOT_WORKING_SUNDAY, limitInfo.getNo_work_sunday());
		outBoundLimitInfo.put(WORK_START_TIME, limitInfo.getWork_start_time());
		outBoundLimitInfo.put(WORK_END_TIME, limitInfo.getWork_end_time());

		if (rowCnt == 0) {
			db.insert(OUTBOUND_LIMIT_TABLE, null, outBoundLimitInfo);
		} else {
			db.update(OUTBOUND_LIMIT_TABLE, outBoundLimitInfo, null, null);
		}
	}

	public OutBoundLimitInfo getOutBoundLimitInfo(){
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "select * from " + OUTBOUND_LIMIT_TABLE + " limit 1";
		Cursor cursor = db.rawQuery(selectQuery, null);
		// Stays null when no setting has been saved yet.
		OutBoundLimitInfo limitInfo = null;
		if (cursor != null && cursor.moveToFirst()) {
			limitInfo = new OutBoundLimitInfo();
			limitInfo.setLimit(cursor.getString(0));
			limitInfo.setHolidays(cursor.getString(1));
			limitInfo.setNo_work_saturday(cursor.getString(2));
			limitInfo.setNo_work_sunday(cursor.getString(3));
			limitInfo.setWork_start_time(cursor.getString(4));
			limitInfo.setWork_end_time(cursor.getString(5));
		}

		if (cursor != null) {
			cursor.close();
		}
		return limitInfo;
	}

}
