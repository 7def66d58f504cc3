/*
 * Stores connection profiles (host, port, user name, password, mount point, display name and a
 * generated user id) in one SQLite table, with insert, delete, update and queries keyed by the
 * user-id column. The constructor opens a writable database through the helper, but the table is
 * created only when Open runs its CREATE TABLE IF NOT EXISTS statement, so Open must run before
 * any other call. Callers pass values in a HashMap keyed by the same single-letter column
 * constants, and each value is cast to String.
 */
package com.lannerix.diff;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lannerix.utils.AppUtils;

import java.util.HashMap;
import java.util.UUID;

public class DiffDb {

	private static final String DB_NAME = "BdBlDiff";
	private static final int DB_VERSION = 1;
	//默认表名
	public static final String TABLE_NAME = "a";
	public static final String TABLE_URL = "b";//URL
	public static final String TABLE_PORT = "c";//PORT
	public static final String TABLE_USR = "d";//用户名
	public static final String TABLE_KEY = "e";//用户密码
	public static final String TABLE_ACCESS = "f";//挂载点
	public static final String TABLE_ID = "g";
	public static final String TABLE_USR_ID = "h";
	public static final String TABLE_DIFF_NAME = "i";
	
	/**
	 * Column g is the autoincrement key and every other column is TEXT; column h has no uniqueness
	 * rule, so several rows can share one user id and DelDiff or UpdateDiff then act on all of
	 * them.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + 
					 TABLE_NAME + " (" + 
					 TABLE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + 
					 TABLE_URL + " TEXT," + 
					 TABLE_PORT + " TEXT," +
					 TABLE_USR + " TEXT," + 
					 TABLE_KEY + " TEXT," + 
					 TABLE_ACCESS + " TEXT," + 
					 TABLE_DIFF_NAME + " TEXT," + 
					 TABLE_USR_ID + " TEXT" + 
					 ")";
	
	Context mContext;
	private DbHelper mDbHelper = null;
	public SQLiteDatabase mSQLiteDatabase = null;
	
	public DiffDb(Context c){
		mContext = c;
		mDbHelper = new DbHelper(c);
		mSQLiteDatabase = mDbHelper.getWritableDatabase();
	}
	
	/**
	 * onCreate is empty and onUpgrade only calls it, so the helper never builds the schema; that
	 * happens in Open.
	 */
	public class DbHelper extends SQLiteOpenHelper {
        
        public DbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }
 
        @Override
        public void onCreate(SQLiteDatabase db) {
        }
 
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }
    } 
	
	public void Open() throws SQLException{
		// Any exception is swallowed, and IF NOT EXISTS makes repeated calls harmless.
		try { mSQLiteDatabase.execSQL(CREATE_TABLE); } catch(Exception e){};
	}
	
	public void Close(){
		mSQLiteDatabase.close();
	}
	
	/**
	 * A key absent from the map is stored as NULL; a value that is not a String throws
	 * ClassCastException; the new row id returned by insert is discarded.
	 */
	public void AddDiff(HashMap<String, Object> mHashMap){
		ContentValues cv = new ContentValues();
		cv.put(TABLE_URL, (String)mHashMap.get(TABLE_URL));
		cv.put(TABLE_PORT, (String)mHashMap.get(TABLE_PORT));
		cv.put(TABLE_USR, (String)mHashMap.get(TABLE_USR));
		cv.put(TABLE_KEY, (String)mHashMap.get(TABLE_KEY));
		cv.put(TABLE_ACCESS, (String)mHashMap.get(TABLE_ACCESS));
		cv.put(TABLE_DIFF_NAME, (String)mHashMap.get(TABLE_DIFF_NAME));
		cv.put(TABLE_USR_ID, (String)mHashMap.get(TABLE_USR_ID));
		mSQLiteDatabase.insert(TABLE_NAME, null, cv);
	}
	
	public void DelDiff(String UsrID){
		mSQLiteDatabase.delete(TABLE_NAME, TABLE_USR_ID + "=?", new String[]{String.valueOf(UsrID)});
	}
	
	/**
	 * The user-id column is not written, so the match key stays as it was, and every row with that
	 * id is overwritten.
	 */
	public void UpdateDiff(HashMap<String, Object> mHashMap, String UsrID){
		ContentValues cv = new ContentValues();
		cv.put(TABLE_URL, (String)mHashMap.get(TABLE_URL));
		cv.put(TABLE_PORT, (String)mHashMap.get(TABLE_PORT));
		cv.put(TABLE_USR, (String)mHashMap.get(TABLE_USR));
		cv.put(TABLE_KEY, (String)mHashMap.get(TABLE_KEY));
		cv.put(TABLE_ACCESS, (String)mHashMap.get(TABLE_ACCESS));
		cv.put(TABLE_DIFF_NAME, (String)mHashMap.get(TABLE_DIFF_NAME));
		mSQLiteDatabase.update(TABLE_NAME, cv, TABLE_USR_ID + "=?", new String[]{String.valueOf(UsrID)});
	}
	
	/**
	 * The distinct flag and null column list return every column of each distinct matching row;
	 * the caller owns and must close the cursor.
	 */
	public Cursor QueryIdData(String UsrId){
		//查询一条数据
		 return mSQLiteDatabase.query(true, TABLE_NAME, null, TABLE_USR_ID + "=?", new String[]{String.valueOf(UsrId)}, null, null, null, null);
	}
	
	public Cursor FetchAllData(){
		//查询全部数据
		 return mSQLiteDatabase.query(TABLE_NAME, null, null, null, null, null, null);
	}
	//用户唯一ID
	public String GenUsrId(){
		// Joins the millisecond time, a random UUID and a scaled random double into one string,
		// then hashes its default-charset bytes with AppUtils.toMD5.
		long curMs = System.currentTimeMillis();
		String VectorIdStr = curMs + "";
		String deviceID = UUID.randomUUID().toString();
		VectorIdStr += deviceID;
		VectorIdStr += Math.random()*12306;
		return new AppUtils(mContext).toMD5(VectorIdStr.getBytes());
	}

}
