/*
 * Binds partner article maps to feed rows. Each row shows an author card (avatar, name, position,
 * organisation, relative post time), the article text, and the like and comment counts. getView
 * reuses rows through an ItemHolder kept as the view tag and hands the row's map to bindView.
 * bindView reads the nested partner fields and routes each text through setTextView, so empty
 * values clear the view. Avatars load through the Universal Image Loader singleton, using one set
 * of display options built in the constructor.
 */
package cn.bratatro.drabevia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bratatro.common.component.DefaultImageLoadingListener;
import cn.bratatro.common.constant.CommonConstant;
import cn.bratatro.common.util.CalendarUtil;
import cn.bratatro.common.util.TypeUtil;

import com.drabevia.android.app.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class PartnerArticleAdapter extends BaseAdapter{
	private Context context;
	private List<Map<String, Object>> partnerList;
	private DisplayImageOptions displayImageOptions;
	
	public PartnerArticleAdapter(Context context, List<Map<String, Object>> partnerList){
		this.context = context;
		this.partnerList = partnerList;
		
		// Images are cached in memory and on disk and scaled to exactly fit the target view. The
		// default head picture is shown both when loading fails and when the URI is null or empty.
		this.displayImageOptions = new DisplayImageOptions.Builder()
		.cacheInMemory().cacheOnDisc()
		.showImageOnFail(R.drawable.default_user_head_phote)
		.showImageForEmptyUri(R.drawable.default_user_head_phote)
		.imageScaleType(ImageScaleType.EXACTLY).build();
	}
	@Override
	public int getCount() {
		int count = 0;
		if(this.partnerList != null){
			count = this.partnerList.size();
		}
		return count;
	}
	@Override
	public Map<String, Object> getItem(int position) {
		Map<String, Object> itemMap = null;
		// Returns null past the end or when the list is null; bindView then binds nothing for that
		// row.
		if(this.partnerList != null && position < this.partnerList.size()){
			itemMap = this.partnerList.get(position);
		}
		return itemMap;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemHolder itemHolder = null;
		if(convertView == null){
			itemHolder = new ItemHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_partner_article_list, null);
			// 名人名片部分
			itemHolder.partner_article_iv = (ImageView) convertView.findViewById(R.id.partner_article_iv);
			itemHolder.partner_article_name_tv = (TextView) convertView.findViewById(R.id.partner_article_name_tv);
			itemHolder.partner_article_position_tv = (TextView) convertView.findViewById(R.id.partner_article_position_tv);
			itemHolder.partner_article_org_tv = (TextView) convertView.findViewById(R.id.partner_article_org_tv);
			itemHolder.partner_article_create_at_tv = (TextView) convertView.findViewById(R.id.partner_article_create_at_tv);
			// 文章部分
			itemHolder.partner_article_content_tv = (TextView) convertView.findViewById(R.id.partner_article_content_tv);
			// 最底部操作部分
			itemHolder.partner_article_like_count_tv = (TextView) convertView.findViewById(R.id.partner_article_like_count_tv);
			itemHolder.partner_article_comment_count_tv = (TextView) convertView.findViewById(R.id.partner_article_comment_count_tv);
			itemHolder.partner_article_like_btn = (Button) convertView.findViewById(R.id.partner_article_like_btn);
			itemHolder.partner_article_comment_btn = (Button) convertView.findViewById(R.id.partner_article_comment_btn);
			itemHolder.partner_article_share_btn = (Button) convertView.findViewById(R.id.partner_article_share_btn);
			convertView.setTag(itemHolder);
		}else{
			itemHolder = (ItemHolder) convertView.getTag();
		}
		// All field binding happens in bindView, whether the row view was just inflated or
		// recycled.
		Map<String, Object> itemData = this.getItem(position);
		this.bindView(itemHolder, itemData);
		return convertView;
	}
	class ItemHolder {
		ImageView partner_article_iv;
		
		TextView partner_article_name_tv;
		TextView partner_article_position_tv;
		TextView partner_article_org_tv;
		TextView partner_article_create_at_tv;
		
		TextView partner_article_content_tv;
		
		TextView partner_article_like_count_tv;
		TextView partner_article_comment_count_tv;
		
		Button partner_article_like_btn;
		Button partner_article_comment_btn;
		Button partner_article_share_btn;
		
	}
	private void bindView(ItemHolder holder, Map<String, Object> itemData){
		if(itemData != null){
			String title = TypeUtil.getString(itemData.get("title"));
			String content = TypeUtil.getString(itemData.get("content"));
			String created_at = TypeUtil.getString(itemData.get("created_at"));
			
			// Counts are read with 0 as the fallback value, so a missing count still gives a
			// number to display.
			int likes_count = TypeUtil.getInteger(itemData.get("likes_count"), 0);
			int favourites_count = TypeUtil.getInteger(itemData.get("favourites_count"), 0);
			int comments_count = TypeUtil.getInteger(itemData.get("comments_count"), 0);
			
			// The author fields come from a nested "partner" map. When that map is absent, name,
			// position and org stay null, and setTextView clears those views.
			Map<String, Object> partnerMap = TypeUtil.getMap(itemData.get("partner"));
			
			String partner_name = null;
			String partner_position = null;
			String partner_org = null;
			String partner_create_at = null;
			if(partnerMap != null){
				partner_name = TypeUtil.getString(partnerMap.get("name"));
				partner_position = TypeUtil.getString(partnerMap.get("position"));
				partner_org = TypeUtil.getString(partnerMap.get("org"));
				//显示头像
				String videoThumbnailPosterPhoto = TypeUtil.getString(partnerMap.get("thumbnail_poster_uri"));
				String videoPosterPhoto = TypeUtil.getString(partnerMap.get("middle_poster_uri"));
				// The thumbnail poster is preferred, and the middle poster is used only when the
				// thumbnail lookup gives null. If both are null, showImageForEmptyUri still shows
				// the default head.
				if(videoThumbnailPosterPhoto == null){
					videoThumbnailPosterPhoto = videoPosterPhoto;
				}
				// displayImage returns at once and fills the view when the load finishes. The
				// listener gets the context and the same target view.
				ImageLoader.getInstance().displayImage(videoThumbnailPosterPhoto, holder.partner_article_iv, displayImageOptions, new DefaultImageLoadingListener(this.context, holder.partner_article_iv));
			}
			// 名人名片部分
			this.setTextView(holder.partner_article_name_tv, partner_name);
			this.setTextView(holder.partner_article_position_tv, partner_position);
			this.setTextView(holder.partner_article_org_tv, partner_org);
			// 文章部分
			this.setTextView(holder.partner_article_content_tv, content);
			// 最底部操作部分
			this.setTextView(holder.partner_article_like_count_tv, likes_count+"");
			this.setTextView(holder.partner_article_comment_count_tv, comments_count+"");
			try {
				if(created_at != null){
					// The creation time is parsed with the shared server time format, then turned
					// into a distance from the current time. The view is updated only when parsing
					// succeeds. A ParseException is printed and otherwise ignored, leaving the
					// create-time view unchanged.
					Date createdAtDate = CommonConstant.serverTimeFormat.parse(created_at);
					if(createdAtDate != null){
						partner_create_at = CalendarUtil.getPastTimeDistance(new Date(), createdAtDate);
						this.setTextView(holder.partner_article_create_at_tv, partner_create_at);
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
		}
	}
	/**
	 * 为textView设置显示的文本，如文本为空，则清空显示
	 */
	private void setTextView(TextView tv, String text){
		// Passing null as the default makes empty or null text clear the view.
		this.setTextView(tv, text, null);
	}
	/**
	 * 为textView设置显示的文本，如文本为空，则显示默认占位
	 */
	private void setTextView(TextView tv, String text, String defaultText){
		// A null TextView is skipped. Text that is null or empty falls back to defaultText, which
		// may itself be null.
		if(tv != null){
			if(!TextUtils.isEmpty(text)){
				tv.setText(text);
			}else{
				tv.setText(defaultText);
			}
		}
	}
}
