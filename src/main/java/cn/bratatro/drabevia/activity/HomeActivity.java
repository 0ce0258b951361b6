/*
 * Hosts the main screen: a toolbar, a navigation drawer whose selected item decides which content
 * fragment is swapped into R.id.container, and a search action in the options menu. On each start,
 * if the user is logged on and favourites have not been requested yet, it pages through the
 * favourites endpoint ten records at a time. Each favoured video id is cached in MyApplication,
 * and UPDATE_VIDEO_LIST_ACTION is broadcast when paging stops. Also on start, unless an update is
 * already downloading, it asks for the newest version record at most once per minute and hands it
 * to AppUpdater. Key presses go first to the showing BaseFragment. An unhandled back key returns
 * to the home page or, from the home page, exits on a second press within two seconds.
 */
package cn.bratatro.drabevia.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.bratatro.common.activity.BaseActivity;
import cn.bratatro.common.activity.BaseFragment;
import cn.bratatro.common.conn.CommonAsyncConnector;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.conn.IConnectorToRenderListener;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.common.version.AppUpdater;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.fragment.AboutUsFragment;
import cn.bratatro.drabevia.fragment.IndividualCenterFragment;
import cn.bratatro.drabevia.fragment.KSCircleFragment;
import cn.bratatro.drabevia.fragment.NavigationDrawerFragment;
import cn.bratatro.drabevia.fragment.PartnerFragment;
import cn.bratatro.drabevia.fragment.SystemSettingFragment;
import cn.bratatro.drabevia.fragment.VideoHomeFragment;
import cn.bratatro.drabevia.util.WindowUtils;

import com.drabevia.android.app.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class HomeActivity extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {
	
	/**
	 * 获取喜欢页面事件
	 */
	private static final String GET_WISH_LIST_ACTION = "GET_WISH_LIST_ACTION";
	private static final String PAGE_INDEX = "PAGE_INDEX";

	public static final int REQUEST_CODE_LOGON = 10;
	
    /**
     * 控制back键
     */
    public long preBackTime = 0;
    
    /**
     * 检测版本延迟时间(ms)
     */
    private static final int CHECK_VERSION_DELAY = 1000 * 60;	// 1分钟
    
    /**
     * Fragment managing the behaviors, interactions and presentation of the
     * navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    
    private ActionBar actionBar;
    private Toolbar toolbar;
    
    private CharSequence mTitle;
    private Fragment runningFragment = null;
    /**
     * Set as soon as the first favourites request is sent, not when paging ends, so a later
     * onStart during or after paging does not start a second fetch or reset the lists.
     */
    private boolean isFinishLoadingData = false; // 是否完成抓取数据
    private boolean isShowingSearchItem = true;	// 是否显示搜索按钮
    /**
     * Holds the drawer item view id, not a list index, and onKeyDown compares it with the home
     * page id. It starts at 0, so before any selection a back press is treated as being off the
     * home page.
     */
    private int whichFragmentShowing = 0; // 控制内容区域显示哪个Fragment(用来处理搜索按钮的显示)
    /**
     * performNavigationDrawerItemSeleted sets this to false, and the next
     * onNavigationDrawerItemSelected sets it back to true, so exactly one switch after that call
     * is animated.
     */
    private boolean isSwitchFragmentFromNavigation = true; // 控制内容区域切换Fragment时是否无动画特效，true:无动画，false:有动画

    /**
     * 在线喜欢记录list
     */
    private List<Map<String, Object>> favouritesList;
    
    /**
     * 在线投票记录list
     */
    private List<Map<String, Object>> voteList;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // 初始化ToolBar
        toolbar = (Toolbar) findViewById(R.id.toolbar_home);
        // 为ToolBar设置title颜色
        toolbar.setTitleTextColor(getResources().getColor(R.color.dark_gray));
        // 设置toolbar的显示内容前要加上这句话
        setSupportActionBar(toolbar);
        
        // getSupportActionBar only returns this toolbar-backed bar because setSupportActionBar ran
        // just above.
        actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        
        mTitle = getTitle();

        // 计算toolbar与抽屉的间距
        int redHeight = WindowUtils.getActionBarHeight(HomeActivity.this);
        
        // 滑动抽屉
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // A top margin equal to the action bar height places the drawer layout below the toolbar,
        // so the toolbar stays visible while the drawer is open.
        params.setMargins(0, redHeight, 0, 0);
        DrawerLayout mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        mDrawerLayout.setLayoutParams(params);

        // 此方代码只能放在两边菜单设置layoutParams后面
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, mDrawerLayout);
        
    }

	@Override
	protected void onNewIntent(Intent intent) {
		// 再次打开该Activity时，需要将新打开的Intent传进来
		setIntent(intent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		boolean isLogon = MyApplication.getInstance(this).isLogon(); // 检测用户是否处于登录状态
		// 如果登录，需要先获取用户数据
		if(isLogon) { // 如果进来还是登录状态
			// Only runs while isFinishLoadingData is false and the user id passes
			// Validator.isIdValid; otherwise nothing is fetched on this start.
			if(!isFinishLoadingData) { // 如果未完成拉取用户喜欢记录，再进行喜欢记录拉取
				String userId = MyApplication.getInstance(this).getUserId_2();
				if(Validator.isIdValid(userId)) {
					// Fresh lists are created before the first request, because the paging
					// callback appends records only while favouritesList is non-null.
					favouritesList = new ArrayList<Map<String, Object>>();
					voteList = new ArrayList<Map<String, Object>>();
					fetchUserFavouritesList(userId);
					isFinishLoadingData = true;
				}
			}
		}
		// 检测更新，如果正在更新，则不进行更新检测
		boolean isUpdateDownloading = MyApplication.getInstance(this).isUpdateDownloading();
		// checkVersion throttles itself by the stored trigger time, so calling it on every start
		// costs at most one request per CHECK_VERSION_DELAY.
		if(!isUpdateDownloading) {
			checkVersion();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * 刷新界面
	 * @param id
	 */
	public void performNavigationDrawerItemSeleted(int id) {
		// Clearing the flag before messaging the drawer makes the next content switch use the
		// slide animations. Message what 0 carries the drawer item view id in obj.
		if(mNavigationDrawerFragment != null) {
			isSwitchFragmentFromNavigation = false;
			Handler handler = mNavigationDrawerFragment.getHandler();
			if(handler != null) {
				// 通知侧边栏选中指定项
				Message msg = Message.obtain();
				msg.what = 0;
				msg.obj = id;
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * 返回时，刷新侧边栏
	 */
	private void performNavigationDrawerClosed() {
		if(mNavigationDrawerFragment != null) {
			Handler handler = mNavigationDrawerFragment.getHandler();
			if(handler != null) {
				// 通知侧边栏清除选中样式
				Message msg = Message.obtain();
				// Message what 1 carries no obj.
				msg.what = 1;
				handler.sendMessage(msg);
			}
		}
	}
	
    @Override
    public void onNavigationDrawerItemSelected(int position) {
    	// position is a drawer item view id, matched against R.id constants below. An id that
    	// matches no case leaves runningFragment as it was.
    	whichFragmentShowing = position;
    	
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The home and partner pages get a plain white toolbar, while the other four pages use the
        // shadow drawable.
        boolean isToobarWithShadow = false;
        
        switch(position) {
        	case R.id.drawer_menu_home_page_container_rl: {
	    		runningFragment = new VideoHomeFragment();
	    		break;
        	}
        	case R.id.drawer_menu_partner_container_rl: {
        		runningFragment = new PartnerFragment();
        		break;                    		
        	}
        	case R.id.drawer_menu_ks_circle_container_rl: {
        		runningFragment = new KSCircleFragment();
        		isToobarWithShadow = true;
        		break;                    		
        	}
        	case R.id.drawer_menu_individual_center_container_rl: {
        		runningFragment = new IndividualCenterFragment();
        		isToobarWithShadow = true;
        		break;
        	}
        	case R.id.drawer_menu_about_us_container_rl: {
        		runningFragment = new AboutUsFragment();
        		isToobarWithShadow = true;
        		break;
        	}
        	case R.id.drawer_menu_system_setting_container_rl: {
                runningFragment = new SystemSettingFragment();
        		isToobarWithShadow = true;
        		break;
        	}
        }

        // 设置标题栏背景
        if(toolbar != null) {
        	 // 设置有阴影
            if(isToobarWithShadow) {
	            toolbar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.bg_toolbar_shadow));
            } else {
            	toolbar.setBackgroundColor(this.getResources().getColor(R.color.default_white));
            }
        }
        
        if(isSwitchFragmentFromNavigation) {
        	fragmentTransaction.replace(R.id.container, runningFragment).commit();
        } else {
        	// Flipping the flag from false back to true means only this switch slides; later
        	// switches from the drawer do a plain replace.
        	isSwitchFragmentFromNavigation = !isSwitchFragmentFromNavigation; // 下次从侧边栏切换fragment时，不执行动画特效
            fragmentTransaction.setCustomAnimations(R.anim.anim_slide_in, R.anim.anim_slide_out);
            fragmentTransaction.replace(R.id.container, runningFragment).commit();
        }
    }

    /**
     * Stores the title so restoreActionBar can apply it now and again later. actionBar is only
     * null before onCreate assigns it.
     */
    public void onSectionAttached(String title) {
        mTitle = title;
        restoreActionBar();
    }

    public void restoreActionBar() {
        if(actionBar!= null)
        actionBar.setTitle(mTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// 关闭侧边栏选中样式
            performNavigationDrawerClosed();
            switch(item.getItemId()) {
            	case R.id.action_open_search: {
            		Intent openSearchActivity = new Intent(this, GlobalSearchActivity.class);
            		startActivity(openSearchActivity);
            		break;
            	}
            }
            return super.onOptionsItemSelected(item);
    }

    /**
     * 检测当前本地应用的版本号是否是最新的
     */
    private void checkVersion() {
		// 按时间间隔请求新版本(同一时间段内，只需要请求一次新版本即可)
		boolean isUpdateTrigger = false;
		// The stored value is the next allowed check time, not the last check. For example, a
		// check at time t stores t + 60000 ms, and any onStart before that skips the request.
		Date lastTriggerTime = MyApplication.getInstance(this).getUpdateTriggerTime();
		Date now = new Date();
		if(lastTriggerTime == null) {
			isUpdateTrigger = true;
		} else if(now.after(lastTriggerTime)) {
			isUpdateTrigger = true;
		}

		if(isUpdateTrigger) {
			// The next trigger time is saved before the request is sent, so a slow or failed
			// request still blocks further checks for the next minute.
			MyApplication.getInstance(HomeActivity.this).setUpdateTriggerTime(new Date(now.getTime() + CHECK_VERSION_DELAY)); // 设置下次触发更新时间
			CommonRequest checkVersionRequest = new CommonRequest();
			checkVersionRequest.setRequestApiName("/version/fetch");
			checkVersionRequest.setRequestID("REQUEST_ID_VERSION_FETCH");
			checkVersionRequest.addRequestParam("package_name", this.getPackageName());
			// Offset 0 and page size 1, sorted by created_at descending, ask for only the newest
			// version record.
			checkVersionRequest.addRequestParam("offset", 0);
			checkVersionRequest.addRequestParam("page_size", 1);
			checkVersionRequest.addRequestParam("sort_types", "desc");
			checkVersionRequest.addRequestParam("sort_fields", "created_at"); // 由于由时间前后即可判断出哪个是最新的，因此这里采用该字段进行排序
			CommonAsyncConnector commonAsyncConnector = new CommonAsyncConnector(HomeActivity.this);
			commonAsyncConnector.setToRenderListener(new IConnectorToRenderListener() {
				@Override
				public void toRender(Map<String, Object> result) {
					Map<String, Object> resultMap = null;
					List<Map<String, Object>> versionList = null;
					Map<String, Object> versionMap = null;
					if(result != null) {
						// A missing status defaults to -1, so it never counts as the success value
						// 0.
						int status = TypeUtil.getInteger(result.get("status"), -1);
						resultMap = TypeUtil.getMap(result.get("result"));
						if(resultMap != null) {
							versionList = TypeUtil.getList(resultMap.get("versions"));
							if(versionList != null && !versionList.isEmpty()) {
								// Only the first entry is used. An empty or missing versions list
								// ends handling without any update call.
								versionMap = versionList.get(0);
								if(status == 0) { // 如果获取的状态正常
									if(versionMap != null) {
										AppUpdater appUpdater = new AppUpdater(HomeActivity.this);
										
										int versionCode = TypeUtil.getInteger(versionMap.get("version_code"), 0);
										String versionName = TypeUtil.getString(versionMap.get("version_name"));
										
										String packageName = TypeUtil.getString(versionMap.get("package_name"));
										String downloadUri = TypeUtil.getString(versionMap.get("uri"));
										// The name falls back to the app_name string resource when
										// the record has none.
										String appName = TypeUtil.getString(versionMap.get("name"), getString(R.string.app_name));
										String versionDesc = TypeUtil.getString(versionMap.get("version_desc"));
										// AppUpdater is called only when version_code is positive
										// and both package_name and uri are non-empty.
										if(versionCode > 0) {
											if(!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(downloadUri)) {
												try {
													// Package info is looked up for the package named in
													// the response. If that package is not installed,
													// NameNotFoundException is printed and no update
													// runs.
													appUpdater.update(getPackageManager().getPackageInfo(packageName, 0), appName, String.valueOf(versionCode), versionName, versionDesc, downloadUri);
												} catch (PackageManager.NameNotFoundException e) {
													e.printStackTrace();
												}
											}
										}
									}
								}
							}
						}
					}
				}
			});
			commonAsyncConnector.execute(checkVersionRequest);
		}
	}
    
	@Override
	public void finish() {
		super.finish();
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// 由于每个界面的行为不一致，因此按键行为采用代理的方式进行，在具体fragment中进行实现
    	
    	boolean isFragmentOnKeyDown = false;
    	
    	if(runningFragment != null && runningFragment instanceof BaseFragment) {
    		// If the fragment returns true, the key is fully consumed and none of the default
    		// handling below runs.
    		isFragmentOnKeyDown = ((BaseFragment) runningFragment).onKeyDown(keyCode, event);
    	}
    	
    	if(!isFragmentOnKeyDown) { // 如果当前fragment自定义了onKeyDown(保存数据)，实现逻辑优先执行，再执行backKey的默认实现逻辑,如果当前fragment没有自定义该方法，那么直接添加key监听,完成退出应用的操作
    		if(KeyEvent.KEYCODE_BACK == keyCode) {
	    		// Off the home page, back selects the home item through the drawer handler with
	    		// the slide animation, instead of closing anything.
	    		if(R.id.drawer_menu_home_page_container_rl != whichFragmentShowing) { // 如果当前非首页，则返回首页
	    			whichFragmentShowing = R.id.drawer_menu_home_page_container_rl;
	    			performNavigationDrawerItemSeleted(whichFragmentShowing); // 更新主界面
	    		} else { // 当前已经处于首页，就再退出当前应用
	    			long cur_back_time = System.currentTimeMillis();
	    			// Because preBackTime starts at 0, the first press on the home page always
	    			// shows the toast. For example, presses at 1000 ms and 2500 ms are 1500 ms
	    			// apart, which is under 2000, so the second press exits. Presses 3000 ms apart
	    			// show the toast again and reset the timer.
	    			if(cur_back_time - preBackTime >= 2 * 1000) { // 2秒之内，再次按键，才退出应用
	    				this.preBackTime = cur_back_time;
	    				Toast.makeText(HomeActivity.this, getString(R.string.press_again_to_close_application), Toast.LENGTH_SHORT).show();
	    			} else {
	    				// 退出应用程序
	    				MyApplication.getInstance(this).clearActivityQueue();
	    				finish();
	    			}
	    		}
	    		// A back key reaching this branch is always reported as handled, so the platform's
	    		// default back behaviour never runs.
	    		isFragmentOnKeyDown = true;
    		} else {
    			// Keys other than back fall through to the default activity handling.
    			isFragmentOnKeyDown = super.onKeyDown(keyCode, event);
    		}
    	}
    	return isFragmentOnKeyDown;
    }
    
    /**
     * Show overflow menu in samsung
     */
    private void getOverflowMenu() {
        try {

            ViewConfiguration config = ViewConfiguration.get(this);            
            // Sets the ViewConfiguration field sHasPermanentMenuKey to false through reflection.
            // Any exception here is caught and printed.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
            
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 拉取用户在线记录
     * @param userId
     */
    private void fetchUserFavouritesList(String userId){
    	// Paging always starts at offset 0. Later pages are requested from the callback of the
    	// previous page.
    	fetchUserFavouritesList(userId, 0);
    	
    }
    
	private void fetchUserFavouritesList(String userId, int offset){
		CommonRequest fetchUserFavouritesRequest = new CommonRequest();
		fetchUserFavouritesRequest.setRequestApiName("/video_favourite/fetch");
		fetchUserFavouritesRequest.setRequestID("REQUEST_ID_VIDEO_FAVOURITE_FETCH");
		fetchUserFavouritesRequest.addRequestParam("user_id", userId);
		fetchUserFavouritesRequest.addRequestParam("offset", offset);
		fetchUserFavouritesRequest.addRequestParam("sort_types", "desc");
		fetchUserFavouritesRequest.addRequestParam("sort_fields", "created_at");
		// The offset for each next page is the number of records already collected. After two full
		// pages of 10, the third request uses offset 20.
		fetchUserFavouritesRequest.addRequestParam("page_size", 10);
		
		CommonAsyncConnector favouriteAsyncConnector = new CommonAsyncConnector(this, new IConnectorToRenderListener(){

			@Override
			public void toRender(Map<String, Object> result) {
				// 对获取的结果进行处理
				if(result != null) {
					int status = TypeUtil.getInteger(result.get("status"), -1);
					if(status == 0) {
						Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));
						// to_be_continued defaults to 0, so a missing flag or missing result map
						// ends paging and triggers the broadcast.
						int to_be_continued = 0;
						if(resultMap != null) {
							to_be_continued = TypeUtil.getInteger(resultMap.get("to_be_continued"), 0);
							List<Map<String, Object>> tmpFavouritesList = TypeUtil.getList(resultMap.get("video_favourites"));
							if(favouritesList != null) {
								favouritesList.addAll(tmpFavouritesList);
								// Each page is cached into MyApplication as it arrives, so
								// favoured ids build up page by page before paging ends.
								saveUserFavouritesRecord(tmpFavouritesList);
							}
						}
						boolean isFinishLoadRecord = false;
						if(to_be_continued == 0) { // 数据已经全部拉取完成
							isFinishLoadRecord = true;
						} else if(to_be_continued == 1) { // 数据未全部拉取完成，根据当前拉取的偏移量反复拉取数据
							String userId = MyApplication.getInstance(HomeActivity.this).getUserId_2();
							// The user id is read again for each page, so paging stops, and still
							// broadcasts, if it has become empty or equals "-1".
							if(!TextUtils.isEmpty(userId) && !userId.equals("-1") && favouritesList != null) {
								fetchUserFavouritesList(userId, favouritesList.size());
							} else {
								isFinishLoadRecord = true;
							}
						}
						// 触发更新视频列表事件
						if(isFinishLoadRecord) {
							Intent updateVideoListIntent = new Intent();
							updateVideoListIntent.setAction("UPDATE_VIDEO_LIST_ACTION");
							// Sent once, after the last page or after paging was cut short, and
							// only when the response status was 0.
							sendBroadcast(updateVideoListIntent);
						}
					}
				}
			}
			
		});
		favouriteAsyncConnector.execute(fetchUserFavouritesRequest);
	}
	
	/**
	 * For each record, reads the nested video map and marks its id as favoured in MyApplication.
	 * Records with no video map or an invalid id are skipped, and ids are never unmarked here.
	 */
	private void saveUserFavouritesRecord(List<Map<String, Object>> favouritesList) {
		
		MyApplication mApplication = MyApplication.getInstance(this);
		// 将喜欢缓存在内存中
		for (Map<String, Object> map : favouritesList) {
			Map<String, Object> videoMap = TypeUtil.getMap(map.get("video"));
			if(videoMap != null) {
				Object videoId = videoMap.get("id");
				if(Validator.isIdValid(videoId)) {
					mApplication.setVideoHasFavoured(videoId.toString(), true);
				}
			}
		}
	}
	
	/**
	 * Like saveUserFavouritesRecord, but reads the nested wish map and marks each valid wish id as
	 * voted in MyApplication.
	 */
	private void saveUserWishVoteRecord(List<Map<String, Object>> voteList) {
		
		MyApplication mApplication = MyApplication.getInstance(this);
		// 将投票缓存在内存中
		for (Map<String, Object> map : voteList) {
			Map<String, Object> wishMap = TypeUtil.getMap(map.get("wish"));
			if(wishMap != null) {
				Object wishId = wishMap.get("id");
				if(Validator.isIdValid(wishId)) {
					mApplication.setWishHasVoted(wishId.toString(), true);
				}
			}
		}
	}
}
