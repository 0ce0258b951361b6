/*
 * Shows an animated splash screen while warming the application's shared state, then hands off to
 * HomeActivity. onCreate builds the logo and title animation, records the installed version code,
 * and starts background work: two category fetches, a read of viewed-video ids from a content
 * provider, and an optional upload of the user's location. Each of these writes its result into
 * the MyApplication instance. onResume starts the animation, and its end listener opens
 * HomeActivity when the version check passes, sets isLoad and starts the auto-download check. Key
 * presses are swallowed, so keys cannot dismiss the screen.
 */
package cn.bratatro.drabevia.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;

import cn.bratatro.common.activity.BaseActivity;
import cn.bratatro.common.conn.CommonAsyncConnector;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.conn.IConnectorToRenderListener;
import cn.bratatro.common.constant.CommonConstant;
import cn.bratatro.common.geo.Address;
import cn.bratatro.common.geo.GeoService;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.constant.APIKey;
import cn.bratatro.drabevia.video.VideoAutoDownload;

import com.drabevia.android.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WelcomeActivity extends BaseActivity {
    private static final String GET_WISH_LIST_ACTION = "GET_WISH_LIST_ACTION";
    private static final String PAGE_INDEX = "PAGE_INDEX";
    private static final int HOT_LIST_SHOWING = 0;
    private static final int LATEST_LIST_SHOWING = 1;
    private static final int SHOOTING_LIST_SHOWING = 2;

    /**
     * Built in initWelcomeAnimation from onCreate, so it is non-null by the first onResume; the
     * null check there covers only the case where it was never built.
     */
    private AnimatorSet welcomeAnimationSet = null;

    /**
     * Set only in the animation end listener after HomeActivity is launched; once true, onResume
     * skips the animation and goes straight to HomeActivity.
     */
    private boolean isLoad = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        initWelcomeAnimation();

        // If the package lookup fails, CURRENT_VERSION_CODE keeps whatever value it already held
        // and the failure is only printed.
        try {
            //从本地获取版本号
            CommonConstant.CURRENT_VERSION_CODE = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The requests are fired without waiting and the animation runs on its own, so
        // HomeActivity may open before any response has been stored.
        preLoadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Chooses between replaying the splash animation and going straight home: when isLoad is
        // already true, or the animation set is null, HomeActivity opens at once and this activity
        // finishes.
        boolean isStartHome = false;
        if(isLoad){
            isStartHome = true;
        }else {
            if (welcomeAnimationSet != null) {
                // While isLoad stays false, each resume restarts the set, so coming back to this
                // screen after the version check refused the hand-off replays the splash.
                welcomeAnimationSet.start();
            } else {
                isStartHome = true;
            }
        }

        if (isStartHome) {
            Intent intent = new Intent(WelcomeActivity.this, HomeActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
            finish();
        }
    }

    private void initWelcomeAnimation() {
        ImageView view = (ImageView) findViewById(R.id.welcome_bg_iv);

        final ImageView logo_welcome_iv = (ImageView) findViewById(R.id.logo_welcome_iv);
        ImageView app_name_iv = (ImageView) findViewById(R.id.app_name_iv);

        // The logo fades in over 800 ms while it scales from 0 to full size over 1000 ms, with a
        // bounce on both axes.
        ObjectAnimator logoAlpha = ObjectAnimator.ofFloat(logo_welcome_iv, "alpha", 0f, 1f);
        ObjectAnimator logoScaleX = ObjectAnimator.ofFloat(logo_welcome_iv, "scaleX", 0f, 1f);
        ObjectAnimator logoScaleY = ObjectAnimator.ofFloat(logo_welcome_iv, "scaleY", 0f, 1f);
        logoAlpha.setDuration(800);
        logoScaleX.setDuration(1000);
        logoScaleY.setDuration(1000);
        logoScaleX.setInterpolator(new BounceInterpolator());
        logoScaleY.setInterpolator(new BounceInterpolator());

        // The app-name image rises 30 pixels and fades in; only the movement is delayed by 700 ms,
        // so the fade runs from the start.
        ObjectAnimator translationY = ObjectAnimator.ofFloat(app_name_iv, "translationY", 0, -30);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(app_name_iv, "alpha", 0, 1);
        translationY.setDuration(1000);
        alpha.setDuration(1000);
        translationY.setStartDelay(700);

        welcomeAnimationSet = new AnimatorSet();
        // Both playTogether calls add to the same set with no order between the two groups, so all
        // five animators start together; with the 300 ms set delay, the set ends after the longest
        // chain, 300 + 700 + 1000 = 2000 ms after start().
        welcomeAnimationSet.playTogether(logoScaleX, logoScaleY, logoAlpha);
        welcomeAnimationSet.playTogether(translationY, alpha);

        // Both images start invisible, so nothing shows during the 300 ms delay before the
        // animators begin.
        logo_welcome_iv.setAlpha(0f);
        app_name_iv.setAlpha(0f);
        welcomeAnimationSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The hand-off happens only when the version is accepted; otherwise the animation
                // simply ends with the screen left in place and nothing further runs.
                if (MyApplication.getInstance(WelcomeActivity.this).isAvailableVersion()) {
                    Intent intent = new Intent(WelcomeActivity.this, HomeActivity.class);
                    // NEW_TASK together with CLEAR_TASK clears the current task, so HomeActivity
                    // becomes its root and back cannot return to the splash.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.anim_fade_in, R.anim.anim_fade_out);
                    // Set before finish so that any later onResume of this instance goes straight
                    // home instead of replaying the animation.
                    isLoad = true;
                    finish();

                    if (logo_welcome_iv != null) {
                        logo_welcome_iv.setAlpha(0);
                    }
                    if (app_name_iv != null) {
                        app_name_iv.setAlpha(0);
                    }

                    //预下载完毕开始检查是否需要自动下载视频
                    checkAutoDownLoad();

                }

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        welcomeAnimationSet.setStartDelay(300);
    }

    /*预取客户端所需的数据，如筛选列表等*/
    private void preLoadData() {
        // The two category fetches and the address upload complete asynchronously, while the
        // view-record read queries the content provider synchronously on the calling thread.
        preLoadVideoFilterList();
        preLoadPartnerFilterList();
        preLoadVideoViewRecordList();
        uploadUserAddress();
    }

    /*****异步预拉取视频筛选条件*****/
    private void preLoadVideoFilterList() {
        //获得视频筛选列表
        CommonRequest fetchFilterList = new CommonRequest();
        // Uses the same endpoint and request ID as the other category fetches; here type 1 asks
        // for up to 100 entries with status 1, and the result is stored as the video category
        // list.
        fetchFilterList.setRequestApiName("/category/fetch");
        fetchFilterList.setRequestID("REQUEST_ID_CATEGORY_FETCH");
        fetchFilterList.addRequestParam("offset", 0);
        fetchFilterList.addRequestParam("page_size", 100);
        fetchFilterList.addRequestParam("type", 1);
        fetchFilterList.addRequestParam("status", 1);
        CommonAsyncConnector commonAsyncConnector = new CommonAsyncConnector(this, new IConnectorToRenderListener() {
            @Override
            public void toRender(Map<String, Object> result) {
                if (result != null) {
                    // The status defaults to -1 when absent, so only an explicit 0 together with a
                    // result map updates the shared list; any other response leaves the earlier
                    // list untouched.
                    int status = TypeUtil.getInteger(result.get("status"), Integer.valueOf(-1));
                    Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));
                    if (0 == status && resultMap != null) {
                        List<Map<String, Object>> videoFilterList = TypeUtil.getList(resultMap.get("categories"));
                        MyApplication.getInstance(WelcomeActivity.this).setVideoDeptList(videoFilterList);
                    }
                }
            }
        });
        commonAsyncConnector.execute(fetchFilterList);
    }

    private void preLoadPartnerFilterList() {
        //获得合作伙伴筛选列表
        CommonRequest fetchFilterList = new CommonRequest();
        fetchFilterList.setRequestApiName("/category/fetch");
        fetchFilterList.setRequestID("REQUEST_ID_CATEGORY_FETCH");
        fetchFilterList.addRequestParam("offset", 0);
        fetchFilterList.addRequestParam("page_size", 100);
        // Differs from the video fetch only in type 2; the response is stored as the partner
        // category list.
        fetchFilterList.addRequestParam("type", 2);
        fetchFilterList.addRequestParam("status", 1);
        CommonAsyncConnector commonAsyncConnector = new CommonAsyncConnector(this, new IConnectorToRenderListener() {
            @Override
            public void toRender(Map<String, Object> result) {
                if (result != null) {
                    int status = TypeUtil.getInteger(result.get("status"), Integer.valueOf(-1));
                    Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));
                    if (0 == status && resultMap != null) {
                        List<Map<String, Object>> partnerFilterList = TypeUtil.getList(resultMap.get("categories"));
                        MyApplication.getInstance(WelcomeActivity.this).setPartnerDeptList(partnerFilterList);
                    }
                }
            }
        });
        commonAsyncConnector.execute(fetchFilterList);
    }

    private void preLoadKSCircleFilterList() {
        //获得KS圈筛选列表
        CommonRequest fetchFilterList = new CommonRequest();
        fetchFilterList.setRequestApiName("/category/fetch");
        fetchFilterList.setRequestID("REQUEST_ID_CATEGORY_FETCH");
        fetchFilterList.addRequestParam("offset", 0);
        fetchFilterList.addRequestParam("page_size", 100);
        // Adds category_id -1 alongside type 3; a successful result is stored as the KS circle
        // list in MyApplication.
        fetchFilterList.addRequestParam("category_id", -1);
        fetchFilterList.addRequestParam("type", 3);
        fetchFilterList.addRequestParam("status", 1);
        CommonAsyncConnector commonAsyncConnector = new CommonAsyncConnector(this, new IConnectorToRenderListener() {
            @Override
            public void toRender(Map<String, Object> result) {
                if (result != null) {
                    int status = TypeUtil.getInteger(result.get("status"), Integer.valueOf(-1));
                    Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));
                    if (0 == status && resultMap != null) {
                        List<Map<String, Object>> tempListfileredList = TypeUtil.getList(resultMap.get("categories"));
                        MyApplication.getInstance(WelcomeActivity.this).setKSCircleDeptList(tempListfileredList);
                    }
                }
            }
        });
        commonAsyncConnector.execute(fetchFilterList);
    }

    private void preLoadVideoViewRecordList() {
        // 预拉取视频观看记录记录
        List<String> videoViewRecordList = MyApplication.getInstance(WelcomeActivity.this).getVideoViewRecordList();
        // The provider is read only when the cached list is null or empty; a non-empty list
        // already held by MyApplication is kept as it is.
        if (videoViewRecordList == null || videoViewRecordList != null && videoViewRecordList.size() == 0) {
            videoViewRecordList = new ArrayList<>();
            ContentResolver contentResolver = WelcomeActivity.this.getContentResolver();
            Uri contactPhoneNumUri = Uri.parse("content://cn.bratatro.drabevia.provider.UserVideoDatabaseProvider/history/");
            Cursor result = contentResolver.query(contactPhoneNumUri, null,
                    null, null, null);
            if (result != null) {
                int columnCount = result.getColumnCount();
                // Every column of each row is checked by name and only the one called id is kept,
                // e.g. rows with ids 5 and 9 give ["5", "9"].
                while (result.moveToNext()) {
                    for (int i = 0; i < columnCount; i++) {
                        String columnName = result.getColumnName(i);
                        if ("id".equals(columnName)) {
                            videoViewRecordList.add(result.getString(i));
                        }
                    }
                }
                result.close();
            }
            // An empty list is stored when the cursor is null or has no rows, so the next call
            // queries the provider again.
            MyApplication.getInstance(WelcomeActivity.this).setVideoViewRecordList(videoViewRecordList);
        }
    }

    private void uploadUserAddress(){
        // Each guard returns silently: address already uploaded, user not logged in, invalid user
        // id, or no saved address.
        boolean isUpload = MyApplication.getInstance(this).isLogonUserAddressUpload();
        if (isUpload){
            return;
        }

        boolean isLogon = MyApplication.getInstance(this).isLogon();
        if (!isLogon){
            return;
        }

        String user_id = MyApplication.getInstance(this).getUserId_2();
        if (!Validator.isIdValid(user_id)){
            return;
        }

        Address myAddress = MyApplication.getInstance(this).getLatestAddress();
        if (myAddress == null){
            return;
        }

        String loactionName = myAddress.getLocationName();
        double longitude = myAddress.getLongitude();
        double latitude = myAddress.getLatitude();
        boolean isLoactionName = false;
        boolean isLongitude = false;
        boolean isLatitude = false;

        if (loactionName != null && !TextUtils.isEmpty(loactionName)){
            isLoactionName = true;
        }
        // Both coordinates must lie in 0..180; e.g. a longitude of -73.9 fails this check, so no
        // upload is sent and the else branch refreshes the address instead.
        if (longitude >= 0 && longitude <= 180){
            isLongitude = true;
        }
        if (latitude >= 0 && latitude <= 180){
            isLatitude = true;
        }

        if (isLoactionName && isLongitude && isLatitude){
            CommonRequest uploadRequest = new CommonRequest();
            uploadRequest.setRequestApiName("/user/update");
            uploadRequest.setRequestID("REQUEST_ID_USER_UPDATE");
            uploadRequest.addRequestParam("id", user_id);
            uploadRequest.addRequestParam("location_name",loactionName);
            uploadRequest.addRequestParam("longitude",longitude);
            uploadRequest.addRequestParam("latitude",latitude);

            CommonAsyncConnector commonAsyncConnector = new CommonAsyncConnector(this, new IConnectorToRenderListener() {
                @Override
                public void toRender(Map<String, Object> result) {
                    if (result == null){
                        return;
                    }
                    int status = TypeUtil.getInteger(result.get("status"), Integer.valueOf(-1));
                    Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));
                    // Only status 0 with a result map sets the uploaded flag, so after a failed
                    // upload the guard at the top lets a later call of this method try again.
                    if (0 != status || resultMap == null){
                        return;
                    }
                    MyApplication.getInstance(WelcomeActivity.this).setLogonUserAddressUpload(true);
                }
            });

            commonAsyncConnector.execute(uploadRequest);
        } else {
            // Looks up a fresh location and stores it as the latest address without uploading it;
            // a later call of uploadUserAddress can send it if it passes the checks.
            GeoService geoService = new GeoService(this);
            geoService.setGeoServiceToRenderListener(new GeoService.IGeoServiceToRenderListener() {
                @Override
                public void toRender(Address address) {
                    MyApplication.getInstance(WelcomeActivity.this).setLatestAddress(address);
                }
            });

            geoService.execute();
        }
    }

    private void checkAutoDownLoad() {
        // The whole decision is left to VideoAutoDownload, with this activity as its context.
        VideoAutoDownload mAutoDownload = new VideoAutoDownload(this);
        mAutoDownload.checkAutoDownload();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes every key, including back, so the splash cannot be dismissed by
        // keys.
        return true;
    }

    //--------------------------------------------------------------获取video信息
    private void preLoadVideoListData() {
        // The first-time flag goes to the connector as an additional argument, not as a request
        // parameter.
        boolean isOnlineAvailable = MyApplication.getInstance(this).isFirstTimeLoading();

        CommonRequest fetchVideoListRequest = new CommonRequest();
        fetchVideoListRequest.setRequestID("REQUEST_ID_VIDEO_FETCH");
        fetchVideoListRequest.setRequestApiName("/video/fetch");
        // Asks for the 10 newest videos with the available status, sorted by created_at
        // descending.
        fetchVideoListRequest.addRequestParam("offset", 0);
        fetchVideoListRequest.addRequestParam("page_size", 10);
        fetchVideoListRequest.addRequestParam("status", APIKey.VIDEO_AVAILABLE);
        fetchVideoListRequest.addRequestParam("sort_types", "desc");
        fetchVideoListRequest.addRequestParam("sort_fields", "created_at");
        fetchVideoListRequest.addAdditionalArg("REQUEST_IS_ONLINE_AVAILABLE", isOnlineAvailable);
        CommonAsyncConnector commonAsyncConnector = new CommonAsyncConnector(this, new IConnectorToRenderListener() {
            @Override
            public void toRender(Map<String, Object> result) {
                if (result != null) {
                    int status = TypeUtil.getInteger(result.get("status"), Integer.valueOf(-1));
                    Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));
                    if (0 == status && resultMap != null) {
                        // A successful response clears the first-time flag before the list is
                        // stored, even if the videos entry turns out to be null.
                        MyApplication.getInstance(WelcomeActivity.this).setIsFirstTimeLogon(false);
                        List<Map<String, Object>> tempVideoList = TypeUtil.getList(resultMap.get("videos"));
                        // -1 is the fallback when to_be_continued is absent, and in that case the
                        // stored value is left unchanged.
                        int toBeContinued = TypeUtil.getInteger(resultMap.get("to_be_continued"), Integer.valueOf(-1));
                        if (tempVideoList != null) {
                            MyApplication.getInstance(WelcomeActivity.this).setVideoList(tempVideoList);
                        }
                        if (-1 != toBeContinued) {
                            MyApplication.getInstance(WelcomeActivity.this).setVideoListToBeContinued(toBeContinued);
                        }
                    }
                }
            }
        });
        commonAsyncConnector.execute(fetchVideoListRequest);
    }

}
