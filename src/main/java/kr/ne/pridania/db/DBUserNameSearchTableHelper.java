/*
 * Caches a display name, company name and source for each phone number in a SQLite table keyed by
 * number. insertOrUpdateUserName writes one entry, replacing any entry with the same number, and
 * getUserNumberNameList reads all entries back as UserNumberName objects.
 */
package kr.ne.pridania.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.aar.LogHelper;
import kr.ne.pridania.db.bean.UserNumberName;

public class DBUserNameSearchTableHelper extends SQLiteOpenHelper {
	private static final String TAG = DBUserNameSearchTableHelper.class.getSimpleName();
	public static final String DATABASE_NAME  = "SKY_USER_NUMBER_NAME.DB";
	private static final String TABLE = "user_name_table";
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String WHICH_FROM = "which_from";
	private static final String COMPANY_NAME = "company_name";

	private static final String DATABASE_ALTER_COMPANY_NAME_1 = "ALTER TABLE "+TABLE+" ADD COLUMN company_name TEXT;";
	
	private static final int DATABASE_VERSION = 2;
	
	public DBUserNameSearchTableHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets onUpgrade call this on a database that already has the table without
		// raising an error.
		db.execSQL(
				"CREATE TABLE IF NOT EXISTS "
				+TABLE+"("
				+NUMBER+" TEXT PRIMARY KEY,"
				+NAME+" TEXT,"
				+COMPANY_NAME+" TEXT,"
				+WHICH_FROM+" TEXT"
        +");"
		);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		LogHelper.e(TAG, "onUpgrade oldVersion : "+oldVersion + " , newVersion : "+newVersion);
		onCreate(db);

		// Tables made at version 1 lack company_name, so this adds it after the onCreate call
		// above.
		if(oldVersion < 2){
			db.execSQL(DATABASE_ALTER_COMPANY_NAME_1);
		}
	}

	public void insertOrUpdateUserName(String number,String name,String companyName, String whichFrom){
		SQLiteDatabase db = this.getWritableDatabase();
		// INSERT OR REPLACE relies on the number primary key. Saving number "0101" twice keeps one
		// row holding the second name, company and source. Values are bound as arguments rather
		// than spliced into the SQL.
		String sql = "INSERT OR REPLACE INTO "+TABLE+" ("+NUMBER+","+NAME+","+COMPANY_NAME+","+WHICH_FROM+") VALUES (?,?,?,?)";

		db.execSQL(sql, new Object[]{number, name, companyName, whichFrom});
	}
	
	public List<UserNumberName> getUserNumberNameList(){
		// The list is returned empty, never null, when the table has no rows or the cursor is
		// null.
		List<UserNumberName> userList = new ArrayList<UserNumberName>();
		SQLiteDatabase db = this.getReadableDatabase();
		// select * returns columns in table order. That order differs between fresh tables, where
		// company_name is third, and upgraded ones, where the ALTER puts it last. This is why the
		// loop looks columns up by name rather than by position.
		Cursor cur = db.rawQuery("select * from "+TABLE, null);
    if (cur != null) {
        if (cur.moveToFirst()) {
            do {
            UserNumberName user = new UserNumberName();
            					
            		int numberIndex = cur.getColumnIndexOrThrow(NUMBER);
            		int nameIndex = cur.getColumnIndexOrThrow(NAME);
            		int companyIndex = cur.getColumnIndexOrThrow(COMPANY_NAME);
            		int whichIndex = cur.getColumnIndexOrThrow(WHICH_FROM);
            		
            		user.number=cur.getString(numberIndex);
            		user.name=cur.getString(nameIndex);
            		user.company_name=cur.getString(companyIndex);
            		user.which_from=cur.getString(whichIndex);

            userList.add(user);
            
            
            } while (cur.moveToNext());
        }
    }
    if (cur != null) {
    	cur.close();
    }
		return userList;
	}
}
