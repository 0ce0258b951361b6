/*
 * Fills a list of partner organizations, one map each, with an avatar, a name and an intro.
 * getView inflates a row or reuses one with its ItemHolder, then binds it from the map returned by
 * getItem. The image and text are set through setImageView and setTextView from KsBaseAdapter.
 */
package cn.bratatro.drabevia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bratatro.common.util.TypeUtil;

import com.drabevia.android.app.R;

import java.util.List;
import java.util.Map;

public class PartnerOrgAdapter extends KsBaseAdapter {

    /**
     * Default avatar passed to setImageView for every row.
     */
    private int defaultImage = R.drawable.default_user_head_phote;

    private Context context;
    private List<Map<String, Object>> partnerList;

    public PartnerOrgAdapter(Context context, List<Map<String, Object>> partnerList) {
        super(context);
        this.context = context;
        this.partnerList = partnerList;
    }

    @Override
    public int getCount() {
        int count = 0;

        if (partnerList != null)
            count = partnerList.size();

        return count;
    }

    @Override
    public Map<String, Object> getItem(int position) {
        Map<String, Object> itemMap = null;

        // Only the upper bound is checked. A position past the end, or a null list, yields null,
        // and getView then skips binding.
        if (partnerList != null && position < partnerList.size()) {
            itemMap = partnerList.get(position);
        }

        return itemMap;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ItemHolder holder;

        if (convertView == null) {
            holder = new ItemHolder();

            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_partner_org_list, null);

            holder.partner_org_iv = (ImageView) convertView.findViewById(R.id.partner_org_iv);
            holder.partner_org_name_tv = (TextView) convertView.findViewById(R.id.partner_org_name_tv);
            holder.partner_org_intro_tv = (TextView) convertView.findViewById(R.id.partner_org_intro_tv);

            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        Map<String, Object> itemData = getItem(position);

        if (itemData != null) {
            // Name and intro default to "" when absent.
            String partnerName = TypeUtil.getString(itemData.get("name"), "");
            String partnerIntro = TypeUtil.getString(itemData.get("intro"), "");
            String partnerHeadThumbnailPhoto = TypeUtil.getString(itemData.get("head_photo_thumbnail_uri"));
            String partnerHeadPhoto = TypeUtil.getString(itemData.get("head_photo_uri"));

            // The thumbnail URI is preferred, and without it the full head photo URI is used. If
            // both are missing, null is passed together with defaultImage.
            if (partnerHeadThumbnailPhoto == null) {
                partnerHeadThumbnailPhoto = partnerHeadPhoto;
            }

            //设置头像
            setImageView(holder.partner_org_iv, partnerHeadThumbnailPhoto, defaultImage);

            //名称
            setTextView(holder.partner_org_name_tv, partnerName);

            //简介
            setTextView(holder.partner_org_intro_tv, partnerIntro);
        }

        return convertView;
    }

    /**
     * Holds the three child views of one inflated row, so recycling skips findViewById.
     */
    class ItemHolder {
        ImageView partner_org_iv;
        TextView partner_org_name_tv;
        TextView partner_org_intro_tv;
    }

}
