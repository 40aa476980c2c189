/*
 * Keeps one login record for the app in a SQLite table and migrates that table across schema
 * versions. SQLiteOpenHelper calls onCreate for a new database file and onUpgrade when the stored
 * version is below DATABASE_VERSION, and both paths must end with the same seventeen columns.
 * insertUserInfo replaces the whole table with one row. selectUserInfo reads the first row back
 * into a UserInfo, and updateUserInfo overwrites chosen fields on every row, so after an insert
 * the other two methods work on that single record.
 */
package kr.ne.pridania.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kr.ne.pridania.UserInfo.UserInfo;

public class DBUserInfoTableHelper extends SQLiteOpenHelper {
	public static final String TABLE_NAME = "user_info_table";
	public static final String DATABASE_NAME = "SKYPHONE_USER.DB";

	/**
	 * Each ALTER adds a column that onCreate already declares, and onUpgrade runs it only for
	 * databases made at an older version. Column names, types and defaults here must therefore
	 * match onCreate exactly.
	 */
	private static final String DATABASE_ALTER_RECHG_TYPE = "ALTER TABLE "+TABLE_NAME+" ADD COLUMN rechg_type TEXT;";
	private static final String DATABASE_ALTER_VMS_CD = "ALTER TABLE "+TABLE_NAME+" ADD COLUMN vms_cd TEXT;";
	private static final String DATABASE_ALTER_RCC_USE = "ALTER TABLE "+TABLE_NAME+" ADD COLUMN rcc_use CHAR(1) DEFAULT 'N';";	// RCC 이용여부
	private static final String DATABASE_ALTER_CB_PERMISSION = "ALTER TABLE "+TABLE_NAME+" ADD COLUMN cb_permission CHAR(1) DEFAULT '0';";	// 콜백 가능여부
	private static final String DATABASE_ALTER_COMPANY = "ALTER TABLE "+TABLE_NAME+" ADD COLUMN company TEXT;";	// 회사명
	private static final String DATABASE_ALTER_RCC_DN = "ALTER TABLE "+TABLE_NAME+" ADD COLUMN rcc_dn TEXT;";		// RCC 회선번호

	/**
	 * Stored inside the database file, so raising it makes SQLiteOpenHelper call onUpgrade on
	 * existing installs. Every bump needs a matching ALTER step there and the new column in
	 * onCreate.
	 */
	private static final int DATABASE_VERSION = 10;
	// 1. 자동로그인 여부 , 2. 초기화면 , 3. USER ID , 4. USER PSWD , 5. USER SIP ID , 6. USER SIP PSWD , 7. USER SIP ADDRESS , 8. USER SIP PORT
	// 회원구분 , 결제유형 , 등록대리인
	public static final String AUTO_LOGIN = "auto_login";
	private static final String INIT_SCREEN = "init_screen";
	public static final String USER_ID = "user_id";
	public static final String USER_PSWD = "user_pswd";
	public static final String USER_SIP_ID = "user_sip_id";
	private static final String USER_SIP_PSWD = "user_sip_pswd";
	private static final String USER_SIP_ADDRESS = "user_sip_address";
	private static final String USER_SIP_PORT = "user_sip_port";
	private static final String MEMBER_TYPE = "member_type";
	private static final String PAYMENT_TYPE = "payment_type";
	private static final String REC_CD = "rec_cd";
	private static final String RECHG_TYPE = "rechg_type";
	private static final String VMS_CD = "vms_cd";
	private static final String RCC_USE = "rcc_use";		// RCC서비스 이용여부
	private static final String CB_PERMISSION = "cb_permission";	// 콜백 가능여부
	public static final String COMPANY = "company";

	public DBUserInfoTableHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Builds the full version 10 schema in one statement, so new installs never run onUpgrade.
		// rcc_dn is written as a literal here and in the insert, select and update methods, and
		// all four spellings must stay identical.
		db.execSQL("CREATE TABLE "
				+ TABLE_NAME + "("
				+ AUTO_LOGIN + " INTEGER,"
				+ INIT_SCREEN + " INTEGER,"
				+ USER_ID + " TEXT,"
				+ USER_PSWD + " TEXT,"
				+ USER_SIP_ID + " TEXT,"
				+ USER_SIP_PSWD + " TEXT,"
				+ USER_SIP_ADDRESS + " TEXT,"
				+ USER_SIP_PORT + " TEXT,"
				+ MEMBER_TYPE + " TEXT,"
				+ PAYMENT_TYPE + " TEXT,"
				+ REC_CD + " TEXT,"
				+ RECHG_TYPE + " TEXT,"
				+ VMS_CD + " TEXT,"
				+ RCC_USE + " CHAR(1) DEFAULT 'N',"
				+ CB_PERMISSION + " CHAR(1) DEFAULT '0',"
				+ COMPANY + " TEXT,"
				+ "rcc_dn TEXT"
				+ ");");
	}

	/**
	 * The checks are separate ifs rather than else-ifs, so an old database gets every later step
	 * in order. For example, oldVersion 8 runs the <9 and <10 branches, adding company and then
	 * rcc_dn, while oldVersion 9 adds only rcc_dn.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 이전 버전부터 빠진 컬럼을 차례로 모두 추가
		if(oldVersion < 6){
			db.execSQL(DATABASE_ALTER_RECHG_TYPE);
		}
		if(oldVersion < 7){
			db.execSQL(DATABASE_ALTER_VMS_CD);
		}
		if(oldVersion < 8){
			db.execSQL(DATABASE_ALTER_RCC_USE);					// RCC서비스 이용여부
			db.execSQL(DATABASE_ALTER_CB_PERMISSION);		// 콜백 사용가능 여부
		}
		if(oldVersion < 9){
			db.execSQL(DATABASE_ALTER_COMPANY);					// 회사명
		}
		if(oldVersion < 10){
			db.execSQL(DATABASE_ALTER_RCC_DN);						// RCC 회선번호
		}
	}
	
	//기존 데이터를 지우고 한 건만 저장
	public void insertUserInfo(UserInfo userInfo){
		// delete with a null where clause removes every row, so the insert below leaves exactly
		// one row, which is what selectUserInfo and updateUserInfo rely on.
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(DBUserInfoTableHelper.TABLE_NAME, null, null);
		
		ContentValues values = new  ContentValues();
		values.put(DBUserInfoTableHelper.AUTO_LOGIN, userInfo.auto_login);
		values.put(DBUserInfoTableHelper.INIT_SCREEN, userInfo.init_screen);
		values.put(DBUserInfoTableHelper.USER_ID, userInfo.user_id);
		values.put(DBUserInfoTableHelper.USER_PSWD, userInfo.user_pswd);
		values.put(DBUserInfoTableHelper.USER_SIP_ID, userInfo.user_sip_id);
		values.put(DBUserInfoTableHelper.USER_SIP_PSWD, userInfo.user_sip_pswd);
		values.put(DBUserInfoTableHelper.USER_SIP_ADDRESS, userInfo.user_sip_address);
		values.put(DBUserInfoTableHelper.USER_SIP_PORT, userInfo.user_sip_port);
		values.put(DBUserInfoTableHelper.MEMBER_TYPE, userInfo.member_type);
		values.put(DBUserInfoTableHelper.PAYMENT_TYPE, userInfo.payment_type);
		values.put(DBUserInfoTableHelper.REC_CD, userInfo.rec_cd);
		// The UserInfo field is spelled regch_type while the column is rechg_type, and
		// selectUserInfo and updateUserInfo use the same pairing.
		values.put(DBUserInfoTableHelper.RECHG_TYPE, userInfo.regch_type);
		values.put(DBUserInfoTableHelper.VMS_CD, userInfo.vms_cd);
		values.put(DBUserInfoTableHelper.RCC_USE, userInfo.rcc_use);								// RCC서비스 이용여부
		values.put(DBUserInfoTableHelper.CB_PERMISSION, userInfo.cb_permission);				// 콜백 가능 여부
		values.put(DBUserInfoTableHelper.COMPANY, userInfo.company);				// 회사명
		values.put("rcc_dn", userInfo.rcc_dn);				// RCC 회선번호
		
		db.insert(DBUserInfoTableHelper.TABLE_NAME, null, values);
		values.clear();
	}
	
	/**
	 * Returns null when the table has no row; otherwise it builds a UserInfo from the first row
	 * only.
	 */
	public UserInfo selectUserInfo(){
		SQLiteDatabase db = getReadableDatabase();

		// The getString indexes below follow this projection order, from 0 for auto_login to 16
		// for rcc_dn, so adding or reordering a column here means shifting those indexes.
		Cursor cursor = db.query(DBUserInfoTableHelper.TABLE_NAME,
				new String[] {
				DBUserInfoTableHelper.AUTO_LOGIN,DBUserInfoTableHelper.INIT_SCREEN,
				DBUserInfoTableHelper.USER_ID,DBUserInfoTableHelper.USER_PSWD,
				DBUserInfoTableHelper.USER_SIP_ID,DBUserInfoTableHelper.USER_SIP_PSWD,
				DBUserInfoTableHelper.USER_SIP_ADDRESS,DBUserInfoTableHelper.USER_SIP_PORT,
				DBUserInfoTableHelper.MEMBER_TYPE,DBUserInfoTableHelper.PAYMENT_TYPE,
				DBUserInfoTableHelper.REC_CD,DBUserInfoTableHelper.RECHG_TYPE,
				DBUserInfoTableHelper.VMS_CD,DBUserInfoTableHelper.RCC_USE,DBUserInfoTableHelper.CB_PERMISSION
				, DBUserInfoTableHelper.COMPANY, "rcc_dn"
				},
				null, null, null, null, null,null);
		UserInfo userInfo = null;
		if(cursor!=null && cursor.moveToFirst()){
			// The first eight projected columns go positionally to the UserInfo constructor.
			// auto_login and init_screen are INTEGER columns read with getString, which SQLite
			// returns as text.
			userInfo = new UserInfo(
					cursor.getString(0),cursor.getString(1),cursor.getString(2),cursor.getString(3),
					cursor.getString(4),cursor.getString(5),cursor.getString(6),cursor.getString(7)
			);
			userInfo.member_type = cursor.getString(8);
			userInfo.payment_type = cursor.getString(9);
			userInfo.rec_cd = cursor.getString(10);
			userInfo.regch_type = cursor.getString(11);
			userInfo.vms_cd = cursor.getString(12);
			userInfo.rcc_use = cursor.getString(13);
			userInfo.cb_permission = cursor.getString(14);
			userInfo.company = cursor.getString(15);
			userInfo.rcc_dn = cursor.getString(16); //RCC DN

		}
		cursor.close();
		return userInfo;
	}

	/**
	 * Partial update: only non-null UserInfo fields are written, so a caller can fill in just the
	 * fields to change. There is no where clause, so every row is updated, and the return value is
	 * the affected row count, which is 0 when the table is empty. If every field is null, cv stays
	 * empty and SQLiteDatabase.update throws IllegalArgumentException.
	 */
	public int updateUserInfo(UserInfo userInfo){
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues cv = new ContentValues();

		if(userInfo.auto_login != null)
			cv.put(DBUserInfoTableHelper.AUTO_LOGIN, userInfo.auto_login);
		if(userInfo.init_screen != null)
			cv.put(DBUserInfoTableHelper.INIT_SCREEN, userInfo.init_screen);
		if(userInfo.user_id != null)
			cv.put(DBUserInfoTableHelper.USER_ID, userInfo.user_id);
		if(userInfo.user_pswd != null)
			cv.put(DBUserInfoTableHelper.USER_PSWD, userInfo.user_pswd);
		if(userInfo.user_sip_id != null)
			cv.put(DBUserInfoTableHelper.USER_SIP_ID, userInfo.user_sip_id);
		if(userInfo.user_sip_pswd != null)
			cv.put(DBUserInfoTableHelper.USER_SIP_PSWD, userInfo.user_sip_pswd);
		if(userInfo.user_sip_address != null)
			cv.put(DBUserInfoTableHelper.USER_SIP_ADDRESS, userInfo.user_sip_address);
		if(userInfo.user_sip_port != null)
			cv.put(DBUserInfoTableHelper.USER_SIP_PORT, userInfo.user_sip_port);
		if(userInfo.member_type != null)
			cv.put(DBUserInfoTableHelper.MEMBER_TYPE, userInfo.member_type);
		if(userInfo.payment_type != null)
			cv.put(DBUserInfoTableHelper.PAYMENT_TYPE, userInfo.payment_type);
		if(userInfo.rec_cd != null)
			cv.put(DBUserInfoTableHelper.REC_CD, userInfo.rec_cd);
		if(userInfo.regch_type != null)
			cv.put(DBUserInfoTableHelper.RECHG_TYPE, userInfo.regch_type);
		if(userInfo.vms_cd != null)
			cv.put(DBUserInfoTableHelper.VMS_CD, userInfo.vms_cd);
		if(userInfo.rcc_use != null)
			cv.put(DBUserInfoTableHelper.RCC_USE, userInfo.rcc_use);
		if(userInfo.cb_permission != null)
			cv.put(DBUserInfoTableHelper.CB_PERMISSION, userInfo.cb_permission);
		if(userInfo.company != null)
			cv.put(DBUserInfoTableHelper.COMPANY, userInfo.company);
		if(userInfo.rcc_dn != null)
			cv.put("rcc_dn", userInfo.rcc_dn); // RCC 회선번호



		int update = db.update(DBUserInfoTableHelper.TABLE_NAME, cv, null, null);

		cv.clear();

		return update;
	}
}
