/*
 * Feeds a sticky-header list with two sections: subscribed channels first, then the remaining
 * channels, both held as maps and reached through one flat position that runs across both lists.
 * updateSectionList recomputes each section's start position and header name; the constructor
 * calls it, and it must run again after either list changes so headers, section lookups and counts
 * stay in step. Each row's button sends a subscribe or unsubscribe request through an asynchronous
 * connector. On a zero status the callback moves the map between the lists, records the new state
 * in the application object, recomputes sections and invalidates the list, while one shared
 * progress dialog covers the request.
 */
package cn.bratatro.drabevia.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cn.bratatro.common.conn.CommonAsyncConnector;
import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.conn.IConnectorToRenderListener;
import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.MyApplication;
import cn.bratatro.drabevia.view.stickyheaderlist.StickyListHeadersAdapter;

import com.drabevia.android.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VideoSubscribeAdapter extends KsBaseAdapter implements StickyListHeadersAdapter,
		SectionIndexer {
	private List<Map<String, Object>> subscribeList, categoryList;
	private ProgressDialog progressDialog;
	/**
	 * Both sizes are captured in the constructor and read only by bindView's divider rule; nothing
	 * else in the class assigns them.
	 */
	private int subscribeListLength = 0;
	private int categoryListLength = 0;
	/**
	 * Holds the first flat position of each non-empty section, and sectionNames holds the header
	 * names at the same indexes.
	 */
	private int[] mSectionIndices;
	private String[] sectionNames;

	public VideoSubscribeAdapter(Context context,
			List<Map<String, Object>> subscribeList,
			List<Map<String, Object>> categoryList) {
		super(context);
		this.subscribeList = subscribeList;
		this.categoryList = categoryList;
		subscribeListLength = subscribeList.size();
		categoryListLength = categoryList.size();

		// 初始化 提示对话框
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("提交中，请稍候...");
		progressDialog.setCancelable(true);

		// Must run before the list asks for anything, because the section and header methods read
		// both arrays directly.
		updateSectionList();
	}

	// 更新节头部  区域文字与区域索引
	public void updateSectionList() {
		mSectionIndices = getSectionIndices();
		sectionNames = getSectionNames();
	}

	// 获取  区域文字（即节头部）列表
	private String[] getSectionNames() {
		// The array is sized from mSectionIndices, so updateSectionList has to compute the indices
		// first. With one section, the name depends on which list is empty; with no sections, the
		// array is empty.
		String[] sectionNames = new String[mSectionIndices.length];

		if (sectionNames.length == 1) {
			if (subscribeList.size() == 0) {
				sectionNames[0] = "频道列表";
			} else if (categoryList.size() == 0) {
				sectionNames[0] = "我的频道";
			}
		} else if (sectionNames.length == 2) { // 如果有两头部
			sectionNames[0] = "我的频道";
			sectionNames[1] = "频道列表";
		}

		return sectionNames;
	}

	// 获取  区域索引列表
	private int[] getSectionIndices() {
		// Example: 3 subscribed and 5 others give [0, 3]; 0 subscribed and 5 others give [0]; two
		// empty lists give [].
		List<Integer> sectionList = new ArrayList<Integer>();

		// 我的频道
		if (subscribeList != null && subscribeList.size() > 0) {
			sectionList.add(0);
		}

		// 频道列表
		if (categoryList != null && categoryList.size() > 0) {
			if (subscribeList != null && subscribeList.size() > 0) {
				sectionList.add(subscribeList.size());
			} else {
				sectionList.add(0);
			}
		}

		int[] sectionIndices = new int[sectionList.size()];
		for (int i = 0; i < sectionList.size(); i++) {
			sectionIndices[i] = sectionList.get(i);
		}

		return sectionIndices;
	}

	@Override
	public Object[] getSections() {
		return sectionNames;
	}

	@Override
	public int getPositionForSection(int section) {
		// Out-of-range section numbers are clamped; with [0, 3], section 5 becomes 1 and returns
		// position 3.
		if (section >= mSectionIndices.length) {
			section = mSectionIndices.length - 1;
		} else if (section < 0) {
			section = 0;
		}
		return mSectionIndices[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		// Returns the last section whose start is not after the position. With [0, 3], position 2
		// stops at i = 1 and returns 0; position 4 matches no start and falls through to 1.
		for (int i = 0; i < mSectionIndices.length; i++) {
			if (position < mSectionIndices[i]) {
				return i - 1;
			}
		}
		return mSectionIndices.length - 1;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		TitleItemHolder titleHolder;

		if (convertView == null) {
			titleHolder = new TitleItemHolder();
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.item_video_subscribe_title, null);
			titleHolder.video_subscribe_title = (TextView) convertView
					.findViewById(R.id.video_subscribe_title);
			convertView.setTag(titleHolder);
		} else {
			titleHolder = (TitleItemHolder) convertView.getTag();
		}

		// The header text follows the same section lookup used by the fast-scroll indexer, so both
		// agree on which section a row belongs to.
		int sectionIndex = getSectionForPosition(position);
		String sectionName = sectionNames[sectionIndex];
		setTextView(titleHolder.video_subscribe_title, sectionName);

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		long headerId = 0;
		// With one section every row gets id 0, so a single header is drawn. With [0, 3],
		// positions 0 to 2 get id 0 and position 3 onward gets id 1.
		if (mSectionIndices.length == 2) {
			if (position < mSectionIndices[1]) {
				headerId = 0;
			} else {
				headerId = 1;
			}
		}
		return headerId;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ItemHolder itemHolder;
		// Row views are reused through the holder stored as the tag, so every field below is
		// rebound on each call.
		if (convertView == null) {
			itemHolder = new ItemHolder();
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.item_video_subscribe, null);
			itemHolder.video_subscribe_icon_iv = (ImageView) convertView
					.findViewById(R.id.video_subscribe_icon_iv);
			itemHolder.video_subscribe_title_tv = (TextView) convertView
					.findViewById(R.id.video_subscribe_title_tv);
			itemHolder.video_subscribe_description_tv = (TextView) convertView
					.findViewById(R.id.video_subscribe_description_tv);
			itemHolder.video_subscribe_tv = (TextView) convertView
					.findViewById(R.id.video_subscribe_tv);
			itemHolder.video_subscribe_btn = (Button) convertView
					.findViewById(R.id.video_subscribe_btn);
			itemHolder.video_subscribe_list_divider = convertView
					.findViewById(R.id.video_subscribe_list_divider);
			convertView.setTag(itemHolder);
		} else {
			itemHolder = (ItemHolder) convertView.getTag();
		}

		Map<String, Object> itemMap = getItem(position);
		bindView(itemHolder, itemMap, position);
		return convertView;
	}

	private void bindView(final ItemHolder itemHolder,
			Map<String, Object> itemMap, final int position) {
		// 设置 别详情分割线 显示与隐藏
		if (position > 0 && (position == subscribeListLength - 1
				|| position == (categoryListLength + subscribeListLength - 1))) {
			itemHolder.video_subscribe_list_divider.setVisibility(View.GONE);
		} else {
			itemHolder.video_subscribe_list_divider.setVisibility(View.VISIBLE);
		}

		// The map must carry a non-null "id", since it is converted with toString.
		final String categoryID = itemMap.get("id").toString();
		String categoryTitle = TypeUtil.getString(itemMap.get("name"), "");
		String categoryDescription = TypeUtil.getString(
				itemMap.get("description"), "");
		String categoryIconName = TypeUtil.getString(itemMap.get("icon_name"),
				"");

		// 设置 图片与文字
		setImageView(itemHolder.video_subscribe_icon_iv, categoryIconName);
		setTextView(itemHolder.video_subscribe_title_tv, categoryTitle);
		setTextView(itemHolder.video_subscribe_description_tv,
				categoryDescription);

		// 设置 订阅状态
		boolean isHasSubscribed = MyApplication.getInstance(getContext())
				.isCategoryHasSubscribed(categoryID, false);
		itemHolder.video_subscribe_btn.setTag(isHasSubscribed);
		if (isHasSubscribed) {
			itemHolder.video_subscribe_tv.setVisibility(View.VISIBLE);
			itemHolder.video_subscribe_btn.setVisibility(View.INVISIBLE);
		} else {
			itemHolder.video_subscribe_tv.setVisibility(View.GONE);
			itemHolder.video_subscribe_btn.setVisibility(View.VISIBLE);
		}

		// 点击 订阅按钮
		itemHolder.video_subscribe_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (MyApplication.getInstance(getContext()).isLogon()) {
					final String userId = MyApplication.getInstance(
							getContext()).getUserId_2();
					// The success branches rewrite this tag, so a second click on the same row
					// sends the opposite request.
					boolean isHasSubscribed = TypeUtil
							.getBoolean(v.getTag());

					if (progressDialog != null) {
						progressDialog.show();
					}

					// 生成 请求实例
					CommonRequest subscribeRequest = new CommonRequest();
					// The request ID chosen here is captured as requestID, and the callback
					// compares against it to decide which branch applies.
					if (isHasSubscribed) { // 退订
						subscribeRequest
								.setRequestApiName("/category_subscribe/remove");
						subscribeRequest
								.setRequestID("REQUEST_ID_CATEGORY_SUBSCRIBE_REMOVE");
					} else { // 订阅
						subscribeRequest
								.setRequestApiName("/category_subscribe/create");
						subscribeRequest
								.setRequestID("REQUEST_ID_CATEGORY_SUBSCRIBE_CREATE");
					}
					subscribeRequest.addRequestParam("category_id", categoryID);
					subscribeRequest.addRequestParam("user_id", userId);

					final String requestID = subscribeRequest
							.getRequestID();

					// 生成 连接实例
					CommonAsyncConnector commonAsyncConnector = new CommonAsyncConnector(
							getContext());

					/**
					 * 接口请求返回数据的处理事件
					 */
					commonAsyncConnector.setToRenderListener(new IConnectorToRenderListener() {
								@Override
								public void toRender(Map<String, Object> result) {
									if (result != null) {
										// 订阅请求返回
										if ("REQUEST_ID_CATEGORY_SUBSCRIBE_CREATE".equals(requestID)) {
											int status = TypeUtil.getInteger(
													result.get("status"), -1);
											if (status == 0) { // 订阅成功
												showToast("订阅成功");

												itemHolder.video_subscribe_tv.setVisibility(View.VISIBLE);
												itemHolder.video_subscribe_btn.setVisibility(View.INVISIBLE);

												// The flat position minus the subscribed count gives
												// the index in categoryList. With 3 subscribed,
												// tapping position 5 removes category index 2 and
												// inserts it at the top of the subscribed list.
												Map<String, Object> subscribeMap = categoryList.remove(position - subscribeList.size());
												subscribeList.add(0, subscribeMap);

												itemHolder.video_subscribe_btn.setTag(true);
												MyApplication.getInstance(getContext()).setCategoryHasSubscribed(categoryID, true);
												// This broadcast is sent only after a successful
												// subscribe.
												getContext().sendBroadcast(new Intent("ACTION_REFRESH_MY_VIDEO_LIST"));
											} else { // 订阅失败
												showToast("订阅失败");
											}
										}
										// 退订请求返回
										else if ("REQUEST_ID_CATEGORY_SUBSCRIBE_REMOVE".equals(requestID)) {
											int status = TypeUtil.getInteger(result.get("status"), -1);
											if (status == 0) { // 退订成功
												showToast("退订成功");

												itemHolder.video_subscribe_tv.setVisibility(View.GONE);
												itemHolder.video_subscribe_btn.setVisibility(View.VISIBLE);

												// Subscribed rows come first, so the flat position
												// indexes subscribeList directly.
												Map<String, Object> cancelSubscribeMap = subscribeList.remove(position);
												categoryList.add(0, cancelSubscribeMap);

												itemHolder.video_subscribe_btn.setTag(false);
												MyApplication.getInstance(getContext()).setCategoryHasSubscribed(categoryID, false);
											} else { // 退订失败
												showToast("退订失败");
											}
										}

										// 通知数据更新
										updateSectionList();
										notifyDataSetInvalidated();
									}

									// 隐藏提示对话框
									if (progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
								}
							});

					// 启动 连接
					commonAsyncConnector.execute(subscribeRequest);
				} else {
					// When not logged in, no dialog is shown and no request is sent.
					showToast("需要登录才能订阅");
				}
			}
		});
	}

	@Override
	public int getCount() {
		// The count sums both lists, treating a null list as empty.
		int count = 0;
		if (subscribeList != null) {
			count += subscribeList.size();
		}
		if (categoryList != null) {
			count += categoryList.size();
		}
		return count;
	}

	@Override
	public Map<String, Object> getItem(int position) {
		Map<String, Object> itemMap = null;
		// Example: with 3 subscribed and 5 others, position 4 maps to category index 1, and
		// position 8 returns null.
		if (subscribeList != null) {
			if (position < subscribeList.size()) {
				itemMap = subscribeList.get(position);
			} else {
				// 加载频道中的数据
				if (categoryList != null
						&& position - subscribeList.size() < categoryList
								.size()) {
					itemMap = categoryList.get(position - subscribeList.size());
				}
			}
		} else { // subscribeList == null
			if (categoryList != null && position < categoryList.size()) {
				itemMap = categoryList.get(position);
			}
		}
		return itemMap;
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids shift whenever a row moves between the lists.
		return position;
	}

	class ItemHolder {
		ImageView video_subscribe_icon_iv;
		TextView video_subscribe_title_tv;
		TextView video_subscribe_description_tv;
		TextView video_subscribe_tv;
		Button video_subscribe_btn;
		View video_subscribe_list_divider;
	}

	class TitleItemHolder {
		TextView video_subscribe_title;
	}
}
