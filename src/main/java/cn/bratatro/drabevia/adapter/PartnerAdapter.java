/*
 * Binds a list of partner maps to profile rows showing an avatar, name, professional title,
 * organisation and introduction. getCount and getItem guard against a null list and out-of-range
 * positions. getView reuses row views through an ItemHolder stored as the view tag, then fills
 * each field from the map at that position. The organisation view is hidden when it is empty, and
 * the introduction then gets two lines instead of one.
 */
package cn.bratatro.drabevia.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bratatro.common.util.TypeUtil;

import com.drabevia.android.app.R;

import java.util.List;
import java.util.Map;

public class PartnerAdapter extends KsBaseAdapter{
	private Context context;
	private List<Map<String, Object>> partnerList;
	/**
	 * Placeholder image passed to setImageView together with the chosen photo URI.
	 */
	private int defaultImage = R.drawable.default_user_head_phote;
	
	public PartnerAdapter(Context context, List<Map<String, Object>> partnerList){
		super(context);
		this.context = context;
		this.partnerList = partnerList;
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
		// Returns null instead of throwing for a position past the end; getView then updates only
		// the divider for that row.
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
			convertView = LayoutInflater.from(this.context).inflate(R.layout.item_partner_list, null);
			itemHolder.partner_iv = (ImageView) convertView.findViewById(R.id.partner_iv);
			itemHolder.partner_name = (TextView) convertView.findViewById(R.id.partner_name_tv);
			itemHolder.partner_position = (TextView) convertView.findViewById(R.id.partner_position_tv);
			itemHolder.partner_org = (TextView) convertView.findViewById(R.id.partner_org_tv);
			itemHolder.partner_intro = (TextView) convertView.findViewById(R.id.partner_intro_tv);
			itemHolder.item_partner_list_divider = convertView.findViewById(R.id.item_partner_list_divider);
			convertView.setTag(itemHolder);
		}else{
			itemHolder = (ItemHolder) convertView.getTag();
		}
		
		// The divider is hidden only under the last row. With 3 partners, rows 0 and 1 show it and
		// row 2 does not.
		if(position == this.partnerList.size() - 1){
			itemHolder.item_partner_list_divider.setVisibility(View.GONE);
		}else{
			itemHolder.item_partner_list_divider.setVisibility(View.VISIBLE);
		}
		
		Map<String, Object> itemData = this.getItem(position);
		if(itemData != null){
			// The name, title, organisation and intro are read with "" as the fallback value; the
			// two photo URIs are read without a fallback, so a missing one can be null.
			String partnerName = TypeUtil.getString(itemData.get("name"), "");
			String partnerPosition = TypeUtil.getString(itemData.get("professional_title"), "");
			String partnerOrg = TypeUtil.getString(itemData.get("org"), "");
			String partnerIntro = TypeUtil.getString(itemData.get("intro"), "");
			String partnerHeadThumbnailPhoto = TypeUtil.getString(itemData.get("head_photo_thumbnail_uri"));
			String partnerHeadPhoto = TypeUtil.getString(itemData.get("head_photo_uri"));
			
			// The thumbnail URI is preferred, and the full head photo is used only when the
			// thumbnail lookup yields null.
			String mediaThumbnailPoster = partnerHeadThumbnailPhoto;
			if(partnerHeadThumbnailPhoto == null){
				mediaThumbnailPoster = partnerHeadPhoto;
			}
			this.setImageView(itemHolder.partner_iv, mediaThumbnailPoster, defaultImage);
			// Empty fields set null text explicitly, so a recycled row does not keep the previous
			// partner's values.
			if(!TextUtils.isEmpty(partnerName)){
				itemHolder.partner_name.setText(partnerName);
		    }else{
		    	itemHolder.partner_name.setText(null);
		    }
		    
			if(!TextUtils.isEmpty(partnerPosition)){
				itemHolder.partner_position.setText(partnerPosition);
		    }else{
		    	itemHolder.partner_position.setText(null);
		    }
			boolean isParterOrgEmpty = TextUtils.isEmpty(partnerOrg); 
		    if(!isParterOrgEmpty){
		    	itemHolder.partner_org.setText(partnerOrg);
		    }else{
		    	itemHolder.partner_org.setText(null);
		    }
		    // Visibility is set on every bind, so a row recycled from one with an empty
		    // organisation shows the field again when the new value is present.
		    this.setTextViewVisible(itemHolder.partner_org, partnerOrg);
			if(!TextUtils.isEmpty(partnerIntro)){
				//机构为空时简介显示2行，否则显示1行
				if(isParterOrgEmpty){
			    	itemHolder.partner_intro.setLines(2);
			    }else{
			    	itemHolder.partner_intro.setLines(1);
			    }
				itemHolder.partner_intro.setText(partnerIntro);
			}else{
				itemHolder.partner_intro.setText(null);
			}
		}
		return convertView;
	}
	
	class ItemHolder {
		public View item_partner_list_divider;
		ImageView partner_iv;
		TextView partner_name, partner_position, partner_org, partner_intro;
	}
	private void setTextViewVisible(TextView tv, String msg){
    	if(tv != null){
    		// Null and empty both count as empty and make the view GONE; a null TextView is
    		// ignored.
    		if(msg != null && !TextUtils.isEmpty(msg)){
	    		tv.setVisibility(View.VISIBLE);
	    	}else{
	    		tv.setVisibility(View.GONE);
	    	}
    	}
    }
}
