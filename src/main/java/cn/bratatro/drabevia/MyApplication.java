/*
 * Acts as the process-wide state hub of the app: one private SharedPreferences file, opened in
 * onCreate, holds the login flag, the logged-on user's profile, per-user like, favour, vote and
 * follow flags, settings, timestamps and the last known address. Plain fields hold lists and maps
 * that screens hand to one another in memory. Callers reach it through getInstance, which casts
 * the application context, so onCreate must have run before any preference-backed accessor is
 * used. Persisted getters either re-read the store on every call or fill a field once and keep it,
 * and setters update the field and commit at once through a single shared editor. onCreate also
 * configures the image loader, starts a location lookup whose result is saved through
 * setLatestAddress, and starts network-traffic detection.
 */
package cn.bratatro.drabevia;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.widget.Toast;

import cn.bratatro.common.component.ExtendedImageDownloader;
import cn.bratatro.common.component.ImageLoaderFileNameGenerator;
import cn.bratatro.common.geo.Address;
import cn.bratatro.common.geo.GeoService;
import cn.bratatro.common.network.NetworkTrafficDetector;
import cn.bratatro.common.util.FileUtil;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.activity.ForceUpdateActivity;
import cn.bratatro.drabevia.entity.DownloadVideoEntity;
import cn.sharesdk.framework.ShareSDK;

import com.drabevia.android.app.R;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * deviceId, runningForegroundCounter, isShowUpdateDialogEnabled and
 * isNetworkSettingsMessageEnabled are static, so they outlive any one instance reference and are
 * shared by every caller in the process; all other state is per instance, and none of it is
 * synchronized.
 */
public class MyApplication extends Application {
    
    /**
     * Filled on the first getDeviceId call and then reused, so later calls never query the
     * telephony service again.
     */
    private static String deviceId;
    
    /**
     * The context is only used on the first call; after that the cached value is returned whatever
     * context is passed.
     */
    public static String getDeviceId(Context context) {
        if (deviceId == null) {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId(); /* 需要READ_PHONE_STATE权限 */
            // When the telephony service reports no id, a random UUID is used instead. It is only
            // kept in this static field and not stored, so each new process gets a different
            // value.
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
            }
        }
        return deviceId;
    }
    
    private static final String COMMA_SPLITTER = ",";
    private static final String ARRAY_STR_SPLITER = ";";
    private static final String UNDERSCORE_SPLITTER = "_";
    private static final boolean IS_OPEN_NETWORK_DETECTION = false;
    /**
     * Shared by the two timestamp setters and strToDate, so stored strings and parsed strings
     * always use the same pattern: year-month-day, an underscore, then 24-hour time to the second.
     */
    private final static SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd_HH:mm:ss");
    /**
     * In-memory only and true on every start, so any "unavailable" decision must be made again
     * after a restart.
     */
    private boolean isAvailableVersion = true;
    /**
     * In-memory copy of the stored "isLogon" flag. The per-item like, vote and follow methods read
     * this field directly, so until isLogon() or setLogonUser has set it true in this process,
     * they act as if no one is logged on.
     */
    private boolean isLogon = false;
    private boolean isFirstTimeLogon = true;
    private boolean isFirstTimeLoading = true;
    private boolean isLogonUserAddressUpload = false;
    /**
     * Both request timestamps live only in memory, start at 0 and are lost when the process
     * restarts.
     */
    private long preAuthCodeRequstTime = 0;
    private long preNewPasswordRequestTime = 0;
    private boolean isOnlyOpenWiFi = false;
    /**
     * This and the other flags whose getters read the store (isFirstTimeLogon, isFirstTimeLoading,
     * isOnlyOpenWiFi, isDownloadVideoAuto, isHasNewVideoFavourite) only hold the last value read
     * or written; the stored value is what counts.
     */
    private boolean isOnlyOpenWiFiShowing = true;
    private boolean isHasNotifyUsingNetwork = false;
    private boolean isDownloadVideoAuto = false;
    private boolean isUpdateDownloading = false;
    private boolean isHasNewVideoFavourite = true;
    /**
     * Starts at 1 and is changed only through setVideoListToBeContinued.
     */
    private int videoListToBeContinued = 1;
    
    /**
     * Reset to 0 in onCreate; setRunningForeground and setRunningBackground must be called in
     * pairs, or isRunningForeground drifts.
     */
    private static int runningForegroundCounter = 0;
    private String videoQulityChoice;
    /**
     * One-shot gate for showUpdateDialog: it closes on the first dialog and only
     * setShowUpdateDialogEnabled(true) opens it again.
     */
    private static boolean isShowUpdateDialogEnabled = true;
    private int videoDownloadLocation;
    private int preVersionCode = 0;
    /**
     * Filled lazily from the store by getLogonUser, or set directly by setLogonUser.
     */
    private Map<String, Object> logonUser;
    private List<Map<String, Object>> videoList;
    private List<Map<String, Object>> videoDetailCategoryList;
    private List<Map<String, Object>> attachFilesList;
    /**
     * Created empty on first access by getVideoDownloadServiceQueue, so that getter never returns
     * null unless null was set explicitly.
     */
    private LinkedList<DownloadVideoEntity> videoDownloadServiceQueue;
    private String userHeadPhotoUri;
    private String userHeadPhotoThumbnailUri;
    private String userId;
    private String userTelephone;
    private String userPassword;
    private Map<String, Object> videoDetailMap;
    private List<Map<String, Object>> videoDeptList;
    private List<Map<String, Object>> partnerDeptList;
    private List<Map<String, Object>> wishHotList;
    private List<Map<String, Object>> wishLatestList;
    private List<Map<String, Object>> wishShootingList;
    private List<Map<String, Object>> KSCircleDeptList;
    /**
     * Created empty on first access by its getter.
     */
    private Map<String, Integer> wishListToBeContinuedMap;
    private Map<String, Object> partnerDetailMap;
    private Pair<Integer, Map<String, Object>> topicHeadPair;
    private Map<String, Object> topicReplyKSCircleMap;
    private Map<String, Object> shareWishMap;
    /**
     * Created empty on first access by getActivityQueue; clearActivityQueue finishes its entries.
     */
    private List<Activity> activityQueue;
    private List<String> videoViewRecordList;
    /**
     * These two Date fields are written by their setters but never read; the getters parse the
     * stored strings instead.
     */
    private Date updateVideoCategoryTime;
    private Date updateTriggerTime;
    /**
     * Cache for getLatestAddress; it stays null when the stored address is incomplete, so the
     * store is read again on the next call.
     */
    private Address latestAddress;
    /**
     * Both are null until onCreate runs. Every write in this class goes through the one editor and
     * is followed by commit.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor sharedPreferencesEditor;
    private Map<String, Object> forecastDetailMap;
    private Map<String, Object> videoCategoryTree;
    
    public boolean isAvailableVersion() {
        return isAvailableVersion;
    }
    
    public void setAvailableVersion(boolean isAvailableVersion) {
        this.isAvailableVersion = isAvailableVersion;
    }
    
    /**
     * Re-opens the gate so the next showNetworkSettingsMessage call shows its toast again.
     */
    public void resetNetworkSettingsMessageEnabled() {
        isNetworkSettingsMessageEnabled = true;
    }
    
    /**
     * Static gate that is true at class load, so the first call in a process can show the message.
     */
    private static boolean isNetworkSettingsMessageEnabled = true;
    
    public void showNetworkSettingsMessage() {
        if (isNetworkSettingsMessageEnabled) {
            // The flag is cleared before the toast is built, so repeated calls show only one toast
            // until resetNetworkSettingsMessageEnabled runs.
            isNetworkSettingsMessageEnabled = false;
            Toast toast = Toast.makeText(this, "网络已断开，请检查网络设置。",
                    Toast.LENGTH_SHORT);
            // Moves the short toast to the middle of the screen instead of its default place.
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
    
    public boolean isShowUpdateDialogEnabled() {
        return isShowUpdateDialogEnabled;
    }
    
    public void setShowUpdateDialogEnabled(boolean isShowUpdateDialogEnabled) {
        MyApplication.isShowUpdateDialogEnabled = isShowUpdateDialogEnabled;
    }
    
    /**
     * Opens ForceUpdateActivity once and passes the server response as "message" together with the
     * download URI, version name and version code; the version code is sent as a String extra.
     */
    public void showUpdateDialog(Context context, String response,
            String latestVersionUri, String versionCode, String versionName) {
        Log.i("cth", "isShowUpdateDialogEnabled = " + isShowUpdateDialogEnabled);
        if (isShowUpdateDialogEnabled) {
            // Closed before the activity starts, so taps or responses that arrive close together
            // open only one update screen.
            isShowUpdateDialogEnabled = false;
            Intent openForceUpdateDialog = new Intent(context,
                    ForceUpdateActivity.class);
            openForceUpdateDialog.putExtra("latestVersionUri", latestVersionUri);
            openForceUpdateDialog.putExtra("versionName", versionName);
            openForceUpdateDialog.putExtra("message", response);
            openForceUpdateDialog.putExtra("versionCode", versionCode);
            context.startActivity(openForceUpdateDialog);
        }
    }
    
    /**
     * Works only because the manifest's application class is this one; for any other application
     * class the cast throws ClassCastException.
     */
    public static MyApplication getInstance(Context context) {
        return (MyApplication) context.getApplicationContext();
    }
    
    /**
     * Only the stored flag is written; the isLogon field becomes true on the next isLogon() call,
     * which re-reads the store while the field is false.
     */
    public void logon() {
        setLogon(true);
    }
    
    public void logoff() {
        // All notifications posted by the app are cancelled before the login flag is cleared.
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        // Clears the in-memory flag; setLogon then clears the stored one. The cached profile, user
        // id and head photo fields are left as they are.
        isLogon = false;
        setLogon(false);
    }
    
    /**
     * The field acts as a one-way cache. While it is false, every call re-reads the stored flag.
     * Once it is true, only setLogonUser or logoff can turn it false again.
     */
    public boolean isLogon() {
        if (!this.isLogon) {
            this.isLogon = sharedPreferences.getBoolean("isLogon", false);
        }
        return this.isLogon;
    }
    
    /**
     * Writes and commits only the stored flag and leaves the field unchanged, so callers must keep
     * the field in step themselves.
     */
    private void setLogon(boolean isLogon) {
        sharedPreferencesEditor.putBoolean("isLogon", isLogon);
        sharedPreferencesEditor.commit();
    }
    
    /**
     * True while at least one setRunningForeground call has no matching setRunningBackground yet.
     */
    public boolean isRunningForeground() {
        return (runningForegroundCounter > 0);
    }
    
    public void setRunningForeground() {
        runningForegroundCounter++;
    }
    
    public void setRunningBackground() {
        runningForegroundCounter--;
    }
    
    /**
     * Callers get the live list, not a copy, so anything they add or remove changes the shared
     * queue.
     */
    public LinkedList<DownloadVideoEntity> getVideoDownloadServiceQueue() {
        if (this.videoDownloadServiceQueue == null) {
            this.videoDownloadServiceQueue = new LinkedList<DownloadVideoEntity>();
        }
        return this.videoDownloadServiceQueue;
    }
    
    public void setVideoDownloadServiceQueue(
            LinkedList<DownloadVideoEntity> videoDownloadServiceQueue) {
        this.videoDownloadServiceQueue = videoDownloadServiceQueue;
    }
    
    /**
     * Rebuilds the profile map from the separate stored keys written by setLogonUser and the head
     * photo setters. The map is cached, so later calls return the same instance.
     */
    public Map<String, Object> getLogonUser() {
        if (this.logonUser == null) {
            String id = sharedPreferences.getString("id", "");
            // With no valid stored id the result is null, and since nothing is cached each later
            // call reads the store again.
            if (!Validator.isIdValid(id)) {
                logonUser = null;
            } else {
                logonUser = new HashMap<String, Object>();
                logonUser.put("id", sharedPreferences.getString("id", ""));
                logonUser.put("weiboid",
                        sharedPreferences.getString("weiboid", ""));
                logonUser.put("weixinid",
                        sharedPreferences.getString("weixinid", ""));
                logonUser.put("qq", sharedPreferences.getString("qq", ""));
                logonUser.put("name", sharedPreferences.getString("name", ""));
                logonUser.put("nickname",
                        sharedPreferences.getString("nickname", ""));
                logonUser.put("mobile", sharedPreferences.getString("mobile", ""));
                logonUser.put("head_photo_uri",
                        sharedPreferences.getString("head_photo_uri", ""));
                logonUser.put("head_photo_thumbnail_uri",
                        sharedPreferences.getString("head_photo_thumbnail_uri", ""));
                logonUser.put("created_at",
                        sharedPreferences.getString("created_at", ""));
                // Status is stored as an int; -1 means none was ever written.
                logonUser.put("status", sharedPreferences.getInt("status", -1));
            }
        }
        return logonUser;
    }
    
    /**
     * The caller's map itself becomes the cached profile, so later edits to it, including the head
     * photo setters below, show up in getLogonUser.
     */
    public void setLogonUser(Map<String, Object> logonUser) {
        this.logonUser = logonUser;
        if (logonUser != null) {
            Object idObj = logonUser.get("id");
            // The id may be any object, so it is compared as a string; for example an Integer 7
            // becomes "7".
            String id = (idObj != null) ? idObj.toString() : null;
            if (!Validator.isIdValid(id)) {
                // An invalid id still leaves the caller's map cached in logonUser; only the login
                // flag is cleared, and nothing of the profile is stored.
                isLogon = false;
            } else {
                sharedPreferencesEditor.putString("id", id);
                sharedPreferencesEditor.putString("weiboid", TypeUtil.getString(
                        logonUser.get("weiboid"), ""));
                sharedPreferencesEditor.putString("weixinid",
                        TypeUtil.getString(logonUser.get("weixinid"), ""));
                sharedPreferencesEditor.putString("qq", TypeUtil.getString(
                        logonUser.get("qq"), ""));
                sharedPreferencesEditor.putString("name", TypeUtil.getString(
                        logonUser.get("name"), ""));
                sharedPreferencesEditor.putString("nickname",
                        TypeUtil.getString(logonUser.get("nickname"), ""));
                sharedPreferencesEditor.putString("mobile", TypeUtil.getString(
                        logonUser.get("mobile"), ""));
                sharedPreferencesEditor.putString("created_at",
                        TypeUtil.getString(logonUser.get("created_at"), ""));
                sharedPreferencesEditor.putInt("status", TypeUtil.getInteger(
                        logonUser.get("status"), -1));
                // The profile keys are committed first; the head photo setters and setUserId that
                // follow each commit on their own.
                sharedPreferencesEditor.commit();
                
                // Routed through the setters so the photo URIs are stored and also written back
                // into the map that was just cached.
                setUserHeadPhotoUri(TypeUtil.getString(
                        logonUser.get("head_photo_uri"), ""));
                setUserHeadPhotoThumbnailUri(TypeUtil.getString(
                        logonUser.get("head_photo_thumbnail_uri"), ""));
                isLogon = true;
                // Stores the id under "userId", the key getUserId_2 reads and the last segment of
                // every per-user flag key.
                setUserId(id);
            }
        } else {
            isLogon = false;
        }
        // Persists the outcome either way, so a null or invalid user also clears the stored login
        // flag. Profile keys from an earlier user stay in the store.
        setLogon(isLogon);
    }
    
    public List<Map<String, Object>> getVideoList() {
        return videoList;
    }
    
    public void setVideoList(List<Map<String, Object>> videoList) {
        this.videoList = videoList;
    }
    
    /**
     * Starts at 1; this class only stores the value and never reads it for anything else.
     */
    public int getVideoListToBeContinued() {
        return videoListToBeContinued;
    }
    
    public List<Map<String, Object>> getVideoDetailCategoryList() {
        return videoDetailCategoryList;
    }
    
    public void setVideoDetailCategoryList(
            List<Map<String, Object>> videoDetailCategoryList) {
        this.videoDetailCategoryList = videoDetailCategoryList;
    }
    
    public List<Map<String, Object>> getAttachFilesList() {
        return attachFilesList;
    }
    
    public void setAttachFilesList(List<Map<String, Object>> attachFilesList) {
        this.attachFilesList = attachFilesList;
    }
    
    public void setVideoListToBeContinued(int videoListToBeContinued) {
        this.videoListToBeContinued = videoListToBeContinued;
    }
    
    public List<Map<String, Object>> getWishHotList() {
        return wishHotList;
    }
    
    public void setWishHotList(List<Map<String, Object>> wishHotList) {
        this.wishHotList = wishHotList;
    }
    
    public List<Map<String, Object>> getWishLatestList() {
        return wishLatestList;
    }
    
    public void setWishLatestList(List<Map<String, Object>> wishLatestList) {
        this.wishLatestList = wishLatestList;
    }
    
    public List<Map<String, Object>> getWishShootingList() {
        return wishShootingList;
    }
    
    public void setWishShootingList(List<Map<String, Object>> wishShootingList) {
        this.wishShootingList = wishShootingList;
    }
    
    public Map<String, Object> getShareWishMap() {
        return shareWishMap;
    }
    
    /**
     * Callers get the live map, so entries they put are kept in this instance for the rest of the
     * process.
     */
    public Map<String, Integer> getWishListToBeContinuedMap() {
        if (wishListToBeContinuedMap == null) {
            wishListToBeContinuedMap = new HashMap<String, Integer>();
        }
        return wishListToBeContinuedMap;
    }
    
    public void setWishListToBeContinuedMap(
            Map<String, Integer> wishListToBeContinuedMap) {
        this.wishListToBeContinuedMap = wishListToBeContinuedMap;
    }
    
    public void setShareWishMap(Map<String, Object> shareWishMap) {
        this.shareWishMap = shareWishMap;
    }
    
    public Pair<Integer, Map<String, Object>> getTopicHeadPair() {
        return topicHeadPair;
    }
    
    public void setTopicHeadPair(Pair<Integer, Map<String, Object>> topicHeadPair) {
        this.topicHeadPair = topicHeadPair;
    }
    
    public Map<String, Object> getTopicReplyKSCircleMap() {
        return topicReplyKSCircleMap;
    }
    
    public void setTopicReplyKSCircleMap(
            Map<String, Object> topicReplyKSCircleMap) {
        this.topicReplyKSCircleMap = topicReplyKSCircleMap;
    }
    
    public Map<String, Object> getVideoCategoryTree() {
        return videoCategoryTree;
    }
    
    public void setVideoCategoryTree(Map<String, Object> videoCategoryTree) {
        this.videoCategoryTree = videoCategoryTree;
    }
    
    public Map<String, Object> getVideoDetailMap() {
        return videoDetailMap;
    }
    
    public void setVideoDetailMap(Map<String, Object> videoDetailMap) {
        this.videoDetailMap = videoDetailMap;
    }
    
    public Map<String, Object> getForecastDetailMap() {
        return forecastDetailMap;
    }
    
    public void setForecastDetailMap(Map<String, Object> forecastDetailMap) {
        this.forecastDetailMap = forecastDetailMap;
    }
    
    public Map<String, Object> getPartnerDetailMap() {
        return partnerDetailMap;
    }
    
    public void setPartnerDetailMap(Map<String, Object> partnerDetailMap) {
        this.partnerDetailMap = partnerDetailMap;
    }
    
    /**
     * Finishes activities from the last entry back to the first, skipping null slots. Entries are
     * not removed here, so the list still holds them afterwards.
     */
    public void clearActivityQueue() {
        int len = getActivityQueue().size();
        for (int i = len - 1; i >= 0; i--) {
            // The list is fetched again on each pass instead of being kept in a local variable.
            Activity activity = getActivityQueue().get(i);
            if (activity != null) {
                activity.finish();
            }
        }
    }
    
    public List<Activity> getActivityQueue() {
        if (activityQueue == null) {
            activityQueue = new ArrayList<Activity>();
        }
        return activityQueue;
    }
    
    public void setActivityQueue(List<Activity> activityQueue) {
        this.activityQueue = activityQueue;
    }
    
    public List<String> getVideoViewRecordList() {
        return videoViewRecordList;
    }
    
    public void setVideoViewRecordList(List<String> videoViewRecordList) {
        this.videoViewRecordList = videoViewRecordList;
    }
    
    // 生成形如 keyType_key_userId 的键
    private String genSharedPrefKey(String keyTpye, String key, String userId) {
        StringBuffer keySB = new StringBuffer();
        keySB.append(keyTpye);
        keySB.append(UNDERSCORE_SPLITTER);
        keySB.append(key);
        keySB.append(UNDERSCORE_SPLITTER);
        keySB.append(userId);
        return keySB.toString();
    }
    
    /**
     * Same lookup with false as the result for a missing or unusable key.
     */
    public boolean isVideoHasLikes(String id) {
        return isVideoHasLikes(id, false);
    }
    
    /**
     * Returns defaultValue when the field says no one is logged on, when the id is empty or "-1",
     * or when nothing is stored for this id and user.
     */
    public boolean isVideoHasLikes(String id, boolean defaultValue) {
        boolean hasLikes = defaultValue;
        if (isLogon && !TextUtils.isEmpty(id) && !id.equals("-1")) {
            // The user id is the last key segment, so each account on the device keeps its own
            // flags; for id "42" and user "7" the key is "video_hasLikes_42_7".
            String key = genSharedPrefKey("video_hasLikes", id, getUserId_2());
            if (key != null) {
                hasLikes = sharedPreferences.getBoolean(key, defaultValue);
            }
        }
        return hasLikes;
    }
    
    /**
     * A silent no-op under the same conditions that make the getter return its default, so nothing
     * is stored for logged-off users or ids "-1".
     */
    public void setVideoHasLikes(String id, boolean hasLikes) {
        if (isLogon && !TextUtils.isEmpty(id) && !id.equals("-1")) {
            String key = genSharedPrefKey("video_hasLikes", id, getUserId_2());
            if (key != null) {
                sharedPreferencesEditor.putBoolean(key, hasLikes).commit();
            }
        }
    }
    
    public boolean isVideoHasFavoured(String id) {
        return isVideoHasFavoured(id, false);
    }
    
    /**
     * Same pattern as isVideoHasLikes, under the "video_hasFavoured" prefix; clearFavouritesRecord
     * deletes these keys for the current user.
     */
    public boolean isVideoHasFavoured(String id, boolean defaultValue) {
        boolean hasFavoured = defaultValue;
        if (isLogon && !TextUtils.isEmpty(id) && !id.equals("-1")) {
            String key = genSharedPrefKey("video_hasFavoured", id, getUserId_2());
            if (key != null) {
                hasFavoured = sharedPreferences.getBoolean(key, defaultValue);
            }
        }
        return hasFavoured;
    }
    
    public void setVideoHasFavoured(String id, boolean hasFavoured) {
        if (isLogon && !TextUtils.isEmpty(id) && !id.equals("-1")) {
            String key = genSharedPrefKey("video_hasFavoured", id, getUserId_2());
            if (key != null) {
                sharedPreferencesEditor.putBoolean(key, hasFavoured).commit();
            }
        }
    }
    
    public boolean isGivenMicrocinemaHasVoted(String id) {
        return isGivenMicrocinemaHasVoted(id, false);
    }
    
    /**
     * Unlike the per-user methods, this needs no login and uses the fixed segment "11" instead of
     * a user id, so the flag is shared by every account on the device; for id "3" the key is
     * "microcinema_hasvoted_3_11".
     */
    public boolean isGivenMicrocinemaHasVoted(String id, boolean defaultValue) {
        if (!TextUtils.isEmpty(id) && !id.equals("-1")) {
            String key = genSharedPrefKey("microcinema_hasvoted", id, "11");
            if (key != null) {
                // The parameter is reused as the result, so the passed default comes back when the
                // id is empty, "-1" or has no stored value.
                defaultValue = sharedPreferences.getBoolean(key, defaultValue);
            }
        }
        return defaultValue;
    }
    
    public void setGivenMicrocinemaHasVoted(String id,
            boolean hasGivenMicrocinemaVoted) {
        if (!TextUtils.isEmpty(id) && !id.equals("-1")) {
            String key = genSharedPrefKey("microcinema_hasvoted", id, "11");
            if (key != null) {
                sharedPreferencesEditor.putBoolean(key,
                        hasGivenMicrocinemaVoted).commit();
            }
        }
    }
    
    /**
     * A single device-wide flag with no id or user part in its key.
     */
    public boolean isMicrocinemaHasVoted() {
        return sharedPreferences.getBoolean("hasMicrocinemaVoted", false);
    }
    
    public void setMicrocinemaHasVoted(boolean hasMicrocinemaVoted) {
        sharedPreferencesEditor.putBoolean("hasMicrocinemaVoted",
                hasMicrocinemaVoted).commit();
    }
    
    public boolean isWishHasVoted(String id) {
        return isWishHasVoted(id, false);
    }
    
    /**
     * Same per-user pattern as the video flags, under the "wish_hasVoted" prefix.
     */
    public boolean isWishHasVoted(String id, boolean defaultValue) {
        boolean hasVoted = defaultValue;
        if (isLogon && !TextUtils.isEmpty(id) && !id.equals("-1")) {
            String key = genSharedPrefKey("wish_hasVoted", id, getUserId_2());
            if (key != null) {
                hasVoted = sharedPreferences.getBoolean(key, defaultValue);
            }
        }
        return hasVoted;
    }
    
    public void setWishHasVoted(String id, boolean hasVoted) {
        if (isLogon && !TextUtils.isEmpty(id) && !id.equals("-1")) {
            String key = genSharedPrefKey("wish_hasVoted", id, getUserId_2());
            if (key != null) {
                sharedPreferencesEditor.putBoolean(key, hasVoted).commit();
            }
        }
    }
    
    public boolean isWishCommentLikes(String wishCommentId) {
        return isWishCommentLikes(wishCommentId, false);
    }
    
    /**
     * Per-user flag for one wish comment; the like and dislike flags use separate keys, so both
     * can be true at once unless callers keep them apart.
     */
    public boolean isWishCommentLikes(String wishCommentId, boolean defaultValue) {
        boolean hasLikes = defaultValue;
        if (isLogon && !TextUtils.isEmpty(wishCommentId)
                && !wishCommentId.equals("-1")) {
            String key = genSharedPrefKey("wish_comment_likes", wishCommentId,
                    getUserId_2());
            if (key != null) {
                hasLikes = sharedPreferences.getBoolean(key, defaultValue);
            }
        }
        return hasLikes;
    }
    
    public void setWishCommentLikes(String wishCommentId, boolean hasLikes) {
        if (isLogon && !TextUtils.isEmpty(wishCommentId)
                && !wishCommentId.equals("-1")) {
            String key = genSharedPrefKey("wish_comment_likes", wishCommentId,
                    getUserId_2());
            if (key != null) {
                sharedPreferencesEditor.putBoolean(key, hasLikes).commit();
            }
        }
    }
    
    public boolean isWishCommentDislikes(String wishCommentId) {
        return isWishCommentDislikes(wishCommentId, false);
    }
    
    /**
     * Counterpart of isWishCommentLikes, stored under "wish_comment_dislikes".
     */
    public boolean isWishCommentDislikes(String wishCommentId,
            boolean defaultValue) {
        boolean hasDislikes = defaultValue;
        if (isLogon && !TextUtils.isEmpty(wishCommentId)
                && !wishCommentId.equals("-1")) {
            String key = genSharedPrefKey("wish_comment_dislikes",
                    wishCommentId, getUserId_2());
            if (key != null) {
                hasDislikes = sharedPreferences.getBoolean(key, defaultValue);
            }
        }
        return hasDislikes;
    }
    
    public void setWishCommentDislikes(String wishCommentId, boolean hasDislikes) {
        if (isLogon && !TextUtils.isEmpty(wishCommentId)
                && !wishCommentId.equals("-1")) {
            String key = genSharedPrefKey("wish_comment_dislikes",
                    wishCommentId, getUserId_2());
            if (key != null) {
                sharedPreferencesEditor.putBoolean(key, hasDislikes).commit();
            }
        }
    }
    
    public boolean isVideoCommentLikes(String videoCommentId) {
        return isVideoCommentLikes(videoCommentId, false);
    }
    
    /**
     * Same pattern as the wish comment flags, under the "video_comment_likes" prefix.
     */
    public boolean isVideoCommentLikes(String videoCommentId,
            boolean defaultValue) {
        boolean hasLikes = defaultValue;
        if (isLogon && !TextUtils.isEmpty(videoCommentId)
                && !videoCommentId.equals("-1")) {
            String key = genSharedPrefKey("video_comment_likes" ,
                    videoCommentId, getUserId_2());
            if (key != null) {
                hasLikes = sharedPreferences.getBoolean(key, defaultValue);
            }
        }
        return hasLikes;
    }
    
    public void setVideoCommentLikes(String videoCommentId, boolean hasLikes) {
        if (isLogon && !TextUtils.isEmpty(videoCommentId)
                && !videoCommentId.equals("-1")) {
            String key = genSharedPrefKey("video_comment_likes",
                    videoCommentId, getUserId_2());
            if (key != null) {
                sharedPreferencesEditor.putBoolean(key, hasLikes).commit();
            }
        }
    }
    
    public boolean isVideoCommentDislikes(String videoCommentId) {
        return isVideoCommentDislikes(videoCommentId, false);
    }
    
    /**
     * Counterpart of isVideoCommentLikes, stored under "video_comment_dislikes".
     */
    public boolean isVideoCommentDislikes(String videoCommentId,
            boolean defaultValue) {
        boolean hasDislikes = defaultValue;
        if (isLogon && !TextUtils.isEmpty(videoCommentId)
                && !videoCommentId.equals("-1")) {
            String key = genSharedPrefKey("video_comment_dislikes",
                     videoCommentId, getUserId_2());
            if (key != null) {
                hasDislikes = sharedPreferences.getBoolean(key, defaultValue);
            }
        }
        return hasDislikes;
    }
    
    public void setVideoCommentDislikes(String videoCommentId,
            boolean hasDislikes) {
        if (isLogon && !TextUtils.isEmpty(videoCommentId)
                && !videoCommentId.equals("-1")) {
            String key = genSharedPrefKey("video_comment_dislikes",
                    videoCommentId, getUserId_2());
            if (key != null) {
                sharedPreferencesEditor.putBoolean(key, hasDislikes).commit();
            }
        }
    }
    
    public boolean isPartnerCommentLikes(String partnerCommentId) {
        return isPartnerCommentLikes(partnerCommentId, false);
    }
    
    /**
     * From here on the id is checked with Validator.isIdValid instead of the empty and "-1" tests
     * used above; the key still ends with the user id.
     */
    public boolean isPartnerCommentLikes(String partnerCommentId,
            boolean defaultValue) {
        boolean hasLikes = defaultValue;
        if (isLogon && Validator.isIdValid(partnerCommentId)) {
            String key = genSharedPrefKey("partner_comment_likes",
                    partnerCommentId, getUserId_2());
            if (key != null) {
                hasLikes = sharedPreferences.getBoolean(key, defaultValue);
            }
        }
        return hasLikes;
    }
    
    public void setPartnerCommentLikes(String partnerCommentId,
            boolean hasLikes) {
        if (isLogon && Validator.isIdValid(partnerCommentId)) {
            String key = genSharedPrefKey("partner_comment_likes",
                    partnerCommentId, getUserId_2());
            if (key != null) {
                sharedPreferencesEditor.putBoolean(key, hasLikes).commit();
            }
        }
    }
    
    /**
     * Per-user like flag for a partner; this group has no single-argument overload, so callers
     * always pass the default.
     */
    public boolean isPartnerHasLikes(String id, boolean defaultValue) {
        boolean hasLikes = defaultValue;
        if (isLogon && Validator.isIdValid(id)) {
            String key = genSharedPrefKey("partner_hasLikes", id, getUserId_2());
            if (key != null) {
                hasLikes = sharedPreferences.getBoolean(key, defaultValue);
            }
        }
        return hasLikes;
    }
    
    public void setPartnerHasLikes(String id, boolean hasLikes) {
        if (isLogon && Validator.isIdValid(id)) {
            String key = genSharedPrefKey("partner_hasLikes", id, getUserId_2());
            if (key != null) {
                sharedPreferencesEditor.putBoolean(key, hasLikes).commit();
            }
        }
    }
    
    /**
     * The local and parameter names say "likes", but the value is the follow flag stored under
     * "partner_hasFollow".
     */
    public boolean isPartnerHasFollow(String id, boolean defaultValue) {
        boolean hasLikes = defaultValue;
        if (isLogon && Validator.isIdValid(id)) {
            String key = genSharedPrefKey("partner_hasFollow", id, getUserId_2());
            if (key != null) {
                hasLikes = sharedPreferences.getBoolean(key, defaultValue);
            }
        }
        return hasLikes;
    }
    
    public void setPartnerHasFollow(String id, boolean hasLikes) {
        if (isLogon && Validator.isIdValid(id)) {
            String key = genSharedPrefKey("partner_hasFollow", id, getUserId_2());
            if (key != null) {
                sharedPreferencesEditor.putBoolean(key, hasLikes).commit();
            }
        }
    }
    
    /**
     * Per-user follow flag under the "kscircle_hasFollow" prefix, with the same login and id
     * checks.
     */
    public boolean isKSCircleHasFollow(String id, boolean defaultValue) {
        boolean hasFollow = defaultValue;
        if (isLogon && Validator.isIdValid(id)) {
            String key = genSharedPrefKey("kscircle_hasFollow", id, getUserId_2());
            if (key != null) {
                hasFollow = sharedPreferences.getBoolean(key, defaultValue);
            }
        }
        return hasFollow;
    }
    
    public void setKSCircleHasFollow(String id, boolean hasFollow) {
        if (isLogon && Validator.isIdValid(id)) {
            String key = genSharedPrefKey("kscircle_hasFollow", id, getUserId_2());
            if (key != null) {
                sharedPreferencesEditor.putBoolean(key, hasFollow).commit();
            }
        }
    }
    
    /**
     * Per-user subscription flag under the "category_hasSubscribed" prefix.
     */
    public boolean isCategoryHasSubscribed(String id, boolean defaultValue) {
        boolean hasSubscribed = defaultValue;
        if (isLogon && Validator.isIdValid(id)) {
            String key = genSharedPrefKey("category_hasSubscribed", id, getUserId_2());
            if (key != null) {
                hasSubscribed = sharedPreferences.getBoolean(key, defaultValue);
            }
        }
        return hasSubscribed;
    }
    
    public void setCategoryHasSubscribed(String id, boolean hasSubscribed) {
        if (isLogon && Validator.isIdValid(id)) {
            String key = genSharedPrefKey("category_hasSubscribed", id, getUserId_2());
            if (key != null) {
                sharedPreferencesEditor.putBoolean(key, hasSubscribed).commit();
            }
        }
    }
    
    /**
     * Always read from the store, so the value survives restarts; it is null when nothing was
     * stored or the text does not parse.
     */
    public Date getUpdateTriggerTime() {
        return strToDate(sharedPreferences.getString("updateTriggerTime", null));
    }
    
    /**
     * The date is stored as text in the shared pattern; a date set here and read back loses its
     * milliseconds.
     */
    public void setUpdateTriggerTime(Date triggerTime) {
        this.updateTriggerTime = triggerTime;
        sharedPreferencesEditor.putString("updateTriggerTime",
                simpleDateFormat.format(triggerTime));
        sharedPreferencesEditor.commit();
    }
    
    /**
     * Same as getUpdateTriggerTime, for the "updateVideoCategoryTime" key.
     */
    public Date getUpdateVideoCategoryTime() {
        return strToDate(sharedPreferences.getString("updateVideoCategoryTime",
                null));
    }
    
    public void setUpdateVideoCategoryTime(Date videoCategoryTime) {
        this.updateVideoCategoryTime = videoCategoryTime;
        sharedPreferencesEditor.putString("updateVideoCategoryTime",
                simpleDateFormat.format(videoCategoryTime));
        sharedPreferencesEditor.commit();
    }
    
    /**
     * Read from the store once and then cached; an empty string means no user id was ever stored,
     * and it makes the per-user keys end in "_".
     */
    public String getUserId_2() {
        if (userId == null) {
            userId = sharedPreferences.getString("userId", "");
        }
        return userId;
    }
    
    /**
     * Sets the cache and the stored value together, so getUserId_2 and every per-user key switch
     * to the new user at once.
     */
    public void setUserId(String id) {
        this.userId = id;
        sharedPreferencesEditor.putString("userId", userId);
        sharedPreferencesEditor.commit();
    }
    
    /**
     * Loaded from the store once and then kept; "" means none was stored.
     */
    public String getUserHeadPhotoUri() {
        if (userHeadPhotoUri == null) {
            userHeadPhotoUri = sharedPreferences.getString("head_photo_uri", "");
        }
        return userHeadPhotoUri;
    }
    
    /**
     * Also puts the value into the cached profile map, so getLogonUser reflects the new photo
     * without being rebuilt.
     */
    public void setUserHeadPhotoUri(String head_photo_uri) {
        this.userHeadPhotoUri = head_photo_uri;
        sharedPreferencesEditor.putString("head_photo_uri", userHeadPhotoUri);
        sharedPreferencesEditor.commit();
        if (logonUser != null) {
            logonUser.put("head_photo_uri", head_photo_uri);
        }
    }
    
    public String getUserHeadPhotoThumbnailUri() {
        if (userHeadPhotoThumbnailUri == null) {
            userHeadPhotoThumbnailUri = sharedPreferences.getString("head_photo_thumbnail_uri", "");
        }
        return userHeadPhotoThumbnailUri;
    }
    
    /**
     * Same as setUserHeadPhotoUri, for the thumbnail key.
     */
    public void setUserHeadPhotoThumbnailUri(
            String head_photo_thumbnail_uri) {
        this.userHeadPhotoThumbnailUri = head_photo_thumbnail_uri;
        sharedPreferencesEditor.putString("head_photo_thumbnail_uri", userHeadPhotoThumbnailUri);
        sharedPreferencesEditor.commit();
        if (logonUser != null) {
            logonUser.put("head_photo_thumbnail_uri",
                    head_photo_thumbnail_uri);
        }
    }
    
    public String getVideoQulityChoice() {
        return videoQulityChoice;
    }
    
    public void setVideoQulityChoice(String videoQulityChoice) {
        this.videoQulityChoice = videoQulityChoice;
    }
    
    /**
     * Re-read on every call with true as the default, so the first run reports true until
     * setIsFirstTimeLogon(false) is committed.
     */
    public boolean isFirstTimeLogon() {
        isFirstTimeLogon = sharedPreferences.getBoolean("isFirstTimeLogon", true);
        return isFirstTimeLogon;
    }
    
    public void setIsFirstTimeLogon(boolean isFirstTimeLogon) {
        this.isFirstTimeLogon = isFirstTimeLogon;
        sharedPreferencesEditor.putBoolean("isFirstTimeLogon", isFirstTimeLogon).commit();
    }
    
    /**
     * Same re-read pattern as isFirstTimeLogon, for "isFirstTimeLoading".
     */
    public boolean isFirstTimeLoading() {
        isFirstTimeLoading = sharedPreferences.getBoolean("isFirstTimeLoading", true);
        return isFirstTimeLoading;
    }
    
    public void setFirstTimeLoading(boolean isFirstTimeLoading) {
        this.isFirstTimeLoading = isFirstTimeLoading;
        sharedPreferencesEditor.putBoolean("isFirstTimeLoading", isFirstTimeLoading).commit();
    }
    
    public boolean isLogonUserAddressUpload() {
        return isLogonUserAddressUpload;
    }
    
    public void setLogonUserAddressUpload(boolean isLogonUserAddressUpload) {
        this.isLogonUserAddressUpload = isLogonUserAddressUpload;
    }

    public long getPreAuthCodeRequstTime() {
        return preAuthCodeRequstTime;
    }

    public void setPreAuthCodeRequstTime(long preAuthCodeRequstTime) {
        this.preAuthCodeRequstTime = preAuthCodeRequstTime;
    }

    public long getPreNewPasswordRequestTime() {
        return preNewPasswordRequestTime;
    }

    public void setPreNewPasswordRequestTime(long preNewPasswordRequestTime) {
        this.preNewPasswordRequestTime = preNewPasswordRequestTime;
    }

    /**
     * Re-read on every call; 0 is returned when nothing was stored.
     */
    public int getVideoDownloadLocation() {
        videoDownloadLocation = sharedPreferences.getInt("videoDownloadLocation", 0);
        return videoDownloadLocation;
    }

    public void setVideoDownloadLocation(int videoDownloadLocation) {
        this.videoDownloadLocation = videoDownloadLocation;
        sharedPreferencesEditor.putInt("videoDownloadLocation", videoDownloadLocation).commit();
    }
    
    /**
     * Re-read on every call, with false as the default.
     */
    public boolean isOnlyOpenWiFi() {
        isOnlyOpenWiFi = sharedPreferences.getBoolean("isOnlyOpenWiFi", false);
        return isOnlyOpenWiFi;
    }
    
    public void setOnlyOpenWiFi(boolean isOnlyOpenWiFi) {
        this.isOnlyOpenWiFi = isOnlyOpenWiFi;
        sharedPreferencesEditor.putBoolean("isOnlyOpenWiFi", isOnlyOpenWiFi).commit();
    }
    
    /**
     * Re-read on every call, with true as the default.
     */
    public boolean isOnlyOpenWiFiShowing() {
        isOnlyOpenWiFiShowing = sharedPreferences.getBoolean("isOnlyOpenWiFiShowing", true);
        return isOnlyOpenWiFiShowing;
    }
    
    public void setOnlyOpenWiFiShowing(boolean isOnlyOpenWiFiShowing) {
        this.isOnlyOpenWiFiShowing = isOnlyOpenWiFiShowing;
        sharedPreferencesEditor.putBoolean("isOnlyOpenWiFiShowing", isOnlyOpenWiFiShowing).commit();
    }
    
    /**
     * In-memory only, so it is false again after every restart.
     */
    public boolean isHasNotifyUsingNetwork() {
        return isHasNotifyUsingNetwork;
    }
    
    public void setHasNotifyUsingNetwork(boolean isHasNotifyUsingNetwork) {
        this.isHasNotifyUsingNetwork = isHasNotifyUsingNetwork;
    }
    
    /**
     * Re-read on every call, with false as the default.
     */
    public boolean isDownloadVideoAuto() {
        isDownloadVideoAuto = sharedPreferences.getBoolean("isDownloadVideoAuto", false);
        return isDownloadVideoAuto;
    }
    
    public void setDownloadVideoAuto(boolean isDownloadVideoAuto) {
        this.isDownloadVideoAuto = isDownloadVideoAuto;
        sharedPreferencesEditor.putBoolean("isDownloadVideoAuto", isDownloadVideoAuto).commit();
    }
    
    /**
     * Re-read on every call, with true as the default.
     */
    public boolean isHasNewVideoFavourite() {
        isHasNewVideoFavourite = sharedPreferences.getBoolean("isHasNewVideoFavourite", true);
        return isHasNewVideoFavourite;
    }
    
    public void setHasNewVideoFavourite(boolean isHasNewVideoFavourite) {
        this.isHasNewVideoFavourite = isHasNewVideoFavourite;
        sharedPreferencesEditor.putBoolean("isHasNewVideoFavourite", isHasNewVideoFavourite).commit();
    }

    /**
     * In-memory only; nothing in this class sets it except its own setter.
     */
    public boolean isUpdateDownloading() {
        return isUpdateDownloading;
    }

    public void setUpdateDownloading(boolean isUpdateDownloading) {
        this.isUpdateDownloading = isUpdateDownloading;
    }

    /**
     * Re-read on every call; 0 means no version was ever stored.
     */
    public int getPreVersionCode() {
        preVersionCode = sharedPreferences.getInt("preVersionCode", 0);
        return preVersionCode;
    }

    public void setPreVersionCode(int preVersionCode) {
        this.preVersionCode = preVersionCode;
        sharedPreferencesEditor.putInt("preVersionCode", preVersionCode).commit();
    }
    
    public List<Map<String, Object>> getVideoDeptList() {
        return videoDeptList;
    }
    
    public void setVideoDeptList(List<Map<String, Object>> videoDeptList) {
        this.videoDeptList = videoDeptList;
    }
    
    public List<Map<String, Object>> getPartnerDeptList() {
        return partnerDeptList;
    }
    
    public void setPartnerDeptList(List<Map<String, Object>> partnerDeptList) {
        this.partnerDeptList = partnerDeptList;
    }
    
    public List<Map<String, Object>> getKSCircleDeptList() {
        return KSCircleDeptList;
    }
    
    public void setKSCircleDeptList(List<Map<String, Object>> kSCircleDeptList) {
        KSCircleDeptList = kSCircleDeptList;
    }
    
    /**
     * Rebuilds the address from the separate stored keys and caches it only when the minimum
     * fields are present.
     */
    public Address getLatestAddress() {
        if (latestAddress == null) {
            String locationName = sharedPreferences.getString("latestAddressLocationName",
                    null);
            String province = sharedPreferences.getString("latestAddressProvince",
                    null);
            String city = sharedPreferences.getString("latestAddressCity", null);
            String district = sharedPreferences.getString("latestAddressDistrict",
                    null);
            String street = sharedPreferences.getString("latestAddressStreet", null);
            String streetNumber = sharedPreferences.getString("latestAddressStreetNumber",
                    null);
            // A missing number falls back to the text of NaN, which parseDouble turns back into
            // NaN, so "not stored" can be told apart from a real 0.0 coordinate.
            double altitude = Double.parseDouble(sharedPreferences.getString("latestAddressAltitude",
                    Double.toString(Double.NaN)));
            double latitude = Double.parseDouble(sharedPreferences.getString("latestAddressLatitude",
                    Double.toString(Double.NaN)));
            double longitude = Double.parseDouble(sharedPreferences.getString("latestAddressLongitude",
                    Double.toString(Double.NaN)));
            // Province and city must be non-empty and both coordinates known; otherwise null is
            // returned. Altitude, district, street and the other text fields may still be missing.
            if (!TextUtils.isEmpty(province) && !TextUtils.isEmpty(city)
                    && !Double.isNaN(latitude) && !Double.isNaN(longitude)) {
                latestAddress = new Address();
                latestAddress.setLocationName(locationName);
                latestAddress.setProvince(province);
                latestAddress.setCity(city);
                latestAddress.setDistrict(district);
                latestAddress.setStreet(street);
                latestAddress.setStreetNumber(streetNumber);
                latestAddress.setAltitude(altitude);
                latestAddress.setLatitude(latitude);
                latestAddress.setLongitude(longitude);
            }
        }
        return latestAddress;
    }
    
    /**
     * A null address clears only the cache; the stored keys remain, so the next getLatestAddress
     * call rebuilds the old address from the store.
     */
    public void setLatestAddress(Address latestAddress) {
        this.latestAddress = latestAddress;
        // The editor check means an address delivered before onCreate has opened the store is kept
        // in memory only.
        if (this.latestAddress != null && sharedPreferencesEditor !=null) {
            sharedPreferencesEditor.putString("latestAddressLocationName",
                    latestAddress.getLocationName());
            sharedPreferencesEditor.putString("latestAddressProvince",
                    latestAddress.getProvince());
            sharedPreferencesEditor.putString("latestAddressCity",
                    latestAddress.getCity());
            sharedPreferencesEditor.putString("latestAddressDistrict",
                    latestAddress.getDistrict());
            sharedPreferencesEditor.putString("latestAddressStreet",
                    latestAddress.getStreet());
            sharedPreferencesEditor.putString("latestAddressStreetNumber",
                    latestAddress.getStreetNumber());
            // Coordinates are stored as text and parsed back with Double.parseDouble in
            // getLatestAddress.
            sharedPreferencesEditor.putString("latestAddressAltitude",
                    Double.toString(latestAddress.getAltitude()));
            sharedPreferencesEditor.putString("latestAddressLatitude",
                    Double.toString(latestAddress.getLatitude()));
            sharedPreferencesEditor.putString("latestAddressLongitude",
                    Double.toString(latestAddress.getLongitude()));
            sharedPreferencesEditor.commit();
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The file is named after this class and opened in private mode, so only this app can read
        // it.
        sharedPreferences = getSharedPreferences(MyApplication.class.getName(), MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();
        // Resets the static counter on each new application start.
        runningForegroundCounter = 0;
        videoDownloadLocation = 0;
        
        // The sharing library is initialised once here, before any screen can use it.
        ShareSDK.initSDK(this);
        
        // Create global configuration and initialize ImageLoader with this
        // configuration
        /* 配置ImageLoader的磁盘缓存 */
        File cacheDir = FileUtil.getCacheDir(this, "imageloader");
        // By default an image with an empty URI shows the launcher icon, loaded images are cached
        // on disk and in memory, and scaling uses IN_SAMPLE_INT.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_launcher).cacheOnDisc()
                .cacheInMemory().imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
        // The memory cache holds weak references with a 40 MB limit (40 × 1024 × 1024 = 41,943,040
        // bytes). The disk cache has no size limit, five low-priority threads load images, and
        // LIFO order serves the most recently requested image first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext())
                .memoryCache(new WeakMemoryCache())
                .threadPriority(Thread.MIN_PRIORITY)
                .memoryCacheSize(40 * 1024 * 1024) // 40MB内存缓存
                .discCache(
                        new UnlimitedDiscCache(cacheDir,
                                new ImageLoaderFileNameGenerator()))
                .imageDownloader(
                        new ExtendedImageDownloader(this, 5 * 1000, 20 * 1000)) // 加入超时时间
                .threadPoolSize(5)
                // 同一图片在内存中只缓存一种尺寸
                .denyCacheImageMultipleSizesInMemory()
                // 加入默认图片。
                .defaultDisplayImageOptions(defaultOptions)
                .tasksProcessingOrder(QueueProcessingType.LIFO).build();
        // The loader must be initialised before any screen asks it to display an image, which this
        // placement in onCreate provides.
        ImageLoader.getInstance().init(config);
        
        GeoService geoService = new GeoService(this);
        // Each address the location service delivers is stored through setLatestAddress, so it
        // ends up both in the cache and in the preference file.
        geoService.setGeoServiceToRenderListener(new GeoService.IGeoServiceToRenderListener() {
            
            @Override
            public void toRender(Address address) {
                setLatestAddress(address);
            }
        });
        geoService.execute();
        
        // Traffic detection is started for the whole process from here.
        NetworkTrafficDetector ntd = NetworkTrafficDetector.getInstance();
        ntd.detect();
    }
    
    @Override
    public void onTerminate() {// 清理资源
        logoff();
        super.onTerminate();
    }

    /**
     * Returns null for null or empty text; text that does not match the shared pattern prints a
     * stack trace and also yields null.
     */
    private Date strToDate(String strDate) {
        Date date = null;
        if (strDate != null && strDate.length() != 0) {
            try {
                date = simpleDateFormat.parse(strDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }
    
    /**
     * Removes the current user's favour flags from the store and does nothing when the login field
     * is false. Flags of other users and other flag types are kept.
     */
    public void clearFavouritesRecord() {
        if (isLogon) {
            Map<String, ?> allMap = sharedPreferences.getAll();
            String[] buf = null;
            for (String key : allMap.keySet()) {
                // A key such as "video_hasFavoured_42_7" splits into ["video", "hasFavoured",
                // "42", "7"], so segment 3 holds the user id.
                buf = key.split(UNDERSCORE_SPLITTER);
                // Keys of other types such as "video_hasLikes_42_7" fail the second test, and keys
                // of other users fail the last one.
                if (buf != null && buf.length >= 4 && buf[0].trim().equals("video") &&
                        buf[1].trim().equals("hasFavoured") && buf[3].trim().equals(getUserId_2())) {
                    // Each match is committed at once, one write per removed key.
                    sharedPreferencesEditor.remove(key).commit();
                }
                
            }
        }
    }

    
}
