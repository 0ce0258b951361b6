/*
 * Collects the page-name labels and event names and tags as compile-time String constants. The
 * page names come in two blocks, one prefixed A_ and one prefixed F_. In the event part, E_* keys
 * for play, repost, favourites and likes each sit beside an E_TAG_* label, while the title, tag
 * and partner-name tags have no key. Many values are Chinese text, so the source must be compiled
 * with the encoding it was saved in, or those labels change.
 */
package cn.bratatro.drabevia.constant;

/**
 * 유멩제계의 페지이름, 릠벤트, 상수들을 모아놓는다.
 */
public class UmengConstants {

    //1. 페지이름

    public static final String A_VIDEO_FAVOURITES = "我的收藏";
    public static final String A_VIDEO_VIEW_HISTORY = "观看记录";
    public static final String A_VIDEO_SUBSCRIBE = "视频频道列表";
    public static final String A_VIDEO_SUBSCRIBE_VIDEOS = "频道视频列表";
    public static final String A_VIDEO_DOWNLOAD = "我的下载";
    public static final String A_VIDEO_DETAIL = "视频详情";
    public static final String A_TOPIC_DETAIL = "帖子详情";
    public static final String A_USER_SETTING = "账户信息设置";
    public static final String A_PARTNER_DETAIL = "专家机构详情";
    public static final String A_TOPIC_POST = "发表帖子";
    public static final String A_FEEDBACK = "意见反馈";


    /**
     * Every page-name value in both blocks differs from the others, so a label picks out exactly
     * one constant.
     */
    public static final String F_FORGER_PASSWORD = "忘记密码";
    public static final String F_KS_CIRCLE = "康视圈";
    public static final String F_ABOUT_US = "关于我们";
    public static final String F_HOME = "视频首页";
    public static final String F_USER_CENTER = "个人中心";
    public static final String F_LOGON = "登录";
    public static final String F_REGISTER_FIRST = "注册获取验证码";
    public static final String F_REGISTER_SECOND = "注册填写用户信息";
    public static final String F_PARTNER = "专家机构";
    public static final String F_SYSTEM_SETTING = "系统设置";


    //2.릠벤트
    public static final String E_TAG_VIDEO_TITLE = "视频标题";
    public static final String E_TAG_VIDEO_TAG = "视频标签";
    public static final String E_TAG_VIDEO_PARTNER_NAME = "主讲人姓名";

    public static final String E_TAG_VIDEO_PLAY = "点播次数";
    /**
     * Event keys are lower-case ASCII with underscores, while their paired E_TAG_ values are
     * Chinese labels. Add both when introducing a new counted event.
     */
    public static final String E_VIDEO_PLAY = "video_play";


    public static final String E_TAG_VIDEO_REPOST = "转发次数";
    public static final String E_VIDEO_REPOST = "video_repost";

    public static final String E_TAG_VIDEO_FAVOURITES = "收藏次数";
    public static final String E_VIDEO_FAVOURITES = "video_favourites";

    public static final String E_TAG_VIDEO_LIKES = "点赞次数";
    public static final String E_VIDEO_LIKES = "video_likes";

}
