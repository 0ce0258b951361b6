/*
 * Lists KSCircle sections, one row per map, each showing an icon, a title, an intro, and a line of
 * a string resource followed by that section's topic count for today. getView inflates
 * item_ks_circle_list only when no row is recycled, caches the found views in a holder tag, and
 * bindView fills them from the map. A divider shows under every row except the last.
 */
package cn.bratatro.drabevia.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bratatro.common.util.TypeUtil;

import com.drabevia.android.app.R;

import io.vov.vitamio.utils.Log;

import java.util.List;
import java.util.Map;

public class KSCircleAdapter extends KsBaseAdapter {
	//知士圈模块列表
	private List<Map<String, Object>> mKSCircleList;
	private Context context;
	
	public KSCircleAdapter(Context context, List<Map<String, Object>> mKSCircleList) {
		super(context);
		this.context = context;
		this.mKSCircleList = mKSCircleList;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, and getItem then returns null.
		int count = 0;
		if (mKSCircleList != null) {
			count = mKSCircleList.size();
		}
		return count;
	}

	@Override
	public Map<String, Object> getItem(int position) {
		Map<String, Object> item = null;
		if (mKSCircleList != null) {
			item = mKSCircleList.get(position);
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflation happens only for a new row; a recycled row's holder is read back from its
			// tag instead.
			convertView = View.inflate(context, R.layout.item_ks_circle_list, null);
			holder = new ViewHolder();
			holder.ks_circle_divider_v = convertView.findViewById(R.id.item_ks_circle_divider_v);
			holder.ks_circle_icon_iv = (ImageView) convertView.findViewById(R.id.item_ks_circle_icon_iv);
			holder.ks_circle_title_tv = (TextView) convertView.findViewById(R.id.item_ks_circle_title_tv);
			holder.ks_circle_intro_tv = (TextView) convertView.findViewById(R.id.item_ks_circle_intro_tv);
			holder.ks_circle_today_views_count_tv = (TextView) convertView.findViewById(R.id.item_ks_circle_today_views_count_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		bindView(position, holder);
		return convertView;
	}
	
	private void bindView(int position, ViewHolder holder) {
		if (mKSCircleList == null || holder == null) {
			return ;
		}
		// No row is bound for a null list or holder, or when the entry does not come back as a map
		// from TypeUtil.getMap.
		Map<String, Object> sectionMap = TypeUtil.getMap(mKSCircleList.get(position), null);
		if (sectionMap == null) {
			return ;
		}
		//模块缩略图
		String sectionIconThumbnailPhoto =  TypeUtil.getString(sectionMap.get("icon_thumbnail_uri"), null);
		//模块标题
		String sectionTitle = TypeUtil.getString(sectionMap.get("title"), "");
		//模块介绍
		String sectionIntro = TypeUtil.getString(sectionMap.get("intro"), "");
		//新话题数量
		int sectionTodayTopicsCount = TypeUtil.getInteger(sectionMap.get("today_topics_count"), 0) ;
		//知士圈模块图标
		setImageView(holder.ks_circle_icon_iv, sectionIconThumbnailPhoto, R.drawable.default_user_head_phote);
		if (sectionTitle.equals("你提我录")) {
			Log.i("KSCircleAdapter", "sectionTitle = "+sectionTitle);
			Log.i("KSCircleAdapter", "sectionTodayTopicsCount = "+sectionTodayTopicsCount);
		}
		//知士圈模块标题
		holder.ks_circle_title_tv.setText(sectionTitle);
		//知士圈模块介绍
		holder.ks_circle_intro_tv.setText(sectionIntro);
		//知士圈模块今日话题数量
		holder.ks_circle_today_views_count_tv.setText(new StringBuilder(String.valueOf(context.getString(R.string.ks_circle_item_today))).append(sectionTodayTopicsCount).toString());
		
		// Every row but the last shows its divider: with four sections, positions 0 to 2 show it
		// and position 3 hides it. Both branches set visibility, so a recycled row does not carry
		// over the state of the row it last showed.
		if (position < getCount() - 1) {
			holder.ks_circle_divider_v.setVisibility(View.VISIBLE);
		} else {
			holder.ks_circle_divider_v.setVisibility(View.GONE);
		}
	}

	/**
	 * Row views found once at inflation and kept in the row's tag for reuse.
	 */
	private class ViewHolder {
		View ks_circle_divider_v;
		ImageView ks_circle_icon_iv;
		TextView ks_circle_title_tv;
		TextView ks_circle_intro_tv;
		TextView ks_circle_today_views_count_tv;
	}
}
