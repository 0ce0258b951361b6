/*
 * Creates and maintains an SQLite database, whose file name the caller supplies, holding two
 * tables of video records: viewing history and offline downloads. Both tables share an
 * autoincrement _id key, a separate text id column for the video, a title, two poster URIs, a
 * record time and a duration. History adds tag and partner name, while offline adds download path,
 * size, downloaded length, state and notification id. onCreate builds both tables, and onUpgrade
 * drops and rebuilds them, so a version change discards every stored row.
 */
package cn.bratatro.drabevia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * @ClassName: UserVideoDatabaseHelper
 * @Description: 用户视频相关数据库
 * 
 */
public class UserVideoDatabaseHelper extends SQLiteOpenHelper{
	/**
	 * The two-argument constructor passes this value to the framework; opening a file that holds a
	 * lower version runs onUpgrade, which empties both tables.
	 */
	private static int DBVersion = 4;
	
	/** 表名称：历史浏览表 */
	private static final String TABLE_NAME_HISTORY_VIEW = "history_view";
	
	/** 表名称：离线观看表 */
	private static final String TABLE_NAME_OFFLINE_VIEW = "offline_view";
	
	/** 列 - 记录id */
	public static final String DB_COL_ID_NAME = BaseColumns._ID;
	
	/** 列 - 视频id */
	public static final String DB_COL_VIDEO_ID_NAME = "id";
	
	/** 列 - 视频标题 */
	public static final String DB_COL_TITLE_NAME = "title";
	
	/** 列 - 视频缩略图地址 */
	public static final String DB_COL_THUMBNAIL_POSTER_URI_NAME = "thumbnail_poster_uri";
	
	/** 列 - 视频中等图地址 */
	public static final String DB_COL_MIDDLE_POSTER_URI_NAME = "middle_poster_uri";
	
	/** 列 - 视频标签 */
	public static final String DB_COL_TAG_NAME = "tag";
	
	/** 列 - 所属合作方/机构名称 */
	public static final String DB_COL_PARTNER_NAME_NAME = "partner_name";
	
	/** 列 - 记录生成时间 */
	public static final String DB_COL_CREATE_RECORD_TIME_NAME = "create_record_time";
	
	/** 列 - 视频存储路径 */
	public static final String DB_COL_VIDEO_DOWNLOAD_PATH = "video_download_path";
	
	/** 列 - 视频大小 */
	public static final String DB_COL_VIDEO_SIZE = "video_size";
	
	/** 列 - 视频已下载大小 */
	public static final String DB_COL_VIDEO_DOWNLOAD_LENGTH = "video_download_length";
	
	/** 列 - 视频下载状态 */
	public static final String DB_COL_VIDEO_DOWNLOAD_STATE = "video_download_state";
	
	/** 列 - 视频下载通知id */
	public static final String DB_COL_VIDEO_DOWNLOAD_NOTIFICATION_ID = "video_download_notification_id";
	
	/** 列 - 视频时长 */
	public static final String DB_COL_DURATION_NAME = "duration";
	
	/**
	 * 构造器
	 * @param context
	 */
	public UserVideoDatabaseHelper(Context context, String dbName) {
		// 父类的构造函数
		super(context, dbName, null, DBVersion);
	}
	
	/**
	 * The version given here replaces DBVersion, so the caller decides whether opening the file
	 * creates the schema, upgrades it or leaves it as it is.
	 */
	public UserVideoDatabaseHelper(Context context, String dbName,
			CursorFactory factory, int version){
		super(context, dbName, factory, version);
	}

	/** 第一次需要创建表 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 执行创建表的sql语句
		createHistoryViewTable(db);
		// Both tables are created on first open, so the history and offline tables always exist
		// together in a new file.
		createOfflineViewTable(db);
	}

	/**
	 * 更新的时候调用的方法
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// SQLiteOpenHelper calls onUpgrade only when the stored version is below the requested
		// one, so this branch normally runs, and dropping both tables loses all history and
		// offline rows.
		if(oldVersion < newVersion){
			dropTable(db,TABLE_NAME_HISTORY_VIEW);
			dropTable(db,TABLE_NAME_OFFLINE_VIEW);
		}
		// The tables are recreated after the drops; because both create statements use IF NOT
		// EXISTS, tables that already exist are left untouched if the branch above was skipped.
		createHistoryViewTable(db);
		createOfflineViewTable(db);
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
	 * 创建历史浏览表
	 * @param db
	 */
	private void createHistoryViewTable(SQLiteDatabase db){
		// Builds, for example, CREATE TABLE IF NOT EXISTS history_view (_id INTEGER PRIMARY KEY
		// AUTOINCREMENT, id TEXT, title TEXT, ...). The video id is kept in the text column id,
		// separate from the row key _id.
		StringBuffer   sqlBuf = new StringBuffer();
		sqlBuf.append("CREATE TABLE IF NOT EXISTS ");
		sqlBuf.append(TABLE_NAME_HISTORY_VIEW);
		sqlBuf.append(" (");
		sqlBuf.append(DB_COL_ID_NAME);
		sqlBuf.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sqlBuf.append(DB_COL_VIDEO_ID_NAME);
		sqlBuf.append(" TEXT, ");
		sqlBuf.append(DB_COL_TITLE_NAME);
		sqlBuf.append(" TEXT, ");
		sqlBuf.append(DB_COL_THUMBNAIL_POSTER_URI_NAME);
		sqlBuf.append(" TEXT, ");
		sqlBuf.append(DB_COL_MIDDLE_POSTER_URI_NAME);
		sqlBuf.append(" TEXT, ");
		sqlBuf.append(DB_COL_TAG_NAME);
		sqlBuf.append(" TEXT, ");
		sqlBuf.append(DB_COL_PARTNER_NAME_NAME);
		sqlBuf.append(" TEXT, ");
		sqlBuf.append(DB_COL_CREATE_RECORD_TIME_NAME);
		sqlBuf.append(" TEXT, ");
		sqlBuf.append(DB_COL_DURATION_NAME);
		sqlBuf.append(" INTEGER) ");
		// 执行sql语句
		db.execSQL(sqlBuf.toString());
	}
	
	/**
	 * 创建离线观看表
	 * @param db
	 */
	private void createOfflineViewTable(SQLiteDatabase db){
		// Uses the same leading columns as history_view, but without tag and partner_name. Size,
		// downloaded length, state and notification id are added as INTEGER columns before the
		// duration.
		StringBuffer   sqlBuf = new StringBuffer();
		sqlBuf.append("CREATE TABLE IF NOT EXISTS ");
		sqlBuf.append(TABLE_NAME_OFFLINE_VIEW);
		sqlBuf.append(" (");
		sqlBuf.append(DB_COL_ID_NAME);
		sqlBuf.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		sqlBuf.append(DB_COL_VIDEO_ID_NAME);
		sqlBuf.append(" TEXT, ");
		sqlBuf.append(DB_COL_TITLE_NAME);
		sqlBuf.append(" TEXT, ");
		sqlBuf.append(DB_COL_THUMBNAIL_POSTER_URI_NAME);
		sqlBuf.append(" TEXT, ");
		sqlBuf.append(DB_COL_MIDDLE_POSTER_URI_NAME);
		sqlBuf.append(" TEXT, ");
		sqlBuf.append(DB_COL_CREATE_RECORD_TIME_NAME);
		sqlBuf.append(" TEXT, ");
		sqlBuf.append(DB_COL_VIDEO_DOWNLOAD_PATH);
		sqlBuf.append(" TEXT, ");
		sqlBuf.append(DB_COL_VIDEO_SIZE);
		sqlBuf.append(" INTEGER, ");
		sqlBuf.append(DB_COL_VIDEO_DOWNLOAD_LENGTH);
		sqlBuf.append(" INTEGER, ");
		sqlBuf.append(DB_COL_VIDEO_DOWNLOAD_STATE);
		sqlBuf.append(" INTEGER, ");
		sqlBuf.append(DB_COL_VIDEO_DOWNLOAD_NOTIFICATION_ID);
		sqlBuf.append(" INTEGER, ");
		sqlBuf.append(DB_COL_DURATION_NAME);
		sqlBuf.append(" INTEGER) ");
		// 执行sql语句
		db.execSQL(sqlBuf.toString());
	}
	
}
