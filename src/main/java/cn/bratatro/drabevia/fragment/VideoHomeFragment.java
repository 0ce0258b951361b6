/*
 * Hosts a three-tab video home screen (subscriptions, newest, picks) whose pages each build their
 * own paged fetch request, plus a category filter dialog and a broadcast receiver that refreshes
 * the pages. onCreate registers the receiver and loads filter categories, from the application
 * cache or from the network, into the shared group/child filter lists. onCreateView builds the
 * pages and pager, and onDestroy unregisters the receiver. A chosen filter sets the action bar
 * title and passes a type and condition to every page's filterList. Broadcasts sent with the
 * public action constants reload one page or all of them, or push updated video info into each
 * page.
 */
package cn.bratatro.drabevia.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import cn.bratatro.common.activity.BaseFragment;
import cn.bratatro.common.component.BasicDialog;
import cn.bratatro.common.component.PagerSlidingTabStrip;
import cn.bratatro.common.conn.CommonAsyncConnector;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.conn.IConnectorToRenderListener;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.activity.HomeActivity;
import cn.bratatro.drabevia.activity.MyVideoDownloadActivity;
import cn.bratatro.drabevia.activity.VideoSubscribeActivity;
import cn.bratatro.drabevia.adapter.VideoPagerAdapter;
import cn.bratatro.drabevia.constant.APIKey;
import cn.bratatro.drabevia.entity.CommonFilterEntity;
import cn.bratatro.drabevia.view.BasePage;
import cn.bratatro.drabevia.view.CommonFilterView;
import cn.bratatro.drabevia.view.video.VideoBasePage;
import cn.bratatro.drabevia.view.video.VideoListPage;

import com.drabevia.android.app.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoHomeFragment extends BaseFragment {

	/**
	 * Each action constant is a broadcast action that VideoUpdateReceiver handles once onCreate
	 * has registered it; senders use these values in their Intent.
	 */
	public static final String ACTION_REFRESH_MY_VIDEO_LIST = "ACTION_REFRESH_MY_VIDEO_LIST";// 刷新我的视频
	public static final String ACTION_REFRESH_ALL_VIDEO_LIST = "ACTION_REFRESH_ALL_VIDEO_LIST";// 全部刷新视频
	public static final String ACTION_UPDATE_VIDEO_INFO = "ACTION_UPDATE_VIDEO_INFO";// 更新本地视频信息
	/**
	 * Intent extra key under which the ACTION_UPDATE_VIDEO_INFO broadcast carries the Bundle
	 * handed to each page's onVideoInfoUpdate.
	 */
	public static final String KEY_VIDEO_INFO_BUNDLE = "KEY_VIDEO_INFO_BUNDLE";// 更新本地视频信息的bundle

	/**
	 * One entry per group in the filter dialog: null for the leading "all" group, else that root
	 * category's sorted child entities, or null if it has none.
	 */
	private List<List<CommonFilterEntity>> childFilteredList;
	/**
	 * Top-level filter entries: the "all" entry first, then root categories in descending weight
	 * order.
	 */
	private List<CommonFilterEntity> groupFilteredList;
	private View fragmentView;
	private BasicDialog filterDialog;
	/**
	 * Created and registered in onCreate and unregistered in onDestroy, so it receives broadcasts
	 * for the fragment's whole created lifetime.
	 */
	private VideoUpdateReceiver videoUpdateReceiver;
	// 默认显示最新的视频部分
	private int defaultCurrentItem = 1;
	/**
	 * Saved in onAttach so that choosing the "all" filter can restore the original action bar
	 * title.
	 */
	private String defaultActionBarTitle = null;

	// 视频板块集合
	private List<VideoBasePage> mVideoSections;

	/**
	 * Registers the receiver before any view exists, so broadcast handlers must cope with
	 * mVideoSections still being null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		videoUpdateReceiver = new VideoUpdateReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_REFRESH_MY_VIDEO_LIST);// 更新我的视频
		intentFilter.addAction(ACTION_REFRESH_ALL_VIDEO_LIST);// 更新视频
		intentFilter.addAction(ACTION_UPDATE_VIDEO_INFO);// 更新本地视频的信息
		getAttachActivity().registerReceiver(videoUpdateReceiver, intentFilter);

		// setHasOptionsMenu(true) is what makes the framework call onCreateOptionsMenu and
		// onOptionsItemSelected for this fragment.
		setMenuVisibility(true);
		setHasOptionsMenu(true);

		// 加载筛选的目录数据
		initFilteredDialogData();
	}

	/**
	 * The page list order (subscriptions, newest, picks) must match the three tab names below, and
	 * broadcast handling relies on index 0 being the subscription page.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 初始化视图
		fragmentView = inflater.inflate(R.layout.fragment_video_home, container, false);
		PagerSlidingTabStrip video_psts = (PagerSlidingTabStrip) fragmentView.findViewById(R.id.video_psts);
		ViewPager video_vp = (ViewPager) fragmentView.findViewById(R.id.video_vp);

		mVideoSections = fetchVideoSections();
		if (null != mVideoSections && mVideoSections.size() > 0) {
			VideoPagerAdapter pagerAdapter = new VideoPagerAdapter(mVideoSections);
			pagerAdapter.setSectionsName(new String[] { "我的订阅", "最新", "精选" });
			video_vp.setAdapter(pagerAdapter);
			video_psts.setViewPager(video_vp);
			// The listener is set on the tab strip rather than on the ViewPager, since the strip
			// installs its own pager listener in setViewPager.
			video_psts.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}

				// Loads data for a page when it becomes selected, so each page's request is only
				// made once the user reaches it.
				@Override
				public void onPageSelected(int pageIndex) {
					// 只有在页面滚动后才开始获取
					mVideoSections.get(pageIndex).getDataList();
				}
			});

			// 默认显示第二个视频板块
			video_vp.setCurrentItem(defaultCurrentItem, true);
		}

		return fragmentView;
	}

	@Override
	public void onStart() {
		super.onStart();
		MobclickAgent.onPageStart("视频首页");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("视频首页");
	}

	/**
	 * 构建立视频分块
	 */
	private List<VideoBasePage> fetchVideoSections() {
		mVideoSections = new ArrayList<VideoBasePage>();
		// 创建我的视频
		VideoListPage myVideoSection = new VideoListPage(getAttachActivity(), 0);
		myVideoSection.setVideoNetworkRequest(new VideoListPage.VideoNetworkRequest() {

			@Override
			public CommonRequest getNetworkRequest(int offset, int pageSize) {
				// 构建网络请求
				CommonRequest fetchVideoRequest = null;
				boolean isLogon = MyApplication.getInstance(getAttachActivity()).isLogon();
				if (isLogon) {
					String subscriber_id = MyApplication.getInstance(getAttachActivity()).getUserId_2();
					fetchVideoRequest = new CommonRequest();
					fetchVideoRequest.setRequestApiName("/video/fetch");
					fetchVideoRequest.setRequestID("REQUEST_ID_VIDEO_FETCH");
					fetchVideoRequest.addRequestParam("offset", offset);
					fetchVideoRequest.addRequestParam("page_size", pageSize);
					fetchVideoRequest.addRequestParam("sort_types", "desc");
					fetchVideoRequest.addRequestParam("sort_fields", "created_at");
					fetchVideoRequest.addRequestParam("status", APIKey.VIDEO_AVAILABLE);
					fetchVideoRequest.addRequestParam("subscriber_id", subscriber_id);
				}

				return fetchVideoRequest;
			}
		});

		// 创建最新视频
		VideoListPage newestVidoeSection = new VideoListPage(getAttachActivity(), 3);
		// Same request ID as the other pages but a different API name, and no sort or subscriber
		// parameters.
		newestVidoeSection.setVideoNetworkRequest(new VideoListPage.VideoNetworkRequest() {

			@Override
			public CommonRequest getNetworkRequest(int offset, int pageSize) {
				// 构建网络请求
				CommonRequest fetchVideoRequest;
				fetchVideoRequest = new CommonRequest();
				fetchVideoRequest.setRequestApiName("/video/fetch_latest");
				fetchVideoRequest.setRequestID("REQUEST_ID_VIDEO_FETCH");
				fetchVideoRequest.addRequestParam("offset", offset);
				fetchVideoRequest.addRequestParam("page_size", pageSize);
				fetchVideoRequest.addRequestParam("status", APIKey.VIDEO_AVAILABLE);

				return fetchVideoRequest;
			}
		});

		// 创建精选视频分块
		VideoListPage chosenVideoSection = new VideoListPage(getAttachActivity(), 1);
		chosenVideoSection.setVideoNetworkRequest(new VideoListPage.VideoNetworkRequest() {

			@Override
			public CommonRequest getNetworkRequest(int offset, int pageSize) {
				// 构建网络请求
				CommonRequest fetchVideoRequest;
				fetchVideoRequest = new CommonRequest();
				fetchVideoRequest.setRequestApiName("/video/fetch_recommended");
				fetchVideoRequest.setRequestID("REQUEST_ID_VIDEO_FETCH");
				fetchVideoRequest.addRequestParam("offset", offset);
				fetchVideoRequest.addRequestParam("page_size", pageSize);
				fetchVideoRequest.addRequestParam("status", APIKey.VIDEO_AVAILABLE);

				return fetchVideoRequest;
			}
		});

		// Insertion order sets page indexes 0, 1 and 2, which the tab names, defaultCurrentItem
		// and the receiver all depend on.
		mVideoSections.add(myVideoSection);
		mVideoSections.add(newestVidoeSection);
		mVideoSections.add(chosenVideoSection);

		return mVideoSections;
	}

	/**
	 * 设置Action Bar的显示内容
	 * 
	 * @param title
	 *            要显示的内容
	 */
	private void setActionBarTitle(String title) {
		((HomeActivity) getAttachActivity()).onSectionAttached(title);
	}

	/**
	 * Casting to HomeActivity means this fragment can only be attached to that activity; any other
	 * host throws ClassCastException here.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		defaultActionBarTitle = getString(R.string.drawer_menu_home_page);
		((HomeActivity) activity).onSectionAttached(defaultActionBarTitle);
	}

	/**
	 * Pairs with the registerReceiver in onCreate; unregistering a receiver that was never
	 * registered would throw IllegalArgumentException.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		getAttachActivity().unregisterReceiver(videoUpdateReceiver);
	}

	/**
	 * 初始化筛选对话框数据
	 */
	private void initFilteredDialogData() {
		if (null == groupFilteredList || groupFilteredList.size() <= 0) {
			groupFilteredList = new ArrayList<CommonFilterEntity>();
			if (null == childFilteredList) {
				childFilteredList = new ArrayList<List<CommonFilterEntity>>();
			}

			// 创建默认显示的值
			CommonFilterEntity filterAllEntity = new CommonFilterEntity();
			filterAllEntity.setFilterType(0);
			filterAllEntity.setFilterCondition(null);
			filterAllEntity.setIconUri("drawable://2130837704");
			filterAllEntity.setTitle("全部");
			// The "all" entry has filter type 0 and a null condition, and its child slot is null;
			// the dialog callback maps type 0 to "reset to default title".
			filterAllEntity.setEntityChosen(true);
			groupFilteredList.add(filterAllEntity);
			childFilteredList.add(null);

			List<Map<String, Object>> filterDeptList = MyApplication.getInstance(getAttachActivity()).getVideoDeptList();
			if (null == filterDeptList) {
				// 请求网络获取
				CommonRequest fetchFilterList = new CommonRequest();
				fetchFilterList.setRequestApiName("/category/fetch");
				fetchFilterList.setRequestID("REQUEST_ID_CATEGORY_FETCH");
				fetchFilterList.addRequestParam("offset", 0);
				fetchFilterList.addRequestParam("page_size", 100);
				fetchFilterList.addRequestParam("type", 1);
				fetchFilterList.addRequestParam("status", 1);
				// The response is used only when status is 0 and "result" is a map; the raw
				// category list is cached in the application before sorting, so later fragments
				// skip the request.
				CommonAsyncConnector commonAsyncConnector = new CommonAsyncConnector(getAttachActivity(),
						new IConnectorToRenderListener() {

							@Override
							public void toRender(Map<String, Object> result) {
								if (null != result) {
									int status = TypeUtil.getInteger(result.get("status"), Integer.valueOf(-1));
									// 部门分类信息
									Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));
									if (status == 0 && null != resultMap) {
										List<Map<String, Object>> tempfilterDetpList = TypeUtil.getList(resultMap
												.get("categories"));
										MyApplication.getInstance(getAttachActivity()).setVideoDeptList(
												tempfilterDetpList);

										// 数据排序
										sortFilterdDeptList(tempfilterDetpList);
									}
								}
							}
						});
				commonAsyncConnector.execute(fetchFilterList);
			} else {
				// 数据排序
				sortFilterdDeptList(filterDeptList);
			}
		}
	}

	/**
	 * 部门数据排序
	 * 
	 * @param filterDeptList
	 *            要排列的分类数据
	 */
	private void sortFilterdDeptList(List<Map<String, Object>> filterDeptList) {
		if (filterDeptList != null) {
			// 根节点的父类ID
			String rootCategoryID = "-1";
			// 建立一棵树的矩阵数据
			Map<String, Object> videoCategoryTree = new HashMap<String, Object>();
			for (Map<String, Object> categoryMap : filterDeptList) {
				// 父ID
				String parentCategoryID = TypeUtil.getString(categoryMap.get("category_id"), null);

				// 已存在的子列表
				List<Map<String, Object>> childCategoryList = TypeUtil.getList(
						videoCategoryTree.get(parentCategoryID), null);
				if (null == childCategoryList) {
					childCategoryList = new ArrayList<Map<String, Object>>();
				}

				// 当前的分类信息
				childCategoryList.add(categoryMap);

				videoCategoryTree.put(parentCategoryID, childCategoryList);
			}

			// 根列表的数据
			List<Map<String, Object>> parentCategoryList = TypeUtil.getList(videoCategoryTree.get(rootCategoryID), null);
			// 排序
			bubbleSort(parentCategoryList);
			// 提取数据
			List<CommonFilterEntity> filterGroupEntityList = fetchFilterDeptDate(parentCategoryList);
			if (null != filterGroupEntityList) {
				groupFilteredList.addAll(filterGroupEntityList);
			}
			if (null != parentCategoryList) {
				// Walks the sorted roots in the same order used to build the group entities,
				// adding one child list per root that has an "id".
				for (int i = 0; i < parentCategoryList.size(); i++) {
					// 分类数据
					Map<String, Object> parentCategoryMap = parentCategoryList.get(i);
					if (null != parentCategoryMap) {
						String categoryID = TypeUtil.getString(parentCategoryMap.get("id"), null);
						if (null != categoryID) {
							// 取出的子分类列表
							List<Map<String, Object>> childCategoryList = TypeUtil.getList(
									videoCategoryTree.get(categoryID), null);
							// 排序
							bubbleSort(childCategoryList);
							// 提取数据
							List<CommonFilterEntity> filterChildEntityList = fetchFilterDeptDate(childCategoryList);

							// 将子列表的数据添加进入正式的列表
							childFilteredList.add(filterChildEntityList);
						}
					}
				}
			}
		}
	}

	/**
	 * 权重排序
	 */
	private void bubbleSort(List<Map<String, Object>> categoryList) {
		if (null != categoryList) {
			int size = categoryList.size();
			for (int i = 0; i < size; i++) {
				for (int j = 0; j < size - 1 - i; j++) {
					// 前面的数据
					Map<String, Object> preCategoryMap = categoryList.get(j);
					Map<String, Object> afterCategoryMap = categoryList.get(j + 1);
					if (preCategoryMap != null && afterCategoryMap != null) {
						// 比较权重
						int preWeight = TypeUtil.getInteger(preCategoryMap.get("weights_count"), Integer.valueOf(-1));
						int afterWeight = TypeUtil.getInteger(afterCategoryMap.get("weights_count"),
								Integer.valueOf(-1));
						// Entries missing a weight stay where they are relative to their neighbour
						// in that comparison, so they can block heavier entries from moving past
						// them.
						if (-1 != preWeight && -1 != afterWeight) {
							if (preWeight < afterWeight) {
								Map<String, Object> tempCategoryMap = preCategoryMap;
								categoryList.set(j, afterCategoryMap);
								categoryList.set(j + 1, tempCategoryMap);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 提取网络请求的部门分类数据
	 */
	private List<CommonFilterEntity> fetchFilterDeptDate(List<Map<String, Object>> filterList) {
		List<CommonFilterEntity> filterDeptEntityList = null;

		if (null != filterList && filterList.size() > 0) {
			filterDeptEntityList = new ArrayList<CommonFilterEntity>();
			for (Map<String, Object> filterMap : filterList) {
				if (null != filterMap) {
					CommonFilterEntity entity = new CommonFilterEntity();
					entity.setFilterType(2);
					entity.setFilterCondition(TypeUtil.getString(filterMap.get("id"), null));
					entity.setIconUri(TypeUtil.getString(filterMap.get("icon_name"), null));
					entity.setTitle(TypeUtil.getString(filterMap.get("name"), null));
					entity.setEntityChosen(false);
					filterDeptEntityList.add(entity);
				}
			}
		}

		return filterDeptEntityList;
	}

	/**
	 * Inflates three menu resources into the same menu, so their items appear together in the
	 * action bar.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_filter, menu);
		inflater.inflate(R.menu.menu_home_search, menu);
		inflater.inflate(R.menu.menu_video_home, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_filter: {
			// The dialog is built once and reused; its content view is created from whatever group
			// and child lists exist on the first tap.
			if (filterDialog == null) {
				CommonFilterView filterListView = null;
				if (null != groupFilteredList) {
					// 创建过滤条件内容视图
					filterListView = new CommonFilterView(getAttachActivity(), groupFilteredList, childFilteredList);
					filterListView.setFilterSelectedCallBack(new CommonFilterView.FilterSelectedCallBack() {

						@Override
						public void postSelectedCategoryInfo(CommonFilterEntity groupEntiy,
								CommonFilterEntity childEntity) {

							// 关掉分类筛选对话框
							if (filterDialog != null && filterDialog.isShowing()) {
								filterDialog.dismiss();
							}

							int categoryType = -1;
							String categoryName = null;
							String categoryCondition = null;

							if (null != groupEntiy) {
								categoryType = groupEntiy.getFilterType();
								categoryName = groupEntiy.getTitle();
								categoryCondition = groupEntiy.getFilterCondition();
							} else if (null != childEntity) {
								categoryType = childEntity.getFilterType();
								categoryName = childEntity.getTitle();
								categoryCondition = childEntity.getFilterCondition();
							}

							// 筛选数据
							switch (categoryType) {
							case 0:
								// 设定标题
								setActionBarTitle(defaultActionBarTitle);
								updateAllVideoList(categoryType, categoryCondition);
								break;
							case 2:
								// 设定标题
								setActionBarTitle("分类：" + categoryName);
								updateAllVideoList(categoryType, categoryCondition);
								break;
							default:
								break;
							}
						}

						// This overload is required by the callback interface but does nothing
						// here.
						@Override
						public void postSelectedCategoryInfo(int categoryType, String categoryCondition) {
						}
					});
				}

				// 创建对话框的时候传入要出书显示的布局
				BasicDialog.Builder bBuilder = new BasicDialog.Builder(getAttachActivity());
				bBuilder.setTitle("分类");
				bBuilder.setContentView(filterListView);
				filterDialog = bBuilder.create();
			}
			filterDialog.show();

			break;
		}
		case R.id.action_open_video_category: {
			// 打开视频订阅界面
			Intent openVideoSubscribe = new Intent(getAttachActivity(), VideoSubscribeActivity.class);
			startActivity(openVideoSubscribe);
			break;
		}
		case R.id.menu_video_download: {
			// 打开离线下载的视频
			Intent intent = new Intent(getAttachActivity(), MyVideoDownloadActivity.class);
			startActivity(intent);
			break;
		}
		default:
			break;
		}

		// Every case falls through to the superclass, so the result does not report the item as
		// handled by this fragment.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 筛选数据
	 * 
	 * @param categoryType
	 *            分类类型
	 * @param categoryCondition
	 *            分类条件
	 */
	private void updateAllVideoList(int categoryType, String categoryCondition) {
		ViewPager video_vp = (ViewPager) fragmentView.findViewById(R.id.video_vp);
		final int currentItem = video_vp.getCurrentItem();

		if (null != mVideoSections) {
			// 刷新当前显示的视频列表
			BasePage currentPage = mVideoSections.get(currentItem);
			if (null != currentPage) {
				currentPage.filterList(categoryType, categoryCondition);
			}

			// 筛选其它不可见的视频列表
			for (int i = 0; i < mVideoSections.size(); i++) {
				if (i != currentItem) {
					BasePage otherPager = mVideoSections.get(i);
					if (null != otherPager) {
						otherPager.filterList(categoryType, categoryCondition);
					}
				}
			}
		}
	}

	/**
	 * 视频信息更新的广播接收器
	 */
	class VideoUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Intents without an action are ignored; each of the three actions changes different
			// pages.
			String action = intent.getAction();
			if (action != null) {
				if (ACTION_REFRESH_MY_VIDEO_LIST.equals(action)) {
					// 刷新我的视频
					if (null != mVideoSections && mVideoSections.size() > 0) {
						VideoBasePage myVideoPager = mVideoSections.get(0);
						if (null != myVideoPager) {
							myVideoPager.refreshVideoList();
						}
					}
				} else if (ACTION_REFRESH_ALL_VIDEO_LIST.equals(action)) {
					// 刷新全部视频
					if (null != mVideoSections && mVideoSections.size() > 0) {
						// The flag defaults to true when the extra is missing, so senders must put
						// false explicitly to make every page reload from the network.
						boolean isRefreshWithouRequest = intent.getBooleanExtra("is_refresh_withou_request", true);
						for (VideoBasePage videoPager : mVideoSections) {
							if (null != videoPager) {
								if (isRefreshWithouRequest) {
									// 不网络刷新
									videoPager.refreshVideoListWithouRequest();
								} else {
									// 网络刷新
									videoPager.refreshVideoList();
								}
							}
						}
					}
				} else if (ACTION_UPDATE_VIDEO_INFO.equals(action)) {
					// 更新视频板块的视频信息
					Bundle videoBundle = intent.getBundleExtra(KEY_VIDEO_INFO_BUNDLE);
					// The bundle is passed as-is to every page's onVideoInfoUpdate, and each page
					// decides what to do with it.
					if (null != videoBundle) {
						Log.i("cth", "videoBundle = " + videoBundle.toString());
						for (int i = 0; i < mVideoSections.size(); i++) {
							VideoBasePage videoPager = mVideoSections.get(i);
							if (null != videoPager) {
								videoPager.onVideoInfoUpdate(videoBundle);
							}
						}
					}
				}
			}
		}
	}
}
