/*
 * Keeps app data as raw JSON strings in a local SQLite file with twelve tables, each pairing an id
 * with a json_col text column. Most tables act as one-row snapshots: an insert method deletes
 * every row and then adds the new one, and a get method reads the first row back into a
 * ManageAllContactInfo.JsonDBInputData. Notice content and country data are upserted by integer
 * id, while chat, SMS and conference rooms are upserted by text room id and returned together as a
 * HashMap. onCreate builds every table, and onUpgrade drops all of them and rebuilds, so stored
 * JSON is lost whenever the version changes.
 */
package kr.ne.pridania.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

import kr.ne.pridania.Util.ManageAllContactInfo;
import kr.ne.pridania.aar.LogHelper;

/**
 * Every public method opens the database through SQLiteOpenHelper on each call and never closes
 * it, so callers need not manage the connection; cursors are closed in finally blocks.
 */
public class DBJSonStringDataTableHelper extends SQLiteOpenHelper {
	private final String TAG = "DBJSonStringDataTableHelper";
	
	private final Context context;

	/**
	 * Raising this number makes the next open run onUpgrade, which drops every table and recreates
	 * it empty, so all cached JSON must be fetched again afterwards.
	 */
	private static final int DATABASE_VERSION = 7;
	public static final String DATABASE_NAME = "JSON_INFO.DB";

	// 테이블 명
	private static final String CONTACT_INFO_TABLE = "contact_info_table";
	private static final String CALLRECORD_INFO_TABLE = "callrecord_info_table";
	private static final String CALLHISTORY_INFO_TABLE = "callhistory_info_table";
	private static final String FAVORITE_INFO_TABLE = "favorite_info_table";
	private static final String ORG_GROUP_LIST_TABLE = "org_group_table";
	private static final String ORG_USER_LIST_TABLE = "org_user_table";
	private static final String NOTICE_LIST_TABLE = "notice_list_table";
	private static final String NOTICE_CONTENT_TABLE = "notice_content_table";
	private static final String CHAT_ROOM_LIST_TABLE = "chat_room_list_table";
	private static final String SMS_ROOM_LIST_TABLE = "sms_room_list_table";
	private static final String CONFERENCE_ROOM_LIST_TABLE = "conference_room_list_table";
	private static final String COUNTRY_LIST_TABLE = "country_list_table";
	// 테이블 컬럼명
	private static final String COL_ID = "id_col";
	/**
	 * LONGTEXT contains "TEXT", so under SQLite type-affinity rules the column has TEXT affinity
	 * and stores the JSON string unchanged.
	 */
	private static final String COL_JSON = "json_col";
	/**
	 * Only the three room tables have this column; their readers expect it as the third column.
	 */
	private static final String COL_CREATE_TIME = "create_time";
	
	
	/**
	 * The file name and version passed here decide which database is opened and whether onCreate
	 * or onUpgrade runs on first access.
	 */
	public DBJSonStringDataTableHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Runs once, when the database file has no tables yet; each helper issues one CREATE TABLE
	 * with no IF NOT EXISTS, so calling it on an existing schema would fail.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		createContactTable(db);
		createCallRecordTable(db);
		createCallHistoryTable(db);
		createFavoriteTable(db);
		createOrgGroupTable(db);
		createOrgUserTable(db);
		createNoticeListTable(db);
		createNoticeContentTable(db);
		createChatRoomListTable(db);
		createSmsRoomListTable(db);
		createConferenceRoomListTable(db);
		createCountryListTable(db);
	}
	
	/**
	 * The first eight tables (contacts through notice content) share this layout; AUTOINCREMENT
	 * means ids are never reused, so after three calls to a snapshot insert the single remaining
	 * row has id 3.
	 */
	private void createContactTable(SQLiteDatabase db) {
		String Create_Table_Script = "";
		Create_Table_Script += "CREATE TABLE " + CONTACT_INFO_TABLE + "(";
		Create_Table_Script += COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,";
		Create_Table_Script += COL_JSON + " LONGTEXT";
		Create_Table_Script += ");";
		
		db.execSQL(Create_Table_Script);
	}
	
	private void createCallRecordTable(SQLiteDatabase db) {
		String Create_Table_Script = "";
		Create_Table_Script += "CREATE TABLE " + CALLRECORD_INFO_TABLE + "(";
		Create_Table_Script += COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,";
		Create_Table_Script += COL_JSON + " LONGTEXT";
		Create_Table_Script += ");";
		
		db.execSQL(Create_Table_Script);
	}
	
	private void createCallHistoryTable(SQLiteDatabase db) {
		String Create_Table_Script = "";
		Create_Table_Script += "CREATE TABLE " + CALLHISTORY_INFO_TABLE + "(";
		Create_Table_Script += COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,";
		Create_Table_Script += COL_JSON + " LONGTEXT";
		Create_Table_Script += ");";
		
		db.execSQL(Create_Table_Script);
	}
	
	private void createFavoriteTable(SQLiteDatabase db) {
		String Create_Table_Script = "";
		Create_Table_Script += "CREATE TABLE " + FAVORITE_INFO_TABLE + "(";
		Create_Table_Script += COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,";
		Create_Table_Script += COL_JSON + " LONGTEXT";
		Create_Table_Script += ");";
		
		db.execSQL(Create_Table_Script);
	}
	
	private void createOrgGroupTable(SQLiteDatabase db) {
		String Create_Table_Script = "";
		Create_Table_Script += "CREATE TABLE " + ORG_GROUP_LIST_TABLE + "(";
		Create_Table_Script += COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,";
		Create_Table_Script += COL_JSON + " LONGTEXT";
		Create_Table_Script += ");";
		
		db.execSQL(Create_Table_Script);
	}
	
	private void createOrgUserTable(SQLiteDatabase db) {
		String Create_Table_Script = "";
		Create_Table_Script += "CREATE TABLE " + ORG_USER_LIST_TABLE + "(";
		Create_Table_Script += COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,";
		Create_Table_Script += COL_JSON + " LONGTEXT";
		Create_Table_Script += ");";
		
		db.execSQL(Create_Table_Script);
	}
	
	private void createNoticeListTable(SQLiteDatabase db) {
		String Create_Table_Script = "";
		Create_Table_Script += "CREATE TABLE " + NOTICE_LIST_TABLE + "(";
		Create_Table_Script += COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,";
		Create_Table_Script += COL_JSON + " LONGTEXT";
		Create_Table_Script += ");";
		
		db.execSQL(Create_Table_Script);
	}
	
	private void createNoticeContentTable(SQLiteDatabase db) {
		String Create_Table_Script = "";
		Create_Table_Script += "CREATE TABLE " + NOTICE_CONTENT_TABLE + "(";
		// Plain INTEGER PRIMARY KEY without AUTOINCREMENT lets insertOrUpdateNoticeContent supply
		// its own id, and a repeated id replaces the old row.
		Create_Table_Script += COL_ID + " INTEGER PRIMARY KEY,";
		Create_Table_Script += COL_JSON + " LONGTEXT";
		Create_Table_Script += ");";
		
		db.execSQL(Create_Table_Script);
	}

	private void createChatRoomListTable(SQLiteDatabase db) {
		String Create_Table_Script = "";
		Create_Table_Script += "CREATE TABLE " + CHAT_ROOM_LIST_TABLE + "(";
		// A text primary key holds the room id supplied by the caller, so CONFLICT_REPLACE in the
		// upsert methods keeps at most one row per room.
		Create_Table_Script += COL_ID + " TEXT PRIMARY KEY,";
		Create_Table_Script += COL_JSON + " LONGTEXT,";
		// LONG matches none of SQLite's affinity keywords, so the column gets NUMERIC affinity and
		// stores the millisecond-style long as an integer.
		Create_Table_Script += COL_CREATE_TIME + " LONG";
		Create_Table_Script += ");";
		
		db.execSQL(Create_Table_Script);
	}
	
	private void createSmsRoomListTable(SQLiteDatabase db) {
		String Create_Table_Script = "";
		Create_Table_Script += "CREATE TABLE " + SMS_ROOM_LIST_TABLE + "(";
		Create_Table_Script += COL_ID + " TEXT PRIMARY KEY,";
		Create_Table_Script += COL_JSON + " LONGTEXT,";
		Create_Table_Script += COL_CREATE_TIME + " LONG";
		Create_Table_Script += ");";
		
		db.execSQL(Create_Table_Script);
	}
	
	private void createConferenceRoomListTable(SQLiteDatabase db) {
		String Create_Table_Script = "";
		Create_Table_Script += "CREATE TABLE " + CONFERENCE_ROOM_LIST_TABLE + "(";
		Create_Table_Script += COL_ID + " TEXT PRIMARY KEY,";
		Create_Table_Script += COL_JSON + " LONGTEXT,";
		Create_Table_Script += COL_CREATE_TIME + " LONG";
		Create_Table_Script += ");";
		
		db.execSQL(Create_Table_Script);
	}
	
	private void createCountryListTable(SQLiteDatabase db) {
		String Create_Table_Script = "";
		Create_Table_Script += "CREATE TABLE " + COUNTRY_LIST_TABLE + "(";
		// The country table is written only with id 0, so this key limits it to a single row.
		Create_Table_Script += COL_ID + " INTEGER PRIMARY KEY,";
		Create_Table_Script += COL_JSON + " LONGTEXT";
		Create_Table_Script += ");";
		
		db.execSQL(Create_Table_Script);
	}
	
	/**
	 * Ignores both version numbers and drops all twelve tables, including empty ones, before
	 * calling onCreate; DROP ... IF EXISTS keeps this from failing when a table was never created.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + CONTACT_INFO_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + CALLRECORD_INFO_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + CALLHISTORY_INFO_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + FAVORITE_INFO_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + ORG_GROUP_LIST_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + ORG_USER_LIST_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + NOTICE_LIST_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + NOTICE_CONTENT_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + CHAT_ROOM_LIST_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + SMS_ROOM_LIST_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + CONFERENCE_ROOM_LIST_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + COUNTRY_LIST_TABLE);
		
		onCreate(db);
	}
	
	/**
	 * Keeps the table at one row: the DELETE clears any earlier snapshot before the insert. The
	 * two statements are not wrapped in a transaction, so a failed insert leaves the table empty.
	 * insertNewCallRecord, insertNewCallHistory, insertNewFavorite, insertNewOrgGroupList,
	 * insertNewOrgUserList and insertNewNoticeList follow the same pattern.
	 */
	public void insertNewContact(String json) {
		SQLiteDatabase db = getWritableDatabase();
		
		db.execSQL("DELETE FROM " + CONTACT_INFO_TABLE);
		ContentValues values = new ContentValues();
		// A null json is stored as SQL NULL, and the matching reader then returns a null
		// json_string.
		values.put(COL_JSON, json);
		db.insert(CONTACT_INFO_TABLE, null, values);
	}
	
	/**
	 * Always returns a new object, never null. If the table is empty, moveToFirst fails and
	 * getString(0) throws; the exception is logged, and json_string stays as the constructor left
	 * it.
	 */
	public ManageAllContactInfo.JsonDBInputData getContactInfoFromDB() {
		SQLiteDatabase db = getReadableDatabase();
		
		Cursor cursor = null;
		ManageAllContactInfo.JsonDBInputData json_data = new ManageAllContactInfo.JsonDBInputData();
		try {
			// The query sits inside the try here, so an error such as a missing table is also
			// logged, not thrown.
			cursor = db.rawQuery("select " + COL_JSON + " from " + CONTACT_INFO_TABLE, null);
			if (cursor != null) {
				// The result of moveToFirst is not checked; getString(0) is what raises the error
				// on an empty cursor, and the catch block handles it.
				cursor.moveToFirst();
				json_data.json_string = cursor.getString(0);
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "error getContactInfoFromDB " + e.getMessage());
		} finally {
			if (cursor != null) 
				cursor.close();
		}
		
		return json_data;
	}
	
	public void insertNewCallRecord(String json) {
		SQLiteDatabase db = getWritableDatabase();
		
		db.execSQL("DELETE FROM " + CALLRECORD_INFO_TABLE);
		ContentValues values = new ContentValues();
		values.put(COL_JSON, json);
		db.insert(CALLRECORD_INFO_TABLE, null, values);
	}
	
	/**
	 * Reads the single call-record snapshot. rawQuery runs before the try, so an error from the
	 * query itself reaches the caller; only errors while reading the cursor are logged. Each of
	 * the later single-value readers uses this layout.
	 */
	public ManageAllContactInfo.JsonDBInputData getCallRecrodInfoFromDB() {
		SQLiteDatabase db = getReadableDatabase();
		
		Cursor cursor = null;
		ManageAllContactInfo.JsonDBInputData json_data = new ManageAllContactInfo.JsonDBInputData();
		cursor = db.rawQuery("select " + COL_JSON + " from " + CALLRECORD_INFO_TABLE, null);
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				json_data.json_string = cursor.getString(0);
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "error getCallRecrodInfoFromDB " + e.getMessage());
		} finally {
			if (cursor != null) 
				cursor.close();
		}
		
		return json_data;
	}
	
	/**
	 * Replaces the single call-history snapshot; deleting first is what keeps
	 * getCallHistoryInfoFromDB reading the latest JSON.
	 */
	public void insertNewCallHistory(String json) {
		SQLiteDatabase db = getWritableDatabase();
		
		db.execSQL("DELETE FROM " + CALLHISTORY_INFO_TABLE);
		ContentValues values = new ContentValues();
		values.put(COL_JSON, json);
		db.insert(CALLHISTORY_INFO_TABLE, null, values);
	}
	
	public ManageAllContactInfo.JsonDBInputData getCallHistoryInfoFromDB() {
		SQLiteDatabase db = getReadableDatabase();
		
		Cursor cursor = null;
		ManageAllContactInfo.JsonDBInputData json_data = new ManageAllContactInfo.JsonDBInputData();
		cursor = db.rawQuery("select " + COL_JSON + " from " + CALLHISTORY_INFO_TABLE, null);
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				json_data.json_string = cursor.getString(0);
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "error getCallHistoryInfoFromDB " + e.getMessage());
		} finally {
			if (cursor != null) 
				cursor.close();
		}
		
		return json_data;
	}
	
	public void insertNewFavorite(String json) {
		SQLiteDatabase db = getWritableDatabase();
		
		db.execSQL("DELETE FROM " + FAVORITE_INFO_TABLE);
		ContentValues values = new ContentValues();
		values.put(COL_JSON, json);
		db.insert(FAVORITE_INFO_TABLE, null, values);
	}
	
	public ManageAllContactInfo.JsonDBInputData getFavoriteInfoFromDB() {
		SQLiteDatabase db = getReadableDatabase();
		
		Cursor cursor = null;
		ManageAllContactInfo.JsonDBInputData json_data = new ManageAllContactInfo.JsonDBInputData();
		cursor = db.rawQuery("select " + COL_JSON + " from " + FAVORITE_INFO_TABLE, null);
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				json_data.json_string = cursor.getString(0);
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "error getFavoriteInfoFromDB " + e.getMessage());
		} finally {
			if (cursor != null) 
				cursor.close();
		}
		
		return json_data;
	}
	
	public void insertNewOrgGroupList(String json) {
		SQLiteDatabase db = getWritableDatabase();
		
		db.execSQL("DELETE FROM " + ORG_GROUP_LIST_TABLE);
		ContentValues values = new ContentValues();
		values.put(COL_JSON, json);
		db.insert(ORG_GROUP_LIST_TABLE, null, values);
	}
	
	public ManageAllContactInfo.JsonDBInputData getOrgGroupListInfoFromDB() {
		SQLiteDatabase db = getReadableDatabase();
		
		Cursor cursor = null;
		ManageAllContactInfo.JsonDBInputData json_data = new ManageAllContactInfo.JsonDBInputData();
		cursor = db.rawQuery("select " + COL_JSON + " from " + ORG_GROUP_LIST_TABLE, null);
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				json_data.json_string = cursor.getString(0);
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "error getOrgGroupListInfoFromDB " + e.getMessage());
		} finally {
			if (cursor != null) 
				cursor.close();
		}
		
		return json_data;
	}
	
	public void insertNewOrgUserList(String json) {
		SQLiteDatabase db = getWritableDatabase();
		
		db.execSQL("DELETE FROM " + ORG_USER_LIST_TABLE);
		ContentValues values = new ContentValues();
		values.put(COL_JSON, json);
		db.insert(ORG_USER_LIST_TABLE, null, values);
	}
	
	public ManageAllContactInfo.JsonDBInputData getOrgUserListInfoFromDB() {
		SQLiteDatabase db = getReadableDatabase();
		
		Cursor cursor = null;
		ManageAllContactInfo.JsonDBInputData json_data = new ManageAllContactInfo.JsonDBInputData();
		cursor = db.rawQuery("select " + COL_JSON + " from " + ORG_USER_LIST_TABLE, null);
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				json_data.json_string = cursor.getString(0);
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "error getOrgUserListInfoFromDB " + e.getMessage());
		} finally {
			if (cursor != null) 
				cursor.close();
		}
		
		return json_data;
	}
	
	public void insertNewNoticeList(String json) {
		SQLiteDatabase db = getWritableDatabase();
		
		db.execSQL("DELETE FROM " + NOTICE_LIST_TABLE);
		ContentValues values = new ContentValues();
		values.put(COL_JSON, json);
		db.insert(NOTICE_LIST_TABLE, null, values);
	}
	
	public ManageAllContactInfo.JsonDBInputData getNoticeListInfoFromDB() {
		SQLiteDatabase db = getReadableDatabase();
		
		Cursor cursor = null;
		ManageAllContactInfo.JsonDBInputData json_data = new ManageAllContactInfo.JsonDBInputData();
		cursor = db.rawQuery("select " + COL_JSON + " from " + NOTICE_LIST_TABLE, null);
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				json_data.json_string = cursor.getString(0);
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "error getNoticeListInfoFromDB " + e.getMessage());
		} finally {
			if (cursor != null) 
				cursor.close();
		}
		
		return json_data;
	}

	/**
	 * Upserts one notice body by its id; CONFLICT_REPLACE deletes an existing row with the same id
	 * and inserts the new one, so calling twice with id 5 leaves one row holding the second JSON.
	 */
	public void insertOrUpdateNoticeContent(int id, String json) {
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(COL_ID, id);
		values.put(COL_JSON, json);
		db.insertWithOnConflict(NOTICE_CONTENT_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * Returns the body stored for one notice id; if no row matches, the empty-cursor error is
	 * logged and the returned object carries no json_string.
	 */
	public ManageAllContactInfo.JsonDBInputData getNoticeContent(int id) {
		SQLiteDatabase db = getReadableDatabase();
		
		Cursor cursor = null;
		ManageAllContactInfo.JsonDBInputData json_data = new ManageAllContactInfo.JsonDBInputData();
		// The id is an int concatenated into the SQL, so only digits and an optional minus sign
		// can appear in the where clause.
		cursor = db.rawQuery("select " + COL_JSON + " from " + NOTICE_CONTENT_TABLE + " where " + COL_ID + "=" + id, null);
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				json_data.json_string = cursor.getString(0);
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "error getNoticeContent " + e.getMessage());
		} finally {
			if (cursor != null) 
				cursor.close();
		}
		
		return json_data;
	}
	
	/**
	 * Clears every stored chat room. This does not touch the SMS or conference tables, which have
	 * their own delete methods.
	 */
	public void deleteAllChatRoomList() {
		SQLiteDatabase db = getWritableDatabase();
		
		db.execSQL("delete from " + CHAT_ROOM_LIST_TABLE);
	}
	
	/**
	 * The room id is passed as a bound argument; an id with no matching row deletes nothing and
	 * raises no error.
	 */
	public void deleteChatRoomList(String id) {
		SQLiteDatabase db = getWritableDatabase();
		
		db.execSQL("delete from " + CHAT_ROOM_LIST_TABLE + " where " + COL_ID + "=?", new Object[] { id });
	}
	
	/**
	 * Adds a room or overwrites it whole; the JSON and create time from an earlier call for the
	 * same roomId are not merged but replaced.
	 */
	public void insertOrUpdateChatRoomList(String roomId, long createTime, String json) {
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(COL_ID, roomId);
		values.put(COL_JSON, json);
		values.put(COL_CREATE_TIME, createTime);
		db.insertWithOnConflict(CHAT_ROOM_LIST_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * Builds a map from room id to JsonDBInputData holding the key, JSON and create time. It
	 * returns null, not an empty map, when the table has no rows, so callers must check for null.
	 * It has no catch block, so a query error reaches the caller.
	 */
	public HashMap<String, ManageAllContactInfo.JsonDBInputData> getAllChatRoomList() {
		SQLiteDatabase db = getReadableDatabase();
		
		Cursor cursor = null;
		HashMap<String, ManageAllContactInfo.JsonDBInputData> json_data = null;
		try {
			cursor = db.rawQuery("select * from " + CHAT_ROOM_LIST_TABLE, null);
			// moveToFirst returning false means no rows; the map is created only after the first
			// row exists, which is why an empty table yields null.
			if (cursor != null && cursor.moveToFirst()) {
				json_data = new HashMap<String, ManageAllContactInfo.JsonDBInputData>();
				do {
					ManageAllContactInfo.JsonDBInputData db_data = new ManageAllContactInfo.JsonDBInputData();
					// "select *" returns columns in table order, so indexes 0, 1 and 2 are id_col,
					// json_col and create_time as declared in createChatRoomListTable; changing
					// that column order would mix up these fields.
					db_data.key = cursor.getString(0);
					db_data.json_string = cursor.getString(1);
					db_data.createTime = cursor.getLong(2);
					
					json_data.put(db_data.key, db_data);
				} while(cursor.moveToNext());
			}
		} finally {
			if (cursor != null) 
				cursor.close();
		}
		
		return json_data;
	}
	
	public void deleteAllSmsRoomList() {
		SQLiteDatabase db = getWritableDatabase();
		
		db.execSQL("delete from " + SMS_ROOM_LIST_TABLE);
	}
	
	public void deleteSmsRoomList(String id) {
		SQLiteDatabase db = getWritableDatabase();
		
		db.execSQL("delete from " + SMS_ROOM_LIST_TABLE + " where " + COL_ID + "=?", new Object[] { id });
	}
	
	public void insertOrUpdateSmsRoomList(String roomId, long createTime, String json) {
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(COL_ID, roomId);
		values.put(COL_JSON, json);
		values.put(COL_CREATE_TIME, createTime);
		db.insertWithOnConflict(SMS_ROOM_LIST_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * Same map-building rules as getAllChatRoomList, applied to SMS rooms: null for an empty
	 * table, and entries keyed by the text room id.
	 */
	public HashMap<String, ManageAllContactInfo.JsonDBInputData> getAllSmsRoomList() {
		SQLiteDatabase db = getReadableDatabase();
		
		Cursor cursor = null;
		HashMap<String, ManageAllContactInfo.JsonDBInputData> json_data = null;
		try {
			cursor = db.rawQuery("select * from " + SMS_ROOM_LIST_TABLE, null);
			if (cursor != null && cursor.moveToFirst()) {
				json_data = new HashMap<String, ManageAllContactInfo.JsonDBInputData>();
				do {
					ManageAllContactInfo.JsonDBInputData db_data = new ManageAllContactInfo.JsonDBInputData();
					db_data.key = cursor.getString(0);
					db_data.json_string = cursor.getString(1);
					db_data.createTime = cursor.getLong(2);
					
					json_data.put(db_data.key, db_data);
				} while(cursor.moveToNext());
			}
		} finally {
			if (cursor != null) 
				cursor.close();
		}
		
		return json_data;
	}
	
	public void deleteAllConferenceRoomList() {
		SQLiteDatabase db = getWritableDatabase();
		
		db.execSQL("delete from " + CONFERENCE_ROOM_LIST_TABLE);
	}
	
	public void deleteConferenceRoomList(String id) {
		SQLiteDatabase db = getWritableDatabase();
		
		db.execSQL("delete from " + CONFERENCE_ROOM_LIST_TABLE + " where " + COL_ID + "=?", new Object[] { id });
	}
	
	public void insertOrUpdateConferenceRoomList(String roomId, long createTime, String json) {
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(COL_ID, roomId);
		values.put(COL_JSON, json);
		values.put(COL_CREATE_TIME, createTime);
		db.insertWithOnConflict(CONFERENCE_ROOM_LIST_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * Same map-building rules for conference rooms; because the key is the primary key, no two
	 * rows can share a map entry.
	 */
	public HashMap<String, ManageAllContactInfo.JsonDBInputData> getAllConferenceRoomList() {
		SQLiteDatabase db = getReadableDatabase();
		
		Cursor cursor = null;
		HashMap<String, ManageAllContactInfo.JsonDBInputData> json_data = null;
		try {
			cursor = db.rawQuery("select * from " + CONFERENCE_ROOM_LIST_TABLE, null);
			if (cursor != null && cursor.moveToFirst()) {
				json_data = new HashMap<String, ManageAllContactInfo.JsonDBInputData>();
				do {
					ManageAllContactInfo.JsonDBInputData db_data = new ManageAllContactInfo.JsonDBInputData();
					db_data.key = cursor.getString(0);
					db_data.json_string = cursor.getString(1);
					db_data.createTime = cursor.getLong(2);
					
					json_data.put(db_data.key, db_data);
				} while(cursor.moveToNext());
			}
		} finally {
			if (cursor != null) 
				cursor.close();
		}
		
		return json_data;
	}
	
	/**
	 * Keeps a single country snapshot by always writing id 0 with CONFLICT_REPLACE rather than
	 * deleting first, so the replacement happens in one statement.
	 */
	public void insertOrUpdateCountryInfo(String json) {
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(COL_ID, 0);
		values.put(COL_JSON, json);
		// insertWithOnConflict returns the row id, which is 0 here on success and -1 if the insert
		// fails; it is only logged, not returned.
		long id = db.insertWithOnConflict(COUNTRY_LIST_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		LogHelper.d(TAG, "insertOrUpdateCountryInfo id = " + id);
	}
	
	/**
	 * Reads the one country row; an empty table is handled as in the other single-value readers,
	 * with the error logged and a new object returned.
	 */
	public ManageAllContactInfo.JsonDBInputData getCountryInfo() {
		SQLiteDatabase db = getReadableDatabase();
		
		Cursor cursor = null;
		ManageAllContactInfo.JsonDBInputData json_data = new ManageAllContactInfo.JsonDBInputData();
		cursor = db.rawQuery("select " + COL_JSON + " from " + COUNTRY_LIST_TABLE, null);
		try {
			if (cursor != null) {
				cursor.moveToFirst();
				json_data.json_string = cursor.getString(0);
			}
		} catch (Exception e) {
			LogHelper.e(TAG, "error getCountryInfo " + e.getMessage());
		} finally {
			if (cursor != null) 
				cursor.close();
		}
		
		return json_data;
	}
}
