/*
 * Holds the string keys shared across the program, grouped by a name prefix per kind of record,
 * along with a few int codes. Every member is a public static final compile-time constant, so
 * javac copies each value into the classes that read it, and a changed value only reaches them
 * once they are recompiled. Many constants in different groups hold the same string, so data
 * stored under one can be found with another. The group prefix lives only in the Java name and not
 * in the key.
 */
package cn.bratatro.drabevia.constant;

/**
 * This is the class where you can find all definition of key to achieve the
 * reuse of variables
 */

public class APIKey {

	// API COMMON RETURN MESSAGE
	public static final String COMMON_STATUS = "status";
	/**
	 * COMMON_WEIGHT is "weight" while CATEGORY_WEIGHT is "weights_count", so the two are different
	 * keys despite the similar names.
	 */
	public static final String COMMON_WEIGHT = "weight";
	public static final String COMMON_TYPE = "type";
	public static final String COMMON_RESULT = "result";
	/**
	 * Six constants hold "comments_count": this one, VIDEO_COMMENTS_COUNT, VIDEO_COMMENT_COUNT,
	 * WISH_COMMENTS_COUNT, ARTICLE_COMMENTS_COUNT and COMMENT_COUNT. Equal string literals are
	 * interned, so all six are even == to each other, and editing one value splits it from the
	 * other five.
	 */
	public static final String COMMON_COMMENT_COUNT = "comments_count";
	/**
	 * "likes_count" is also held by VIDEO_COMMENT_COUNT_LIKES, VIDEO_COMMENT_LIKES_COUNT,
	 * VIDEO_LIKES_COUNT and ARTICLE_LIKES_COUNT. "dislikes_count" on the next line is shared with
	 * VIDEO_COMMENT_COUNT_DISLIKES, VIDEO_COMMENT_DISLIKES_COUNT and
	 * ARTICLE_COMMENT_DISLIKES_COUNT.
	 */
	public static final String COMMON_LIKES_COUNT = "likes_count";
	public static final String COMMON_DISLIKES_COUNT = "dislikes_count";
	public static final String COMMON_PAGE_SIZE = "page_size";
	public static final String COMMON_OFFSET = "offset";
	/**
	 * COMMON_SORT_DESC and COMMON_SORT_ASC, two lines down, hold the bare words "desc" and "asc"
	 * rather than snake_case field names like the rest of this group.
	 */
	public static final String COMMON_SORT_FIELDS = "sort_fields";
	public static final String COMMON_SORT_TYPES = "sort_types";
	public static final String COMMON_SORT_DESC = "desc";
	public static final String COMMON_SORT_ASC = "asc";
	public static final String COMMON_RECURSIVE = "recursive";
	public static final String COMMON_TIMESTAMP = "timestamp";
	public static final String COMMON_CACHE_KEY = "cache_key";
	public static final String COMMON_ASYNCHRONOUS = "asynchronous";
	public static final String COMMON_CHECK_VERSION_CODE = "check_version_code";
	public static final String COMMON_API_CLIENT_ID = "api_client_id";
	public static final String COMMON_REQUEST_PARAMS = "request_params";
	public static final String COMMON_FROM = "from";
	public static final String COMMON_TO = "to";
	/**
	 * Unlike the string keys around them, these two are int codes, 0 and 1, so code compares them
	 * as numbers instead of using them to look anything up.
	 */
	public static final int COMMON_COMMENT_UNAVAILABLE = 0;
	public static final int COMMON_COMMENT_AVAILABLE = 1;
	public static final String COMMON_MESSAGE = "message";
	public static final String COMMON_TO_BE_CONTINUED = "to_be_continued";

	// Video api key
	public static final String VIDEO_VIDEO = "video";
	/**
	 * VIDEO_VIDEO just above holds "video", as do VIDEO_COMMENT_VIDEO, VIDEO_FAVOURITES_VIDEO,
	 * WISH_VIDEO, COMMENT_VIDEO and FORECAST_VIDEO. "videos" here is a separate key.
	 */
	public static final String VIDEO_VIDEOS = "videos";
	public static final String VIDEO_SIZE = "size";
	public static final String VIDEO_DURATION = "duration";
	/**
	 * Like the other *_ID constants that end in a bare "id", this gives video, user, wish, article
	 * and other ids one common key. Only the surrounding data tells them apart.
	 */
	public static final String VIDEO_ID = "id";
	public static final String VIDEO_INTRO = "intro";
	public static final String VIDEO_TAG = "tag";
	public static final String VIDEO_TITLE = "title";
	public static final String VIDEO_SUB_TITLE = "sub_title";
	/**
	 * VIDEO_STATUS is the shared "status", while VIDEO_VIDEO_STATUS on the next line is the
	 * distinct key "video_status".
	 */
	public static final String VIDEO_STATUS = "status";
	public static final String VIDEO_VIDEO_STATUS = "video_status";
	public static final String VIDEO_BEST = "best";
	public static final String VIDEO_CREATED_AT = "created_at";
	/**
	 * "partner_id" is also the value of ARTICLE_PARTNER_ID and PARTNER_PARTNER_ID.
	 */
	public static final String VIDEO_PARTNER_ID = "partner_id";
	/**
	 * The three poster URI keys here are the same strings as FORECAST_MIDDL_POSTER_URI,
	 * FORECAST_THUMBNAIL_POSTER_URI and FORECAST_ORIGINAL_POSTER_URI.
	 */
	public static final String VIDEO_MIDDLE_POSTER_URI = "middle_poster_uri";
	public static final String VIDEO_THUMBNAIL_POSTER_URI = "thumbnail_poster_uri";
	public static final String VIDEO_ORIGINAL_POSTER_URI = "original_poster_uri";
	public static final String VIDEO_COMMENTS_COUNT = "comments_count";
	public static final String VIDEO_FAVOURITES_COUNT = "favourites_count";
	public static final String VIDEO_REPOST_COUNT = "reposts_count";
	public static final String VIDEO_VIEWS_COUNT = "views_count";
	public static final String VIDEO_SUBSCRIBER_ID = "subscriber_id";
	/**
	 * "count_field_name" equals COMMENT_COUNT_FIELD_NAME, and "comments_count" on the next line
	 * equals COMMENT_COUNT.
	 */
	public static final String VIDEO_COMMENT_COUNT_FIELD_NAME = "count_field_name";
	public static final String VIDEO_COMMENT_COUNT = "comments_count";
	public static final String VIDEO_COMMENT_COUNT_LIKES = "likes_count";
	public static final String VIDEO_COMMENT_COUNT_DISLIKES = "dislikes_count";
	/**
	 * Each kind has its own availability key built the same way: "video_comment_available" here,
	 * plus wish, topic and partner variants in later groups.
	 */
	public static final String VIDEO_VIDEO_COMMENT_AVAILABLE = "video_comment_available";
	/**
	 * "video_comments" here and "video_comment" in VIDEO_COMMENT are the same strings as COMMENTS
	 * and COMMENT in the comment group.
	 */
	public static final String VIDEO_COMMENTS = "video_comments";
	public static final String VIDEO_COMMENT_USER = "user";
	public static final String VIDEO_COMMENT_VIDEO = "video";
	public static final String VIDEO_COMMENT_ID = "id";
	public static final String VIDEO_COMMENT_TITLE = "title";
	public static final String VIDEO_COMMENT_TEXT = "text";
	public static final String VIDEO_COMMENT_STATUS = "status";
	public static final String VIDEO_COMMENT_CREATED_AT = "created_at";
	/**
	 * "uuid" is shared with WISH_COMMENT_UUID and COMMENT_UUID.
	 */
	public static final String VIDEO_COMMENT_UUID = "uuid";
	/**
	 * "count_opt" equals COMMENT_COUNT_OPT, and the int codes VIDEO_COMMENT_COUNT_ADD (0) and
	 * VIDEO_COMMENT_COUNT_DELETE (1) below hold the same numbers as COMMENT_COUNT_ADD and
	 * COMMENT_COUNT_DELETE. A check against either pair matches the same values.
	 */
	public static final String VIDEO_COMMENT_COUNT_OPT = "count_opt";
	/**
	 * "affected_rows_count" is also held by VIDEO_FAVOURITES_AFFECTED_ROWS_COUNT and
	 * COMMENT_AFFECTED_ROWS_COUNT.
	 */
	public static final String VIDEO_COMMENT_AFFECTED_ROWS_COUNT = "affected_rows_count";
	public static final String VIDEO_COMMENT_LIKES_COUNT = "likes_count";
	public static final String VIDEO_COMMENT_DISLIKES_COUNT = "dislikes_count";
	public static final int VIDEO_COMMENT_COUNT_ADD = 0;
	public static final int VIDEO_COMMENT_COUNT_DELETE = 1;
	public static final String VIDEO_COMMENT = "video_comment";
	public static final String VIDEO_FAVOURITES = "video_favourites";
	public static final String VIDEO_FAVOURITES_CREATED_AT = "created_at";
	public static final String VIDEO_FAVOURITES_ID = "id";
	public static final String VIDEO_FAVOURITES_AFFECTED_ROWS_COUNT = "affected_rows_count";
	/**
	 * The value begins with "user_favourite" rather than "video_favourites", and so does the next
	 * line's value, so a search by the group's string prefix misses both.
	 */
	public static final String VIDEO_FAVOURITES_SELECTED_DELETE = "user_favourite_selected_delete";
	public static final String VIDEO_FAVOURITES_USER_FAVOURITE_COUNT = "user_favourite_count";
	public static final String VIDEO_FAVOURITES_USER_FAVOURITE_DURATION = "user_favourite_duration";
	public static final String VIDEO_FAVOURITES_VIDEO = "video";

	/**
	 * These ten actor keys are identical strings to the ten FORECAST_ACTOR_* constants, from
	 * FORECAST_ACTOR_ORG through FORECAST_ACTOR_HEAD_PHOTO_URI.
	 */
	public static final String VIDEO_ACTOR_ORG = "actor_org";
	public static final String VIDEO_ACTOR_DEPT = "actor_dept";
	public static final String VIDEO_ACTOR_POSITION = "actor_position";
	public static final String VIDEO_ACTOR_INTRO = "actor_intro";
	public static final String VIDEO_ACTOR_DEGREE = "actor_degree";
	public static final String VIDEO_ACTOR_NAME = "actor_name";
	public static final String VIDEO_ACTOR_PROFESSIONAL_TITLE = "actor_professional_title";
	public static final String VIDEO_ACTOR_ACADEMIC_TITLE = "actor_academic_title";
	public static final String VIDEO_ACTOR_HEAD_PHOTO_THUMBNAIL_URI = "actor_head_photo_thumbnail_uri";
	public static final String VIDEO_ACTOR_HEAD_PHOTO_URI = "actor_head_photo_uri";

	/**
	 * There are four sized HLS keys, prefixed xh, h, m and l. VIDEO_AUTO_HLS_URI is the plain
	 * "hls_uri" with no size prefix.
	 */
	public static final String VIDEO_XH_HLS_URI = "xh_hls_uri";
	public static final String VIDEO_H_HLS_URI = "h_hls_uri";
	public static final String VIDEO_M_HLS_URI = "m_hls_uri";
	public static final String VIDEO_L_HLS_URI = "l_hls_uri";
	public static final String VIDEO_AUTO_HLS_URI = "hls_uri";
	public static final String VIDEO_ORIGINAL_URI = "original_uri";
	public static final String VIDEO_RESOLUTION = "resolution";
	public static final String VIDEO_LIKES_COUNT = "likes_count";
	public static final String VIDEO_VOTE_VIDEO_VOTE = "video_vote";

	/**
	 * VIDEO_AVAILABLE is an int code, 1321, distinct from STATUS_AVAILABLE (12) and
	 * PARTNER_AVAILABLE (2), so each kind must be checked against its own constant.
	 */
	public static final int VIDEO_AVAILABLE = 1321;

	// Wish comment api key

	public static final String WISH_COMMENTS_COUNT = "comments_count";
	/**
	 * WISH_COMMENT_COUNT is "wish_comment_count", a different key from WISH_COMMENTS_COUNT just
	 * above, which is the shared "comments_count".
	 */
	public static final String WISH_COMMENT_COUNT = "wish_comment_count";
	public static final String WISH_WISH_COMMENT_AVAILABLE = "wish_comment_available";
	public static final String WISH_COMMENTS = "wish_comments";
	public static final String WISH_COMMENT_UUID = "uuid";
	public static final String WISH_COMMENT = "wish_comment";
	public static final String WISH_COMMENT_ID = "id";
	public static final String WISH_COMMENT_CREATED_AT = "created_at";

	// Wish api key
	public static final String WISH_WISH_ID = "wish_id";
	public static final String WISH_WISHES = "wishes";
	public static final String WISH_ID = "id";
	public static final String WISH_USER = "user";
	public static final String WISH_TITLE = "title";
	public static final String WISH_TEXT = "text";
	public static final String WISH_VIDEO = "video";
	public static final String WISH_CREATED_AT = "created_at";
	public static final String WISH_REALIZED_AT = "realized_at";
	public static final String WISH_VOTES_COUNT = "votes_count";
	public static final String WISH_STATUS = "status";
	public static final String WISH_WISH_VOTES = "wish_votes";
	/**
	 * "user_id" is also the value of USER_USER_ID, ARTICLE_COMMENT_USER_ID, TOPIC_USER_ID,
	 * REPLIED_POST_USER_ID, SECTION_USER_ID, SECTION_FAVOURITE_USER_ID and FEEDBACK_USER_ID.
	 */
	public static final String WISH_VOTE_USER_ID = "user_id";
	/**
	 * WISH_VOTE_WISH_ID holds the same "wish_id" as WISH_WISH_ID.
	 */
	public static final String WISH_VOTE_WISH_ID = "wish_id";
	public static final String WISH_USER_COMMENT_PERMIT = "wish_user_comment_permit";
	public static final String WISH = "wish";

	// User api key
	public static final String USER_ID = "id";
	public static final String USER_USERNAME = "username";
	public static final String USER_NICKNAME = "nickname";
	/**
	 * USER_UPDATE_NEW_PASSWORD is also "password", so the new password travels under the same key
	 * as this one. Only the old one gets its own key, "old_password".
	 */
	public static final String USER_PASSWORD = "password";
	public static final String USER_STATUS = "status";
	public static final String USER_CREATED_AT = "created_at";
	public static final String USER_USERS = "users";
	/**
	 * "mobile" is shared with UITL_MOBILE.
	 */
	public static final String USER_MOBILE = "mobile";
	public static final String USER_NAME = "name";
	public static final String USER_HEAD_PHOTO_URI = "head_photo_uri";
	public static final String USER_HEAD_PHOTO_THUMBNAIL_URI = "head_photo_thumbnail_uri";
	/**
	 * These two values have no underscore before "id", unlike the snake_case "user_id" style used
	 * elsewhere, so they must be used exactly as written.
	 */
	public static final String USER_WEIXIN_ID = "weixinid";
	public static final String USER_WEIBO_ID = "weiboid";
	public static final String USER_QQ = "qq";
	public static final String USER_LATITUDE = "latitude";
	public static final String USER_LONGITUDE = "longitude";
	public static final String USER_LOCATION_NAME = "location_name";
	public static final String USER_USER_ID = "user_id";
	/**
	 * USER_USER and USER_RESULT_USER on the next line are the same "user", as are
	 * VIDEO_COMMENT_USER, WISH_USER and COMMENT_USER.
	 */
	public static final String USER_USER = "user";
	public static final String USER_RESULT_USER = "user";
	public static final String USER_HEAD_PHOTO_FILE = "head_photo_file";
	public static final String USER_UPDATE_OLD_PASSWORD = "old_password";
	public static final String USER_UPDATE_NEW_PASSWORD = "password";
	public static final String USER_PHOTO_NAME = "head_photo_name";

	// UITLS api key
	public static final String UTIL_IDENTIFYING_CODE = "identifying_code";
	public static final String UITL_MOBILE = "mobile";

	// Activity api key
	public static final String ACTIVITY_ID = "id";
	public static final String ACTIVITY_TITLE = "title";
	public static final String ACTIVITY_INTRO = "intro";
	public static final String ACTIVITY_START_TIME = "start_time";
	public static final String ACTIVITY_END_TIME = "end_time";
	public static final String ACTIVITY_CREATE_AT = "created_at";
	/**
	 * The value is "poster_name_uri", which does not follow the constant's name, so trace this key
	 * by its string.
	 */
	public static final String ACTIVITY_POSTER_URI = "poster_name_uri";
	public static final String ACTIVITY_ACTIVITY_VIDEO_ID = "activity_video_id";
	public static final String ACTIVITY_ACTIVITY = "activity";
	public static final String ACTIVITY_ACTIVITY_ID = "activity_id";
	public static final String ACTIVITY_ACTIVITIES = "activities";
	public static final String ACTIVITY_ACTIVITY_POSTERS= "activity_posters";
	// Activity video api key
	public static final String ACTIVITY_VIDEO_VOTE_COUNT = "vote_count";
	public static final String ACTIVITY_VIDEO_ACTIVITY_VIDEOS = "activity_videos";
	/**
	 * "totle_vote_count" is a separate key from ACTIVITY_VIDEO_VOTE_COUNT ("vote_count") and from
	 * WISH_VOTES_COUNT ("votes_count").
	 */
	public static final String ACTIVITY_VIDEO_TOTLE_VOTE_COUNT = "totle_vote_count";

	// Article api key
	public static final String ARTICLE_ID = "id";
	public static final String ARTICLE_PARTNER_ID = "partner_id";
	public static final String ARTICLE_STATUS = "status";
	public static final String ARTICLE_TITLE = "title";
	public static final String ARTICLE_SUB_TITLE = "sub_title";
	public static final String ARTICLE_FILE_NAME = "file_name";
	public static final String ARTICLE_CREATED_AT = "created_at";
	public static final String ARTICLE_RELEASED_AT = "released_at";
	public static final String ARTICLE_VIEWS_COUNT = "views_count";
	public static final String ARTICLE_COMMENTS_COUNT = "comments_count";
	public static final String ARTICLE_LIKES_COUNT = "likes_count";
	public static final String ARTICLE_REPOSTS_COUNT = "reposts_count";
	public static final String ARTICLE_FAVOURITES_COUNT = "favourites_count";
	public static final String ARTICLE_FORMAT = "format";
	public static final String ARTICLE_SIZE = "size";
	public static final String ARTICLE_ARTICLES = "articles";

	/**
	 * "content" is shared with TOPIC_CONTENT, REPLIED_POST_CONTENT and FEEDBACK_CONTENT.
	 */
	public static final String ARTICLE_CONTENT = "content";
	public static final String ARTICLE_SUMMARY = "summary";

	// Article comment api key
	public static final String ARTICLE_COMMENT_ID = "id";
	public static final String ARTICLE_COMMENT_TITLE = "title";
	/**
	 * "article_id" is also TOPIC_ARTICLE_ID. "article_comment_id" on the next line appears only
	 * here.
	 */
	public static final String ARTICLE_COMMENT_ARTICLE_ID = "article_id";
	public static final String ARTICLE_COMMENT_ARTICLE_COMMENT_ID = "article_comment_id";
	public static final String ARTICLE_COMMENT_TEXT = "text";
	public static final String ARTICLE_COMMENT_USER_ID = "user_id";
	public static final String ARTICLE_COMMENT_CREATED_AT = "created_at";
	public static final String ARTICLE_COMMENT_STATUS = "status";
	/**
	 * This group has only a dislikes key. A likes count for an article comment would use
	 * COMMON_LIKES_COUNT or another "likes_count" constant.
	 */
	public static final String ARTICLE_COMMENT_DISLIKES_COUNT = "dislikes_count";

	// Category api key
	public static final String CATEGORY_ID = "id";
	/**
	 * CATEGORY_ID is the shared "id", while CATEGORY_CATEGORY_ID is "category_id".
	 */
	public static final String CATEGORY_CATEGORY_ID = "category_id";
	public static final String CATEGORY_NAME = "name";
	public static final String CATEGORY_CREATED_AT = "created_at";
	public static final String CATEGORY_DESCRIPTION = "description";
	/**
	 * The value is "weights_count", not "weight", so it does not match COMMON_WEIGHT.
	 */
	public static final String CATEGORY_WEIGHT = "weights_count";
	public static final String CATEGORY_ICON_NAME = "icon_name";
	public static final String CATEGORY_CATEGORY = "category";
	/**
	 * The value is "categories" even though the constant is named CATEGORY_CATEGORYS.
	 */
	public static final String CATEGORY_CATEGORYS = "categories";
	public static final String CATEGORY_CATEGORY_SUBSCRIBES = "category_subscribes";

	// Comment api key
	public static final String COMMENT_ID = "id";
	public static final String COMMENT_TITLE = "title";
	public static final String COMMENT_TEXT = "text";
	public static final String COMMENT_VIDEO = "video";
	public static final String COMMENT_USER = "user";
	public static final String COMMENT_STATUS = "status";
	public static final String COMMENT_CREATED_AT = "created_at";
	public static final String COMMENT_COUNT = "comments_count";
	public static final String COMMENT_UUID = "uuid";
	public static final String COMMENT_COUNT_OPT = "count_opt";
	public static final String COMMENT_COUNT_FIELD_NAME = "count_field_name";
	public static final String COMMENT_AFFECTED_ROWS_COUNT = "affected_rows_count";
	/**
	 * These two are the very strings of VIDEO_COMMENTS and VIDEO_COMMENT, so comment lists read
	 * through either group hit the same keys.
	 */
	public static final String COMMENTS = "video_comments";
	public static final String COMMENT = "video_comment";
	public static final String COMMENT_WISH = "wish";

	/**
	 * These codes equal VIDEO_COMMENT_COUNT_ADD and VIDEO_COMMENT_COUNT_DELETE, so 0 and 1 mean
	 * the same thing through either name.
	 */
	public static final int COMMENT_COUNT_ADD = 0;
	public static final int COMMENT_COUNT_DELETE = 1;

	public static final String COMMENT_PARTNER_COMMENTS = "partner_comments";

	// Version api key
	public static final String VERSION_ID = "id";
	public static final String VERSION_NAME = "name";
	public static final String VERSION_PACKAGE_NAME = "package_name";
	/**
	 * VERSION_NAME is the shared "name", also held by USER_NAME, CATEGORY_NAME and PARTNER_NAME,
	 * while VERSION_VERSION_NAME is the distinct "version_name".
	 */
	public static final String VERSION_VERSION_NAME = "version_name";
	/**
	 * "version_code" differs from COMMON_CHECK_VERSION_CODE, which is "check_version_code".
	 */
	public static final String VERSION_VERSION_CODE = "version_code";
	public static final String VERSION_URI = "uri";
	/**
	 * VERSION_URI is the bare "uri" on the line above, while this one is "latest_version_uri".
	 */
	public static final String VERSION_LATEST_VERSION_URI = "latest_version_uri";
	public static final String VERSION_CREATED_AT = "created_at";
	public static final String VERSION_VERSION_DESC = "version_desc";

	public static final String VERSIONS = "versions";

	// Forecast api key
	public static final String FORECAST_ID = "id";
	public static final String FORECAST_TITLE = "title";
	public static final String FORECAST_TAG = "tag";
	/**
	 * "sub_title" matches VIDEO_SUB_TITLE and ARTICLE_SUB_TITLE.
	 */
	public static final String FORECAST_SUBTITLE = "sub_title";
	public static final String FORECAST_REPOSTS_COUNT = "reposts_count";
	public static final String FORECAST_RELEASED_AT = "released_at";
	public static final String FORECAST_INTRO = "intro";
	public static final String FORECAST_CREATED_AT = "created_at";
	public static final String FORECAST_ORIGINAL_POSTER_URI = "original_poster_uri";
	/**
	 * The constant name drops a letter, but the value is the full "middle_poster_uri", the same as
	 * VIDEO_MIDDLE_POSTER_URI.
	 */
	public static final String FORECAST_MIDDL_POSTER_URI = "middle_poster_uri";
	public static final String FORECAST_THUMBNAIL_POSTER_URI = "thumbnail_poster_uri";
	public static final String FORECAST_STATUS = "status";
	/**
	 * The forecast actor keys mirror the VIDEO_ACTOR_* constants string for string.
	 */
	public static final String FORECAST_ACTOR_ORG = "actor_org";
	public static final String FORECAST_ACTOR_DEPT = "actor_dept";
	public static final String FORECAST_ACTOR_POSITION = "actor_position";
	public static final String FORECAST_ACTOR_INTRO = "actor_intro";
	public static final String FORECAST_ACTOR_DEGREE = "actor_degree";
	public static final String FORECAST_ACTOR_NAME = "actor_name";
	public static final String FORECAST_ACTOR_PROFESSIONAL_TITLE = "actor_professional_title";
	public static final String FORECAST_ACTOR_ACADEMIC_TITLE = "actor_academic_title";
	public static final String FORECAST_ACTOR_HEAD_PHOTO_THUMBNAIL_URI = "actor_head_photo_thumbnail_uri";
	public static final String FORECAST_ACTOR_HEAD_PHOTO_URI = "actor_head_photo_uri";

	public static final String FORECAST_VIDEO = "video";
	public static final String FORECAST_FORECASTS = "forecasts";

	// Topic api key
	public static final String TOPIC_TOPICS = "topics";
	public static final String TOPIC_ID = "id";
	public static final String TOPIC_SECTION_ID = "section_id";
	public static final String TOPIC_TITLE = "title";
	public static final String TOPIC_CONTENT = "content";
	public static final String TOPIC_USER_ID = "user_id";
	/**
	 * "created_at" is used for the creation time by every group here, whether the constant ends in
	 * CREATED_AT or CREATE_AT.
	 */
	public static final String TOPIC_CREATE_AT = "created_at";
	public static final String TOPIC_VIEWS_COUNT = "views_count";
	public static final String TOPIC_REPLIES_COUNT = "replies_count";
	/**
	 * The string held here is spelled differently from the constant's name, so search for the
	 * string itself when tracing this key.
	 */
	public static final String TOPIC_LASTEST_REPLIED_AT = "latest_relied_at";
	public static final String TOPIC_VIDEO_ID = "video_id";
	/**
	 * "pictures" is shared with REPLIED_POST_PICTURES.
	 */
	public static final String TOPIC_PICTURES = "pictures";
	public static final String TOPIC_ARTICLE_ID = "article_id";
	public static final String TOPIC_BEST = "best";
	public static final String TOPIC_COMMENT_AVAILABLE = "topic_comment_available";
	/**
	 * "pic_file" is also REPLIED_POST_PIC_FILE and FEEDBACK_PIC_FILE, and "pic_uri" on the next
	 * line is also REPLIED_POST_PIC_URI.
	 */
	public static final String TOPIC_PIC_FILE = "pic_file";
	public static final String TOPIC_PIC_URI = "pic_uri";
	public static final String TOPIC_TOP = "top";

	// Replied post api key
	public static final String REPLIED_POST_REPLIED_POSTS = "replied_posts";
	public static final String REPLIED_POST_REPLIED_POST = "replied_post";
	public static final String REPLIED_POST_ID = "id";
	public static final String REPLIED_POST_CONTENT = "content";
	public static final String REPLIED_POST_USER_ID = "user_id";
	public static final String REPLIED_POST_CREATE_AT = "created_at";
	public static final String REPLIED_POST_PICTURES = "pictures";
	/**
	 * REPLIED_POST_TOPIC_ID is "topic_id", while TOPIC_ID is the shared "id".
	 */
	public static final String REPLIED_POST_TOPIC_ID = "topic_id";
	public static final String REPLIED_POST_STATUS = "status";
	public static final String REPLIED_POST_TITLE = "title";
	public static final String REPLIED_POST_PIC_FILE = "pic_file";
	public static final String REPLIED_POST_PIC_URI = "pic_uri";
	/**
	 * "pic_thumbnail_uri" appears only in this group, and topics have no thumbnail key.
	 */
	public static final String REPLIED_POST_PIC_THUMBNAIL_URI = "pic_thumbnail_uri";

	// Partner api key
	public static final String PARTNER_ID = "id";
	public static final String PARTNER_NAME = "name";
	/**
	 * PARTNER_TYPE is the same "type" as COMMON_TYPE.
	 */
	public static final String PARTNER_TYPE = "type";
	public static final String PARTNER_FOLLOWS_COUNT = "follows_count";
	public static final String PARTNER_FOLLOWER_ID = "follower_id";
	public static final String PARTNER_INTRO = "intro";
	/**
	 * The value is "partner_status", not the shared "status" used by the other *_STATUS constants.
	 */
	public static final String PARTNER_STATUS = "partner_status";
	public static final String PARTNER_PARTNER_COMMENT_AVAILABLE = "partner_comment_available";
	public static final String PARTNER_ORG = "org";
	public static final String PARTNER_DEPT = "dept";
	public static final String PARTNER_PROFESSIONAL_TITLE = "professional_title";
	public static final String PARTNER_POSITION = "position";
	public static final String PARTNER_PROVINCE = "province";
	public static final String PARTNER_CITY = "city";
	/**
	 * "best" is also the value of VIDEO_BEST, TOPIC_BEST and SECTION_BEST.
	 */
	public static final String PARTNER_BEST = "best";
	public static final String PARTNER_CREATED_AT = "created_at";
	/**
	 * Both head photo keys match the USER_HEAD_PHOTO_URI and USER_HEAD_PHOTO_THUMBNAIL_URI
	 * strings.
	 */
	public static final String PARTNER_HEAD_PHOTO_URI = "head_photo_uri";
	public static final String PARTNER_HEAD_PHOTO_THUMBNAIL_URI = "head_photo_thumbnail_uri";

	public static final String PARTNER_PARTNER = "partner";
	public static final String PARTNER_PARTNERS= "partners";
	/**
	 * "partner_id" here matches VIDEO_PARTNER_ID and ARTICLE_PARTNER_ID.
	 */
	public static final String PARTNER_PARTNER_ID = "partner_id";
	public static final String PARTNER_PARTNER_FOLLOWS = "partner_follows";
	public static final String PARTNER_COMMENT = "partner_comment";

	/**
	 * These are int codes, not keys. PARTNER_AVAILABLE (2) differs from STATUS_AVAILABLE (12) and
	 * VIDEO_AVAILABLE (1321).
	 */
	public static final int PARTNER_AVAILABLE = 2;
	public static final int PARTNER_TYPE_ORG = 4;

	// Section favourite api key
	public static final String SECTION_FAVOURITE_ID = "id";
	public static final String SECTION_FAVOURITE_CREATE_AT = "created_at";
	/**
	 * "favouriter_id" and "user_id" on the next line are two separate keys in this group.
	 */
	public static final String SECTION_FAVOURITER_ID = "favouriter_id";
	public static final String SECTION_FAVOURITE_USER_ID = "user_id";
	public static final String SECTION_FAVOURITE_SECTION_ID = "section_id";

	public static final String SECTION_FAVOURITE_SECTION_FAVOURITE = "section_favourite";
	public static final String SECTION_FAVOURITE_SECTION_FAVOURITES = "section_favourites";

	// Section api key
	public static final String SECTION_ID = "id";
	public static final String SECTION_TITLE = "title";
	public static final String SECTION_USER_ID = "user_id";
	public static final String SECTION_INTRO = "intro";
	public static final String SECTION_CREATE_AT = "created_at";
	public static final String SECTION_BG_PIC_URI = "bg_pic_uri";
	/**
	 * The background picture has both a URI key and a name key, while the icon only has URI keys.
	 */
	public static final String SECTION_BG_PIC_NAME = "bg_pic_name";
	public static final String SECTION_BEST = "best";
	public static final String SECTION_ICON_URI = "icon_uri";
	public static final String SECTION_MEMBERS_COUNT = "members_count";
	/**
	 * Topic counts come in three keys (today, yesterday and total), while view counts have only
	 * today and total.
	 */
	public static final String SECTION_TODAY_TOPICS_COUNT = "today_topics_count";
	public static final String SECTION_YESTERDAY_TOPICS_COUNT = "yesterday_topics_count";
	public static final String SECTION_TOPICS_COUNT = "topics_count";
	public static final String SECTION_TODAY_VIEWS_COUNT = "today_views_count";
	public static final String SECTION_VIEWS_COUNT = "views_count";
	public static final String SECTION_ICON_THUMBNAIL_URI = "icon_thumbnail_uri";

	public static final String SECTION_SECTIONS = "sections";
	public static final String SECTION_SECTION = "section";

	// Search hints api key
	public static final String SEARCH_HINT_SEARCH_HINTS = "search_hints";
	public static final String SEARCH_HINT_SEARCH_KEY = "search_key";
	public static final String SEARCH_HINT_SEARCH_COUNT = "search_count";
	/**
	 * "keyword" is a separate key from "search_key" two lines up.
	 */
	public static final String SEARCH_HINT_KEYWORD = "keyword";

	// Feedback api key
	public static final String FEEDBACK_USER_ID = "user_id";
	public static final String FEEDBACK_CONTENT = "content";
	/**
	 * Feedback carries its own "telephone" key rather than reusing the "mobile" key of the user
	 * group.
	 */
	public static final String FEEDBACK_TELEPHONE = "telephone";
	public static final String FEEDBACK_EMAIL = "email";
	public static final String FEEDBACK_PIC_FILE = "pic_file";

	/**
	 * This is an int code like VIDEO_AVAILABLE and PARTNER_AVAILABLE, but with a different value
	 * (12), so it cannot stand in for either.
	 */
	public final static int STATUS_AVAILABLE = 12;

}
