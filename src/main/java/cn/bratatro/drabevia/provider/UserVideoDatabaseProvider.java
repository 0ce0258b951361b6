/*
 * Exposes two SQLite tables, history_view and offline_view, as a content provider. Both are opened
 * through one UserVideoDatabaseHelper on a file named after this class. Each table has a set URI
 * and a single-row /<id> URI. Every data method maps the URI to one of four codes and runs steps
 * that are the same for both tables except the table name. Single-row forms AND an id condition
 * onto the caller's selection, and inserts are taken only on the two set URIs. onCreate must run
 * first, since the data methods use the helper without a null check.
 */
package cn.bratatro.drabevia.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import cn.bratatro.drabevia.db.UserVideoDatabaseHelper;

public class UserVideoDatabaseProvider extends ContentProvider {
	private static final String AUTORITY = "cn.bratatro.drabevia.provider."
			+ "UserVideoDatabaseProvider";
	/**
	 * Derived from the class name, so the helper opens "UserVideoDatabaseProvider.db"; renaming
	 * the class changes which file is opened.
	 */
	private static String DBName = UserVideoDatabaseProvider.class
			.getSimpleName() + ".db";
	/**
	 * NO_MATCH gives -1 for any URI outside the four patterns below.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);

	/**
	 * 保存历史观看记录
	 */
	private static final String TABLE_NAME_HISTORY_VIEW = "history_view";
	// 历史观看记录路径表示
	private static final String PATH_HISTORY_VIEW = "history";
	// 历史记录索引表示
	private static final int HISTORY = 0;
	// 历史记录记录集索引表示
	private static final int HISTORYS = 1;
	// 历史记录排序方式
	private static final String ORDER_CREATE_RECORD_TIME_DESC = "create_record_time DESC";

	/**
	 * 保存离线观看记录
	 */
	private static final String TABLE_NAME_OFFLINE_VIEW = "offline_view";
	// 离线观看记录路径表示
	private static final String PATH_OFFLINE_VIEW = "offline";
	// 离线记录索引表示
	private static final int OFFLINE = 2;
	// 离线记录记录集索引表示
	private static final int OFFLINES = 3;

	// 数据库
	private UserVideoDatabaseHelper sqlHelper = null;

	// 关联路径
	static {
		// 历史观看记录
		URI_MATCHER.addURI(AUTORITY, PATH_HISTORY_VIEW + "/#", HISTORY);
		// Codes 0 to 3 pair each table's item and set URIs, so history/5 gives HISTORY and offline
		// gives OFFLINES.
		URI_MATCHER.addURI(AUTORITY, PATH_HISTORY_VIEW, HISTORYS);
		// 离线观看记录
		URI_MATCHER.addURI(AUTORITY, PATH_OFFLINE_VIEW + "/#", OFFLINE);
		URI_MATCHER.addURI(AUTORITY, PATH_OFFLINE_VIEW, OFFLINES);

	}

	@Override
	public boolean onCreate() {
		boolean createFlag = false;
		// A new helper is built on every call, and new never yields null, so the check below
		// always passes and onCreate returns true whenever it returns.
		sqlHelper = new UserVideoDatabaseHelper(getContext(), DBName);
		if (sqlHelper != null)
			createFlag = true;
		return createFlag;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int flag = URI_MATCHER.match(uri);
		Cursor queryResult = null;
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		// The default order by create_record_time applies to both tables, so offline_view queries
		// rely on that column unless the caller passes an order.
		if (sortOrder == null)
			sortOrder = ORDER_CREATE_RECORD_TIME_DESC;
		// Only the single-row branches set this; set URIs pass the caller's selection straight
		// through.
		String whereClause = null;
		switch (flag) {
		case HISTORY:
			// For history/5 with the selection "title = ?", this gives "id = 5 and title = ?".
			whereClause = "id = "
					+ ContentUris.parseId(uri);
			if (!TextUtils.isEmpty(selection))
				whereClause = whereClause + " and " + selection;
			queryResult = db.query(TABLE_NAME_HISTORY_VIEW, projection,
					whereClause, selectionArgs, null, null, sortOrder);
			break;
		case HISTORYS:
			queryResult = db.query(TABLE_NAME_HISTORY_VIEW, projection,
					selection, selectionArgs, null, null, sortOrder);
			break;
		case OFFLINE:
			whereClause = "id = "
					+ ContentUris.parseId(uri);
			if (!TextUtils.isEmpty(selection))
				whereClause = whereClause + " and " + selection;
			queryResult = db.query(TABLE_NAME_OFFLINE_VIEW, projection,
					whereClause, selectionArgs, null, null, sortOrder);
			break;
		case OFFLINES:
			queryResult = db.query(TABLE_NAME_OFFLINE_VIEW, projection,
					selection, selectionArgs, null, null, sortOrder);
			break;
		}
		// Null when the URI matches none of the four codes.
		return queryResult;
	}

	@Override
	public String getType(Uri uri) {
		int flag = URI_MATCHER.match(uri);
		String typeStr = null;
		// Each table gets an item type and a dir type, and an unmatched URI gets null.
		switch (flag) {
		case HISTORY:
			typeStr = "vnd.android.cursor.item/history";
			break;
		case HISTORYS:
			typeStr = "vnd.android.cursor.dir/historys";
			break;
		case OFFLINE:
			typeStr = "vnd.android.cursor.item/offline";
			break;
		case OFFLINES:
			typeStr = "vnd.android.cursor.dir/offlines";
			break;
		}
		return typeStr;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int flag = URI_MATCHER.match(uri);
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		Uri insertResult = null;
		// Item URIs such as offline/3 match no case here, so they return null.
		long id;
		switch (flag) {
		case HISTORYS:
			id = db.insert(TABLE_NAME_HISTORY_VIEW, null, values);
			// Appends the returned row id, so id 12 gives history/12, and a -1 from a failed
			// insert is appended unchanged.
			insertResult = ContentUris.withAppendedId(uri, id);
			break;
		case OFFLINES:
			id = db.insert(TABLE_NAME_OFFLINE_VIEW, null, values);
			insertResult = ContentUris.withAppendedId(uri, id);
			break;
		}
		return insertResult;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int flag = URI_MATCHER.match(uri);
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		// -1 signals an unmatched URI, distinct from a match that deleted 0 rows.
		int deleteRows = -1;
		String whereClause = null;
		switch (flag) {
		case HISTORY:
			whereClause = "id = "
					+ ContentUris.parseId(uri);
			if (!TextUtils.isEmpty(selection))
				whereClause = whereClause + " and " + selection;
			deleteRows = db.delete(TABLE_NAME_HISTORY_VIEW, whereClause,
					selectionArgs);
			break;
		// A null selection on a set URI removes every row of that table.
		case HISTORYS:
			deleteRows = db.delete(TABLE_NAME_HISTORY_VIEW, selection,
					selectionArgs);
			break;
		case OFFLINE:
			whereClause = "id = "
					+ ContentUris.parseId(uri);
			if (!TextUtils.isEmpty(selection))
				whereClause = whereClause + " and " + selection;
			deleteRows = db.delete(TABLE_NAME_OFFLINE_VIEW, whereClause,
					selectionArgs);
			break;
		case OFFLINES:
			deleteRows = db.delete(TABLE_NAME_OFFLINE_VIEW, selection,
					selectionArgs);
			break;
		}
		return deleteRows;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int flag = URI_MATCHER.match(uri);
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		// As in delete, -1 means no pattern matched.
		int updateRows = -1;
		String whereClause = null;
		switch (flag) {
		case HISTORY:
			whereClause = "id = "
					+ ContentUris.parseId(uri);
			if (!TextUtils.isEmpty(selection))
				whereClause = whereClause + " and " + selection;
			updateRows = db.update(TABLE_NAME_HISTORY_VIEW, values,
					whereClause, selectionArgs);
			break;
		case HISTORYS:
			updateRows = db.update(TABLE_NAME_HISTORY_VIEW, values, selection,
					selectionArgs);
			break;
		case OFFLINE:
			whereClause = "id = "
					+ ContentUris.parseId(uri);
			if (!TextUtils.isEmpty(selection))
				whereClause = whereClause + " and " + selection;
			updateRows = db.update(TABLE_NAME_OFFLINE_VIEW, values,
					whereClause, selectionArgs);
			break;
		// A null selection applies values to every row of offline_view.
		case OFFLINES:
			updateRows = db.update(TABLE_NAME_OFFLINE_VIEW, values, selection,
					selectionArgs);
			break;
		}
		return updateRows;
	}

}
