/*
 * Exposes the stored login record through a read-only content provider with a single userInfo
 * path. onCreate builds the URI matcher and opens the user info database once. query then serves a
 * fixed set of columns only when the name card feature is supported and the user is logged in.
 * Insert, update, delete and getType return 0 or null without touching data.
 */
package kr.ne.pridania.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import kr.ne.pridania.MainMenuUI.MainMenu.FunctionMenu;
import kr.ne.pridania.Util.SharedPreferenceManager;
import kr.ne.pridania.aar.LogHelper;

/**
 * 로그인 정보를 제공하는 Content Provider
 *
 */
public class PRControlContentProvider extends ContentProvider {
	private static final String TAG = PRControlContentProvider.class.getSimpleName();
	private SQLiteDatabase mDB;
	
	private static final  int GET_USER_INFO = 1;
	private static UriMatcher mUriMatcher;
	
	private static void buildUriMatcher(Context context){
		String AUTHORITY = context.getPackageName()+".PRMessageProvider";
		LogHelper.d(TAG, "AUTHORITY = "+AUTHORITY);
		
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mUriMatcher.addURI(AUTHORITY, "userInfo", GET_USER_INFO);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		LogHelper.d(TAG, "PRControlContentProvider onCreate()");
		
		buildUriMatcher(getContext());
		// Opened once and kept for the provider's lifetime; every query reuses this handle.
		mDB = new DBUserInfoTableHelper(getContext()).getReadableDatabase();
		
		return true;
	}

	/**
	 * Returns null when the feature is off, the user is logged out, or the URI does not match.
	 * projection, selection, selectionArgs and sortOrder are ignored, so the result is always the
	 * five columns below over every row. The caller owns the returned cursor and must close it.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		if (!FunctionMenu.isSupportMMSNameCard(getContext())){
			LogHelper.d(TAG, "isSupportMMSNameCard false");
			return null;
		}
		if (!SharedPreferenceManager.getLoginStatus(getContext())){
			LogHelper.d(TAG, "getLoginStatus false");
			return null;
		}
		
		switch(mUriMatcher.match(uri)){
		case GET_USER_INFO:
			LogHelper.d(TAG, "PRControlContentProvider match GET_USER_INFO");
			cursor = mDB.query(DBUserInfoTableHelper.TABLE_NAME,
							   new String[] {
											DBUserInfoTableHelper.AUTO_LOGIN,
											DBUserInfoTableHelper.USER_ID,
											DBUserInfoTableHelper.USER_PSWD,
											DBUserInfoTableHelper.USER_SIP_ID,
											DBUserInfoTableHelper.COMPANY}
							   , null, null, null, null, null, null);
			break;
		}
				
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
