/*
 * Shows search suggestion rows, one per map in the list, each displaying that map's search_key
 * value. getView inflates item_global_search_hint_list only when no recycled row is passed in. It
 * keeps the found TextView in a holder set as the row's tag and hands the holder to bindView,
 * which fills it. A null list gives a count of zero and null items.
 */
package cn.bratatro.drabevia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.bratatro.common.util.TypeUtil;

import com.drabevia.android.app.R;

import java.util.List;
import java.util.Map;

/**
 * 搜索联想的列表适配器，提供搜索关键字的联想提示列表
 */
public class GlobalSearchHintAdapter extends KsBaseAdapter {
	private Context context;
	/**
	 * Each entry is one suggestion map; only its search_key value is read for display.
	 */
	private List<Map<String, Object>> globalSearchHintList;
	
	public GlobalSearchHintAdapter(Context context, List<Map<String, Object>> globalSearchHintList) {
		super(context);
		this.context = context;
		this.globalSearchHintList = globalSearchHintList;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (globalSearchHintList != null) {
			count = globalSearchHintList.size();
		}
		return count;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Map<String, Object> getItem(int position) {
		Map<String, Object> item = null;
		if (globalSearchHintList != null) {
			item = globalSearchHintList.get(position);
		}
		return item;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_global_search_hint_list, null);
			holder = new ViewHolder();
			holder.global_search_hint_tv = (TextView) convertView.findViewById(R.id.item_global_search_hint_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		bindView(position, holder);
		return convertView;
	}
	
	private void bindView(int position, ViewHolder holder) {
		// Nothing is bound when there is no list or holder, or when the entry at this position
		// does not come back as a map from TypeUtil.getMap.
		if (globalSearchHintList == null || holder == null) {
			return ;
		}
		Map<String, Object> globalSearchHintMap = TypeUtil.getMap(globalSearchHintList.get(position), null);
		if (globalSearchHintMap == null) {
			return ;
		}
		//搜索关键字
		String query = TypeUtil.getString(globalSearchHintMap.get("search_key"), null);
		if (!TextUtils.isEmpty(query)) {
			holder.global_search_hint_tv.setText(query);
		}
	}

	private class ViewHolder {
		TextView global_search_hint_tv;
	}
}
