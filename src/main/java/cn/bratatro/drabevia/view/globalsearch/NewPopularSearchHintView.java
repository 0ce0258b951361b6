/*
 * Shows a scrollable list of search hints read line by line from the bundled asset
 * "searchHint.txt", with a side letter bar that jumps the list to the first entry for the touched
 * letter. The constructor inflates the layout and binds the list and letter bar, and start() then
 * reads the asset, builds the adapter around this view and attaches it. Letter jumps do nothing
 * until start() has run, because the touch listener needs the adapter.
 */
package cn.bratatro.drabevia.view.globalsearch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.bratatro.common.component.SideBar;
import cn.bratatro.drabevia.adapter.NewPopularSearchHintAdapter;

import com.drabevia.android.app.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NewPopularSearchHintView extends GlobalSearchBaseView {

	private ListView lv_popular_search;
	private NewPopularSearchHintAdapter adapter;
	private SideBar sb_letter_index;

	// 数据缓存
	private List<String> popularSearchHintList;

	public NewPopularSearchHintView(Context context) {
		super(context);
		// 添加view
		addView();
		// 初始化UI
		initUI();
	}

	@SuppressLint("InflateParams")
	private void addView() {
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.view_new_popular_search_hint, null, false);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		addView(view, params);
	}

	private void initUI() {
		// ListView
		lv_popular_search = (ListView) findViewById(R.id.lv_popular_search);
		sb_letter_index = (SideBar) findViewById(R.id.sb_letter_index);

		// 设置字母导航触摸监听
		sb_letter_index
				.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
					@Override
					public void onTouchingLetterChanged(String letter,
							int LetterPos) {
						// The adapter is only created in start(), so touches before then are
						// ignored.
						if (null != lv_popular_search && null != adapter) {
							// 该字母首次出现的位置
							Map<String, Integer> alphaIndex = adapter
									.getInitialIndex();
							// A letter absent from the adapter's initial-letter map leaves the
							// list where it is.
							if (alphaIndex != null && alphaIndex.size() > 0
									&& alphaIndex.containsKey(letter)) {
								// The map value is the list position of the first hint starting
								// with that letter, so touching "B" when the first B entry is at
								// index 7 scrolls to row 7.
								int position = alphaIndex.get(letter);
								lv_popular_search.setSelection(position);
							}
						}
					}
				});
	}

	/**
	 * Every call rebuilds the hint list and a new adapter from the asset, so calling it twice
	 * re-reads the file rather than reusing the old list.
	 */
	public void start() {
		super.start();
		// 从本地资源读取数据
		popularSearchHintList = new ArrayList<String>();
		// 1、获取资源
		try {
			InputStream is = getContext().getAssets()
					.open("searchHint.txt");
			// 2、读取资源内容
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			// readLine returns null at end of stream, which is the only normal exit; each line,
			// empty ones included, becomes one hint.
			while (true) {
				// 读取一行
				String line = br.readLine();
				if (null == line) {
					break;
				}
				popularSearchHintList.add(line);

			}
			br.close();
			is.close();

		} catch (FileNotFoundException e) {
			// On a read failure the adapter below is still built, with whatever lines were read
			// before the failure, possibly none.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 3、适配器
		adapter = new NewPopularSearchHintAdapter(getContext(), popularSearchHintList,
				this);
		lv_popular_search.setAdapter(adapter);
	}

}
