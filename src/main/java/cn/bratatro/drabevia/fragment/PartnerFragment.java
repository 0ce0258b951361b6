/*
 * Shows three pager tabs of partner lists (followed partners, recommended experts and recommended
 * organisations) inside the home activity, and narrows them through a category dialog chosen from
 * the options menu. onCreate registers a broadcast receiver and prepares the filter entities,
 * which come from the cached department list or a network fetch. onCreateView then builds one page
 * per tab, each given a request factory for its own endpoint and parameters. A filter choice
 * updates the action bar title and passes the filter type and condition to the pages. The receiver
 * registered in onCreate is unregistered in onDestroy, so the two must stay paired.
 */
package cn.bratatro.drabevia.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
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
import cn.bratatro.common.geo.Address;
import cn.bratatro.common.geo.GeoService;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.activity.HomeActivity;
import cn.bratatro.drabevia.adapter.PartnerPagerAdapter;
import cn.bratatro.drabevia.constant.APIKey;
import cn.bratatro.drabevia.entity.CommonFilterEntity;
import cn.bratatro.drabevia.view.BasePage;
import cn.bratatro.drabevia.view.CommonFilterView;
import cn.bratatro.drabevia.view.partner.PartnerBasePage;
import cn.bratatro.drabevia.view.partner.PartnerPage;

import com.drabevia.android.app.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartnerFragment extends BaseFragment {
	/**
	 * Root view kept so the menu handler and updateAllPagerList can look up the ViewPager later;
	 * it is null until onCreateView has run.
	 */
	private View fragmentView;
	private UpdatePartnerInfoReceiver updatePartnerInfoReceiver;
	/**
	 * Handled for every page, since any tab may show the partner whose like count changed; the
	 * receiver reads the "id" and "likes_count" extras.
	 */
	public static final String UPDATE_PARTNER_LIKE_COUNT_ACTION = "UPDATE_PARTNER_LIKE_COUNT_ACTION";
	public static final String REFRESH_FOLLOW_PARTNER_ACTION = "REFRESH_FOLLOW_PARTNER_ACTION";// 刷新关注的专家和机构信息列表
	public static final String REMOVE_FOLLOW_PARTNER_ACTION = "REMOVE_FOLLOW_PARTNER_ACTION";// 删除指定id的专家和专家或机构信息列表

	/**
	 * Index order is fixed: 0 followed partners, 1 experts, 2 organisations. The tab names in
	 * onCreateView, the "2 == currentItem" check in the menu handler and the receiver's use of
	 * index 0 all rely on this order.
	 */
	private List<PartnerBasePage> mPartnerSections;
	/**
	 * The pager opens on index 1, the experts tab, rather than on the followed list.
	 */
	private int defaultCurrentItem = 1;

	/**
	 * Filled in onAttach and restored as the title when the "all" filter is chosen.
	 */
	private String defaultActionBarTitle = null;
	/**
	 * Both dialogs are created on the first filter tap for their kind of tab and then reused, so
	 * later changes to the lists only show through the same view objects.
	 */
	private BasicDialog filterWithDeptDialog;
	private BasicDialog filterWithoutDeptDialog;
	/**
	 * The "all" and "nearby" entities are the same objects in both group lists, so changing one of
	 * them changes what both dialogs show.
	 */
	private List<CommonFilterEntity> filterWithoutDeptGroupList;
	private List<CommonFilterEntity> filterWithDeptGroupList;
	/**
	 * Appended alongside filterWithDeptGroupList: null for the two fixed entries, then one child
	 * list for each parent department whose "id" is present.
	 */
	private List<List<CommonFilterEntity>> filterWithDeptChildList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMenuVisibility(true);
		setHasOptionsMenu(true);

		updatePartnerInfoReceiver = new UpdatePartnerInfoReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(UPDATE_PARTNER_LIKE_COUNT_ACTION);
		filter.addAction(REFRESH_FOLLOW_PARTNER_ACTION);
		filter.addAction(REMOVE_FOLLOW_PARTNER_ACTION);
		getAttachActivity().registerReceiver(updatePartnerInfoReceiver, filter);
		initFilteredDialogData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_partner, container,
				false);
		PagerSlidingTabStrip partner_psts = (PagerSlidingTabStrip) fragmentView
				.findViewById(R.id.partner_psts);
		ViewPager partner_vp = (ViewPager) fragmentView
				.findViewById(R.id.partner_vp);
		// fetchPartnerSections also assigns mPartnerSections itself; the assignment here stores
		// the same list.
		mPartnerSections = fetchPartnerSections();
		if (mPartnerSections != null && mPartnerSections.size() > 0) {
			PartnerPagerAdapter pagerAdapter = new PartnerPagerAdapter(
					mPartnerSections);
			// The names follow the order of mPartnerSections: followed, experts, organisations.
			String[] sections = { "我的专家", "专家", "机构" };
			pagerAdapter.setSectionsName(sections);
			partner_vp.setAdapter(pagerAdapter);
			partner_psts.setViewPager(partner_vp);
			partner_psts
					.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

						@Override
						public void onPageScrollStateChanged(int arg0) {

						}

						@Override
						public void onPageScrolled(int arg0, float arg1,
								int arg2) {

						}

						// Each time a tab is selected, its page is asked to load its list. The
						// lookup assumes the pager index matches the section list index.
						@Override
						public void onPageSelected(int arg0) {
							((PartnerBasePage) mPartnerSections.get(arg0))
									.getDataList();
						}
					});

			// Selects the experts tab; the index must stay below the number of sections added in
			// fetchPartnerSections.
			partner_vp.setCurrentItem(defaultCurrentItem, true);
		}

		return fragmentView;
	}

	/**
	 * Builds the three pages in tab order and gives each a factory that turns an offset and a page
	 * size into a request. The pages call the factory themselves when they load data.
	 */
	private List<PartnerBasePage> fetchPartnerSections() {
		mPartnerSections = new ArrayList<PartnerBasePage>();
		PartnerPage myPartnerSection = new PartnerPage(getAttachActivity(), 0);

		myPartnerSection
				.setPartnerNetworkRequest(new PartnerPage.PartnerNetworkRequest() {

					@Override
					public CommonRequest sendRequest(int offset, int page) {
						// When no user is logged in the factory returns null, so the followed tab
						// gets no request to send.
						CommonRequest fetchPartnerRequest = null;
						if (MyApplication.getInstance(getAttachActivity())
								.isLogon()) {
							String userId = MyApplication.getInstance(
									getAttachActivity()).getUserId_2();

							/* fetch the follow partner/org info list */
							fetchPartnerRequest = new CommonRequest();
							fetchPartnerRequest
									.setRequestApiName("/partner/fetch");
							fetchPartnerRequest
									.setRequestID("REQUEST_ID_PARTNER_FETCH");
							fetchPartnerRequest.addRequestParam(
									"offset",
									offset);
							fetchPartnerRequest.addRequestParam(
									"page_size",
									page);
							fetchPartnerRequest
									.addRequestParam(
											"sort_types",
											"desc");
							fetchPartnerRequest
									.addRequestParam(
											"sort_fields",
											"created_at");

							// The follower id limits the list to partners followed by the current
							// user, newest first by created_at.
							fetchPartnerRequest.addRequestParam("follower_id",
									userId);

							fetchPartnerRequest
									.addRequestParam("status", APIKey.PARTNER_AVAILABLE);
						}

						return fetchPartnerRequest;
					}

				});

		mPartnerSections.add(myPartnerSection);

		PartnerPage partnerExpertSection = new PartnerPage(getAttachActivity(),
				3);

		partnerExpertSection
				.setPartnerNetworkRequest(new PartnerPage.PartnerNetworkRequest() {

					@Override
					public CommonRequest sendRequest(int offset, int page) {
						// The expert tab sends "type" as a list of three values, while the
						// organisation tab sends a single APIKey constant.
						List<Integer> typeList = new ArrayList<Integer>();
						typeList.add(1);
						typeList.add(2);
						typeList.add(3);

						CommonRequest fetchPartnerExpertRequest = new CommonRequest();
						fetchPartnerExpertRequest
								.setRequestApiName("/partner/fetch_recommended");
						fetchPartnerExpertRequest
								.setRequestID("REQUEST_ID_PARTNER_FETCH");
						fetchPartnerExpertRequest.addRequestParam(
								"offset", offset);
						fetchPartnerExpertRequest.addRequestParam(
								"page_size", page);
						fetchPartnerExpertRequest.addRequestParam("status", APIKey.PARTNER_AVAILABLE);
						fetchPartnerExpertRequest
								.addRequestParam("type", typeList);

						return fetchPartnerExpertRequest;
					}

				});

		mPartnerSections.add(partnerExpertSection);

		PartnerPage partnerOrgSection = new PartnerPage(getAttachActivity(), 2);

		partnerOrgSection.setPartnerNetworkRequest(new PartnerPage.PartnerNetworkRequest() {

			@Override
			public CommonRequest sendRequest(int offset, int page) {
				CommonRequest fetchPartnerOrgRequest = new CommonRequest();
				fetchPartnerOrgRequest
						.setRequestApiName("/partner/fetch_recommended");
				fetchPartnerOrgRequest
						.setRequestID("REQUEST_ID_PARTNER_FETCH");
				fetchPartnerOrgRequest.addRequestParam(
						"offset", offset);
				fetchPartnerOrgRequest.addRequestParam(
						"page_size", page);
				fetchPartnerOrgRequest.addRequestParam("status", APIKey.PARTNER_AVAILABLE);
				fetchPartnerOrgRequest.addRequestParam("type", APIKey.PARTNER_TYPE_ORG);
				return fetchPartnerOrgRequest;
			}

		});

		mPartnerSections.add(partnerOrgSection);

		return mPartnerSections;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Page timing for analytics starts here and ends in onPause under the same page name; the
		// two strings must match for the pair to count.
		MobclickAgent.onPageStart("专家机构");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("专家机构");
	}

	/**
	 * The cast requires the host activity to be a HomeActivity; any other host throws
	 * ClassCastException.
	 */
	private void setActionBarTitle(String actionBarTitle) {
		((HomeActivity) getAttachActivity())
				.onSectionAttached(actionBarTitle);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The default title is saved before it is shown, so choosing "all" later restores this
		// same string.
		defaultActionBarTitle = getString(R.string.drawer_menu_partner_page);
		((HomeActivity) activity)
				.onSectionAttached(getString(R.string.drawer_menu_partner_page));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate; without it the activity would keep a receiver that
		// points at this destroyed fragment.
		getAttachActivity().unregisterReceiver(updatePartnerInfoReceiver);
	}

	/**
	 * Inner class, so it reads mPartnerSections from the fragment and does nothing while that list
	 * is null or empty.
	 */
	class UpdatePartnerInfoReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.e("cth", "UpdatePartnerInfoReceiver:onReceive,action = "
					+ action);
			if (action.equals(UPDATE_PARTNER_LIKE_COUNT_ACTION)) {
				String partnerId = intent.getStringExtra("id");
				// A missing "likes_count" extra yields -1, which the check below rejects, so only
				// real counts are pushed to the pages.
				int likeCount = intent.getIntExtra("likes_count", -1);
				if (mPartnerSections != null && mPartnerSections.size() > 0) {
					for (int i = 0; i < mPartnerSections.size(); i++) {
						PartnerBasePage tmpPage = mPartnerSections.get(i);
						if (tmpPage != null && Validator.isIdValid(partnerId)
								&& likeCount >= 0) {
							tmpPage.updatePartnerLikeCount(partnerId, likeCount);
						}
					}
				}
			} else if (action.equals(REMOVE_FOLLOW_PARTNER_ACTION)) {
				String partnerId = intent.getStringExtra("id");
				if (mPartnerSections != null && mPartnerSections.size() > 0) {
					// Removal and refresh touch only index 0, the followed list, because following
					// state concerns only that tab.
					PartnerBasePage tmpPage = mPartnerSections.get(0);
					if (tmpPage != null && Validator.isIdValid(partnerId)) {
						tmpPage.removeFollowPartner(partnerId);
					}
				}
			} else if (action.equals(REFRESH_FOLLOW_PARTNER_ACTION)) {
				if (mPartnerSections != null && mPartnerSections.size() > 0) {
					PartnerBasePage tmpPage = mPartnerSections.get(0);
					if (tmpPage != null) {
						tmpPage.refreshPartnerList();
					}
				}
			}
		}

	}

	/**
	 * Runs its body only while the no-department group list is null or empty, so a second call
	 * does not add the fixed entries again. The "all" entity is added to both group lists with a
	 * null child slot and starts as the chosen entry.
	 */
	private void initFilteredDialogData() {
		if (filterWithoutDeptGroupList == null
				|| filterWithoutDeptGroupList.size() <= 0) {
			filterWithoutDeptGroupList = new ArrayList<CommonFilterEntity>();

			if (filterWithDeptGroupList == null
					|| filterWithDeptGroupList.size() <= 0) {
				filterWithDeptGroupList = new ArrayList<CommonFilterEntity>();

				if (filterWithDeptChildList == null) {
					filterWithDeptChildList = new ArrayList<List<CommonFilterEntity>>();
				}

				CommonFilterEntity filterAllEntity = new CommonFilterEntity();
				filterAllEntity.setFilterType(0);
				filterAllEntity.setFilterCondition(null);
				filterAllEntity.setIconUri("drawable://2130837704");
				filterAllEntity.setTitle("全部");
				filterAllEntity.setEntityChosen(true);
				filterWithDeptGroupList.add(filterAllEntity);
				filterWithoutDeptGroupList.add(filterAllEntity);
				filterWithDeptChildList.add(null);

				// Uses the cached city when an address is known. Otherwise it starts a location
				// lookup, and the "nearby" entity is created with a null city; the lookup's
				// callback fills that city in later.
				String city = null;
				Address myAddress = MyApplication.getInstance(
						getAttachActivity()).getLatestAddress();
				if (myAddress != null) {
					city = myAddress.getCity();
				} else {
					GeoService geoService = new GeoService(getAttachActivity());
					geoService
							.setGeoServiceToRenderListener(new GeoService.IGeoServiceToRenderListener() {

								@Override
								public void toRender(Address addr) {
									MyApplication.getInstance(
											getAttachActivity())
											.setLatestAddress(addr);
									// The callback also caches the address on the application.
									// Every entity of type 1 in the list gets the new city, and
									// since both lists share that entity, both dialogs see it.
									if (filterWithDeptGroupList != null
											&& addr != null) {
										for (CommonFilterEntity entity : filterWithDeptGroupList) {
											if (entity != null
													&& 1 == entity
															.getFilterType()) {
												entity.setFilterCondition(addr
														.getCity());
											}
										}
									}
									if (filterWithoutDeptGroupList != null
											&& addr != null) {
										for (CommonFilterEntity entity : filterWithDeptGroupList) {
											if (entity != null
													&& 1 == entity
															.getFilterType()) {
												entity.setFilterCondition(addr
														.getCity());
											}
										}
									}
								}
							});

					geoService.execute();
				}

				CommonFilterEntity filterLocationEntity = new CommonFilterEntity();
				filterLocationEntity.setFilterType(1);
				filterLocationEntity.setFilterCondition(city);
				filterLocationEntity.setIconUri("drawable://2130837705");
				filterLocationEntity.setTitle("附近");
				filterLocationEntity.setEntityChosen(false);
				filterWithDeptGroupList.add(filterLocationEntity);
				filterWithoutDeptGroupList.add(filterLocationEntity);
				filterWithDeptChildList.add(null);

				// The department list is cached on the application, so the network fetch happens
				// only when no list has been stored yet.
				List<Map<String, Object>> filterDeptList = MyApplication
						.getInstance(getAttachActivity())
						.getPartnerDeptList();
				if (filterDeptList == null) {
					CommonRequest fetchFilterList = new CommonRequest();
					fetchFilterList.setRequestApiName("/category/fetch");
					fetchFilterList
							.setRequestID("REQUEST_ID_CATEGORY_FETCH");
					fetchFilterList.addRequestParam(
							"offset", 0);
					fetchFilterList.addRequestParam(
							"page_size", 100);
					// 机构/专家类型
					fetchFilterList.addRequestParam("type", 2);
					// 启用状态
					fetchFilterList.addRequestParam("status", 1);
					fetchFilterList.addRequestParam(
							"sort_fields", "weight");
					fetchFilterList.addRequestParam(
							"sort_types", "desc");

					// The callback runs after the server replies. Only a status of 0 with a
					// "result" map is used: the "categories" list is cached and then turned into
					// filter entries.
					CommonAsyncConnector commonAsyncConnector = new CommonAsyncConnector(
							getAttachActivity(),
							new IConnectorToRenderListener() {

								@Override
								public void toRender(Map<String, Object> result) {
									if (result != null) {
										int status = TypeUtil.getInteger(
												result.get("status"), Integer
														.valueOf(-1));
										Map<String, Object> resultMap = TypeUtil
												.getMap(result.get("result"));

										if (status == 0
												&& resultMap != null) {
											List<Map<String, Object>> tempfilterDetpList = TypeUtil
													.getList(resultMap
															.get("categories"));
											MyApplication
													.getInstance(
															getAttachActivity())
													.setPartnerDeptList(
															tempfilterDetpList);
											sortFilterdDeptList(tempfilterDetpList);
										}
									}

								}

							});

					commonAsyncConnector.execute(new CommonRequest[] { fetchFilterList });
				} else {
					sortFilterdDeptList(filterDeptList);
				}

			}
		}
	}

	/**
	 * Groups categories into a map keyed by each entry's "category_id", which names its parent.
	 * Entries under "-1" become top-level departments. Example: A{id 5, category_id -1} and B{id
	 * 7, category_id 5} give {"-1": [A], "5": [B]}, so A is appended to the group list and the
	 * child list gains [B].
	 */
	private void sortFilterdDeptList(List<Map<String, Object>> filterDeptList) {
		if (filterDeptList != null) {
			String rootCategoryID = "-1";
			Map<String, Object> videoCategoryTree = new HashMap<String, Object>();

			for (Map<String, Object> categoryMap : filterDeptList) {
				String parentCategoryID = TypeUtil.getString(
						categoryMap.get("category_id"), null);
				List<Map<String, Object>> childCategoryList = TypeUtil.getList(
						videoCategoryTree.get(parentCategoryID), null);
				if (childCategoryList == null) {
					childCategoryList = new ArrayList<Map<String, Object>>();
				}

				childCategoryList.add(categoryMap);
				videoCategoryTree.put(parentCategoryID, childCategoryList);
			}

			List<Map<String, Object>> parentCategoryList = TypeUtil.getList(
					videoCategoryTree.get(rootCategoryID), null);

			// Both the top-level list and each child list are sorted by weight before they become
			// entities, so the dialog shows heavier departments first.
			bubbleSort(parentCategoryList);
			List<CommonFilterEntity> filterGroupEntityList = fetchFilterDeptDate(parentCategoryList);
			if (filterGroupEntityList != null) {
				filterWithDeptGroupList.addAll(filterGroupEntityList);
			}

			if (parentCategoryList != null) {
				for (int i = 0; i < parentCategoryList.size(); i++) {
					Map<String, Object> parentCategoryMap = parentCategoryList
							.get(i);
					if (parentCategoryMap != null) {
						String categoryID = TypeUtil.getString(
								parentCategoryMap.get("id"), null);
						if (categoryID != null) {
							List<Map<String, Object>> childCategoryList = TypeUtil
									.getList(
											videoCategoryTree.get(categoryID),
											null);
							bubbleSort(childCategoryList);
							List<CommonFilterEntity> filterChildEntityList = fetchFilterDeptDate(childCategoryList);
							// Parents whose "id" is missing are skipped here but still appear in
							// the group list built above.
							filterWithDeptChildList.add(filterChildEntityList);
						}
					}
				}
			}
		}
	}

	/**
	 * Sorts in place in descending order of "weights_count", swapping only neighbours that are
	 * both non-null and both have a value other than the -1 fallback. Example: weights [3, 8, 5]
	 * become [8, 3, 5], then [8, 5, 3] in the first pass; the second pass swaps nothing. Equal
	 * weights keep their order.
	 */
	private void bubbleSort(List<Map<String, Object>> categoryList) {
		if (categoryList != null) {
			int size = categoryList.size();
			for (int i = 0; i < size; i++)// 循环是趟数
			{
				// 循环是比较相邻两个数的次数，是逐次递减的，
				for (int j = 0; j < size - 1 - i; j++) {
					Map<String, Object> preCategoryMap = categoryList.get(j);
					Map<String, Object> afterCategoryMap = categoryList
							.get(j + 1);
					if (preCategoryMap != null && afterCategoryMap != null) {
						int preWeight = TypeUtil.getInteger(
								preCategoryMap.get("weights_count"),
								Integer.valueOf(-1));
						int afterWeight = TypeUtil.getInteger(
								afterCategoryMap.get("weights_count"),
								Integer.valueOf(-1));
						if (-1 != preWeight && -1 != afterWeight
								&& preWeight < afterWeight) {
							Map<String, Object> tempCategoryMap = preCategoryMap;
							categoryList.set(j, afterCategoryMap);
							categoryList.set(j + 1, tempCategoryMap);
						}
					}
				}
			}
		}
	}

	/**
	 * Turns category maps into department entries of filter type 2. The category id becomes the
	 * filter condition, and "icon_name" and "name" become the icon and title. Null maps are
	 * skipped, and a null input list gives null, which callers check.
	 */
	private List<CommonFilterEntity> fetchFilterDeptDate(
			List<Map<String, Object>> filterList) {
		List<CommonFilterEntity> filterDeptEntityList = null;

		if (filterList != null) {
			filterDeptEntityList = new ArrayList<CommonFilterEntity>();

			for (Map<String, Object> filterMap : filterList) {
				if (filterMap != null) {
					CommonFilterEntity entity = new CommonFilterEntity();
					entity.setFilterType(2);
					entity.setFilterCondition(TypeUtil.getString(
							filterMap.get("id"), null));
					entity.setIconUri(TypeUtil.getString(
							filterMap.get("icon_name"), null));
					entity.setTitle(TypeUtil.getString(filterMap.get("name"),
							null));
					entity.setEntityChosen(false);
					filterDeptEntityList.add(entity);
				}
			}

			return filterDeptEntityList;
		}

		return filterDeptEntityList;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The filter and search menus are added to the host's menu; setHasOptionsMenu in onCreate
		// is what makes this run.
		inflater.inflate(R.menu.menu_filter, menu);
		inflater.inflate(R.menu.menu_home_search, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_filter:
			ViewPager partner_vp = (ViewPager) fragmentView
					.findViewById(R.id.partner_vp);
			// The organisation tab (index 2) uses the dialog without department entries. Every
			// other tab uses the one with them.
			int currentItem = partner_vp.getCurrentItem();
			/* “机构”没有科室过滤项 */
			if (2 == currentItem){
				if (filterWithoutDeptDialog == null) {
					CommonFilterView filterListView = null;
					if (filterWithoutDeptGroupList != null) {
						// If the group list is null, no view is built and the dialog is created
						// with a null content view.
						filterListView = new CommonFilterView(getAttachActivity(), filterWithoutDeptGroupList, null);
						filterListView.setFilterSelectedCallBack(new CommonFilterView.FilterSelectedCallBack() {

							@Override
							public void postSelectedCategoryInfo(int categoryType,
									String categoryCondition) {
							}

							@Override
							public void postSelectedCategoryInfo(
									CommonFilterEntity groupEntiy,
									CommonFilterEntity childEntity) {
								if (filterWithoutDeptDialog != null
										&& filterWithoutDeptDialog.isShowing()) {
									filterWithoutDeptDialog.dismiss();
								}

								// Clears the chosen flag on the with-department dialog's entries
								// from index 2 on. These are the department entries past the
								// shared "all" and "nearby" objects, so choosing on this tab does
								// not leave a department marked in the other dialog.
								if (filterWithDeptGroupList != null) {
									for (int i = 0; i < filterWithDeptGroupList
											.size(); i++) {
										if (i >= 2) {
											CommonFilterEntity filterEntity = filterWithDeptGroupList
													.get(i);
											if (filterEntity != null) {
												filterEntity
														.setEntityChosen(false);
											}
										}
									}
								}

								// A group entry takes precedence over a child entry. If both are
								// null the type stays -1, which falls to the default case and
								// changes nothing.
								int categoryType = -1;
								String categoryName = null;
								String categoryCondition = null;
								if (groupEntiy != null) {
									categoryType =groupEntiy.getFilterType();
									categoryName =groupEntiy.getTitle();
									categoryCondition =groupEntiy.getFilterCondition();
								} else if (childEntity != null) {
									categoryType =childEntity.getFilterType();
									categoryName =childEntity.getTitle();
									categoryCondition =childEntity.getFilterCondition();
								}
								switch (categoryType) {
								case 0:
									setActionBarTitle(defaultActionBarTitle);
									updateAllPagerList(categoryType, categoryCondition);
									break;
								case 1:
									String address = categoryCondition;
									// With no known city the title shows "附近" instead, but the
									// empty or null condition is still passed to the pages.
									if (TextUtils.isEmpty(categoryCondition)) {
										address = "附近";
									}
									setActionBarTitle("分类：" + address);
									updateAllPagerList(categoryType, categoryCondition);
									break;
								case 2:
									setActionBarTitle("分类：" + categoryName);
									updateAllPagerList(categoryType, categoryCondition);
									break;
								default:
									break;
								}
							}
						});
					}
					BasicDialog.Builder bBuilder = new BasicDialog.Builder(getAttachActivity());
					bBuilder.setTitle("分类");
					bBuilder.setContentView(filterListView);
					filterWithoutDeptDialog = bBuilder.create();

				}
				filterWithoutDeptDialog.show();
			} else {
				if (filterWithDeptDialog == null) {
					CommonFilterView filterListView = null;
					if (filterWithDeptGroupList != null) {
						filterListView = new CommonFilterView(
								getAttachActivity(), filterWithDeptGroupList,
								filterWithDeptChildList);
						filterListView
								.setFilterSelectedCallBack(new CommonFilterView.FilterSelectedCallBack() {

									@Override
									public void postSelectedCategoryInfo(
											int categoryType,
											String categoryCondition) {

									}

									// Same selection handling as the organisation dialog, except
									// that no department flags are cleared here, since this dialog
									// itself holds the department entries.
									@Override
									public void postSelectedCategoryInfo(
											CommonFilterEntity groupEntiy,
											CommonFilterEntity childEntity) {
										if (filterWithDeptDialog != null
												&& filterWithDeptDialog
														.isShowing()) {
											filterWithDeptDialog
													.dismiss();
										}

										int categoryType = -1;
										String categoryName = null;
										String categoryCondition = null;
										if (groupEntiy != null) {
											categoryType = groupEntiy
													.getFilterType();
											categoryName = groupEntiy
													.getTitle();
											categoryCondition = groupEntiy
													.getFilterCondition();
										} else if (childEntity != null) {
											categoryType = childEntity
													.getFilterType();
											categoryName = childEntity
													.getTitle();
											categoryCondition = childEntity
													.getFilterCondition();
										}
										switch (categoryType) {
										case 0:
											setActionBarTitle(defaultActionBarTitle);
											updateAllPagerList(
													categoryType,
													categoryCondition);
											break;
										case 1:
											String address = categoryCondition;
											if (TextUtils
													.isEmpty(categoryCondition)) {
												address = "附近";
											}
											setActionBarTitle("分类："
													+ address);
											updateAllPagerList(
													categoryType,
													categoryCondition);
											break;
										case 2:
											setActionBarTitle("分类："
													+ categoryName);
											updateAllPagerList(
													categoryType,
													categoryCondition);
											break;
										default:
											break;
										}

									}
								});
					}
					BasicDialog.Builder bBuilder = new BasicDialog.Builder(getAttachActivity());
					bBuilder.setTitle("分类");
					bBuilder.setContentView(filterListView);
					filterWithDeptDialog = bBuilder.create();
				}
				filterWithDeptDialog.show();
			}
			
			break;
		default:
			break;
		}

		// The super result is returned for every item, including the filter item handled above.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Filters one page by index, skipping the followed list at index 0 and any index outside the
	 * section list.
	 */
	private void updatePagerList(int pagerItem, int categoryType,
			String categoryCondition) {
		if (mPartnerSections != null && pagerItem >= 0
				&& pagerItem < mPartnerSections.size()) {
			BasePage currentPage = mPartnerSections.get(pagerItem);
			if (currentPage != null && pagerItem != 0) {
				currentPage.filterList(categoryType, categoryCondition);
			}
		}
	}

	/**
	 * Needs onCreateView to have run, since it reads the current tab from fragmentView. The
	 * visible page is filtered first and the others after it, and unlike updatePagerList this
	 * includes the followed list at index 0.
	 */
	private void updateAllPagerList(int categoryType, String categoryCondition) {
		ViewPager partner_vp = (ViewPager) fragmentView
				.findViewById(R.id.partner_vp);
		int currentItem = partner_vp.getCurrentItem();
		if (mPartnerSections != null) {
			BasePage currentPage = mPartnerSections.get(currentItem);
			if (currentPage != null) {
				currentPage.filterList(categoryType, categoryCondition);
			}

			for (int i = 0; i < mPartnerSections.size(); i++) {
				if (i != currentItem) {
					BasePage tmpPage = mPartnerSections.get(i);
					if (tmpPage != null) {
						tmpPage.filterList(categoryType, categoryCondition);
					}
				}
			}
		}
	}
}
