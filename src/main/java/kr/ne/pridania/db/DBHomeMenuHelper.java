/*
 * Stores the home menu list in a local SQLite table and reads it back as HomeMenuModel objects.
 * The helper creates the table with all columns at version 2 and upgrades version-1 databases by
 * adding the site name and URL columns. Each model's menuId is stored in menu_name, which delete
 * and update use as the key. Every operation catches its exceptions and logs them instead of
 * passing them to the caller.
 */
package kr.ne.pridania.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import kr.ne.pridania.MainMenuUI.Home.HomeMenuModel;
import kr.ne.pridania.aar.LogHelper;

public class DBHomeMenuHelper extends SQLiteOpenHelper {


    public static final String DATABASE_NAME = "HOME_MENU.DB";
    public static final String TABLE_NAME = "home_menu_table";
    public static final String MENU_NAME = "menu_name";
    public static final String COLUMN_SITE_NAME = "siteName";
    public static final String COLUMN_SITE_URL = "siteUrl";

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing databases, so any new
     * column needs a matching ALTER statement below.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String IDX = "idx";


    private static final String DATABASE_SITENAME_ALTER_VERSION_1_2 = "ALTER TABLE "+TABLE_NAME+" ADD COLUMN " + COLUMN_SITE_NAME + " TEXT;";
    private static final String DATABASE_SITEURL_ALTER_VERSION_1_2 = "ALTER TABLE "+TABLE_NAME+" ADD COLUMN " + COLUMN_SITE_URL + " TEXT;";


    private static final String TAG = DBHomeMenuHelper.class.getSimpleName();

    public DBHomeMenuHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new database gets the site columns here directly, which is why onUpgrade only touches
        // databases older than version 2.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                IDX + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                MENU_NAME + " TEXT," +
                COLUMN_SITE_NAME + " TEXT," +
                COLUMN_SITE_URL + " TEXT" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
           // The guard keeps the ALTER statements to version-1 databases; running them where the
           // columns already exist would fail with a duplicate-column error.
           if( oldVersion < 2 ){
               db.execSQL( DATABASE_SITENAME_ALTER_VERSION_1_2 );
               db.execSQL( DATABASE_SITEURL_ALTER_VERSION_1_2 );
           }

    }

    public List<HomeMenuModel> getHomeMenuList(){

        List<HomeMenuModel> results = new ArrayList<>();

        try{
            SQLiteDatabase db = getReadableDatabase();

            Cursor cursor = null;

            // Rows come back in ascending idx order; AUTOINCREMENT gives each insert a larger idx,
            // so the list follows insertion order.
            cursor = db.rawQuery("select idx, menu_name, siteName, siteUrl from home_menu_table order by idx ASC", null);

            // An empty table makes moveToFirst return false, and the method returns an empty list.
            if( cursor != null && cursor.moveToFirst() ){
                do{
                    int idx =  cursor.getInt(0);
                    String menuId = cursor.getString(1);

                    String siteName = cursor.getString(2);
                    String siteUrl = cursor.getString(3);

                    HomeMenuModel homeMenuModel = new HomeMenuModel();
                    homeMenuModel.menuId = menuId;

                    homeMenuModel.siteName = siteName;
                    homeMenuModel.siteUrl = siteUrl;
                    results.add(homeMenuModel);
                } while( cursor.moveToNext() );
            }

            if( cursor != null ) cursor.close();

            return results;
        }catch(Exception e){
            LogHelper.e(TAG,"error getAllMenuList "+e.getMessage());
        }

        // Reached only after an exception, returning whatever models were added before it, which
        // may be none.
        return results;
    }

    public void deleteAllHomeMenu(){
        try{
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("DELETE FROM "+TABLE_NAME);
        }catch(Exception e){
            LogHelper.e(TAG,"error deleteAllHomeMenu "+e.getMessage());
        }
    }

    /**
     * Removes every row whose menu_name equals the argument, so duplicate names are all deleted;
     * the value is bound as a parameter rather than concatenated.
     */
    public void deleteOneHomeMenu(String menuName){
        try{
            SQLiteDatabase db = getWritableDatabase();
            db.execSQL("DELETE FROM "+TABLE_NAME
                    +" WHERE "+MENU_NAME +"=?",
                    new Object[]{ menuName }
            );
        }catch(Exception e){
            LogHelper.e(TAG,"error deleteAllHomeMenu "+e.getMessage());
        }
    }

    /**
     * Each model becomes a new row, with no check for an existing menu_name. insertOrThrow throws
     * on a failed row, which ends the loop, and rows inserted before it stay because no
     * transaction wraps them.
     */
    public void insertHomeMenuList( List<HomeMenuModel> menuList){
        SQLiteDatabase db = getWritableDatabase();

        try {

            for(int i = 0 ; i < menuList.size() ; i ++ ){

                HomeMenuModel menu = menuList.get(i);

                ContentValues values = new ContentValues();
                values.put(MENU_NAME, menu.menuId );
                values.put(COLUMN_SITE_NAME, menu.siteName );
                values.put(COLUMN_SITE_URL, menu.siteUrl );

                db.insertOrThrow(TABLE_NAME, null, values);
            }

            db.close();
        }catch ( Exception e ) {
            LogHelper.e(TAG,"error insertHomeMenuList "+e.getMessage());
        }

    }

    /**
     * Changes only siteName and siteUrl on rows whose menu_name matches menuId; if no row matches,
     * nothing is inserted.
     */
    public void updateHomeMenu( HomeMenuModel menu ){
        SQLiteDatabase db = getWritableDatabase();

        try{
            ContentValues values = new ContentValues();
            values.put( COLUMN_SITE_NAME, menu.siteName );
            values.put( COLUMN_SITE_URL, menu.siteUrl);

            db.update( TABLE_NAME, values, MENU_NAME +"=?",new String[]{ menu.menuId });
        }catch(Exception e){
            LogHelper.e(TAG,"error updateHomeMenu "+e.getMessage());
        }

    }

}
