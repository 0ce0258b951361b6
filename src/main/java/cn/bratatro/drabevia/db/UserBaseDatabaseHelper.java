package cn.bratatro.drabevia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * @ClassName: UserBaseDatabaseHelper
 * @Description: 用户基础数据表
 * 
 */
public class UserBaseDatabaseHelper extends SQLiteOpenHelper{
	/**
	 * The file name follows the class's fully qualified name, giving
	 * cn.bratatro.drabevia.db.UserBaseDatabaseHelper.db. Renaming or moving the class therefore
	 * points the helper at a new, empty database.
	 */
	private static String DBName = UserBaseDatabaseHelper.class.getName() + ".db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which leaves the tables as they are. Any
	 * schema change needs code there as well.
	 */
	private static int DBVersion = 1;
	
	/** 表名称：用户搜索记录表 */
	private static final String TABLE_NAME_SEARCH_RECORD = "user_search_record";
	
	/** 列 - 记录id */
	public static final String DB_COL_ID_NAME = BaseColumns._ID;
	/** 列 - 搜索内容 */
	public static final String DB_COL_SEARCH_CONTENT_NAME = "search_content";
	/** 列 - 搜索记录创建时间 */
	public static final String DB_COL_RECORD_CREATED_AT_NAME = "created_at";
	/** 列 - 最近搜索时间 */
	public static final String DB_COL_NEAREST_SEARCH_AT_NAME = "nearest_search_at";
	
	/**
	 * 构造器
	 * @param context
	 */
	public UserBaseDatabaseHelper(Context context) {
		// 父类的构造函数
		super(context, DBName, null, DBVersion);
	}

	/**
	 * 构造器
	 * @param context
	 * @param factory
	 * @param version
	 */
	public UserBaseDatabaseHelper(Context context, CursorFactory factory, int version) {
		// 父类的构造函数
		super(context, DBName, factory, version);
	}

	/** 第一次需要创建表 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 执行创建表的sql语句
		createSearchRecordTable(db);
	}

	/**
	 * 更新的时候调用的方法
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * 通用的删除表的方法
	 * @param db
	 * @param tableName
	 */
	public void dropTable(SQLiteDatabase db,String tableName){
		// 使用sql语句进行删除
		String   dropTable = "DROP TABLE " + tableName;
		// 执行sql语句
		db.execSQL(dropTable);
	}
	
	
	
	/**
	 * 创建搜索记录表
	 * @param db
	 */
	private void createSearchRecordTable(SQLiteDatabase db){
		StringBuffer   sqlBuf = new StringBuffer();
		sqlBuf.append("CREATE TABLE IF NOT EXISTS ");
		sqlBuf.append(TABLE_NAME_SEARCH_RECORD);
		sqlBuf.append(" (");
		sqlBuf.append(DB_COL_ID_NAME);
		// AUTOINCREMENT keeps SQLite from reusing the ids of deleted search records.
		sqlBuf.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sqlBuf.append(DB_COL_SEARCH_CONTENT_NAME);
		sqlBuf.append(" TEXT, ");
		sqlBuf.append(DB_COL_RECORD_CREATED_AT_NAME);
		sqlBuf.append(" TEXT, ");
		sqlBuf.append(DB_COL_NEAREST_SEARCH_AT_NAME);
		sqlBuf.append(" TEXT) ");
		// 执行sql语句
		db.execSQL(sqlBuf.toString());
	}
}
