/*
 * Holds the request paths and request identifiers for the service's endpoints as public static
 * final String constants, with no methods or state. Most endpoints appear as a pair. A
 * REQUEST_API_NAME_* constant holds a relative path of the form "/resource/action", with no scheme
 * or host. A REQUEST_ID_* constant holds an upper-case label that spells out its own constant
 * name. Because each field is a compile-time constant, javac copies its value into every class
 * that reads it, so a changed value only reaches those classes once they are recompiled.
 */
package cn.bratatro.drabevia.constant;

/**
 * service api에 관한 상수들을 모아놓은 클라스
 */
public class ServiceAPIConstant {

    //동영상모듈 api 들
    public static final String REQUEST_API_NAME_VIDEO_FETCH_LATEST = "/video/fetch_latest";

    /**
     * The path and the ID of a pair differ in form, one a slash path and the other an upper-case
     * label, so neither can stand in for the other in an equality comparison.
     */
    public static final String REQUEST_API_NAME_VIDEO_UPDATE = "/video/update";
    public static final String REQUEST_ID_VIDEO_UPDATE = "REQUEST_ID_VIDEO_UPDATE";

    /**
     * "/video/fetch" is a leading substring of "/video/fetch_latest", "/video/fetch_hot" and
     * "/video/fetch_recommended". A check such as startsWith("/video/fetch") would match all four,
     * so only equals tells them apart.
     */
    public static final String REQUEST_API_NAME_VIDEO_FETCH = "/video/fetch";
    public static final String REQUEST_ID_VIDEO_FETCH = "REQUEST_ID_VIDEO_FETCH";


    public static final String REQUEST_API_NAME_VIDEO_FETCH_HOT = "/video/fetch_hot";

    /**
     * Three paths in this class use the fetch_recommended action, one each for the video, section
     * and partner resources, so the action text alone does not identify the resource.
     */
    public static final String REQUEST_API_NAME_VIDEO_FETCH_RECOMMENDED = "/video/fetch_recommended";

    //     "/video/search"
    public static final String REQUEST_API_NAME_VIDEO_SEARCH = "/video/search";
    /**
     * Search actions exist for several resources here (video, section, category, topic, wish,
     * partner and search_hint), each under its own resource segment, while the cross-resource
     * search sits apart under "/search/global_search".
     */
    public static final String REQUEST_ID_VIDEO_SEARCH = "REQUEST_ID_VIDEO_SEARCH";

    //     "/video/related_video"
    public static final String REQUEST_API_NAME_VIDEO_RELATED_VIDEO = "/video/related_video";
    /**
     * Multi-word segments join their words with an underscore, as in related_video. As a result,
     * every path in this class has exactly two slash-separated segments after the leading slash.
     */
    public static final String REQUEST_ID_VIDEO_RELATED_VIDEO = "REQUEST_ID_VIDEO_RELATED_VIDEO";

    //  "/activity/fetch"
    public static final String REQUEST_API_NAME_ACTIVITY_FETCH = "/activity/fetch";
    /**
     * "/activity/fetch" and "/activity_video/fetch" name different resources: the underscore
     * belongs to the first segment and is not a level of nesting.
     */
    public static final String REQUEST_ID_ACTIVITY_FETCH = "REQUEST_ID_ACTIVITY_FETCH";

    //  "/activity_video/fetch"
    public static final String REQUEST_API_NAME_ACTIVITY_VIDEO_FETCH = "/activity_video/fetch";
    public static final String REQUEST_ID_ACTIVITY_VIDEO_FETCH = "REQUEST_ID_ACTIVITY_VIDEO_FETCH";

    //  "/replied_post/create"
    public static final String REQUEST_API_NAME_REPLIED_POST_CTEATE = "/replied_post/create";
    /**
     * In most pairs the text after REQUEST_ID_ repeats the text after REQUEST_API_NAME_, so the ID
     * matching a path constant is usually found by swapping the prefix.
     */
    public static final String REQUEST_ID_REPLIED_POST_CTEATE = "REQUEST_ID_REPLIED_POST_CTEATE";

    //  "/replied_post/fetch"
    public static final String REQUEST_API_NAME_REPLIED_POST_FETCH = "/replied_post/fetch";
    public static final String REQUEST_ID_REPLIED_POST_FETCH = "REQUEST_ID_REPLIED_POST_FETCH";

    //  "/replied_post/remove"
    public static final String REQUEST_API_NAME_REPLIED_POST_REMOVE = "/replied_post/remove";
    public static final String REQUEST_ID_REPLIED_POST_REMOVE = "REQUEST_ID_REPLIED_POST_REMOVE";

    //  "/user/fetch"
    public static final String REQUEST_API_NAME_USER_FETCH = "/user/fetch";
    public static final String REQUEST_ID_USER_FETCH = "REQUEST_ID_USER_FETCH";

    //  "/user/third_logon"
    public static final String REQUEST_API_NAME_USER_THIRD_LOGON = "/user/third_logon";
    /**
     * "/user/third_logon" and "/user/logon" are separate paths with separate IDs, so the two ways
     * of logging on can be told apart by either string.
     */
    public static final String REQUEST_ID_USER_THIRD_LOGON = "REQUEST_ID_USER_THIRD_LOGON";

    //  "/user/logon"
    public static final String REQUEST_API_NAME_USER_LOGON = "/user/logon";
    public static final String REQUEST_ID_USER_LOGON = "REQUEST_ID_USER_LOGON";

    //  "/user/register"
    public static final String REQUEST_API_NAME_USER_REGISTER = "/user/register";
    public static final String REQUEST_ID_USER_REGISTER = "REQUEST_ID_USER_REGISTER";

    //  "/user/update_password"
    public static final String REQUEST_API_NAME_USER_UPDATE_PASSWORD = "/user/update_password";
    /**
     * update_password and reset_password are distinct actions on the same user resource, each with
     * its own ID. Handling keyed on either string keeps them apart.
     */
    public static final String REQUEST_ID_USER_UPDATE_PASSWORD = "REQUEST_ID_USER_UPDATE_PASSWORD";

    //  "/user/reset_password"
    public static final String REQUEST_API_NAME_USER_RESET_PASSWORD = "/user/reset_password";
    public static final String REQUEST_ID_USER_RESET_PASSWORD = "REQUEST_ID_USER_RESET_PASSWORD";

    //  "/user/update"
    public static final String REQUEST_API_NAME_USER_UPDATE = "/user/update";
    public static final String REQUEST_ID_USER_UPDATE = "REQUEST_ID_USER_UPDATE";

    //  "/article/fetch"
    public static final String REQUEST_API_NAME_ARTICLE_FETCH = "/article/fetch";
    /**
     * "/article" has fetch and create actions here, while "/article_comment" is a separate
     * resource with its own fetch and create pair further down.
     */
    public static final String REQUEST_ID_ARTICLE_FETCH = "REQUEST_ID_ARTICLE_FETCH";

    //  "/search_hint/fetch"
    public static final String REQUEST_API_NAME_SEARCH_HINT_FETCH = "/search_hint/fetch";
    public static final String REQUEST_ID_SEARCH_HINT_FETCH = "REQUEST_ID_SEARCH_HINT_FETCH";

    //  "/category/fetch"
    public static final String REQUEST_API_NAME_CATEGORY_FETCH = "/category/fetch";
    public static final String REQUEST_ID_CATEGORY_FETCH = "REQUEST_ID_CATEGORY_FETCH";

    //  "/search_hint/search"
    public static final String REQUEST_API_NAME_SEARCH_HINT_SEARCH = "/search_hint/search";
    /**
     * search_hint has both a fetch and a search action, so the resource segment alone does not
     * identify which request is meant.
     */
    public static final String REQUEST_ID_SEARCH_HINT_SEARCH = "REQUEST_ID_SEARCH_HINT_SEARCH";

    //  "/forecast/fetch"
    public static final String REQUEST_API_NAME_FORECAST_FETCH = "/forecast/fetch";
    public static final String REQUEST_ID_FORECAST_FETCH = "REQUEST_ID_FORECAST_FETCH";

    //  "/section/fetch_recommended"
    public static final String REQUEST_API_NAME_SECTION_FETCH_RECOMMENDED = "/section/fetch_recommended";
    public static final String REQUEST_ID_SECTION_FETCH_RECOMMENDED = "REQUEST_ID_SECTION_FETCH_RECOMMENDED";

    //  "/partner/fetch_recommended"
    public static final String REQUEST_API_NAME_PARTNER_FETCH_RECOMMENDED = "/partner/fetch_recommended";
    /**
     * This ID sits beside "/partner/fetch_recommended" while its value reads PARTNER_FETCH. The
     * plain "/partner/fetch" path declared later in the class has no ID constant next to it.
     */
    public static final String REQUEST_ID_PARTNER_FETCH = "REQUEST_ID_PARTNER_FETCH";

    //  "/search/global_search"
    public static final String REQUEST_API_NAME_SEARCH_GLOBAL_SEARCH = "/search/global_search";
    /**
     * The global search lives under its own "/search" resource rather than under one of the
     * content resources that also have search actions.
     */
    public static final String REQUEST_ID_SEARCH_GOLBAL_SEARCH = "REQUEST_ID_SEARCH_GOLBAL_SEARCH";

    //  "/version/fetch"
    public static final String REQUEST_API_NAME_VERSION_FETCH = "/version/fetch";
    public static final String REQUEST_ID_VERSION_FETCH = "REQUEST_ID_VERSION_FETCH";

    //  "/util/request_identifying_code"
    public static final String REQUEST_API_NAME_UTIL_REQUEST_IDENTIFYING_CODE = "/util/request_identifying_code";
    public static final String REQUEST_ID_UTIL_REQUEST_IDENTIFYING_CODE = "REQUEST_ID_UTIL_REQUEST_IDENTIFYING_CODE";

    //     "/video_view/create";
    public static final String REQUEST_API_NAME_VIDEO_VIEW_CREATE = "/video_view/create";
    /**
     * video_view has only a create action here, unlike vote, like and favourite, which also have a
     * remove path.
     */
    public static final String REQUEST_ID_VIDEO_VIEW_CREATE = "REQUEST_ID_VIDEO_VIEW_CREATE";

    //     "/video_vote/create";
    public static final String REQUEST_API_NAME_VIDEO_VOTE_CREATE = "/video_vote/create";
    public static final String REQUEST_ID_VIDEO_VOTE_CREATE = "REQUEST_ID_VIDEO_VOTE_CREATE";

    //     "/video_vote/remove";
    public static final String REQUEST_API_NAME_VIDEO_VOTE_REMOVE = "/video_vote/remove";
    /**
     * Create and remove come as separate paths for votes, likes, favourites, subscriptions,
     * follows and partner likes, and none of these resources has a single toggle path.
     */
    public static final String REQUEST_ID_VIDEO_VOTE_REMOVE = "REQUEST_ID_VIDEO_VOTE_REMOVE";

    //     "/video_favourite/remove";
    public static final String REQUEST_API_NAME_VIDEO_FAVOURITE_REMOVE = "/video_favourite/remove";
    /**
     * Declaration order has no effect. This favourite remove pair appears before its create and
     * fetch pairs, and each constant is independent of the others.
     */
    public static final String REQUEST_ID_VIDEO_FAVOURITE_REMOVE = "REQUEST_ID_VIDEO_FAVOURITE_REMOVE";

    //     "/video_comment/create";
    public static final String REQUEST_API_NAME_VIDEO_COMMENT_CREATE = "/video_comment/create";
    public static final String REQUEST_ID_VIDEO_COMMENT_CREATE = "REQUEST_ID_VIDEO_COMMENT_CREATE";

    //     "/category_subscribe/create"
    public static final String REQUEST_API_NAME_CATEGORY_SUBSCRIBE_CREATE = "/category_subscribe/create";
    public static final String REQUEST_ID_CATEGORY_SUBSCRIBE_CREATE = "REQUEST_ID_CATEGORY_SUBSCRIBE_CREATE";

    //     "/category_subscribe/fetch"
    public static final String REQUEST_API_NAME_CATEGORY_SUBSCRIBE_FETCH = "/category_subscribe/fetch";
    public static final String REQUEST_ID_CATEGORY_SUBSCRIBE_FETCH = "REQUEST_ID_CATEGORY_SUBSCRIBE_FETCH";

    //     "/category_subscribe/remove"
    public static final String REQUEST_API_NAME_CATEGORY_SUBSCRIBE_REMOVE = "/category_subscribe/remove";
    /**
     * category_subscribe has create, fetch and remove actions, the same three as partner_follow
     * and section_favourite.
     */
    public static final String REQUEST_ID_CATEGORY_SUBSCRIBE_REMOVE = "REQUEST_ID_CATEGORY_SUBSCRIBE_REMOVE";

    //     "/article/create"
    public static final String REQUEST_API_NAME_ARTICLE_CREATE = "/article/create";
    public static final String REQUEST_ID_ARTICLE_CREATE = "REQUEST_ID_ARTICLE_CREATE";

    //     "/partner_follow/create"
    public static final String REQUEST_API_NAME_PARTNER_FOLLOW_CREATE = "/partner_follow/create";
    public static final String REQUEST_ID_PARTNER_FOLLOW_CREATE = "REQUEST_ID_PARTNER_FOLLOW_CREATE";

    //     "/partner_follow/fetch"
    public static final String REQUEST_API_NAME_PARTNER_FOLLOW_FETCH = "/partner_follow/fetch";
    public static final String REQUEST_ID_PARTNER_FOLLOW_FETCH = "REQUEST_ID_PARTNER_FOLLOW_FETCH";

    //     "/partner_follow/remove";
    public static final String REQUEST_API_NAME_PARTNER_FOLLOW_REMOVE = "/partner_follow/remove";
    public static final String REQUEST_ID_PARTNER_FOLLOW_REMOVE = "REQUEST_ID_PARTNER_FOLLOW_REMOVE";

    //     "/video_favourite/create"
    public static final String REQUEST_API_NAME_VIDEO_FAVOURITE_CREATE = "/video_favourite/create";
    public static final String REQUEST_ID_VIDEO_FAVOURITE_CREATE = "REQUEST_ID_VIDEO_FAVOURITE_CREATE";

    //     "/video_favourite/fetch"
    public static final String REQUEST_API_NAME_VIDEO_FAVOURITE_FETCH = "/video_favourite/fetch";
    public static final String REQUEST_ID_VIDEO_FAVOURITE_FETCH = "REQUEST_ID_VIDEO_FAVOURITE_FETCH";

    //     "/feedback/create"
    public static final String REQUEST_API_NAME_FEEDBACK_CREATE = "/feedback/create";
    public static final String REQUEST_ID_FEEDBACK_CREATE = "REQUEST_ID_FEEDBACK_CREATE";

    //     "/section/search"
    public static final String REQUEST_API_NAME_SETCTION_SEARCH = "/section/search";
    public static final String REQUEST_ID_SETCTION_SEARCH = "REQUEST_ID_SETCTION_SEARCH";

    //     "/section/fetch"
    public static final String REQUEST_API_NAME_SETCTION_FETCH = "/section/fetch";
    public static final String REQUEST_ID_SETCTION_FETCH = "REQUEST_ID_SETCTION_FETCH";

    //     "/category/search"
    public static final String REQUEST_API_NAME_CATEGORY_SEARCH = "/category/search";
    public static final String REQUEST_ID_CATEGROY_SEARCH = "REQUEST_ID_CATEGROY_SEARCH";

    //     " /video_like/create"
    public static final String REQUEST_API_NAME_VIDEO_LIKE_CREATE = "/video_like/create";
    /**
     * The comments above the like, topic, subscribelist, comment and wish pairs show a space
     * before the slash, but the constant values begin with the slash itself. Copy the value from
     * the constant, not from the comment.
     */
    public static final String REQUEST_ID_VIDEO_LIKE_CREATE = "REQUEST_ID_VIDEO_LIKE_CREATE";

    //     " /video_like/remove"
    public static final String REQUEST_API_NAME_VIDEO_LIKE_REMOVE = "/video_like/remove";
    public static final String REQUEST_ID_VIDEO_LIKE_REMOVE = "REQUEST_ID_VIDEO_LIKE_REMOVE";

    //     " /topic/search"
    public static final String REQUEST_API_NAME_TOPIC_SEARCH = "/topic/search";
    public static final String REQUEST_ID_TOPIC_SEARCH = "REQUEST_ID_TOPIC_SEARCH";

    //     " /topic/fetch"
    public static final String REQUEST_API_NAME_TOPIC_FETCH = "/topic/fetch";
    public static final String REQUEST_ID_TOPIC_FETCH = "REQUEST_ID_TOPIC_FETCH";


    //     " /topic/create"
    public static final String REQUEST_API_NAME_TOPIC_CREATE = "/topic/create";
    public static final String REQUEST_ID_TOPIC_CREATE = "REQUEST_ID_TOPIC_CREATE";

    //     " /topic/remove"
    public static final String REQUEST_API_NAME_TOPIC_REMOVE = "/topic/remove";
    public static final String REQUEST_ID_TOPIC_REMOVE = "REQUEST_ID_TOPIC_REMOVE";


    //     " /video/subscribelist"
    public static final String REQUEST_API_NAME_VIDEO_SUBSCRIBELIST = "/video/subscribelist";
    /**
     * "subscribelist" is a single action word with no underscore, unlike other multi-word actions
     * such as fetch_latest, so its exact text must be kept when comparing.
     */
    public static final String REQUEST_ID_VIDEO_SUBSCRIBELIST = "REQUEST_ID_VIDEO_SUBSCRIBELIST";

    //     " /video_comment/fetch"
    public static final String REQUEST_API_NAME_VIDEO_COMMENT_FETCH = "/video_comment/fetch";
    public static final String REQUEST_ID_VIDEO_COMMENT_FETCH = "REQUEST_ID_VIDEO_COMMENT_FETCH";

    //     " /wish/create"
    public static final String REQUEST_API_NAME_WISH_CREAT = "/wish/create";
    public static final String REQUEST_ID_WISH_CREAT = "REQUEST_ID_WISH_CREAT";

    //     " /wish/fetch"
    public static final String REQUEST_API_NAME_WISH_FETCH = "/wish/fetch";
    public static final String REQUEST_ID_WISH_FETCH = "REQUEST_ID_WISH_FETCH";

    //     " /wish/search"
    public static final String REQUEST_API_NAME_WISH_SEARCH = "/wish/search";
    public static final String REQUEST_ID_WISH_SEARCH = "REQUEST_ID_WISH_SEARCH";


    //     " /wish_vote/create"
    public static final String REQUEST_API_NAME_WISH_VOTE_CREAT = "/wish_vote/create";
    public static final String REQUEST_ID_WISH_VOTE_CREAT = "REQUEST_ID_WISH_VOTE_CREAT";

    //     " /wish_vote/fetch"
    public static final String REQUEST_API_NAME_WISH_VOTE_FETCH = "/wish_vote/fetch";
    public static final String REQUEST_ID_WISH_VOTE_FETCH = "REQUEST_ID_WISH_VOTE_FETCH";

    //     " /wish_comment/create"
    public static final String REQUEST_API_NAME_WISH_COMMENT_CREATE = "/wish_comment/create";
    public static final String REQUEST_ID_WISH_COMMENT_CREATE = "REQUEST_ID_WISH_COMMENT_CREATE";


    //     " /wish_comment/fetch"
    public static final String REQUEST_API_NAME_WISH_COMMENT_FETCH = "/wish_comment/fetch";
    public static final String REQUEST_ID_WISH_COMMENT_FETCH = "REQUEST_ID_WISH_COMMENT_FETCH";

    //     " /wish_comment/remove"
    public static final String REQUEST_API_NAME_WISH_COMMENT_REMOVE = "/wish_comment/remove";
    public static final String REQUEST_ID_WISH_COMMENT_REMOVE = "REQUEST_ID_WISH_COMMENT_REMOVE";

    //     " /wish_comment/count"
    public static final String REQUEST_API_NAME_WISH_COMMENT_COUNT = "/wish_comment/count";
    /**
     * Count actions exist for wish_comment, video_comment and partner_comment, while
     * article_comment has only fetch and create.
     */
    public static final String REQUEST_ID_WISH_COMMENT_COUNT = "REQUEST_ID_WISH_COMMENT_COUNT";

    //     " /video_comment/count"
    public static final String REQUEST_API_NAME_VIDEO_COMMENT_COUNT = "/video_comment/count";
    public static final String REQUEST_ID_VIDEO_COMMENT_COUNT = "REQUEST_ID_VIDEO_COMMENT_COUNT";

    //     " /video_comment/remove"
    public static final String REQUEST_API_NAME_VIDEO_COMMENT_REMOVE = "/video_comment/remove";
    public static final String REQUEST_ID_VIDEO_COMMENT_REMOVE = "REQUEST_ID_VIDEO_COMMENT_REMOVE";




    //     "/video_repost/create";
    public static final String REQUEST_API_NAME_VIDEO_REPOST_CREATE = "/video_repost/create";
    /**
     * video_repost has only a create action here, the same as video_view.
     */
    public static final String REQUEST_ID_VIDEO_REPOST_CREATE = "REQUEST_ID_VIDEO_REPOST_CREATE";

    //     "/partner_comment/create";
    public static final String REQUEST_API_NAME_PARTNER_COMMENT_CREATE = "/partner_comment/create";
    public static final String REQUEST_ID_PARTNER_COMMENT_CREATE = "REQUEST_ID_PARTNER_COMMENT_CREATE";

    //     "/partner_comment/fetch";
    public static final String REQUEST_API_NAME_PARTNER_COMMENT_FETCH = "/partner_comment/fetch";
    public static final String REQUEST_ID_PARTNER_COMMENT_FETCH = "REQUEST_ID_PARTNER_COMMENT_FETCH";

    //     "/partner_comment/count";
    public static final String REQUEST_API_NAME_PARTNER_COMMENT_COUNT = "/partner_comment/count";
    public static final String REQUEST_ID_PARTNER_COMMENT_COUNT = "REQUEST_ID_PARTNER_COMMENT_COUNT";

    //     "/partner_comment/remove";
    public static final String REQUEST_API_NAME_PARTNER_COMMENT_REMOVE = "/partner_comment/remove";
    public static final String REQUEST_ID_PARTNER_COMMENT_REMOVE = "REQUEST_ID_PARTNER_COMMENT_REMOVE";

    //     "/partner/search";
    public static final String REQUEST_API_NAME_PARTNER_SEARCH = "/partner/search";
    /**
     * The partner resource has search, fetch and fetch_recommended paths, and of the three only
     * the search path has an ID constant named after its own action.
     */
    public static final String REQUEST_ID_PARTNER_SEARCH = "REQUEST_ID_PARTNER_SEARCH";

    //     "/partner/fetch";
    public static final String REQUEST_API_NAME_PARTNER_FETCH = "/partner/fetch";



    //     "/partner_like/create";
    public static final String REQUEST_API_NAME_PARTNER_LIKE_CREATE = "/partner_like/create";
    public static final String REQUEST_ID_PARTNER_LIKE_CREATE = "REQUEST_ID_PARTNER_LIKE_CREATE";

    //     "/partner_like/remove";
    public static final String REQUEST_API_NAME_PARTNER_LIKE_REMOVE = "/partner_like/remove";
    public static final String REQUEST_ID_PARTNER_LIKE_REMOVE = "REQUEST_ID_PARTNER_LIKE_REMOVE";

    //     "/article_comment/fetch";
    public static final String REQUEST_API_NAME_ARTICLE_COMMENT_FETCH = "/article_comment/fetch";
    public static final String REQUEST_ID_ARTICLE_COMMENT_FETCH = "REQUEST_ID_ARTICLE_COMMENT_FETCH";

    //     "/article_comment/create";
    public static final String REQUEST_API_NAME_ARTICLE_COMMENT_CREATE = "/article_comment/create";
    public static final String REQUEST_ID_ARTICLE_COMMENT_CREATE = "REQUEST_ID_ARTICLE_COMMENT_CREATE";

    //     "/section_favourite/create";
    public static final String REQUEST_API_NAME_SETCTION_FAVOURITE_CREATE = "/section_favourite/create";
    public static final String REQUEST_ID_SETCTION_FAVOURITE_CREATE = "REQUEST_ID_SETCTION_FAVOURITE_CREATE";

    //     "/section_favourite/remove";
    public static final String REQUEST_API_NAME_SETCTION_FAVOURITE_REMOVE = "/section_favourite/remove";
    /**
     * This value has two underscores before REMOVE while the constant name has one. Every other ID
     * in the class equals its constant name, so compare against this constant rather than a
     * retyped string.
     */
    public static final String REQUEST_ID_SETCTION_FAVOURITE_REMOVE = "REQUEST_ID_SETCTION_FAVOURITE__REMOVE";

    //     "/section_favourite/fetch";
    public static final String REQUEST_API_NAME_SETCTION_FAVOURITE_FETCH = "/section_favourite/fetch";
    public static final String REQUEST_ID_SETCTION_FAVOURITE_FETCH = "REQUEST_ID_SETCTION_FAVOURITE_FETCH";
}
