/*
 * Exposes one SQLite table of search records, opened through a UserBaseDatabaseHelper, as a
 * content provider. It answers two URI shapes: the record set at search_record and a single record
 * at search_record/<id>. Query, update and delete first map the URI with the static matcher. The
 * single-record form ANDs an id condition onto the caller's selection. Inserts are taken only on
 * the set URI. onCreate must build the helper before any data call, since those calls use the
 * field without checking it.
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

import cn.bratatro.drabevia.db.UserBaseDatabaseHelper;

public class UserBaseDatabaseProvider extends ContentProvider {
	private static final String AUTHORITY = "cn.bratatro.drabevia.provider."
			+ "UserBaseDatabaseProvider";
	/**
	 * Built with NO_MATCH, so any URI not added in the static block matches -1 and falls through
	 * every switch below.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);

	/**
	 * 搜索记录
	 */
	private static final String TABLE_NAME_SEARCH_RECORD = "user_search_record";
	// 搜索记录路径表示
	private static final String SEARCH_RECORD = "search_record";
	// 搜索记录索引表示
	private static final int RECORD = 0;
	// 搜索记录记录集索引表示
	private static final int RECORDS = 1;
	// 搜索记录排序方式
	private static final String ORDER_NEAREST_SEARCH_AT_DESC = "nearest_search_at DESC";

	// 数据库
	private UserBaseDatabaseHelper sqlHelper;

	static {
		// 搜索记录
		URI_MATCHER.addURI(AUTHORITY, SEARCH_RECORD + "/#", RECORD);
		// The "#" pattern matches only a numeric last segment, so search_record/7 gives RECORD
		// while search_record/abc matches neither entry.
		URI_MATCHER.addURI(AUTHORITY, SEARCH_RECORD, RECORDS);
	}

	@Override
	public boolean onCreate() {
		// Returns true only when this call builds the helper; with the helper already set, it
		// returns false.
		boolean createFlag = false;
		if (sqlHelper == null) {
			sqlHelper = new UserBaseDatabaseHelper(getContext());
			createFlag = true;
		}
		return createFlag;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int flag = URI_MATCHER.match(uri);
		Cursor queryResult = null;
		SQLiteDatabase db = sqlHelper.getReadableDatabase();
		// With no sort order given, the newest searches come first.
		if (sortOrder == null)
			sortOrder = ORDER_NEAREST_SEARCH_AT_DESC;
		switch (flag) {
		case RECORD:
			// For search_record/7 with the selection "keyword = ?", this builds "id = 7 and
			// keyword = ?", and selectionArgs still fill the caller's placeholders.
			String whereClause = "id = "
					+ ContentUris.parseId(uri);
			if (!TextUtils.isEmpty(selection))
				whereClause = whereClause + " and " + selection;
			queryResult = db.query(TABLE_NAME_SEARCH_RECORD, projection,
					whereClause, selectionArgs, null, null, sortOrder);
			break;
		case RECORDS:
			queryResult = db.query(TABLE_NAME_SEARCH_RECORD, projection,
					selection, selectionArgs, null, null, sortOrder);
			break;
		}
		// Null when the URI matches neither pattern.
		return queryResult;
	}

	@Override
	public String getType(Uri uri) {
		int flag = URI_MATCHER.match(uri);
		String typeStr = null;
		switch (flag) {
		case RECORD:
			typeStr = "vnd.android.cursor.item/record";
			break;
		case RECORDS:
			typeStr = "vnd.android.cursor.dir/records";
			break;
		}
		return typeStr;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int flag = URI_MATCHER.match(uri);
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		Uri insertResult = null;
		switch (flag) {
		// Only the set URI accepts inserts; an insert at search_record/7 falls through and returns
		// null.
		case RECORDS:
			long id = db.insert(TABLE_NAME_SEARCH_RECORD, null, values);
			// Appends the row id that insert returns, so id 12 gives search_record/12, and a -1
			// from a failed insert is appended unchanged.
			insertResult = ContentUris.withAppendedId(uri, id);
			break;
		}
		return insertResult;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int flag = URI_MATCHER.match(uri);
		SQLiteDatabase db = sqlHelper.getWritableDatabase();
		// Stays -1 for an unmatched URI, which keeps it apart from a match that removed 0 rows.
		int deleteRows = -1;
		switch (flag) {
		case RECORD:
			String whereClause = "id = "
					+ ContentUris.parseId(uri);
			if (!TextUtils.isEmpty(selection))
				whereClause = whereClause + " and " + selection;
			deleteRows = db.delete(TABLE_NAME_SEARCH_RECORD, whereClause,
					selectionArgs);
			break;
		// With a null selection, SQLite deletes every row in the table.
		case RECORDS:
			deleteRows = db.delete(TABLE_NAME_SEARCH_RECORD, selection,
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
		// As in delete, -1 marks an unmatched URI rather than a row count.
		int updateRows = -1;
		switch (flag) {
		case RECORD:
			String whereClause = "id = "
					+ ContentUris.parseId(uri);
			if (!TextUtils.isEmpty(selection))
				whereClause = whereClause + " and " + selection;
			updateRows = db.update(TABLE_NAME_SEARCH_RECORD, values,
					whereClause, selectionArgs);
			break;
		case RECORDS:
			updateRows = db.update(TABLE_NAME_SEARCH_RECORD, values, selection,
					selectionArgs);
			break;
		}
		return updateRows;
	}

}
