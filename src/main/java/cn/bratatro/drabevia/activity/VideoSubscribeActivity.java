/*
 * Shows a sticky-header list of the user's subscribed video channels together with the remaining
 * categories, and opens a category detail screen when a row is tapped. Each list comes from
 * DataCacheEntity if it already holds entries; otherwise it is fetched page by page through an
 * async request, and the responses arrive in onResponseAsyncTaskRender. Two completion flags gate
 * showSubscribeList, which renders only once both lists are complete. It then removes subscribed
 * channels from the categories, writes both lists back to the cache and records each channel's
 * subscribed state in MyApplication. Duplicate subscriptions are dropped as each page arrives.
 */
package cn.bratatro.drabevia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.bratatro.common.activity.BaseActivity;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.common.util.Validator;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.adapter.VideoSubscribeAdapter;
import cn.bratatro.drabevia.entity.DataCacheEntity;
import cn.bratatro.drabevia.view.stickyheaderlist.StickyListHeadersListView;

import com.drabevia.android.app.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * DESC：订阅频道
 */
public class VideoSubscribeActivity extends BaseActivity {
	private StickyListHeadersListView video_category_list;
	private VideoSubscribeAdapter videoSubscribeAdapter;
	/**存放"我的订阅"频道列表*/
	private List<Map<String, Object>> subscribeList;
	/**存放分类列表*/
	private List<Map<String, Object>> categoryList;
	/**是否加载"我的订阅"频道列表完成 */
	private boolean isFinishLoadSubscribesList = false;
	/**是否加载分类列表完成*/
	private boolean isFinishLoadCategoryList = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_subscribe);
		setTitle("订阅频道");
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		initUI();

		// A non-empty cached list is used as-is; a null or empty one leads to a network fetch
		// starting at offset 0.
		subscribeList = DataCacheEntity.getInstance().getMyVideoSubscribeList();
		categoryList = DataCacheEntity.getInstance().getVideoCategoryList();
		// With both caches filled, the subscribe call sets its flag and calls showSubscribeList,
		// which does nothing yet; the category call then sets the second flag and the list
		// renders.
		fetchMySubscribeList(0);
		fetchCategoryList(0);
	}

	private void initUI() {
		video_category_list = (StickyListHeadersListView) findViewById(R.id.video_category_list);
		//吸顶
		video_category_list.setAreHeadersSticky(true);
		//Draw the list under the sticky header.
		video_category_list.setDrawingListUnderStickyHeader(true);
		video_category_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracts the header rows so the position indexes the adapter's items; the
				// adjusted value is also sent as KEY_CATEGORY_POSITION.
				position = position - ((ListView) parent).getHeaderViewsCount();
				if (videoSubscribeAdapter != null) {
					Map<String, Object> itemMap = videoSubscribeAdapter.getItem(position);
					if (itemMap != null) {
						String categoryID = itemMap.get("id").toString();
						String categoryName = TypeUtil.getString(itemMap.get("name"));
						Intent openCategoryDetail = new Intent(VideoSubscribeActivity.this,VideoCategoryDetailActivity.class);
						openCategoryDetail.putExtra("KEY_CATEGORY_ID", categoryID);
						openCategoryDetail.putExtra("KEY_CATEGORY_NAME", categoryName);
						openCategoryDetail.putExtra("KEY_CATEGORY_POSITION", position);
						startActivity(openCategoryDetail);
					}
				}
			}

		});
		video_category_list
				.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {

					@Override
					public void onHeaderClick(StickyListHeadersListView l,
							View header, int itemPosition, long headerId,
							boolean currentlySticky) {
					}
				});
	}

	@Override
	protected void onResume() {
		super.onResume();
		//友盟页面统计
		MobclickAgent.onPageStart("视频频道列表");

		// The adapter is null until the first render, so resuming earlier does nothing; after
		// that, sections are rebuilt and the list redrawn on every resume.
		if (videoSubscribeAdapter != null) {
			videoSubscribeAdapter.updateSectionList();
			videoSubscribeAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		//友盟页面统计
		MobclickAgent.onPageEnd("视频频道列表");
	}

	private void fetchMySubscribeList(int offset) {
		if (subscribeList != null && subscribeList.size() > 0) {
			this.isFinishLoadSubscribesList = true;
			showSubscribeList();
		} else {
			fetchMySubscribeList(offset, 10);
		}

	}

	private void fetchMySubscribeList(int offset, int pageSize) {
		// With no login or an invalid user id nothing is requested, and the list is marked
		// complete as it stands.
		if (MyApplication.getInstance(this).isLogon()) {
			String userId = MyApplication.getInstance(this).getUserId_2();
			if (Validator.isIdValid(userId)) {
				CommonRequest fetchMySubscribeList = new CommonRequest();
				fetchMySubscribeList.setRequestApiName("/category_subscribe/fetch");
				fetchMySubscribeList.setRequestID("REQUEST_ID_CATEGORY_SUBSCRIBE_FETCH");
				fetchMySubscribeList.addRequestParam("offset", offset);
				fetchMySubscribeList.addRequestParam("page_size", pageSize);
				fetchMySubscribeList.addRequestParam("user_id", userId);
				fetchMySubscribeList.addRequestParam("type", 1);
				addRequestAsyncTask(fetchMySubscribeList, false);
			} else {
				isFinishLoadSubscribesList = true;
			}
		} else {
			isFinishLoadSubscribesList = true;
		}
	}

	private void fetchCategoryList(int offset) {
		if (categoryList != null && categoryList.size() > 0) {
			this.isFinishLoadCategoryList = true;
			showSubscribeList();
		} else {
			fetchCategoryList(offset, 10);
		}

	}

	private void fetchCategoryList(int offset, int pageSize) {
		// Categories are requested with fixed filter values and sorted descending by
		// weights_count, ten per page.
		CommonRequest fetchCategoryList = new CommonRequest();
		fetchCategoryList.setRequestApiName("/category/fetch");
		fetchCategoryList.setRequestID("REQUEST_ID_CATEGORY_FETCH");
		fetchCategoryList.addRequestParam("offset", offset);
		fetchCategoryList.addRequestParam("page_size", pageSize);
		fetchCategoryList.addRequestParam("type", 1);
		fetchCategoryList.addRequestParam("status", 1);
		fetchCategoryList.addRequestParam("category_id", -1);
		fetchCategoryList.addRequestParam("sort_types", "desc");
		fetchCategoryList.addRequestParam("sort_fields", "weights_count");
		addRequestAsyncTask(fetchCategoryList, false);

	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onResponseAsyncTaskRender(Map<String, Object> result,
			String requestID, Map<String, Object> additionalArgsMap) {
		if ("REQUEST_ID_CATEGORY_SUBSCRIBE_FETCH"
				.equals(requestID)) {
			//我的订阅
			int mySubscribesTobeContinued = 0;
			int count = 0;
			if (result != null) {
				int status = TypeUtil.getInteger(result.get("status"), -1);
				if (status == 0) {
					Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));
					if (resultMap != null) {
						mySubscribesTobeContinued = TypeUtil.getInteger(resultMap.get("to_be_continued"), 0);
						List<Map<String, Object>> tmpList = TypeUtil.getList(resultMap.get("category_subscribes"));
						if (tmpList != null) {
							List<Map<String, Object>> subscribeTmpList = getCategoryList(tmpList);
							// A new list object would leave any existing adapter pointing at the
							// old list, so the adapter is dropped and showSubscribeList builds a
							// new one.
							if (subscribeList == null) {
								subscribeList = new ArrayList<Map<String, Object>>();
								videoSubscribeAdapter = null;
							}
							subscribeList.addAll(subscribeTmpList);
							// count is taken before duplicates are filtered, so the next offset
							// counts rows received rather than rows kept. Example: an all-unique
							// first page of 10, then a page of 10 with 2 repeats, gives count 20,
							// list size 18 and a next request at offset 20.
							count = subscribeList.size();

							//过滤重复条目
							filterSubscribesRepeatItem(subscribeList);
						}
					}
				}
			}
			// A value of 1 requests the next page of 10 and keeps the flag false, 0 marks the list
			// complete, and any other value leaves the flag unchanged. showSubscribeList is called
			// in every case but only renders when both flags are true.
			if (1 == mySubscribesTobeContinued) {
				this.isFinishLoadSubscribesList = false;
				fetchMySubscribeList(count, 10);
			} else if (mySubscribesTobeContinued == 0) {
				this.isFinishLoadSubscribesList = true;
			}
			showSubscribeList();

		} else if ("REQUEST_ID_CATEGORY_FETCH".equals(requestID)) {
			//分类列表
			int categoryTobeContinued = 0;
			if (result != null) {
				int status = TypeUtil.getInteger(result.get("status"), -1);
				if (status == 0) {
					Map<String, Object> resultMap = TypeUtil.getMap(result.get("result"));
					if (resultMap != null) {
						categoryTobeContinued = TypeUtil.getInteger(resultMap.get("to_be_continued"), 0);
						List<Map<String, Object>> categoryTmpList = TypeUtil.getList(resultMap.get("categories"));
						if (categoryTmpList != null) {
							if (categoryList == null) {
								categoryList = new ArrayList<Map<String, Object>>();
								videoSubscribeAdapter = null;
							}
							//视频分类可能与已经订阅了的视频频道重复，显示前会进行过滤
							categoryList.addAll(categoryTmpList);
						}
					}
				}
			}
			if (1 == categoryTobeContinued) {
				this.isFinishLoadCategoryList = false;
				// The offset is the category list's size, which counts every row received, because
				// categories are only filtered at render time.
				fetchCategoryList(categoryList.size(), 10);
			} else if (categoryTobeContinued == 0) {
				this.isFinishLoadCategoryList = true;
			}
			showSubscribeList();

		}
	}

	/**
	 * Unwraps each subscription record to its nested "category" map, skipping null records and
	 * records without one, so both lists hold maps of the same shape.
	 */
	private List<Map<String, Object>> getCategoryList(
			List<Map<String, Object>> tmpList) {
		List<Map<String, Object>> categoryList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < tmpList.size(); i++) {
			Map<String, Object> itemMap = tmpList.get(i);
			if (itemMap != null) {
				Map<String, Object> categoryMap = TypeUtil.getMap(itemMap.get("category"));
				if (categoryMap != null) {
					categoryList.add(categoryMap);
				}
			}
		}
		return categoryList;
	}

	/** 两个列表都加载完成后刷新列表显示 */
	private void showSubscribeList() {
		// Both flags are reset right after this check, so a later call renders only after both
		// lists complete again.
		if(isFinishLoadSubscribesList&& isFinishLoadCategoryList) {
			isFinishLoadSubscribesList = false;
			isFinishLoadCategoryList = false;
			//从分类列表中去掉已订阅的频道
			filterHasSubscribeItem();

			DataCacheEntity.getInstance().setMyVideoSubscribeList(subscribeList);
			DataCacheEntity.getInstance().setVideoCategoryList(categoryList);

			// A null adapter means this is the first render or a list was replaced; null lists are
			// swapped for empty ones so the adapter never receives null.
			if (videoSubscribeAdapter == null) {
				if (subscribeList == null) {
					subscribeList = new ArrayList<Map<String, Object>>();
				}
				if (categoryList == null) {
					categoryList = new ArrayList<Map<String, Object>>();
				}
				videoSubscribeAdapter = new VideoSubscribeAdapter(VideoSubscribeActivity.this, subscribeList, categoryList);
				this.video_category_list.setAdapter(videoSubscribeAdapter);
			}else {
				videoSubscribeAdapter.notifyDataSetChanged();
			}

			TextView no_video_category_tv = (TextView) findViewById(R.id.no_video_category_tv);
			// The empty-state text shows only when both lists are empty; the loading indicator is
			// hidden in either case.
			if((subscribeList != null && subscribeList.size() > 0) || (categoryList != null && categoryList.size() > 0)) {
				no_video_category_tv.setVisibility(View.GONE);
				this.video_category_list.setVisibility(View.VISIBLE);
			}else {
				no_video_category_tv.setVisibility(View.VISIBLE);
				this.video_category_list.setVisibility(View.GONE);
			}

			RelativeLayout xlistview_main_loading_container_rl = (RelativeLayout) findViewById(R.id.xlistview_main_loading_container_rl);
			xlistview_main_loading_container_rl.setVisibility(View.GONE);
		}

	}

	/**
	 * 与categoryList进行过滤，同时更改本地某视频频道是否设置订阅标记
	 */
	private void filterHasSubscribeItem() {
		// If either list is empty, the method returns before any subscribed mark is set.
		if (subscribeList == null || subscribeList.size() <= 0) {
			return;
		}
		if (categoryList == null || categoryList.size() <= 0) {
			return;
		}
		List<Map<String, Object>> hasSubscribeCategoryList = new ArrayList<Map<String, Object>>();
		// Example: subscribed ids 3 and 7 with category ids 1, 3, 5 mark 3 and 7 as subscribed,
		// remove category 3, then mark 1 and 5 as unsubscribed.
		for (int i = 0; i < subscribeList.size(); i++) {

			String subscribeId = subscribeList.get(i).get("id").toString();
			//标记为已订阅
			MyApplication.getInstance(this).setCategoryHasSubscribed(subscribeId, true);

			for (int j = 0; j < categoryList.size(); j++) {
				Map<String, Object> item = categoryList.get(j);
				if (item != null) {
					String categoryId = TypeUtil.getString(item.get("id"), "");
					if (!categoryId.equals(subscribeId)) {
						continue;
					}
					hasSubscribeCategoryList.add(item);
				}
			}
		}
		// Matches are removed only after the nested loops, so the category list is not changed
		// while it is being scanned.
		categoryList.removeAll(hasSubscribeCategoryList);
		//剩下的分类标记为未订阅
		for (int i = 0; i < categoryList.size(); i++) {
			Map<String, Object> item = categoryList.get(i);
			if (item != null) {
				String categoryId = item.get("id").toString();
				if (Validator.isIdValid(categoryId)) {
					MyApplication.getInstance(this).setCategoryHasSubscribed(categoryId, false);
				}
			}
		}
	}

	/** 我的订阅重复过滤条目*/
	private void filterSubscribesRepeatItem(List<Map<String, Object>> subscribeList) {
		// Null items are skipped both as pivots and as candidates. The first pivot with an invalid
		// id is queued for removal and ends the filtering, so duplicates after it are kept.
		if (subscribeList == null) {
			return;
		}
		List<Map<String, Object>> invalidItemList = new ArrayList<Map<String, Object>>();
		// The bound is re-read on each pass, so it follows the list as duplicates are removed.
		for (int i = 0; i < subscribeList.size() - 1; i++) {
			Map<String, Object> pivotItem = subscribeList.get(i);
			if (pivotItem == null) {
				continue;
			}
			String pivotCategoryId = TypeUtil.getString(pivotItem.get("id"), "");
			//当前订阅频道ID异常，移除并停止过滤
			if (!Validator.isIdValid(pivotCategoryId)) {
				invalidItemList.add(pivotItem);
				break;
			}

			// Later entries whose id equals a valid pivot id are removed by position, so the
			// pivot itself stays even when its contents are identical.
			for (int j = i + 1; j < subscribeList.size(); j++) {
				Map<String, Object> item = subscribeList.get(j);
				if (item == null) {
					continue;
				}
				String categoryId = TypeUtil.getString(item.get("id"), "");
				if (!Validator.isIdValid(categoryId)) {
					//当前订阅频道的ID异常
					continue;
				}
				//与参考订阅频道ID相同的后续条目视为重复
				if (!categoryId.equals(pivotCategoryId)) {
					continue;
				}
				// Decrementing j after the removal makes the next pass check the element that
				// shifted into slot j. Example: ids 4, 9, 4, 4 become 4, 9.
				subscribeList.remove(j--);
			}

		}
		// The invalid pivot is removed only after the scan, so indices stay stable while the loops
		// run.
		subscribeList.removeAll(invalidItemList);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		// Up finishes the screen, and the item is still passed to the superclass, whose return
		// value is used.
		return super.onOptionsItemSelected(item);
	}
}
