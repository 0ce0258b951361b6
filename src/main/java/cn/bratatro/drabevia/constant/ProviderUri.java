/*
 * Holds three content URI strings, each an authority plus a path ending in a slash. History and
 * offline share one provider, and search records use another.
 */
package cn.bratatro.drabevia.constant;

public class ProviderUri {
	public static final String VIDEO_HISTORY_VIEW_URI = "content://cn.bratatro.drabevia.provider.UserVideoDatabaseProvider/history/";
	public static final String VIDEO_OFFLINE_VIEW_URI = "content://cn.bratatro.drabevia.provider.UserVideoDatabaseProvider/offline/";
	public static final String SEARCH_RECORD_URI = "content://cn.bratatro.drabevia.provider.UserBaseDatabaseProvider/search_record/";
}
