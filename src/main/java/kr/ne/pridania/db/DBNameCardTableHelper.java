/*
 * Keeps the name-card feature's data in one SQLite database with five tables. A sending-options
 * table and a message table are each seeded by an init method and then read and written as one
 * row. A history table keeps the numbers already sent to, with an end time. A block list keeps
 * numbers with a registration time, and a check-message table holds one record. The update methods
 * rewrite every row, so they store nothing on an empty table, and the getters read columns by
 * position, so they depend on the column order in the CREATE strings and on upgrades appending new
 * columns at the end.
 */
package kr.ne.pridania.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardCheckMsgInfo;
import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardDuplicateInfo;
import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardMsgInfo;
import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardSendingOption;
import kr.ne.pridania.MainMenuUI.Settings.NameCard.NameCardUtils;
import kr.ne.pridania.MainMenuUI.Settings.SettingsDetailView.BlockListInfo;
import kr.ne.pridania.aar.LogHelper;

public class DBNameCardTableHelper extends SQLiteOpenHelper {
	private static final String TAG = DBNameCardTableHelper.class
			.getSimpleName();

	public static final String DATABASE_NAME = "SKYPHONE_NAMECARD.DB";

	/**
	 * Raising this number makes the platform call onUpgrade with the old number; the migration
	 * steps there are keyed on versions 2 and 4.
	 */
	private static final int DATABASE_VERSION = 4;

	private static final String NAME_CARD_MESSAGE_TABLE = "nameCardMsgTable";

	// 전화번호
	private static final String COL_TO_NUMBER = "TO_NUMBER";
	// 발송여부
	private static final String COL_CHECK_CNT = "CHECK_CNT";
	// 최종발송일
	private static final String COL_LAST_CHECK_TIME = "CHECK_TIME";

	private static final String NAME_CARD_CHECK_MSG_TABLE = "checkMsgTable";

	/**
	 * Built from constants declared further down, which works because they are static final string
	 * literals that the compiler inlines. This column order is the index order getNameCardInfo
	 * reads, and sendContactNum defaults to 0 for rows inserted without it.
	 */
	private final String CREATE_NAME_CARD_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ NAME_CARD_TABLE + "("
			+ COL_NUMBER_OPTION + " INTEGER,"
			+ COL_SEND_MODE + " INTEGER,"
			+ COL_SEND_OPTION + " INTEGER,"
			+ COL_MISSED_OPTIONS + " INTEGER,"
			+ COL_SERVICE_DAY + " INTEGER,"
			+ COL_SERVICE_TIME_S + " INTEGER,"
			+ COL_SERVICE_TIME_E + " INTEGER,"
			+ COL_CHECK_DUPLICATE + " INTEGER,"
			+ COL_SEND_CONTACT_NUMBER + " INTEGER DEFAULT 0);";

	private static final String COL_NUMBER_OPTION = "numberOption";
	private static final String COL_SEND_MODE = "sendMode";
	private static final String COL_SEND_OPTION = "sendOption";
	private static final String COL_MISSED_OPTIONS = "missedOption";
	private static final String COL_SERVICE_DAY = "serviceDay";
	private static final String COL_SERVICE_TIME_S = "serviceStartTime";
	private static final String COL_SERVICE_TIME_E = "serviceEndTime";
	private static final String COL_CHECK_DUPLICATE = "checkDuplicate";
	private static final String COL_SEND_CONTACT_NUMBER = "sendContactNum";

	private static final String NAME_CARD_TABLE = "NameCardTable";

	/**
	 * endTime receives the long end time from NameCardDuplicateInfo and is read back with getLong.
	 */
	private final String CREATE_HISTORY_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ NAME_CARD_CALL_DUPLICATE_TABLE + "("
			+ COL_PHONE_NUM + " TEXT,"
			+ COL_PHONE_DUP_E + " LONG);";

	private static final String NAME_CARD_CALL_DUPLICATE_TABLE = "callDuplicateTable";

	private final String CREATE_BLOCK_LIST_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ NAME_CARD_BLOCK_LIST_TABLE + "("
			+ COL_PHONE_NUM + " TEXT,"
			+ COL_REG_TIME + " TEXT);";

	private static final String COL_PHONE_NUM = "phoneNumber";
	private static final String COL_PHONE_DUP_E = "endTime";
	private static final String COL_REG_TIME = "regTime";
	private static final String NAME_CARD_BLOCK_LIST_TABLE = "blockListTable";

	/**
	 * Positions 0 to 3 are what getNameCardMsgInfo reads; imgUri is last, the same place the
	 * version 4 ALTER appends it on older databases.
	 */
	private String CREATE_NAME_CARD_MSG_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ NAME_CARD_MESSAGE_TABLE + "("
			+ COL_TITLE + " TEXT,"
			+ COL_MESSAGE + " TEXT,"
			+ COL_NAMECARD_IMG + " BLOB," +
			COL_IMG_URI + " TEXT" + ");";

	public DBNameCardTableHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		LogHelper.e(TAG, "onCreate");
		// Every statement uses IF NOT EXISTS, so onUpgrade can rerun this to create only the
		// tables an older database lacks. A failing statement is only logged, and the statements
		// after it are skipped.
		try {
			db.execSQL(CREATE_NAME_CARD_TABLE);
			db.execSQL(CREATE_HISTORY_TABLE);
			db.execSQL(CREATE_BLOCK_LIST_TABLE);
			db.execSQL(CREATE_NAME_CARD_MSG_TABLE);
			db.execSQL(CREATE_CHECK_MSG_TABLE);
		} catch (Exception e) {
			LogHelper.e(TAG, "error onCreate " + e.getMessage());
		}
	}

	private static final String COL_TITLE = "title";
	private static final String COL_MESSAGE = "message";
	private static final String COL_NAMECARD_IMG = "nameCardImg";
	private static final String COL_IMG_URI = "imgUri";

	private static final String DATABASE_ALTER_NAME_CARD_1 = "ALTER TABLE " + NAME_CARD_TABLE +
																" ADD COLUMN " + COL_SEND_CONTACT_NUMBER + " INTEGER;" ;

	private static final String DATABASE_ALTER_NAME_CARD_2 = "ALTER TABLE " + NAME_CARD_MESSAGE_TABLE +
			" ADD COLUMN " + COL_IMG_URI + " TEXT;" ;

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogHelper.e(TAG, "onUpgrade oldVersion : " + oldVersion + " , newVersion : " + newVersion);
		// Runs first so that tables introduced in later versions exist before the column steps
		// below touch them.
		onCreate(db);
		// Databases older than version 2 have NameCardTable without sendContactNum; the ALTER
		// appends it as the last column, where index 8 in getNameCardInfo expects it.
		if(oldVersion < 2){
			db.execSQL(DATABASE_ALTER_NAME_CARD_1);
		}
		// The column check is needed because onCreate just above may have created the message
		// table with imgUri already present, and adding a column that exists makes the ALTER fail.
		if(oldVersion < 4 && !hasColumn(db, NAME_CARD_MESSAGE_TABLE, COL_IMG_URI)){
			db.execSQL(DATABASE_ALTER_NAME_CARD_2);
		}
	}

	private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
		// limit 0 returns no rows, but the cursor still carries the table's column names, so
		// getColumnIndex gives -1 only when the column is absent.
		Cursor cursor = db.rawQuery("select * from " + table + " limit 0", null);
		try {
			return cursor.getColumnIndex(column) != -1;
		} finally {
			cursor.close();
		}
	}

	public void initNameCardTable() {
		// Seeds the options row with defaults: enum ordinals for most options, the duplicate
		// setting's getValue(), and a service window from 0 to 24. Each call inserts another row,
		// while the getter reads only the first and updates rewrite all of them. Because ordinals
		// are stored, reordering those enum constants changes what saved rows mean.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues initNameCardInfo = new ContentValues();
		initNameCardInfo.put(COL_NUMBER_OPTION,
				NameCardUtils.NUMBER_OPTION.VOIP_LTE.ordinal());
		initNameCardInfo.put(COL_SEND_MODE,
				NameCardUtils.SEND_MODE.RECEIVE_SEND.ordinal());
		initNameCardInfo.put(COL_SEND_OPTION,
				NameCardUtils.SEND_OPTION.AUTO.ordinal());
		initNameCardInfo.put(COL_MISSED_OPTIONS,
				NameCardUtils.MISSED_OPTION.OFF.ordinal());
		initNameCardInfo.put(COL_SERVICE_DAY,
				NameCardUtils.SERVICE_DAY.NONE.ordinal());
		initNameCardInfo.put(COL_SERVICE_TIME_S, 0);
		initNameCardInfo.put(COL_SERVICE_TIME_E, 24);
		initNameCardInfo.put(COL_CHECK_DUPLICATE,
				NameCardUtils.DUPLICATE.NONE.getValue());
		initNameCardInfo.put(COL_SEND_CONTACT_NUMBER,
				NameCardUtils.CONTACT_SEND_OPTION.OFF.ordinal());

		long rowId = db.insert(NAME_CARD_TABLE, null, initNameCardInfo);

		LogHelper.d(TAG, "initNameCardTable = " + rowId);
	}

	public int getNameCardCnt() {
		// Stays 0 when the cursor has no first row.
		int cnt = 0;
		String countQuery = "select count(*) as count from " + NAME_CARD_TABLE;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);

		if (cursor != null && cursor.moveToFirst()) {
			cnt = cursor.getInt(0);
			cursor.close();
		}
		return cnt;
	}

	public NameCardSendingOption getNameCardInfo() {
		// Reads only the first row, by column index in CREATE_NAME_CARD_TABLE order. On an empty
		// table it returns a new NameCardSendingOption with its default field values rather than
		// null.
		NameCardSendingOption nameCardOption = new NameCardSendingOption();
		String selectQuery = "select * from " + NAME_CARD_TABLE;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor != null && cursor.moveToFirst()) {
			nameCardOption.numberOption = cursor.getInt(0);
			nameCardOption.sendMode = cursor.getInt(1);
			nameCardOption.sendOption = cursor.getInt(2);
			nameCardOption.missedOption = cursor.getInt(3);
			nameCardOption.serviceDay = cursor.getInt(4);
			nameCardOption.serviceStartTime = cursor.getInt(5);
			nameCardOption.serviceEndTime = cursor.getInt(6);
			nameCardOption.duplicateDay = cursor.getInt(7);
			nameCardOption.contactSendOption = cursor.getInt(8);
			cursor.close();
		}
		return nameCardOption;
	}

	public void updateNameCardInfo(NameCardSendingOption nameCardOption) {
		// No where clause, so every row is overwritten; on an empty table no row changes and the
		// options are not stored.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues updateNameCardInfo = new ContentValues();
		updateNameCardInfo.put(COL_NUMBER_OPTION, nameCardOption.numberOption);
		updateNameCardInfo.put(COL_SEND_MODE, nameCardOption.sendMode);
		updateNameCardInfo.put(COL_SEND_OPTION, nameCardOption.sendOption);
		updateNameCardInfo.put(COL_MISSED_OPTIONS, nameCardOption.missedOption);
		updateNameCardInfo.put(COL_SERVICE_DAY, nameCardOption.serviceDay);
		updateNameCardInfo.put(COL_SERVICE_TIME_S,
				nameCardOption.serviceStartTime);
		updateNameCardInfo.put(COL_SERVICE_TIME_E,
				nameCardOption.serviceEndTime);
		updateNameCardInfo.put(COL_CHECK_DUPLICATE, nameCardOption.duplicateDay);
		updateNameCardInfo.put(COL_SEND_CONTACT_NUMBER, nameCardOption.contactSendOption);
		db.update(NAME_CARD_TABLE, updateNameCardInfo, null, null);
	}

	/**
	 * 중복 발송을 하지 않기 위해 발송한 번호를 이력 테이블에 저장.
	 */
	public void insertDuplicateDayNumber(NameCardDuplicateInfo duplicateInfo) {
		// Always adds a new row, so one number can collect several history rows, and
		// getDuplicateDayInfoByNumber returns whichever row the query yields first.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues newPhoneNum = new ContentValues();
		newPhoneNum.put(COL_PHONE_NUM, duplicateInfo.phoneNumber);
		newPhoneNum.put(COL_PHONE_DUP_E, duplicateInfo.endTime);
		db.insert(NAME_CARD_CALL_DUPLICATE_TABLE, null, newPhoneNum);
	}

	/**
	 * 같은 번호로 중복 발송하지 않기 위해 저장된 히스토리 조회
	 * 
	 * @param phoneNumber
	 *            발신번호
	 * @return 히스토리 해당 DB 데이터 리턴
	 */
	public NameCardDuplicateInfo getDuplicateDayInfoByNumber(String phoneNumber) {
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "select * from " + NAME_CARD_CALL_DUPLICATE_TABLE
				+ " where " + COL_PHONE_NUM + " = ?";
		// String.valueOf turns a null argument into the text null, so a null number is looked up
		// as that text instead of throwing.
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(phoneNumber) });
		// Stays null when no history row matches the number.
		NameCardDuplicateInfo duplicateInfo = null;

		if (cursor != null && cursor.moveToFirst()) {
			duplicateInfo = new NameCardDuplicateInfo();
			duplicateInfo.phoneNumber = cursor.getString(0);
			duplicateInfo.endTime = cursor.getLong(1);
			cursor.close();
		}
		return duplicateInfo;
	}

	/**
	 * DB에 저장된 중복 발송 이력 전체 삭제
	 */
	public void deleteAllDuplicateDayList() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(NAME_CARD_CALL_DUPLICATE_TABLE, null, null);
	}

	/**
	 * 해당 번호의 중복 발송 이력 삭제
	 */
	public void deleteDuplicateNumber(String phoneNumber) {
		SQLiteDatabase db = this.getWritableDatabase();
		// The where text names the same column as COL_PHONE_NUM, so the two must be changed
		// together.
		db.delete(NAME_CARD_CALL_DUPLICATE_TABLE, "phoneNumber=?",
				new String[] { phoneNumber });
	}

	public void insertBlockListNumber(BlockListInfo blockInfo) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues newBlockListValues = new ContentValues();
		newBlockListValues.put(COL_PHONE_NUM, blockInfo.phone_num);
		newBlockListValues.put(COL_REG_TIME, blockInfo.reg_time);
		// insert returns -1 when the row cannot be written; that id is only logged.
		long rowId = db.insert(NAME_CARD_BLOCK_LIST_TABLE, null,
				newBlockListValues);
		LogHelper.d(TAG, "initNameCardTable = " + rowId);
	}

	public ArrayList<BlockListInfo> getBlockListAllNumber() {
		// regTime is TEXT, so ascending order compares strings character by character: "9" sorts
		// after "10".
		String selectQuery = "select * from " + NAME_CARD_BLOCK_LIST_TABLE
				+ " order by " + COL_REG_TIME + " asc";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		// An empty table yields an empty list rather than null.
		ArrayList<BlockListInfo> blockList = new ArrayList<BlockListInfo>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				BlockListInfo blockListInfo = new BlockListInfo();
				blockListInfo.phone_num = cursor.getString(0);
				blockListInfo.reg_time = cursor.getString(1);
				blockList.add(blockListInfo);
			} while (cursor.moveToNext());
			cursor.close();
		}
		return blockList;
	}

	public BlockListInfo getBlockListByNumber(String phoneNumber) {
		SQLiteDatabase db = this.getReadableDatabase();
		String query = "select * from " + NAME_CARD_BLOCK_LIST_TABLE
				+ " where " + COL_PHONE_NUM + "=?";
		Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(phoneNumber) });
		// Stays null when the number is not in the block list; otherwise holds the first matching
		// row.
		BlockListInfo blockListInfo = null;

		if (cursor != null && cursor.moveToFirst()) {
			blockListInfo = new BlockListInfo();
			blockListInfo.phone_num = cursor.getString(0);
			blockListInfo.reg_time = cursor.getString(1);
			cursor.close();
		}
		return blockListInfo;
	}

	public void deleteBlockListByNumber(String[] strNumItems) {
		SQLiteDatabase db = this.getWritableDatabase();
		if (db != null) {
			String[] newItems = strNumItems;
			// Builds one placeholder per number: new char[n - 1] gives n - 1 NUL characters, each
			// replaced by "?,", and a final "?)" closes the list. For 3 numbers the clause is
			// phoneNumber IN (?,?,?). An empty array asks for a char array of size -1 and throws
			// NegativeArraySizeException.
			String whereClause = "phoneNumber IN ("
					+ new String(new char[newItems.length - 1]).replace(
							"\0", "?,") + "?)";
			db.delete(NAME_CARD_BLOCK_LIST_TABLE, whereClause, newItems);
		}
	}

	public void initNameCardMsgTable() {
		// Seeds the message row with an empty title, message and uri and a NULL image; each call
		// adds one more row.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues initNameCardInfo = new ContentValues();
		initNameCardInfo.put(COL_TITLE, "");
		initNameCardInfo.put(COL_MESSAGE, "");
		initNameCardInfo.put(COL_NAMECARD_IMG, (byte[]) null);
		initNameCardInfo.put(COL_IMG_URI, "");

		db.insert(NAME_CARD_MESSAGE_TABLE, null, initNameCardInfo);
	}

	public void updateNameCardMsg(NameCardMsgInfo nameCardMsg) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues updateNameCardInfo = new ContentValues();
		updateNameCardInfo.put(COL_TITLE, nameCardMsg.title);
		updateNameCardInfo.put(COL_MESSAGE, nameCardMsg.message);
		updateNameCardInfo.put(COL_NAMECARD_IMG, nameCardMsg.nameCardImg);
		updateNameCardInfo.put(COL_IMG_URI, nameCardMsg.imgFilePath);

		// Rewrites every row; unless initNameCardMsgTable has seeded a row, nothing is saved.
		db.update(NAME_CARD_MESSAGE_TABLE, updateNameCardInfo, null, null);
	}

	public NameCardMsgInfo getNameCardMsgInfo(){
		SQLiteDatabase db = this.getReadableDatabase();
		String selectQuery = "select * from " + NAME_CARD_MESSAGE_TABLE;
		Cursor cursor = db.rawQuery(selectQuery, null);
		// Unlike getNameCardInfo, this returns null on an empty table, so callers have to check
		// for null.
		NameCardMsgInfo nameCardMsg = null;
		if (cursor != null && cursor.moveToFirst()) {
			nameCardMsg = new NameCardMsgInfo();
			nameCardMsg.title = cursor.getString(0);
			nameCardMsg.message = cursor.getString(1);
			nameCardMsg.nameCardImg = cursor.getBlob(2);
			nameCardMsg.imgFilePath = cursor.getString(3);
			cursor.close();
		}
		return nameCardMsg;
	}

	/**
	 * Declared after onCreate, but still set before onCreate runs: instance initializers finish
	 * during construction, and onCreate is only reached when the database is first opened. VCHAR
	 * contains CHAR, so SQLite gives these columns text affinity, and the count and time are
	 * stored as text.
	 */
	private String CREATE_CHECK_MSG_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ NAME_CARD_CHECK_MSG_TABLE
			+ "("
			+ COL_TO_NUMBER + " VCHAR(30) not null,"
			+ COL_CHECK_CNT + " VCHAR(30) not null,"
			+ COL_LAST_CHECK_TIME + " VCHAR(30)"
			+ ");";

	public void updateCheckMsgInfo(String toNumber, String checkCnt, String sendTime) {
		// Keeps a single-row record: counts the rows, inserts when there are none, and otherwise
		// updates every row.
		int rowCnt = 0;
		SQLiteDatabase db = this.getWritableDatabase();
		String countQuery = "select count(*) as count from "+NAME_CARD_CHECK_MSG_TABLE;
		Cursor cursor = db.rawQuery(countQuery, null);

		if (cursor != null && cursor.moveToFirst()) {
			rowCnt = cursor.getInt(0);
		}

		if(cursor != null){
			cursor.close();
		}

		// Null arguments are left out, so on update those columns keep their stored values;
		// updateCheckMsgInfo(null, "3", null) changes only CHECK_CNT. On the first insert, a null
		// toNumber or checkCnt breaks the NOT NULL columns, and insert returns -1 without adding a
		// row.
		ContentValues checkMsgInfo = new ContentValues();
		if(toNumber!=null){
			checkMsgInfo.put(COL_TO_NUMBER, toNumber);
		}
		if(checkCnt!=null){
			checkMsgInfo.put(COL_CHECK_CNT, checkCnt);
		}
		if(sendTime!=null){
			checkMsgInfo.put(COL_LAST_CHECK_TIME, sendTime);
		}

		if(rowCnt==0){
			db.insert(NAME_CARD_CHECK_MSG_TABLE, null, checkMsgInfo);
		} else {
			db.update(NAME_CARD_CHECK_MSG_TABLE, checkMsgInfo, null, null);
		}
	}


	public NameCardCheckMsgInfo getCheckMsgInfo() {
		SQLiteDatabase db = this.getReadableDatabase();
		// Returns null when no record has been saved yet; otherwise the first row, read by column
		// position.
		String selectQuery = "select * from " + NAME_CARD_CHECK_MSG_TABLE + " limit 1";
		Cursor cursor = db.rawQuery(selectQuery, null);
		NameCardCheckMsgInfo checkMsg = null;

		if (cursor != null && cursor.moveToFirst()) {
			checkMsg = new NameCardCheckMsgInfo();
			checkMsg.setTo_number(cursor.getString(0));
			checkMsg.setCheck_cnt(cursor.getString(1));
			checkMsg.setCheck_time(cursor.getString(2));
		}
		if(cursor!=null){
			cursor.close();
		}
		return checkMsg;
	}
}
