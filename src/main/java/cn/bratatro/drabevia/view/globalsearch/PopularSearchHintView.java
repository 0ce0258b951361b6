/*
 * Shows popular search terms as tappable gray buttons wrapped into rows that fit the screen width.
 * start() requests the top ten hints sorted by search count, or redraws from the cached list if it
 * already holds data. The response handler appends each "search_key" to that cache and calls
 * showPopularSearchHintList, which asks createPopularSearchHintLayoutPerLine for one horizontal
 * row at a time until the returned index runs past the end. Tapping a button passes its text to
 * performStartSearch.
 */
package cn.bratatro.drabevia.view.globalsearch;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bratatro.common.conn.CommonRequest;
import cn.bratatro.common.util.DensityUtil;
import cn.bratatro.common.util.TypeUtil;

import com.drabevia.android.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PopularSearchHintView extends GlobalSearchBaseView {

	private LinearLayout popular_search_hint_ll;
	// 缓存数据
	private List<String> popularSearchHintList;

	public PopularSearchHintView(Context context) {
		super(context);
		// 添加view
		addView();
		// 初始化UI
		initUI();
	}

	@SuppressLint("InflateParams")
	private void addView() {
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.view_popular_search_hint, null, false);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		addView(view, params);
	}

	private void initUI() {
		popular_search_hint_ll = (LinearLayout) findViewById(R.id.global_search_popular_search_hint_ll);
	}

	public void start() {
		super.start();
		// The request is only sent while the cache is missing or empty; once filled, later calls
		// just rebuild the rows from it.
		if (null == popularSearchHintList || popularSearchHintList.size() <= 0) {
			CommonRequest popularSearchRequest = new CommonRequest();
			popularSearchRequest.setRequestApiName("/search_hint/fetch");
			popularSearchRequest.setRequestID("REQUEST_ID_SEARCH_HINT_FETCH");
			// First page of ten, ordered by search_count descending, so the most searched terms
			// come first.
			popularSearchRequest.addRequestParam("offset", 0);
			popularSearchRequest.addRequestParam("page_size", 10);
			popularSearchRequest.addRequestParam("sort_types", "desc");
			popularSearchRequest.addRequestParam("sort_fields", "search_count");
			this.addRequestAsyncTask(popularSearchRequest);
		} else {
			showPopularSearchHintList();
		}
	}

	@SuppressWarnings("deprecation")
	private TextView createPopularHintTextView(String popularHint) {
		TextView popular_hint_tv = null;
		// A null or empty hint yields null, which the row builder treats as a skipped entry.
		if (!TextUtils.isEmpty(popularHint)) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			int marginTopPix = DensityUtil.dip2px(getContext(), 16);
			int marginLeftPix = DensityUtil.dip2px(getContext(), 16);
			params.setMargins(marginLeftPix, marginTopPix, 0, 0);

			popular_hint_tv = new TextView(getContext());
			popular_hint_tv.setText(popularHint);
			popular_hint_tv.setTextSize(15f);
			popular_hint_tv.setLayoutParams(params);
			popular_hint_tv.setBackgroundResource(R.drawable.search_gray_btn_selector);

			popular_hint_tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The search text is read back from the tapped view, so it is exactly the hint
					// shown on the button.
					if (v instanceof TextView) {
						String query = ((TextView) v).getText().toString();
						performStartSearch(query);
					}
				}
			});
		}
		return popular_hint_tv;
	}

	/**
	 * Fills one row starting at index i and returns the index where the next row should start; an
	 * out-of-range i just returns i + 1.
	 */
	private int createPopularSearchHintLayoutPerLine(int i) {
		if (null != popularSearchHintList && i >= 0
				&& i < popularSearchHintList.size()) {
			// 获得屏幕宽度
			DisplayMetrics outMetrics = new DisplayMetrics();
			((Activity) getContext()).getWindowManager().getDefaultDisplay()
					.getMetrics(outMetrics);
			int screenWidth = outMetrics.widthPixels;
			int restWidth = 0;
			int lastPosition = i;
			// 1.创建该行热门搜索
			LinearLayout popular_search_hint_layout = new LinearLayout(
					getContext());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			popular_search_hint_layout.setLayoutParams(params);
			// 添加到布局中
			popular_search_hint_ll.addView(popular_search_hint_layout);

			// Space kept free on top of the row and button widths when deciding whether the next
			// button fits.
			int gapWidth = DensityUtil.dip2px(getContext(), 32);
			// 2.添加创建的热门搜索
			for (int j = i; j < popularSearchHintList.size(); j++) {
				// 创建TextView
				TextView popular_search_hint_tv = createPopularHintTextView(popularSearchHintList.get(j));
				// 空的热门搜索不显示，直接跳过
				if (popular_search_hint_tv == null) {
					// Skipped entries still move lastPosition, so the returned index steps past
					// them.
					lastPosition = j;
					continue;
				}
				
				// 1.获得childView的宽度，并在界面上预绘制
				popular_search_hint_tv.measure(View.MeasureSpec
						.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED));
				int childLayoutWidth = popular_search_hint_tv
						.getMeasuredWidth();

				// 2.计算界面可用宽度，并在界面上预绘制
				popular_search_hint_layout.measure(View.MeasureSpec
						.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED));
				int parentLayoutWidth = popular_search_hint_layout
						.getMeasuredWidth();
				// Example: screen 1080 px, gap 32 dp at density 3 = 96 px, row already 600 px,
				// button 300 px gives 1080 - 600 - 300 - 96 = 84, so it fits; a 400 px button
				// gives -16 and ends the row.
				restWidth = screenWidth - parentLayoutWidth - childLayoutWidth - gapWidth;
				// 如果有位置
				if (restWidth > 0) {
					lastPosition = j;
					popular_search_hint_layout.addView(popular_search_hint_tv);
				} else {
					// The button that did not fit is left for the next row, since lastPosition
					// still points at the one before it.
					break;
				}
			}
			// Returns one past the last button placed; if the first button is too wide even for an
			// empty row, lastPosition stays i, so that hint is skipped and the next row starts at
			// i + 1.
			return ++lastPosition;
		}
		return ++i;
	}

	private void showPopularSearchHintList() {
		if (null != popularSearchHintList && popularSearchHintList.size() > 0) {
			int i = 0;
			// 清空热门搜索布局的所有子View
			popular_search_hint_ll.removeAllViews();
			// Ends because each call returns at least i + 1.
			do {
				// 1.创建每行的热门搜索
				i = createPopularSearchHintLayoutPerLine(i);
				// 2.如果index无效则跳出
				if (i < 0 || i >= popularSearchHintList.size()) {
					break;
				}
				// 3、否则继续循环创建其他热门搜索
			} while (true);

			// 设置是否显示热门搜索布局
			if (popular_search_hint_ll.getChildCount() > 0) {
				popular_search_hint_ll.setVisibility(View.VISIBLE);
			} else {
				popular_search_hint_ll.setVisibility(View.GONE);
			}
		} else {
			popular_search_hint_ll.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResponseAsyncTaskRender(Map<String, Object> result,
			String requestID) {
		// The base handler runs first for every response; only the hint request is handled below.
		super.onResponseAsyncTaskRender(result, requestID);
		if ("REQUEST_ID_SEARCH_HINT_FETCH".equals(requestID)) {
			if (null != result) {
				Map<String, Object> resultMap = TypeUtil.getMap(result
						.get("result"));
				if (null != resultMap) {
					List<Map<String, Object>> popularList = TypeUtil.getList(
							resultMap.get("search_hints"), null);
					if (null != popularList) {
						// The cache is created lazily, and new hints are appended after any
						// already held.
						if (null == popularSearchHintList) {
							popularSearchHintList = new ArrayList<>();
						}
						for (Map<String, Object> map : popularList) {
							String popularHint = TypeUtil.getString(
									map.get("search_key"), null);
							popularSearchHintList.add(popularHint);
						}
					}
				}
			}
			// 显示热门搜索
			showPopularSearchHintList();
		}
	}
}
